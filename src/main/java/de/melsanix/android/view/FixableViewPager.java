/*
 * A ViewPager whose paging can be switched off; while it is disabled it neither intercepts nor
 * handles touches.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class FixableViewPager extends ViewPager {
	public static final String TAG = FixableViewPager.class.getSimpleName();

	private boolean isSwipeEnabled = true;

	public FixableViewPager(Context context) {
		super(context);
	}

	public FixableViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onTouchEvent(MotionEvent event) {
		if (!isSwipeEnabled) {
			return false;
		}
		return super.onTouchEvent(event);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent event) {
		if (!isSwipeEnabled) {
			// Returning false lets child views still receive their touches while paging is off.
			return false;
		}
		return super.onInterceptTouchEvent(event);
	}

	public void setSwipeEnabled(boolean isSwipeEnabled) {
		// Read on every touch event, so a change applies from the next event, including in the
		// middle of a drag.
		this.isSwipeEnabled = isSwipeEnabled;
	}
}
