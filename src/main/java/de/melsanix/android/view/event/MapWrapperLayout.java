package de.melsanix.android.view.event;

import android.content.Context;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;

/**
 * Holds the map view. The map only draws an info window as a picture, so touches on the open
 * window are passed in here: a tap on one of its clickable views (such as the FollowButton's
 * buttons) clicks it. Other touches go to the map.
 */
public class MapWrapperLayout extends FrameLayout {

	private GoogleMap map;

	/**
	 * Height of the marker icon the window is drawn above, in pixels.
	 */
	private int bottomOffsetPixels;

	private Marker marker;

	private View infoWindow;

	public MapWrapperLayout(Context context) {
		super(context);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public MapWrapperLayout(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	public void init(GoogleMap map, int bottomOffsetPixels) {
		this.map = map;
		this.bottomOffsetPixels = bottomOffsetPixels;
	}

	/**
	 * Called with the window view each time the map asks for it. The view is laid out here at its
	 * own size, so that its children can be found by position.
	 */
	public void setMarkerWithInfoWindow(Marker marker, View infoWindow) {
		this.marker = marker;
		this.infoWindow = infoWindow;
		if (infoWindow != null) {
			ViewGroup.LayoutParams lp = infoWindow.getLayoutParams();
			int widthSpec = lp != null && lp.width > 0 ? MeasureSpec.makeMeasureSpec(lp.width, MeasureSpec.EXACTLY)
					: MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED);
			infoWindow.measure(widthSpec, MeasureSpec.makeMeasureSpec(0, MeasureSpec.UNSPECIFIED));
			infoWindow.layout(0, 0, infoWindow.getMeasuredWidth(), infoWindow.getMeasuredHeight());
		}
	}

	@Override
	public boolean dispatchTouchEvent(MotionEvent ev) {
		if (marker != null && marker.isInfoWindowShown() && map != null && infoWindow != null) {
			// The window is drawn centred above the marker, raised by the marker's height.
			Point point = map.getProjection().toScreenLocation(marker.getPosition());
			float x = ev.getX() - point.x + infoWindow.getWidth() / 2f;
			float y = ev.getY() - point.y + infoWindow.getHeight() + bottomOffsetPixels;
			View target = findClickableView(infoWindow, x, y);
			if (target != null) {
				// The window is not attached, so its views cannot post their own clicks.
				if (ev.getActionMasked() == MotionEvent.ACTION_UP) {
					target.performClick();
				}
				return true;
			}
		}
		return super.dispatchTouchEvent(ev);
	}

	/**
	 * The topmost visible clickable view under (x, y), given in the view's own coordinates.
	 */
	private static View findClickableView(View view, float x, float y) {
		if (view.getVisibility() != VISIBLE || x < 0 || y < 0 || x >= view.getWidth() || y >= view.getHeight()) {
			return null;
		}
		if (view instanceof ViewGroup) {
			ViewGroup group = (ViewGroup) view;
			for (int i = group.getChildCount() - 1; i >= 0; i--) {
				View child = group.getChildAt(i);
				View found = findClickableView(child, x - child.getLeft(), y - child.getTop());
				if (found != null) {
					return found;
				}
			}
		}
		return view.isClickable() ? view : null;
	}
}
