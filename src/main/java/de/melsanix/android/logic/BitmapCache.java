package de.melsanix.android.logic;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.v4.util.LruCache;

/**
 * Bitmaps by URL, at most maxBytes of pixel data; the least recently used go first. Made before the
 * application has a context, so the context is not used.
 */
public class BitmapCache extends LruCache<String, Bitmap> {

	public BitmapCache(Context context, int maxBytes) {
		super(maxBytes);
	}

	@Override
	protected int sizeOf(String key, Bitmap bitmap) {
		return bitmap.getByteCount();
	}
}
