package de.melsanix.android.view.overlay;

import android.content.Context;
import android.util.AttributeSet;

import it.sephiroth.android.library.imagezoom.ImageViewTouch;

/**
 * Zoomable image view whose scale can be fixed to the given content dimensions.
 */
public class LemonadeImageViewTouch extends ImageViewTouch {

  private boolean mFixedScale = false;
  private boolean mFixedMinimumScale = false;

  public LemonadeImageViewTouch(Context context) {
    super(context);
  }

  public LemonadeImageViewTouch(Context context, AttributeSet attrs) {
    super(context, attrs);
  }

  public LemonadeImageViewTouch(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
  }

  private float mHeightLemonade;
  private float mWidthLemonade;

  /**
   * These content dimensions are used only when fixed or fixed-minimum scaling is on.
   */
  public void setDimensionsLemonade(float width, float height) {
    mHeightLemonade = height;
    mWidthLemonade = width;
  }

  public void setFixedMinimumScale(boolean fixedMinimumScale) {
    mFixedMinimumScale = fixedMinimumScale;
  }

  public void setFixedScale(boolean fixedScale) {
    mFixedScale = fixedScale;
  }

  @Override
  public float getMinScale() {
    if (mFixedMinimumScale || mFixedScale) {
      int viewHeight = getHeight();
      int viewWidth = getWidth();
      // Before layout the view size is 0, so the library default avoids dividing by zero.
      if (0 == viewHeight || 0 == viewWidth) {
        return computeMinZoom();
      }
      // Both content dimensions must be non-zero; otherwise the ratio becomes NaN or infinity.
      // Example: content 200x400 in a 100x100 view gives (400/100)/(200/100) = 2.
      if (mHeightLemonade > mWidthLemonade) {
        float heightStretchFactor = mHeightLemonade / viewHeight;
        float adaptedWidth = mWidthLemonade / viewWidth;
        // So the height fits perfectly (matches layout box in one direction) the width is stretched
        // accordingly (so a square becomes a rectangle):
        return heightStretchFactor / adaptedWidth;
      }
      else {
        // Square or wider content lands here. Example: 100x100 in a 200x100 view gives
        // (100/200)/(100/100) = 0.5.
        float widthStretchFactor = mWidthLemonade / viewWidth;
        float adaptedHeight = mHeightLemonade / viewHeight;
        // So the width fits perfectly (matches layout box in one direction) the height is stretched
        // accordingly (so a square becomes a rectangle):
        return widthStretchFactor / adaptedHeight;
      }
    }
    else {
      return super.getMinScale();
    }
  }

  @Override
  public float getMaxScale() {
    // With fixed scale, min and max are equal, so zooming is locked.
    return mFixedScale ? getMinScale() : super.getMaxScale();
  }

}
