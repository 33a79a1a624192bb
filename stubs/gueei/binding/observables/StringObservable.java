/*
 * A working replacement of gueei Android-Binding's StringObservable: a string value whose bound
 * TextViews show it at once and after every set (posted to the view from other threads).
 */
package gueei.binding.observables;

import android.os.Looper;
import android.widget.TextView;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class StringObservable {

	private volatile String value;
	private final List<TextView> views = new CopyOnWriteArrayList<TextView>();

	public StringObservable() {
	}

	public StringObservable(String value) {
		this.value = value;
	}

	public void set(String newValue) {
		value = newValue;
		for (TextView view : views) {
			show(view, newValue);
		}
	}

	/** Called by Binder.bindView. */
	public void bind(TextView view) {
		views.add(view);
		show(view, value);
	}

	private static void show(final TextView view, final String text) {
		if (Looper.myLooper() == Looper.getMainLooper()) {
			view.setText(text);
		} else {
			view.post(new Runnable() {
				@Override
				public void run() {
					view.setText(text);
				}
			});
		}
	}

	@Override
	public String toString() {
		return String.valueOf(value);
	}
}
