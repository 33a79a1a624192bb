/*
 * Shows a network image cropped to a circle, while the placeholder image is drawn normally. The
 * resource ID registered as the default image is remembered; setImageResource with that ID marks
 * the placeholder as showing, setImageBitmap clears the mark, and onDraw picks plain or circular
 * drawing from it.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.util.ImageUtility;

public class CircularNetworkImageView extends NetworkImageView {

	private static final String TAG = CircularNetworkImageView.class
			.getSimpleName();
	/**
	 * -1 means no default image has been registered, so no resource ID is treated as the default.
	 */
	private int defaultImageId = -1;
	private boolean showingDefaultImage = false;

	public CircularNetworkImageView(Context context) {
		super(context);
	}

	public CircularNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public CircularNetworkImageView(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {

		if (showingDefaultImage) {
			super.onDraw(canvas);
		} else {
			Drawable drawable = getDrawable();

			if (drawable == null) {
				return;
			}

			if (getWidth() == 0 || getHeight() == 0) {
				return;
			}

			// Assumes the drawable is a BitmapDrawable, as set through setImageBitmap.
			Bitmap tempBitmap = ((BitmapDrawable) drawable).getBitmap();

			if (tempBitmap == null) {
				return;
			}

			// A mutable ARGB_8888 copy is made on every draw and passed to the circle helper; for
			// a 200 by 120 view the diameter is 120, drawn from the top-left corner.
			Bitmap bitmap = tempBitmap.copy(Bitmap.Config.ARGB_8888, true);

			// Circle diameter is the smaller of the view's width and height
			int w = getWidth(), h = getHeight();
			Bitmap roundBitmap = ImageUtility.getCircularBitmap(bitmap,
					w < h ? w : h);

			canvas.drawBitmap(roundBitmap, 0, 0, null);
		}
	}

	@Override
	public void setDefaultImageResId(int defaultImage) {
		defaultImageId = defaultImage;
		super.setDefaultImageResId(defaultImage);
	}

	@Override
	public void setImageResource(int resId) {
		// the default image will also go under this path as well if certain
		// conditions are met
		if (resId == defaultImageId && defaultImageId != -1) {
			showingDefaultImage = true;
		}
		super.setImageResource(resId);
	}

	@Override
	public void setImageBitmap(Bitmap bm) {
		showingDefaultImage = false;
		super.setImageBitmap(bm);
	}
}
