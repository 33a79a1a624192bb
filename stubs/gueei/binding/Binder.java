/*
 * A working replacement of gueei Android-Binding's Binder: inflates a layout, collects each view's
 * binding:text attribute (namespace BINDING_NAMESPACE) and binds those views' text to the view
 * model's public StringObservable fields of that name.
 */
package gueei.binding;

import android.app.Application;
import android.content.Context;
import android.util.AttributeSet;
import android.view.InflateException;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import gueei.binding.observables.StringObservable;

import java.util.ArrayList;
import java.util.List;

public class Binder {

	/** The XML namespace of the binding attributes, e.g. xmlns:binding="http://www.gueei.com/android-binding/". */
	public static final String BINDING_NAMESPACE = "http://www.gueei.com/android-binding/";

	/** The views of an inflated layout that carry a binding:text attribute, and the names they bind to. */
	public static class InflateResult {
		public View rootView;
		final List<View> views = new ArrayList<View>();
		final List<String> names = new ArrayList<String>();
	}

	public static void init(Application application) {
		// Nothing to set up: bindings are read while inflating.
	}

	public static InflateResult inflateView(Context context, int layoutId, ViewGroup parent, boolean attachToRoot) {
		final InflateResult result = new InflateResult();
		final LayoutInflater inflater = LayoutInflater.from(context).cloneInContext(context);
		inflater.setFactory2(new LayoutInflater.Factory2() {
			@Override
			public View onCreateView(View parentView, String name, Context viewContext, AttributeSet attrs) {
				String binding = attrs.getAttributeValue(BINDING_NAMESPACE, "text");
				if (binding == null) {
					return null;
				}
				View view;
				try {
					view = name.indexOf('.') < 0 ? inflater.onCreateView(viewContext, parentView, name, attrs)
							: inflater.createView(viewContext, name, null, attrs);
				} catch (ClassNotFoundException e) {
					throw new InflateException(name, e);
				}
				result.views.add(view);
				result.names.add(binding.trim());
				return view;
			}

			@Override
			public View onCreateView(String name, Context viewContext, AttributeSet attrs) {
				return onCreateView(null, name, viewContext, attrs);
			}
		});
		result.rootView = inflater.inflate(layoutId, parent, attachToRoot);
		return result;
	}

	/** Each bound view shows its observable's value now and after every set. */
	public static void bindView(Context context, InflateResult result, Object viewModel) {
		for (int i = 0; i < result.views.size(); i++) {
			try {
				StringObservable observable = (StringObservable) viewModel.getClass().getField(result.names.get(i)).get(viewModel);
				observable.bind((TextView) result.views.get(i));
			} catch (NoSuchFieldException e) {
				throw new IllegalArgumentException("No public field " + result.names.get(i) + " in " + viewModel.getClass(), e);
			} catch (IllegalAccessException e) {
				throw new IllegalArgumentException(e);
			}
		}
	}
}
