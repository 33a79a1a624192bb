/*
 * A working replacement of HListView: a horizontal, scrollable row of a ListAdapter's item views
 * followed by the footer views. The item views are its children (getView gets it as parent), and the
 * row is rebuilt on every change of the adapter's data.
 */
package it.sephiroth.android.library.widget;

import android.content.Context;
import android.database.DataSetObserver;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.ListAdapter;

import java.util.ArrayList;
import java.util.List;

/**
 * Unlike HListView, which is an AdapterView, this extends ViewGroup directly, so it has no item
 * click, selection or empty-view support.
 */
public class HListView extends ViewGroup {

	private ListAdapter adapter;
	private final List<View> items = new ArrayList<View>();
	private final List<View> footers = new ArrayList<View>();
	private final int touchSlop;
	private int contentWidth;
	private float startX;
	private float lastX;
	private boolean dragging;

	private final DataSetObserver observer = new DataSetObserver() {
		@Override
		public void onChanged() {
			fill();
		}

		@Override
		public void onInvalidated() {
			fill();
		}
	};

	public HListView(Context context) {
		this(context, null);
	}

	public HListView(Context context, AttributeSet attrs) {
		super(context, attrs);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
	}

	public void setAdapter(ListAdapter adapter) {
		if (this.adapter != null) {
			this.adapter.unregisterDataSetObserver(observer);
		}
		this.adapter = adapter;
		items.clear();
		if (adapter != null) {
			adapter.registerDataSetObserver(observer);
		}
		fill();
	}

	public ListAdapter getAdapter() {
		return adapter;
	}

	public void addFooterView(View view) {
		footers.add(view);
		fill();
	}

	/**
	 * Makes a view for every adapter position on each data change, while HListView builds only the
	 * visible ones and recycles them; old views are passed back as convertView only when the
	 * adapter has a single view type.
	 */
	private void fill() {
		removeAllViews();
		int count = adapter == null ? 0 : adapter.getCount();
		boolean reuse = adapter != null && adapter.getViewTypeCount() == 1;
		List<View> old = new ArrayList<View>(items);
		items.clear();
		for (int i = 0; i < count; i++) {
			View view = adapter.getView(i, reuse && i < old.size() ? old.get(i) : null, this);
			items.add(view);
			addView(view);
		}
		for (View footer : footers) {
			addView(footer);
		}
		scrollTo(0, 0);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int unspecified = MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
		int height = 0;
		contentWidth = 0;
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			measureChildWithMargins(child, unspecified, 0, heightMeasureSpec, 0);
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			contentWidth += child.getMeasuredWidth() + lp.leftMargin + lp.rightMargin;
			height = Math.max(height, child.getMeasuredHeight() + lp.topMargin + lp.bottomMargin);
		}
		setMeasuredDimension(resolveSize(contentWidth + getPaddingLeft() + getPaddingRight(), widthMeasureSpec),
				resolveSize(height + getPaddingTop() + getPaddingBottom(), heightMeasureSpec));
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int x = getPaddingLeft();
		for (int i = 0; i < getChildCount(); i++) {
			View child = getChildAt(i);
			if (child.getVisibility() == GONE) {
				continue;
			}
			MarginLayoutParams lp = (MarginLayoutParams) child.getLayoutParams();
			int left = x + lp.leftMargin;
			int top = getPaddingTop() + lp.topMargin;
			child.layout(left, top, left + child.getMeasuredWidth(), top + child.getMeasuredHeight());
			x = left + child.getMeasuredWidth() + lp.rightMargin;
		}
		scrollBy(0, 0);
	}

	@Override
	public void scrollTo(int x, int y) {
		int max = Math.max(0, contentWidth - (getWidth() - getPaddingLeft() - getPaddingRight()));
		super.scrollTo(Math.max(0, Math.min(x, max)), 0);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
			startX = lastX = ev.getX();
			dragging = false;
		} else if (ev.getActionMasked() == MotionEvent.ACTION_MOVE && Math.abs(ev.getX() - startX) > touchSlop) {
			dragging = true;
			lastX = ev.getX();
		}
		return dragging;
	}

	/**
	 * Scrolling stops when the finger lifts, while HListView keeps flinging with the release
	 * velocity.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startX = lastX = ev.getX();
				return true;
			case MotionEvent.ACTION_MOVE:
				scrollBy((int) (lastX - ev.getX()), 0);
				lastX = ev.getX();
				return true;
			default:
				dragging = false;
				return true;
		}
	}

	@Override
	public LayoutParams generateLayoutParams(AttributeSet attrs) {
		return new MarginLayoutParams(getContext(), attrs);
	}

	@Override
	protected LayoutParams generateDefaultLayoutParams() {
		return new MarginLayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.MATCH_PARENT);
	}

	@Override
	protected LayoutParams generateLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams ? new MarginLayoutParams((MarginLayoutParams) p) : new MarginLayoutParams(p);
	}

	@Override
	protected boolean checkLayoutParams(LayoutParams p) {
		return p instanceof MarginLayoutParams;
	}
}
