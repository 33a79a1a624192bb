package de.melsanix.android.fragment.overlay;

import android.os.Bundle;

/**
 * The "no overlay" page of the overlay pager: an empty layout, and nothing is drawn into the
 * picture.
 */
public class ImageOverlayTransparent extends AbstractOverlayFragment {

	/**
	 * Stores the layout id under the key that onCreate reads.
	 */
	public static ImageOverlayTransparent newInstance(int resId) {
		ImageOverlayTransparent f = new ImageOverlayTransparent();
		Bundle args = new Bundle();
		args.putInt(RESID, resId);
		f.setArguments(args);
		return f;
	}

	@Override
	public String getTitle() {
		return null;
	}
}
