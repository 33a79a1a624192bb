/*
 * Defers attaching a pager adapter until the view's next draw. storeAdapter records the adapter
 * and requests a redraw, onDraw then hands it to ViewPager and notifies the optional callback, and
 * the public setAdapter does nothing, so storeAdapter and clearAdapter are the ways to change the
 * adapter.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.graphics.Canvas;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.util.Log;

public class DelayedAdapterViewPager extends ViewPager {
	public static final String TAG = DelayedAdapterViewPager.class
			.getSimpleName();

	private PagerAdapter mPagerAdapter;

	private boolean newAdapter = false;

	DelayedAdapterInterface delayedAdaterInterface;

	public interface DelayedAdapterInterface {
		void onAdapterSet();
	}

	public DelayedAdapterViewPager(Context context) {
		super(context);
	}

	public DelayedAdapterViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	// Applies the stored adapter on the next draw
	@Override
	protected void onDraw(Canvas canvas) {
		if (mPagerAdapter != null) {
			if (newAdapter) {
				Log.d(TAG, "onDraw update adapter");
				// Cleared before applying so each stored adapter is attached and reported only
				// once.
				newAdapter = false;
				super.setAdapter(mPagerAdapter);
				if (delayedAdaterInterface != null) {
					delayedAdaterInterface.onAdapterSet();
				}
			}
		}
		super.onDraw(canvas);
	}

	@Override
	public void setAdapter(PagerAdapter adapter) {
		// Intentionally empty; use storeAdapter() instead
	}

	public void clearAdapter() {
		mPagerAdapter = null;
		// Detaches at once rather than waiting for a draw.
		super.setAdapter(null);
	}

	public void storeAdapter(PagerAdapter pagerAdapter) {
		newAdapter = true;
		mPagerAdapter = pagerAdapter;
		invalidate();
	}

	public void setDelayedAdaterInterface(
			DelayedAdapterInterface delayedAdaterInterface) {
		this.delayedAdaterInterface = delayedAdaterInterface;
	}
}
