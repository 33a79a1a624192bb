/*
 * Turns a list of image paths into square crops, handled one image at a time. The paths arrive in
 * the "picture_url" argument and go into selectedImages. On the first onResume, preProcessImages
 * drops unusable files and moves images that are already square straight into croppedImages.
 * setupCrop then shows the head of selectedImages in a zoomable square view and labels the
 * positive button. Each click runs SaveOverlayImageTask, which renders the visible area into a
 * 1280x1280 file, moves the head into croppedImages and calls setupCrop again. When nothing is
 * left, the listener receives croppedImages and the dialog closes.
 */
package de.melsanix.android.fragment.dialog;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Toast;

import de.melsanix.android.R;
import de.melsanix.android.util.DensityIndependentPixelUtility;
import de.melsanix.android.util.FileUtility;
import de.melsanix.android.util.ImageUtility;
import de.melsanix.android.view.overlay.LemonadeImageViewTouch;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PictureCropDialog extends AbstractMediaDialogFragment {
	private static final String TAG = PictureCropDialog.class.getSimpleName();
	private PictureCropListener listener;
	/**
	 * Collects the output paths and also the already-square inputs, unchanged; this is the list
	 * given to onPictureCropped.
	 */
	protected List<String> croppedImages = new ArrayList<String>();
	/**
	 * Set from the count before preprocessing, so the button can show a counter even if filtering
	 * leaves only one image.
	 */
	private boolean multipleCrop = false;
	/**
	 * Keeps a later onResume from running preprocessing again and re-adding images to
	 * croppedImages.
	 */
	private boolean cropStarted = false;

	public void setListener(PictureCropListener listener) {
		this.listener = listener;
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		// A listener set through setListener wins. Otherwise the parent fragment is used if there
		// is one, else the activity. A failed cast is rethrown with both candidates named.
		PictureCropListener listener = this.listener;
		try {
			if (listener == null) {
				if (getParentFragment() != null) {
					listener = (PictureCropListener) getParentFragment();
				} else {
					listener = (PictureCropListener) activity;
				}
			}
			this.listener = listener;
		} catch (ClassCastException e) {
			throw new ClassCastException(String.format("Fragment %s or Activity %s must implement PictureCropListener", getParentFragment(), activity));
		}
	}

	public static PictureCropDialog newInstance(ArrayList<String> images) {
		PictureCropDialog pictureCrop = new PictureCropDialog();

		Bundle args = new Bundle();
		args.putStringArrayList("picture_url", images);
		pictureCrop.setArguments(args);

		return pictureCrop;
	}

	@Override
	protected Dialog onCreateDialog(Bundle savedInstanceState, AlertDialog.Builder builder) {
		return null;
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		return getRootView(R.layout.dialog_picture_crop);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Bundle args = getArguments();
		if (args != null) {
			selectedImages.addAll(args.getStringArrayList("picture_url"));
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Nothing to crop means the dialog closes at once.
		if (selectedImages == null || croppedImages == null || selectedImages.isEmpty()) {
			dismiss();
			return;
		}
		if (cropStarted) {
			return;
		}
		cropStarted = true;
		multipleCrop = selectedImages.size() > 1 ? true : false;
		preProcessImages();
		setupCrop();

	}

	public void preProcessImages() {
		int failedProcessing = 0;
		// remove(i--) keeps the index on the element that moved into slot i. For example, with [a,
		// b, c] and b removed at i=1, i drops to 0, the loop raises it to 1, and c is checked
		// next.
		for (int i = 0; i < selectedImages.size(); i++) {
			String path = selectedImages.get(i);
			if (!ImageUtility.isUsableImage(path)) {
				selectedImages.remove(i--);
				failedProcessing++;
			} else if (ImageUtility.isSquareImage(path)) {
				croppedImages.add(selectedImages.remove(i--));
			}
		}

		if (failedProcessing > 0) {
			// The quantity string picks its plural form from the count and also shows the count,
			// for example 2 for two failed files.
			String failedProcessingMessage = getResources().getQuantityString(R.plurals.image_processing_failed, failedProcessing, failedProcessing);
			showErrorOnBottom(failedProcessingMessage, Toast.LENGTH_LONG);
		}

		if (croppedImages.size() > 0) {
			String croppedMessage = getResources().getQuantityString(R.plurals.image_processing_square, croppedImages.size(), croppedImages.size());
			showErrorOnBottom(croppedMessage, Toast.LENGTH_LONG);
		}
	}

	public void setupCrop() {
		// setImage runs first because it may remove unreadable head images; the emptiness check
		// then sees the final list.
		setImage();
		if (selectedImages == null || croppedImages == null || selectedImages.isEmpty()) {
			if (listener != null) {
				listener.onPictureCropped(croppedImages);
				dismiss();
			}
			return;
		}

		if (multipleCrop) {
			// The format gets the number of the current image and the total. With 4 inputs where 1
			// was already square, it receives 2 and 4; square images count as done.
			String text = String.format(getString(R.string.picture_crop_multiple), croppedImages.size() + 1, selectedImages.size() + croppedImages.size());
			setPositiveButton(text, cropListener, false);
		} else {
			setPositiveButton(R.string.picture_crop_single, cropListener, false);
		}
	}

	public void setImage() {
		View view = getView();
		if (view == null || selectedImages == null || selectedImages.isEmpty()) {
			return;
		}

		String pictureUri = selectedImages.get(0);
		// The target size is the screen size in dp times the scale factor. reduceImageAspect
		// returns encoded bytes, or null when it cannot load the image.
		int x = (int) (DensityIndependentPixelUtility.getScreenWidthDp(getActivity()) * getScaleFactor());
		int y = (int) (DensityIndependentPixelUtility.getScreenHeightDp(getActivity()) * getScaleFactor());
		byte[] image = ImageUtility.reduceImageAspect(getActivity(), pictureUri, x, y, 80);
		if (image != null) {
			Bitmap bitmap = BitmapFactory.decodeByteArray(image, 0, image.length);
			LemonadeImageViewTouch imageView = ((LemonadeImageViewTouch) view.findViewById(R.id.base_image));
			imageView.setVisibility(View.VISIBLE);
			imageView.setClickable(true);
			imageView.setImageBitmap(bitmap);

			ViewGroup.MarginLayoutParams lp = (ViewGroup.MarginLayoutParams) imageView.getLayoutParams();
			DisplayMetrics metrics = getResources().getDisplayMetrics();
			// The view is made a square with sides equal to the shorter screen side times the
			// scale factor. For example, a 1080x1920 screen with factor 0.9 gives 972x972.
			float minimumDimension = Math.min(metrics.widthPixels, metrics.heightPixels);
			lp.width = (int) (minimumDimension * getScaleFactor());
			lp.height = (int) (minimumDimension * getScaleFactor()); // todo
																		// calculate
																		// in
																		// image
																		// aspect
																		// ratio
			imageView.setLayoutParams(lp);
			// Tells the view the size of the decoded bitmap it is displaying.
			imageView.setDimensionsLemonade(bitmap.getWidth(), bitmap.getHeight());
			imageView.setFixedScale(true);
		} else {
			// An image that could not be loaded is dropped and the next one is tried; the
			// recursion ends when the list is empty.
			selectedImages.remove(0);
			setImage();
		}
	}

	public View.OnClickListener cropListener = new View.OnClickListener() {
		@Override
		public void onClick(View v) {
			// Crops the current head; with nothing left, the result is delivered instead.
			if (selectedImages != null && !selectedImages.isEmpty()) {
				(new SaveOverlayImageTask()).execute(selectedImages.get(0));
			} else {
				if (listener != null) {
					listener.onPictureCropped(croppedImages);
					dismiss();
					return;
				}

			}
		}
	};

	/**
	 * onPreExecute shows a non-cancelable progress dialog on the UI thread. doInBackground renders
	 * and saves the crop. onPostExecute updates the lists and moves on to the next image.
	 */
	private class SaveOverlayImageTask extends AsyncTask<String, Integer, String> {
		private static final String CROP_FAILED = "crop_failed";
		private LemonadeProgressDialog mProgressDialog;

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			FragmentManager fragmentManager = getChildFragmentManager();
			mProgressDialog = LemonadeProgressDialog.newInstance(false);
			mProgressDialog.setTitle(R.string.dialog_progress_crop);
			mProgressDialog.setIndeterminate(false);
			mProgressDialog.setCancelable(false);
			mProgressDialog.show(fragmentManager, null);
		}

		@Override
		protected String doInBackground(String... strings) {

			// Progress is reported as fixed milestones from 0 to 100, not from measured work.
			publishProgress(0);

			String pictureUri = strings[0];
			return saveImage(pictureUri);
		}

		@Override
		protected void onProgressUpdate(Integer... values) {
			mProgressDialog.setProgress(values[0]);
		}

		@Override
		protected void onPostExecute(String result) {
			// The sentinel string means there was no view to read the crop from. In that case the
			// lists stay unchanged, the head remains, and the listener is told about the failure.
			if (result.equals(CROP_FAILED)) {
				if (listener != null) {
					listener.onPictureCropFailed();
				}
			} else {
				// The head is removed, its output appended, and setupCrop shows the next image or
				// delivers the result.
				selectedImages.remove(0);
				croppedImages.add(result);
				setupCrop();
			}
			mProgressDialog.dismiss();
		}

		private String saveImage(String pictureUri) {

			String outputUri = CROP_FAILED;

			View view = getView();
			if (view != null) {
				LemonadeImageViewTouch base = (LemonadeImageViewTouch) view.findViewById(R.id.base_image);
				publishProgress(5);

				// create output file
				File output = FileUtility.getPictureOutputFile();
				publishProgress(10);

				// take image from file, rotate if necessary
				BitmapFactory.Options options = new BitmapFactory.Options();
				// A sample size of 1 decodes the file at full resolution.
				options.inSampleSize = 1;
				Bitmap inputBitmap;
				publishProgress(15);

				inputBitmap = BitmapFactory.decodeFile(pictureUri, options);
				publishProgress(20);
				int angle = ImageUtility.exifOrientationToAngle(pictureUri);
				// Angles of 0 and 360 need no turn. The old bitmap is recycled only when
				// rotateBitmap returned a new object.
				if (angle != 0 && angle != 360) {
					Bitmap temp = inputBitmap;
					inputBitmap = ImageUtility.rotateBitmap(temp, angle);
					if (temp != inputBitmap) {
						temp.recycle();
					}
				}
				publishProgress(30);

				// create output bitmap
				final int outputSize = 1280;
				Bitmap outputBitmap = Bitmap.createBitmap(outputSize, outputSize, Bitmap.Config.ARGB_8888);
				publishProgress(50);

				// create matrix to match up the base view transform
				Matrix imageViewMatrix = base.getImageViewMatrix();
				float[] values = new float[9];

				imageViewMatrix.getValues(values);

				float baseBitmapToViewScaleX = values[Matrix.MSCALE_X];
				float baseBitmapToViewScaleY = values[Matrix.MSCALE_Y];

				// The view's size divided by the displayed scale, which gives the view's extent in
				// displayed-bitmap pixels.
				float baseBitmapWidth = (float) base.getWidth() / baseBitmapToViewScaleX;
				float baseBitmapHeight = (float) base.getHeight() / baseBitmapToViewScaleY;

				float minimumInputBitmapSize = Math.min(inputBitmap.getWidth(), inputBitmap.getHeight());
				float minimumOutputBitmapSize = Math.min(outputBitmap.getWidth(), outputBitmap.getHeight());
				float minimumBaseBitmapSize = Math.min(baseBitmapWidth, baseBitmapHeight);
				float minimumBaseViewSize = Math.min(base.getWidth(), base.getHeight());

				publishProgress(60);

				// Derived from the shorter sides of the input, the displayed bitmap and the view.
				float scaleInputToBaseBitmap = minimumBaseBitmapSize / minimumInputBitmapSize;
				float scaleBaseViewToInput = minimumInputBitmapSize / minimumBaseViewSize;
				float scaleInputToOutput = minimumOutputBitmapSize / minimumInputBitmapSize;

				// Input pixels are scaled to displayed-bitmap size, moved through the view's zoom
				// and pan matrix into view coordinates, then scaled to input size and on to output
				// size. Example: a 3000-pixel short side and a 900-pixel view give view x
				// (3000/900) x (1280/3000), so the 900-pixel view side maps to 1280, and the
				// visible square fills the output.
				Matrix matrix = new Matrix();
				matrix.postScale(scaleInputToBaseBitmap, scaleInputToBaseBitmap);
				matrix.postConcat(imageViewMatrix);
				matrix.postScale(scaleBaseViewToInput, scaleBaseViewToInput);
				matrix.postScale(scaleInputToOutput, scaleInputToOutput);

				publishProgress(70);

				final Canvas canvas = new Canvas(outputBitmap);
				publishProgress(80);

				// draw bitmap to output canvas with ready made matrix
				Paint paint = new Paint();
				paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_OVER));
				canvas.drawBitmap(inputBitmap, matrix, paint);

				// The input is recycled after drawing, so both large bitmaps are not kept in
				// memory while the file is written.
				inputBitmap.recycle();

				ImageUtility.saveBitmap(output, outputBitmap, getActivity().getApplicationContext());
				outputBitmap.recycle();

				// A failed EXIF copy is only printed; the saved file is still returned as the
				// result.
				try {
					ImageUtility.copyExifData(pictureUri, output.getAbsolutePath());
				} catch (IOException e) {
					e.printStackTrace();
				}

				publishProgress(100);

				outputUri = output.getAbsolutePath();
			}

			return outputUri;
		}

	}

	/**
	 * onPictureCropped receives output and passed-through paths. onPictureCropFailed fires when a
	 * crop could not be rendered.
	 */
	public interface PictureCropListener {
		public void onPictureCropped(List<String> images);

		public void onPictureCropFailed();
	}
}
