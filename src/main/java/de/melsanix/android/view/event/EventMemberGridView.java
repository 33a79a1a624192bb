package de.melsanix.android.view.event;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.GridView;

/**
 * Member grid of the event detail. It sits inside a scrolling page, so it does not scroll itself
 * but grows to the height of all its rows.
 */
public class EventMemberGridView extends GridView {

	public EventMemberGridView(Context context) {
		super(context);
	}

	public EventMemberGridView(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public EventMemberGridView(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		// The largest AT_MOST size lets the grid measure every row.
		int expandSpec = MeasureSpec.makeMeasureSpec(Integer.MAX_VALUE >> 2, MeasureSpec.AT_MOST);
		super.onMeasure(widthMeasureSpec, expandSpec);
	}
}
