/*
 * Resizes the line indicator's segments on each draw so that one line per pager page, plus the
 * gaps between them, exactly fills the view's inner width. The pager is captured in setViewPager,
 * its adapter count is read in onDraw, and invalidation is muted while the widths are written so
 * the resize does not schedule another draw.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

import com.viewpagerindicator.LinePageIndicator;

public class AutosizeLinePageIndicator extends LinePageIndicator {
	public static final String TAG = AutosizeLinePageIndicator.class
			.getSimpleName();

	private ViewPager viewPager;
	private boolean shouldInvalidate = true;

	public AutosizeLinePageIndicator(Context context) {
		super(context);
	}

	public AutosizeLinePageIndicator(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public AutosizeLinePageIndicator(Context context, AttributeSet attrs,
			int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	public void setViewPager(ViewPager viewPager) {
		// A null pager is ignored, leaving any earlier pager in place.
		if (viewPager != null) {
			Log.d(TAG, "Set ViewPager");
			this.viewPager = viewPager;
			super.setViewPager(viewPager);
		}
	}

	@Override
	protected void onDraw(Canvas canvas) {
		// Resize linePageIndicator based on our custom ratio.
		if (viewPager != null) {
			if (viewPager.getAdapter() != null) {
				Log.d(TAG, "Resizing AutosizeLinePageIndicator");
				int width = this.getMeasuredWidth() - this.getPaddingLeft()
						- this.getPaddingRight();
				int divisions = viewPager.getAdapter().getCount();
				if (divisions > 0) {
					// With n pages there are n lines of 0.9u and n-1 gaps of 0.1u, which sum to u
					// times (n - 0.1); dividing the inner width by that gives u.
					float gapPercentage = 0.1f;
					float linePercentage = 0.9f;
					// The adjusted width spreads 4 lines and 3 gaps over 300, giving lines of
					// about 69.23 and gaps of about 7.69.
					float adjustedAvailableWidth = width
							/ (divisions - gapPercentage);
					float adjustedGapWidth = adjustedAvailableWidth
							* gapPercentage;
					float adjustLineWidth = adjustedAvailableWidth
							* linePercentage;

					// Any invalidate the width setters trigger is swallowed while this is false,
					// so resizing inside onDraw does not request yet another draw.
					shouldInvalidate = false;
					this.setGapWidth(adjustedGapWidth);
					this.setLineWidth(adjustLineWidth);
					shouldInvalidate = true;
				}
			}
		}

		super.onDraw(canvas);
	}

	/**
	 * Suppresses invalidation while the widths are adjusted in onDraw.
	 */
	@Override
	public void invalidate() {
		if (shouldInvalidate)
			super.invalidate();
	}
}
