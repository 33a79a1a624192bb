/*
 * Lets NetworkImageView measure as usual, then uses the measured height for both sides, so a view
 * measured 120 px high is also 120 px wide.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.util.AttributeSet;

import com.android.volley.toolbox.NetworkImageView;

/**
 * Network image view that is always square: its width follows its measured height.
 */
public class SquareHeightNetworkImageView extends NetworkImageView {

	public SquareHeightNetworkImageView(Context context) {
		super(context);
	}

	public SquareHeightNetworkImageView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public SquareHeightNetworkImageView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);
		// Must follow super.onMeasure, which sets the height that is copied here.
		setMeasuredDimension(getMeasuredHeight(), getMeasuredHeight());
	}
}
