/*
 * A working replacement of ActionBar-PullToRefresh 0.9's PullToRefreshLayout: a FrameLayout in which a
 * downward pull on a child scrolled to its top, longer than half the child's height, starts a refresh
 * (on release with refreshOnUp). A bar across the top shows the pull and the refreshing state.
 */
package uk.co.senab.actionbarpulltorefresh.library;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.widget.FrameLayout;

import uk.co.senab.actionbarpulltorefresh.library.listeners.OnRefreshListener;

public class PullToRefreshLayout extends FrameLayout {

	private OnRefreshListener listener;
	private boolean refreshOnUp;
	private boolean refreshing;
	private final int touchSlop;
	private final Paint paint = new Paint();
	private final Rect hit = new Rect();
	// the pullable child under the gesture, null when none
	private View pulled;
	private float startY;
	private boolean dragging;
	private float progress;

	public PullToRefreshLayout(Context context) {
		this(context, null);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public PullToRefreshLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
		touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		paint.setColor(0xFF33B5E5);
	}

	void setup(OnRefreshListener listener, Options options) {
		this.listener = listener;
		this.refreshOnUp = options.refreshOnUp;
	}

	public void setRefreshing(boolean refreshing) {
		this.refreshing = refreshing;
		invalidate();
	}

	public void setRefreshComplete() {
		setRefreshing(false);
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		return track(ev);
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		return track(ev) || pulled != null || super.onTouchEvent(ev);
	}

	/** Follows one gesture; true while it is a pull. */
	private boolean track(MotionEvent ev) {
		switch (ev.getActionMasked()) {
			case MotionEvent.ACTION_DOWN:
				startY = ev.getY();
				dragging = false;
				pulled = refreshing ? null : childAt((int) ev.getX(), (int) startY);
				break;
			case MotionEvent.ACTION_MOVE:
				if (pulled == null) {
					break;
				}
				float dy = ev.getY() - startY;
				if (!dragging && dy > touchSlop && !pulled.canScrollVertically(-1)) {
					dragging = true;
				}
				if (dragging) {
					progress = Math.max(0, dy / threshold());
					invalidate();
					if (progress >= 1 && !refreshOnUp) {
						startRefresh();
						return true;
					}
				}
				break;
			case MotionEvent.ACTION_UP:
				if (dragging && ev.getY() - startY >= threshold()) {
					startRefresh();
					return true;
				}
				// fall through
			case MotionEvent.ACTION_CANCEL:
				boolean wasDragging = dragging;
				end();
				return wasDragging;
		}
		return dragging;
	}

	/**
	 * Fixed at half the pulled child's height, and at least the touch slop, while the library lets
	 * Options set this scroll distance.
	 */
	private float threshold() {
		return Math.max(pulled.getHeight() / 2f, touchSlop);
	}

	private View childAt(int x, int y) {
		for (int i = getChildCount() - 1; i >= 0; i--) {
			View child = getChildAt(i);
			child.getHitRect(hit);
			if (child.getVisibility() == VISIBLE && hit.contains(x, y)) {
				return child;
			}
		}
		return null;
	}

	private void startRefresh() {
		View view = pulled;
		end();
		setRefreshing(true);
		if (listener != null) {
			listener.onRefreshStarted(view);
		}
	}

	private void end() {
		pulled = null;
		dragging = false;
		progress = 0;
		invalidate();
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		// The bar is drawn over this layout's own top edge, while the library shows a header view
		// over the Activity's action bar.
		if (refreshing || progress > 0) {
			float width = refreshing ? getWidth() : getWidth() * Math.min(progress, 1);
			canvas.drawRect(0, 0, width, 4 * getResources().getDisplayMetrics().density, paint);
		}
	}
}
