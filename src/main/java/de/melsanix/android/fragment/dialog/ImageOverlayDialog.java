/*
 * Lets the user position one chosen picture inside a square crop frame, then pick one of two
 * overlay designs in a pager and save the composited result as a new JPEG in the public
 * DCIM/Camera folder. The same views switch between two modes: setupCrop shows the crop frame and
 * hides the pager, while setupOverlay does the reverse and makes Back return to crop mode. Only
 * the first entry of the inherited selectedImages list is used. Saving runs on an AsyncTask that
 * reads the touch view's display matrix and draws through the current pager page's overlay
 * fragment, then replaces that entry with the new file's path.
 */
package de.melsanix.android.fragment.dialog;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.viewpagerindicator.CirclePageIndicator;

import de.melsanix.android.R;
import de.melsanix.android.fragment.overlay.AbstractImageOverlayFragment;
import de.melsanix.android.fragment.overlay.AbstractOverlayFragment;
import de.melsanix.android.fragment.overlay.ImageOverlayType1;
import de.melsanix.android.fragment.overlay.ImageOverlayType2;
import de.melsanix.android.util.ConstUtility;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.DensityIndependentPixelUtility;
import de.melsanix.android.util.ImageUtility;
import de.melsanix.android.view.overlay.LemonadeImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class ImageOverlayDialog extends AbstractMediaDialogFragment {
    private static final String TAG = ImageOverlayDialog.class.getSimpleName();

    /**
     * Bundle key under which only the first selected image path is kept across recreation of the
     * fragment.
     */
    private static final String SELECTED_IMAGES = "selectedImages";

    private CirclePageIndicator mCircleIndicator;
    private ViewPager mPager;
    private ImageOverlayPagerAdapter mPagerAdapter;
    private RelativeLayout mCropOverlay;

    private TextView mPageTitle;
    private Button enhanceButton;
    private ImageView enhanceButtonImage;

    private View originalButtonLayout;
    private View enhanceButtonLayout;

    /**
     * Fraction of screen size used both to bound the decoded preview and to size the square image
     * view, e.g. 1080x1920 pixels gives a view of 0.9*1080 = 972 pixels per side.
     */
    float mScaleFactor = 0.9F;


    /**
     * Paths go into the inherited selectedImages list rather than fragment arguments, which is why
     * onSaveInstanceState and onCreateView persist and restore the first path themselves.
     */
    public static ImageOverlayDialog newInstance(List<String> imageList) {
        ImageOverlayDialog mDialog = new ImageOverlayDialog();
        mDialog.selectedImages.addAll(imageList);

        return mDialog;
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        // Only index 0 is saved; any further selected paths are not kept across recreation.
        outState.putString(SELECTED_IMAGES, selectedImages.get(0));

        super.onSaveInstanceState(outState);
    }

    @Override
    protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder alertDialog) {
        return null;
    }

    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ViewGroup rootView = getRootView(R.layout.image_overlay);

        // Restores the saved path only when nothing was passed in through newInstance.
        if (savedInstanceState != null && (selectedImages.isEmpty() || selectedImages.size() < 1)) {
            selectedImages.add(savedInstanceState.getString(SELECTED_IMAGES));
        }
        // setImage reads selectedImages.get(0), so it has to run after the restore above.
        setImage(rootView);


        // Instantiate a ViewPager and a PagerAdapter.
        mPager = (ViewPager) rootView.findViewById(R.id.overlay_image);
        // The child fragment manager makes the overlay page fragments belong to this dialog
        // fragment rather than to the activity.
        mPagerAdapter = new ImageOverlayPagerAdapter(getChildFragmentManager());
        mPager.setAdapter(mPagerAdapter);

        mCircleIndicator = (CirclePageIndicator) rootView.findViewById(R.id.viewpager_circle_indicator);
        mPageTitle = (TextView) rootView.findViewById(R.id.viewpager_page_title);
        mCircleIndicator.setViewPager(mPager);

        mCropOverlay = (RelativeLayout) rootView.findViewById(R.id.crop_overlay);
        enhanceButton = (Button) rootView.findViewById(R.id.enhance_button);
        enhanceButtonImage = (ImageView) rootView.findViewById(R.id.enhance_button_image);

        originalButtonLayout = rootView.findViewById(R.id.original_button_layout);
        enhanceButtonLayout = rootView.findViewById(R.id.enhance_button_layout);
        // Original button: hands the unchanged picture on through applyCameraImages, clears the
        // list and closes without writing a new file.
        originalButtonLayout.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                applyCameraImages();
                selectedImages.clear();
                dismiss();
            }
        });

        // The dialog always starts in crop mode.
        setupCrop();

        return rootView;
    }

    /**
     * Crop mode shows the crop frame and page title, hides the pager and its indicator, rebinds
     * the shared action button to move on to overlay mode, and removes the Back handler that
     * setupOverlay installs.
     */
    public void setupCrop() {
        setTitle(R.string.dialog_title_image_crop);
        mPager.setVisibility(View.GONE);
        mCropOverlay.setVisibility(View.VISIBLE);
        mCircleIndicator.setVisibility(View.GONE);
        mPageTitle.setVisibility(View.VISIBLE);
        mPageTitle.setText(R.string.dialog_crop_page_title);

        enhanceButton.setText(R.string.overlay_select_crop);
        enhanceButtonImage.setImageResource(R.drawable.btn_icon_crop);
        enhanceButtonLayout.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With no selected image there is nothing to overlay, so the dialog just closes.
                if (selectedImages.isEmpty() || selectedImages.size() < 1) {
                    dismiss();
                }
                else {
                    setupOverlay();
                }
            }

        });

        // The null check covers calls made while no dialog is attached to the fragment.
        Dialog mDialog = getDialog();
        if (mDialog != null) {
            mDialog.setOnKeyListener(null);
        }
    }

    /**
     * Overlay mode reverses the visibility changes of crop mode, rebinds the action button to
     * start saving, and makes Back return to crop mode instead of closing the dialog.
     */
    public void setupOverlay() {
        setTitle(R.string.dialog_title_image_overlay);
        mPager.setVisibility(View.VISIBLE);
        mCropOverlay.setVisibility(View.GONE);
        mCircleIndicator.setVisibility(View.VISIBLE);
        mPageTitle.setVisibility(View.GONE);

        enhanceButton.setText(R.string.overlay_select_overlay);
        enhanceButtonImage.setImageResource(R.drawable.btn_icon_save);
        enhanceButtonLayout.setOnClickListener(new Button.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedImages.isEmpty() || selectedImages.size() < 1) {
                    dismiss();
                }
                else {
                    // Saving runs off the UI thread; the task captures its views in onPreExecute
                    // and applies the result in onPostExecute.
                    new SaveOverlayImageTask().execute(selectedImages.get(0));
                }
            }

        });

        Dialog mDialog = getDialog();
        if (mDialog != null) {
            mDialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
                @Override
                public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
                    boolean handled = false;
                    // Back is consumed and switches to crop mode; any other key returns false and
                    // gets default handling.
                    if (keyCode == KeyEvent.KEYCODE_BACK) {
                        setupCrop();
                        handled = true;
                    }

                    return handled;
                }
            });
        }
    }

    /**
     * Decodes a size-reduced copy of the first selected image for display and fixes the touch view
     * to a square of mScaleFactor times the smaller screen side.
     */
    public void setImage(ViewGroup rootView) {
        String pictureUri = selectedImages.get(0);

        // Limits are the screen size from DensityIndependentPixelUtility times mScaleFactor, e.g.
        // 360 by 640 gives 324 by 576.
        int maxWidth = (int) (DensityIndependentPixelUtility.getScreenWidthDp(getActivity()) * mScaleFactor);
        int maxHeight = (int) (DensityIndependentPixelUtility.getScreenHeightDp(getActivity()) * mScaleFactor);

        byte[] imageData = ImageUtility.reduceImageAspect(getActivity(), pictureUri, maxWidth, maxHeight, 80);
        Bitmap mBitmap = BitmapFactory.decodeByteArray(imageData, 0, imageData.length);

        LemonadeImageViewTouch mOverallImage = (LemonadeImageViewTouch) rootView.findViewById(R.id.base_image);

        mOverallImage.setVisibility(View.VISIBLE);
        mOverallImage.setClickable(true);
        mOverallImage.setImageBitmap(mBitmap);

        ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) mOverallImage.getLayoutParams();

        DisplayMetrics dm = getResources().getDisplayMetrics();
        // Taking the smaller pixel dimension keeps the square view inside the screen in either
        // orientation.
        float minimumDimension = Math.min(dm.widthPixels, dm.heightPixels);

        lp.width = (int) (mScaleFactor * minimumDimension);
        lp.height = (int) (mScaleFactor * minimumDimension);
        mOverallImage.setLayoutParams(lp);
        // The touch view is given the decoded bitmap's own dimensions, which can differ from the
        // square view size set above.
        mOverallImage.setDimensionsLemonade(mBitmap.getWidth(), mBitmap.getHeight());

        mOverallImage.setFixedScale(true);
    }


    /**
     * Serves two fixed overlay fragments built up front, type 2 first and then type 1, and tracks
     * which page fragments are currently instantiated so the save task can reach the visible one.
     */
    private class ImageOverlayPagerAdapter extends FragmentStatePagerAdapter {
        List<AbstractOverlayFragment> mList = new ArrayList<AbstractOverlayFragment>();

        /**
         * Keyed by page position and filled in instantiateItem and emptied in destroyItem, so a
         * lookup returns null for a page whose fragment is not live.
         */
        SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

        public ImageOverlayPagerAdapter(FragmentManager mFragmentManager) {
            super(mFragmentManager);
            mList.add(ImageOverlayType2.newInstance(R.layout.image_overlay_type2_horizontal));
            mList.add(ImageOverlayType1.newInstance(R.layout.image_overlay_type1_horizontal));
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mList.get(position).getTitle();
        }

        @Override
        public Fragment getItem(int position) {
            // Returns the same pre-built instance for a position each time rather than creating a
            // new fragment.
            return mList.get(position);
        }

        @Override
        public int getCount() {
            return mList.size();
        }

        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Records whatever fragment the superclass hands back for this position, whether newly
            // created or already present.
            Fragment fragment = (Fragment) super.instantiateItem(container, position);

            registeredFragments.put(position, fragment);

            return fragment;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            registeredFragments.remove(position);
            super.destroyItem(container, position, object);
        }

        public Fragment getRegisteredFragment(int position) {
            return registeredFragments.get(position);
        }
    }


    /**
     * Composites the current overlay onto the chosen picture in the background; the parameter is
     * the source image path, and the result is the saved file's path or null on failure.
     */
    private class SaveOverlayImageTask extends AsyncTask<String, Integer, String> {
        private LemonadeProgressDialog mProgressDialog;
        private LemonadeImageViewTouch mBaseView;
        private Context mContext;

        @Override
        protected void onPreExecute() {
            super.onPreExecute();

            // Captured on the UI thread before the background step; the application context is
            // kept because saving may outlast this dialog's activity reference.
            mBaseView = (LemonadeImageViewTouch) getView().findViewById(R.id.base_image);
            mContext = getActivity().getApplicationContext();

            FragmentManager fm = getChildFragmentManager();

            mProgressDialog = LemonadeProgressDialog.newInstance(false);
            mProgressDialog.setTitle(R.string.dialog_progress_overlay);
            mProgressDialog.setIndeterminate(false);
            mProgressDialog.setCancelable(false);
            // Shown through the child fragment manager so the progress dialog belongs to this
            // dialog fragment.
            mProgressDialog.show(fm, null);
        }

        @Override
        protected String doInBackground(String... params) {
            publishProgress(0);
            return saveImage(params[0]);
        }

        @Override
        protected void onProgressUpdate(Integer... values) {
            mProgressDialog.setProgress(values[0]);
        }

        @Override
        protected void onPostExecute(String result) {
            // If the fragment was detached while saving, the result is dropped and the progress
            // dialog is not dismissed here.
            if (!isAdded()) {
                return;
            }
            // A null result means saving failed; only the progress dialog closes, so this dialog
            // stays open for another try.
            if (result == null) {
                mProgressDialog.dismiss();
                return;
            }
            // Replaces the source path at index 0 with the new file, then hands it on just as the
            // original button does.
            selectedImages.remove(0);
            selectedImages.add(result);
            applyCameraImages();
            selectedImages.clear();
            mProgressDialog.dismiss();
            dismiss();
        }

        private String saveImage(String pictureUri) {

            publishProgress(5);

            // Get the file directory
            File mSDCard = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
            File cameraDir = new File(mSDCard.getAbsoluteFile(), "Camera");
            // The name is DateUtility's date-time string plus .jpg, placed in DCIM/Camera under
            // the public external storage directory.
            String filename = DateUtility.getPictureDatetimeString() + ".jpg";
            File file = new File(cameraDir, filename);

            publishProgress(10);

            // Get options for image, which size to create
            BitmapFactory.Options options = new BitmapFactory.Options();
            // Side length in pixels of the output; the saved image is always a size by size
            // square.
            int size = ConstUtility.OVERLAY_IMAGE_SIZE_PX;
            // Decodes at half resolution on API 14 and later and at quarter resolution before
            // that, e.g. a 4000x3000 photo becomes 2000x1500 or 1000x750.
            if (Build.VERSION.SDK_INT >= 14) {
                // Scale image to smaller size, not full size
                options.inSampleSize = 2;
            }
            else {
                options.inSampleSize = 4;
            }

            publishProgress(30);

            Bitmap b = BitmapFactory.decodeFile(pictureUri, options);

            // Rotate the image to correct orientation
            int rot = ImageUtility.exifOrientationToAngle(pictureUri);
            // Rotates only for a non-trivial EXIF angle; rotateBitmap may return the same object,
            // so the old bitmap is recycled only when a new one was made.
            if (rot != 0 && rot != 360) {
                Bitmap tmpBitmap = b;
                b = ImageUtility.rotateBitmap(b, rot);
                if (tmpBitmap != b) {
                    tmpBitmap.recycle();
                }
            }

            publishProgress(40);

            // Create the square output bitmap and the canvas to draw on it
            Bitmap mOutputBitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);

            publishProgress(50);

            Matrix m = mBaseView.getDisplayMatrix();

            float[] f = new float[9];
            m.getValues(f);

            // Ratios from on-screen view pixels to output pixels, e.g. an output of 1944 px and a
            // view of 972 px give 2.0 for each.
            float addWidth = (float) mOutputBitmap.getWidth() / mBaseView.getWidth();
            float addHeight = (float) mOutputBitmap.getHeight() / mBaseView.getHeight();

            // Only the translation is scaled to output pixels; the scale and rotation entries stay
            // as on screen, and drawOverlay receives the ratios separately.
            f[Matrix.MTRANS_X] *= addWidth;
            f[Matrix.MTRANS_Y] *= addHeight;
            m.setValues(f);

            Canvas canvas = new Canvas(mOutputBitmap);

            publishProgress(60);

            // Get the current drawn overlay image and add to bitmap
            AbstractImageOverlayFragment overlayFragment = (AbstractImageOverlayFragment) mPagerAdapter.getRegisteredFragment(mPager.getCurrentItem());

            if (overlayFragment != null) {
                overlayFragment.drawOverlay(canvas, addWidth, addHeight, b, m);
            }

            publishProgress(80);

            // JPEG quality 90 out of 100; only a written file is added to media content.
            boolean saved = ImageUtility.saveBitmap(file, mOutputBitmap, mContext);
            // Free the output and input bitmaps
            mOutputBitmap.recycle();
            b.recycle();
            // On failure the partial file is deleted, and null tells onPostExecute to keep the
            // dialog open.
            if (!saved) {
                file.delete();
                return null;
            }

            // Copying EXIF data from the source is best effort: an IOException is only printed,
            // and the saved path is still returned.
            try {
                ImageUtility.copyExifData(pictureUri, file.getAbsolutePath());
            }
            catch (IOException e) {
                e.printStackTrace();
            }

            publishProgress(100);

            return file.getAbsolutePath();
        }
    }
}
