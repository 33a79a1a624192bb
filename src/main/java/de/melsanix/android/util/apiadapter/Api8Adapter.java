/*
 * Base implementation of the adapter interface for the oldest supported API, which the later
 * adapters subclass and override method by method.
 */
package de.melsanix.android.util.apiadapter;

import android.annotation.TargetApi;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.widget.Button;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

@TargetApi(8)
public class Api8Adapter implements BaseApiAdapter {
	/**
	 * Base View.generateViewId()
	 */
	private static final AtomicInteger sNextGeneratedId = new AtomicInteger(1);

	/**
	 * Hands out IDs from 1 to 0x00FFFFFF using a compare-and-set retry loop, so concurrent callers
	 * never get the same value; after returning 0x00FFFFFF the counter wraps back to 1.
	 */
	@Override
	public int generateViewId() {
		for (;;) {
			final int result = sNextGeneratedId.get();
			int newValue = result + 1;
			if (newValue > 0x00FFFFFF)
				newValue = 1;
			if (sNextGeneratedId.compareAndSet(result, newValue)) {
				return result;
			}
		}
	}

	@SuppressWarnings("deprecation")
	@Override
	public void setBackground(Button button, Drawable drawable) {
		button.setBackgroundDrawable(drawable);
	}

	@Override
	public boolean isDestroyed(Activity activity) {
		// Here every activity, null or not, is reported as destroyed.
		return true;
	}

	@Override
	public List<Uri> getUris(Intent intent) {
		List<Uri> uris = new ArrayList<Uri>();
		if (intent != null) {
			// Adds getData() even when it is null, so a non-null intent always yields exactly one
			// entry.
			uris.add(intent.getData());
		}
		return uris;
	}
}
