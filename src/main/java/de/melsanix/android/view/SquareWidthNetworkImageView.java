/*
 * Lets NetworkImageView measure as usual, then uses the measured width for both sides, so a view
 * measured 120 px wide is also 120 px high.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image view that is always square: its height follows its measured width.
 */
public class SquareWidthNetworkImageView extends NetworkImageView {

	public SquareWidthNetworkImageView(Context context) {
		super(context);
	}

	public SquareWidthNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareWidthNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Must follow super.onMeasure, which sets the width that is copied here.
		setMeasuredDimension(getMeasuredWidth(), getMeasuredWidth());
	}
}
