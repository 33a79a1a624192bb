/*
 * Shows an integer as centered text on a round background, optionally hiding itself while the
 * count is zero or below. Setting the count and setting the hide option each re-run the same
 * visibility check, so they can be applied in either order.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.Gravity;
import android.view.View;

import de.melsanix.android.R;

public class CountBadge extends FontTextView {
	private int count = 0;
	private boolean canHide = false;

	public CountBadge(Context context) {
		super(context);
		init();
	}

	public CountBadge(Context context, AttributeSet attrs) {
		super(context, attrs);
		init();
		initAttrs(context, attrs);
	}

	public CountBadge(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		init();
		initAttrs(context, attrs);
	}

	public void setCount(int count) {
		this.count = count;
		setText(String.valueOf(count));
		updateCountView();
	}

	private void init() {
		// Runs before attributes are read, so the badge starts visible showing 0 until a can-hide
		// attribute turns it invisible.
		setCount(count);

		setBackgroundResource(R.drawable.btn_round);
		setTextColor(getResources().getColor(R.color.common_text));
		setGravity(Gravity.CENTER);
	}

	private void initAttrs(Context context, AttributeSet attrs) {
		TypedArray attributes = getContext().obtainStyledAttributes(attrs,
				R.styleable.CountBadge);

		final int N = attributes.getIndexCount();
		for (int i = 0; i < N; ++i) {
			int attr = attributes.getIndex(i);
			switch (attr) {
			// "can hide" attribute
			case 0:
				setCanHide(attributes.getBoolean(attr, false));
				break;
			}
		}

		attributes.recycle();
	}

	public void setCanHide(boolean canHide) {
		this.canHide = canHide;
		updateCountView();
	}

	private void updateCountView() {
		if (canHide && count <= 0) {
			// INVISIBLE keeps the badge's space in the layout, so surrounding views do not shift
			// when the count drops to 0.
			setVisibility(View.INVISIBLE);
		} else {
			setVisibility(View.VISIBLE);
		}
		invalidate();
	}
}
