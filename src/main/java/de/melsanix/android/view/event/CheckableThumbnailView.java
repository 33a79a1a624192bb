/*
 * Builds a thumbnail tile that shows either a local bitmap or a network image, with a check-mark
 * overlay and a progress indicator toggled on demand. Construction inflates the child layout into
 * this frame, copies the tile's own layout_width and layout_height onto its image and check-mark
 * children, and starts unchecked. The image setters switch which of the two image children is
 * visible, and taps are forwarded to a listener of the nested interface.
 */
package de.melsanix.android.view.event;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Bitmap;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.android.volley.toolbox.NetworkImageView;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.R;
import de.melsanix.android.util.ImageUtility;

public class CheckableThumbnailView extends FrameLayout {

  public static interface OnClickListener {
    void onClick(View v);
  }

  private boolean isChecked;
  private CheckableThumbnailView.OnClickListener clickListener;

  public CheckableThumbnailView(Context context) {
    super(context);
    init(context, null, 0);
  }

  public CheckableThumbnailView(Context context, AttributeSet attrs) {
    super(context, attrs);
    init(context, attrs, 0);
  }

  public CheckableThumbnailView(Context context, AttributeSet attrs, int defStyle) {
    super(context, attrs, defStyle);
    init(context, attrs, defStyle);
  }

  /**
   * Inflation must come first, because every findViewById here and in the other methods relies on
   * the children it adds to this frame.
   */
  private void init(Context context, AttributeSet attrs, int defStyle) {
    LayoutInflater.from(context).inflate(R.layout.view_checkable_thumbnail, this);

    // The forwarder reads clickListener at click time, so a listener set after construction still
    // gets clicks, and with none set a click does nothing.
    setOnClickListener(new android.view.View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (clickListener != null) {
          clickListener.onClick(v);
        }
      }
    });

    final TypedArray attributes = getContext().obtainStyledAttributes(attrs, new int[] {
        android.R.attr.layout_width, android.R.attr.layout_height
    });
    // getLayoutDimension keeps the MATCH_PARENT and WRAP_CONTENT constants as they are and turns
    // sized values into pixels; an attribute missing from attrs falls back to 0.
    final int width = attributes.getLayoutDimension(0, 0);
    final int height = attributes.getLayoutDimension(1, 0);

    setWidthHeight(findViewById(R.id.checkable_thumbnail_imageview), width, height);
    setWidthHeight(findViewById(R.id.checkable_thumbnail_networkimageview), width, height);
    setWidthHeight(findViewById(R.id.checkable_thumbnail_checked_icon), width, height);

    attributes.recycle();

    setChecked(false);
  }

  /**
   * Needs the view to already carry layout params, which it gets from being inflated into this
   * parent; the changed params are set again so the new size takes effect.
   */
  private void setWidthHeight(View view, int width, int height) {
    final ViewGroup.LayoutParams params = view.getLayoutParams();
    params.width = width;
    params.height = height;
    view.setLayoutParams(params);
  }

  public void setImage(String path) {
    Bitmap thumbnailBitmap = ImageUtility.getThumbnail(path, 1,
        getContext());
    setImageBitmap(thumbnailBitmap);
  }

  /**
   * Showing the ImageView and hiding the NetworkImageView keeps one image child visible;
   * setImageUrl does the reverse.
   */
  public void setImageBitmap(Bitmap image) {
    ImageView iv = ((ImageView) findViewById(R.id.checkable_thumbnail_imageview));
    iv.setVisibility(View.VISIBLE);
    ((NetworkImageView) findViewById(R.id.checkable_thumbnail_networkimageview))
        .setVisibility(View.GONE);

    iv.setImageBitmap(image);
  }

  /**
   * Sets the URL of the image to be displayed and loads it with the application's image loader.
   * 
   * @param url
   *          The URL that should be loaded into this view.
   */
  public void setImageUrl(String url) {
    ((ImageView) findViewById(R.id.checkable_thumbnail_imageview)).setVisibility(View.GONE);
    NetworkImageView niv = ((NetworkImageView) findViewById(R.id.checkable_thumbnail_networkimageview));
    niv.setVisibility(View.VISIBLE);

    // The cast requires the application context to be a LemonadeApplication.
    niv.setImageUrl(url, ((LemonadeApplication) getContext().getApplicationContext())
        .getImageLoader());
  }

  public boolean isChecked() {
    return isChecked;
  }

  public void setChecked(boolean checked) {
    isChecked = checked;
    if (isChecked) {
      findViewById(R.id.checkable_thumbnail_checked_icon).setVisibility(VISIBLE);
    }
    else {
      findViewById(R.id.checkable_thumbnail_checked_icon).setVisibility(GONE);
    }
  }

  public void showProgressBar() {
    findViewById(R.id.checkable_thumbnail_progressbar).setVisibility(VISIBLE);
  }

  public void hideProgressBar() {
    findViewById(R.id.checkable_thumbnail_progressbar).setVisibility(GONE);
  }

  /**
   * Overloads the inherited setOnClickListener; passing a View.OnClickListener would call the
   * inherited method instead and replace the forwarder installed in init.
   */
  public void setOnClickListener(CheckableThumbnailView.OnClickListener listener) {
    clickListener = listener;
  }

}
