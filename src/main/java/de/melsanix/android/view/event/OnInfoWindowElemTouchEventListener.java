package de.melsanix.android.view.event;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;

import com.google.android.gms.maps.model.Marker;

import de.melsanix.android.R;

/**
 * Touch handler for an element inside a map info window. Each press-state change calls
 * showInfoWindow on the marker, so the window is drawn again with the new state.
 */
public abstract class OnInfoWindowElemTouchEventListener implements View.OnTouchListener {

  private final static String TAG = OnInfoWindowElemTouchEventListener.class.getSimpleName();

  private final View view;

  private final Drawable bgDrawableNormal;

  private final Drawable bgDrawablePressed;

  private Marker marker;

  private View targetView;

  private final Handler handler = new Handler();

  private boolean pressed = false;

  private final Runnable confirmClickRunnable = new Runnable() {
    @Override
    public void run() {
      // Fires only if the press is still active. A cancel or an out-of-bounds move during the
      // delay clears it, and then no click is reported.
      if (endPress()) {
        onClickConfirmed(view, marker);
      }
    }
  };

  public OnInfoWindowElemTouchEventListener(final View view, Drawable bgDrawableNormal,
      Drawable bgDrawablePressed) {
    this.view = view;
    this.bgDrawableNormal = bgDrawableNormal;
    this.bgDrawablePressed = bgDrawablePressed;
  }

  public void setMarker(final Marker marker) {
    this.marker = marker;
  }

  @Override
  public boolean onTouch(final View vv, final MotionEvent event) {

    Log.d(TAG, "onTouch: x = " + event.getX() + " y = " + event.getY());
    Log.d(TAG, "View vv: top = " + vv.getTop() + " left = " + vv.getLeft() + " right = "
        + vv.getRight() + " bottom = " + vv.getBottom());
    Button button = (Button) vv.findViewById(R.id.event_user_marker_follow_button);
    Log.d(TAG, "button: top = " + button.getTop() + " left = " + button.getLeft() + " right = "
        + button.getRight() + " bottom = " + button.getBottom());
    Log.d(TAG, "button: width = " + button.getWidth() + " height = " + button.getHeight());

    // The target is set on every touch. startPress and endPress dereference it, so they must only
    // run after this line.
    targetView = button;

    // Touch coordinates are checked against the size of the constructor's view, not of vv. Any
    // touch outside those bounds ends the press.
    if (0f <= event.getX() && event.getX() <= view.getWidth() && 0f <= event.getY()
        && event.getY() <= view.getHeight()) {
      switch (event.getActionMasked()) {
        case MotionEvent.ACTION_DOWN:
          startPress();
          break;

        // We need to delay releasing of the view a little so it shows
        // the
        // pressed state on the screen
        case MotionEvent.ACTION_UP:
          // The 150 ms delay keeps the pressed state visible before the release.
          handler.postDelayed(confirmClickRunnable, 150);
          break;

        case MotionEvent.ACTION_CANCEL:
          endPress();
          break;
        default:
          break;
      }
    }
    else {
      // If the touch goes outside of the view's area
      // (like when moving finger out of the pressed
      // button)
      // just release the press
      endPress();
    }
    // Every event is consumed, whether inside or outside the bounds.
    return true;

  }

  // Function is called when the press starts
  private void startPress() {
    if (pressed) {
      // A release from an earlier tap is still waiting for its delay; report that click now.
      confirmClickRunnable.run();
    }
    if (!pressed) {
      pressed = true;
      // Drops a confirmation still pending from an earlier release, so it cannot fire during this
      // new press.
      handler.removeCallbacks(confirmClickRunnable);
      targetView.setPressed(true);
      if (marker != null) {
        marker.showInfoWindow();
      }
    }
  }

  // Function is called when
  // -the button is released
  // -or when the touch goes out of the area
  // -or when the press is canceled by a parent
  // (i.e.
  // when the parent starts scrolling)
  // returns whether the button has just been
  // released
  private boolean endPress() {
    // Returns true only on the pressed-to-released transition. Repeated calls return false.
    if (pressed) {
      pressed = false;
      handler.removeCallbacks(confirmClickRunnable);
      targetView.setPressed(false);
      if (marker != null) {
        marker.showInfoWindow();
      }
      return true;
    }
    else {
      return false;
    }

  }

  // Override this method to add an action on button pressed
  // (like for Button.OnClickListeners)
  // The method passes the pressed view and the associated
  // map marker
  protected abstract void onClickConfirmed(View v, Marker marker);
}
