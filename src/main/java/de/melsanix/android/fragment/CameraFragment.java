package de.melsanix.android.fragment;

import android.app.Activity;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Bitmap.Config;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.graphics.BitmapRegionDecoder;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.hardware.Camera;
import android.hardware.Camera.Parameters;
import android.hardware.Camera.Size;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.Log;
import android.util.SparseArray;
import android.view.LayoutInflater;
import android.view.SurfaceHolder;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.ImageButton;

import de.melsanix.android.R;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.fragment.dialog.GeotagAlertDialog;
import de.melsanix.android.fragment.overlay.AbstractImageOverlayFragment;
import de.melsanix.android.fragment.overlay.AbstractOverlayFragment;
import de.melsanix.android.fragment.overlay.ImageOverlayTransparent;
import de.melsanix.android.fragment.overlay.ImageOverlayType1;
import de.melsanix.android.fragment.overlay.ImageOverlayType2;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.util.CompatibleUtility;
import de.melsanix.android.util.DensityIndependentPixelUtility;
import de.melsanix.android.util.FileUtility;
import de.melsanix.android.util.GAnalyticsUtility;
import de.melsanix.android.util.ImageUtility;
import de.melsanix.android.util.PreferenceUtility;
import de.melsanix.android.view.TrackerCameraView;
import de.melsanix.android.view.adapter.CameraThumbnailListAdapter;

import it.sephiroth.android.library.widget.HListView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import roboguice.inject.InjectView;

/**
 * The fragment that allows the user to take pictures during the trip.
 * It is implemented as singleton.
 *
 * @see BaseFragment
 */
public class CameraFragment extends BaseFragment implements SurfaceHolder.Callback,
		TrackerCameraView.OnPictureTakenCallback, CameraThumbnailListAdapter.OnThumbnailClickListener {

	private static final String TAG = CameraFragment.class.getSimpleName();

	/**
	 * Target side length in pixels for both the captured picture and the composed square output.
	 */
	private static final int PICTURE_SIZE = 1280;
	private static CameraFragment instance;

	@InjectView(R.id.tracker_camera_thumbnails_listview)
	HListView thumbnailListView;

	private ImageButton shutterButton;
	/**
	 * The overlay pager of the last view built. Kept, so that a photo still being composed after
	 * the view is gone reads the overlay that it was taken with.
	 */
	private ViewPager overlayPager;
	private TrackerCameraView trackerCameraView;
	private Camera camera;
	private CameraThumbnailListAdapter thumbnailsViewPagerAdapter;
	private List<String> picturesTaken;
	/**
	 * -1 means no recording track start is known yet; onResume retries while it is negative.
	 */
	private long trackStartDate = -1;
	private SportsEvent sportsEvent;

	/**
	 * Returns the single instance of {@link CameraFragment}, creating it on first use.
	 *
	 * @return CameraFragment
	 */
	public static CameraFragment newInstance() {
		// Every call returns the same object, so fields such as picturesTaken, trackStartDate and
		// sportsEvent carry over between uses.
		if (instance == null) {
			instance = new CameraFragment();
		}
		return instance;
	}

	@Override
	public void onCreate(Bundle savedInstance) {
		super.onCreate(savedInstance);
		// -1 means no event is selected; sportsEvent then stays null, which disables the geotag
		// dialog and geotagging.
		int sportsEventId = PreferencesUtils.getInt(activity, R.string.event_key_event_id, -1);
		if (sportsEventId != -1) {
			sportsEvent = SportsEvent.getSportsEventById(sportsEventId);
		}
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		Log.d(TAG, "onCreateView");

		getTrackerStartTime();
		// trackStartDate may still be -1 here when no track is recording.
		picturesTaken = ImageUtility.updateThumbnailPictures(getActivity(), trackStartDate);
		thumbnailsViewPagerAdapter = new CameraThumbnailListAdapter(getActivity(), picturesTaken);
		thumbnailsViewPagerAdapter.setOnThumbnailClickListener(this);

		View rootView = inflater.inflate(R.layout.fragment_camera, container, false);

		ViewPager pager = (ViewPager) rootView
				.findViewById(R.id.tracker_camera_overlay_image);
		ImageOverlayPagerAdapter pagerAdapter = new ImageOverlayPagerAdapter(
				getChildFragmentManager());
		pager.setAdapter(pagerAdapter);
		overlayPager = pager;

		shutterButton = (ImageButton) rootView.findViewById(R.id.tracker_camera_shutter_button);

		View infoButton = rootView.findViewById(R.id.tracker_camera_info_button);
		infoButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				changeOverlay();
			}
		});

		return rootView;
	}

	@Override
	public void onViewCreated(View view, Bundle savedInstanceState) {
		super.onViewCreated(view, savedInstanceState);
		Log.d(TAG, "onViewCreated");

		Activity activity = getActivity();
		if (CompatibleUtility.checkCameraHardware(activity)) {
			trackerCameraView = (TrackerCameraView) view.findViewById(R.id.tracker_camera_view);

			thumbnailListView.setAdapter(thumbnailsViewPagerAdapter);

			SurfaceHolder holder = trackerCameraView.getHolder();
			holder.addCallback(this);

			// show info dialog
			if (sportsEvent != null && sportsEvent.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
				boolean showGeotagDialog = PreferenceUtility.getSharedPreference()
						.getBoolean("camera_show_geotag_dialog_key", true);
				if (showGeotagDialog) {
					GeotagAlertDialog geotagAlertDialog = GeotagAlertDialog.newInstance();
					showDialogFragment(geotagAlertDialog, "GeotagAlertDialog", false);
				}
			}
		}
	}

	@Override
	public void onResume() {
		super.onResume();

		// Once a start time is known, resuming no longer reloads the thumbnail list.
		if (trackStartDate < 0) {
			getTrackerStartTime();
			updateThumbnailList();
		}

		Log.d(TAG, "CameraFragment.onResume");
	}

	@Override
	public void surfaceCreated(SurfaceHolder holder) {
		Log.d(TAG, "surfaceCreated was called");

		View cameraViewArea = getActivity().findViewById(R.id.tracker_camera_layout);
		Log.d(TAG, "CameraViewArea: Width = " + cameraViewArea.getWidth()
				+ ", Height = " + cameraViewArea.getHeight());

		// Camera.open() returns null when there is no back-facing camera, and the configuration
		// below is then skipped.
		try {
			camera = Camera.open();
		} catch (RuntimeException e) {
			Log.d(TAG, "Camera could not be opened: " + e.getMessage());
			camera = null;
		}

		if (camera != null) {
			trackerCameraView.setUp(camera, this, shutterButton);

			try {
				// rotate the preview by 90 degrees and match the preview size to the view area
				holder.setFixedSize(cameraViewArea.getHeight(), cameraViewArea.getWidth());
				camera.setDisplayOrientation(90);

				Size optimalPreviewSize = getOptimalPreviewSize(
						cameraViewArea.getWidth(), cameraViewArea.getHeight());

				Parameters parameters = camera.getParameters();
				parameters.setPreviewSize(optimalPreviewSize.width, optimalPreviewSize.height);
				Size pictureSize = getOptimalPictureSize();
				parameters.setPictureSize(pictureSize.width, pictureSize.height);

				// Parameters must be applied before the preview starts, and both sizes come from
				// the camera's supported lists.
				camera.setParameters(parameters);
				camera.setPreviewDisplay(holder);
				camera.startPreview();
				adjustPreviewLayout(optimalPreviewSize, cameraViewArea.getWidth(),
						cameraViewArea.getHeight());
			} catch (IOException e) {
				// setPreviewDisplay is the source of this exception; the preview is then not
				// started.
				Log.d(TAG, e.getMessage());
			}
		}
	}

	@Override
	public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
		Log.d(TAG, "SurfaceView surfaceChanged(" + holder + ", " + format + ", " + width + ", "
				+ height);
		if (holder.getSurface() == null) {
			// preview surface does not exist
			return;
		}
	}

	@Override
	public void surfaceDestroyed(SurfaceHolder holder) {
		Log.d(TAG, "SurfaceView surfaceDestroyed was called.");
		// The camera is released so other apps can open it, and nulling it keeps a second destroy
		// from releasing it again.
		if (camera != null) {
			camera.stopPreview();
			camera.release();
			camera = null;
		}
	}

	/**
	 * Changes the overlay which is displayed on top of the camera preview. Changes are done in a
	 * circle. For example:<br>
	 * There a three possible overlay: 1, 2 and 3. If the current one is overlay 3, the next one
	 * will be 1.
	 */
	private void changeOverlay() {
		ViewPager pager = (ViewPager) getActivity().findViewById(R.id.tracker_camera_overlay_image);
		ImageOverlayPagerAdapter pagerAdapter = (ImageOverlayPagerAdapter) pager.getAdapter();

		int current = pager.getCurrentItem();
		// Moving past the last page leaves the pager where it is, so the check below wraps around:
		// with 3 overlays, current 2 goes to 0.
		pager.setCurrentItem(current + 1, true);

		// if current was last page set current to first page
		if (current + 1 == pagerAdapter.getCount()) {
			pager.setCurrentItem(0, true);
		}
	}

	private void adjustPreviewLayout(Size previewSize, int width, int height) {
		Log.d(TAG, "adjustPreviewLayout");
		Log.d(TAG, "PreviewArea: Width = " + width + ", Height = " + height);

		float prevWidth = 0;
		float prevHeight = 0;

		Configuration config = getResources().getConfiguration();
		// In portrait the camera reports landscape sizes for a view rotated by 90 degrees, so
		// width and height are swapped.
		if (config.orientation == Configuration.ORIENTATION_PORTRAIT) {
			prevWidth = previewSize.height;
			prevHeight = previewSize.width;
		} else {
			prevWidth = previewSize.width;
			prevHeight = previewSize.height;
		}

		// Only the width is used for scaling, so the preview fills the area's width exactly and
		// its height follows the aspect ratio and may exceed the area. Example: a 1280x720 preview
		// in portrait with a 1080 px wide area gives 720x1280 scaled by 1.5, which is 1080x1920.
		float factW = width / prevWidth;

		View cameraView = getActivity().findViewById(R.id.tracker_camera_view);

		LayoutParams layoutParams = cameraView.getLayoutParams();
		layoutParams.width = (int) (prevWidth * factW);
		layoutParams.height = (int) (prevHeight * factW);

		Log.d(TAG, "New CameraPreview: Width = " + layoutParams.width + ", Height = "
				+ layoutParams.height);
		cameraView.setLayoutParams(layoutParams);
	}

	private void adjustThumbnailHeight(Size previewSize) {
		Log.d(TAG, "adjustThumbnailHeight");
		int diff1 = previewSize.height - previewSize.width;
		if (previewSize.width > previewSize.height) {
			diff1 = previewSize.width - previewSize.height;
		}

		View container = getActivity().findViewById(R.id.tracker_camera_layout);
		Log.d(TAG, "container: Width = " + container.getWidth() + ", Height = "
				+ container.getHeight());

		int diff2 = container.getHeight() - container.getPaddingTop() - container.getPaddingBottom()
				- previewSize.height;

		Log.d(TAG, "diff1 = " + diff1 + ", diff2 = " + diff2);

		View thumbnailContainer = getActivity().findViewById(R.id.tracker_camera_thumbnails_listview);
		LayoutParams params = thumbnailContainer.getLayoutParams();
		params.height = diff2;
		thumbnailContainer.setLayoutParams(params);

		Log.d(TAG, "Thumbnail listView area: width = " + params.width + ", height = "
				+ params.height);
	}

	/**
	 * Returns the supported preview {@link Size} that fits into the given width and height and has
	 * the smallest aspect ratio. If no size fits, the first supported size is returned.
	 *
	 * @param width
	 * @param height
	 * @return {@link Size}
	 */
	private Size getOptimalPreviewSize(int width, int height) {
		Log.d(TAG, "getOptimalPreviewSize");
		Log.d(TAG, "width = " + width + ", height = " + height);

		Parameters parameters = camera.getParameters();
		return getOptimalSize(width, height, parameters.getSupportedPreviewSizes());
	}

	private Size getOptimalPictureSize() {
		Parameters parameters = camera.getParameters();
		List<Size> sizes = parameters.getSupportedPictureSizes();

		// Starts from the first supported size, which is returned unchanged when no size is at
		// least 1280 in both dimensions. Among the rest, the one closest to 1280x1280 by summed
		// distance wins: 1600x1280 scores 320, 1920x1080 is skipped since 1080 < 1280.
		Size optimal = sizes.get(0);
		float minDiff = Float.MAX_VALUE;
		for (Size s : sizes) {
			if ((s.width < PICTURE_SIZE) || (s.height < PICTURE_SIZE)) {
				continue;
			}

			float diff = Math.abs(PICTURE_SIZE - s.width) + Math.abs(PICTURE_SIZE - s.height);
			if (diff < minDiff) {
				minDiff = diff;
				optimal = s;
			}
		}

		return optimal;
	}

	/**
	 * Picks the size closest to square that fits inside width x height, with the ratio taken as
	 * long side over short side, so 640x480 (1.33) beats 1280x720 (1.78). A better ratio is still
	 * rejected when it is more than 100 dp narrower than the current best, so the result depends
	 * on list order. Sizes larger than the bounds are ignored; if none fit, the first listed size
	 * is used, and an empty list yields null.
	 */
	private Size getOptimalSize(int width, int height, List<Size> sizes) {
		Size optimal = null;
		float minDiff = Float.MAX_VALUE;
		for (Size s : sizes) {
			if ((s.width > width) || (s.height > height)) {
				continue;
			}

			// consider preview size as the same size even if width and
			// height are switched
			float w = s.width;
			float h = s.height;
			if (s.width < s.height) {
				w = s.height;
				h = s.width;
			}

			// Despite its name, this is the aspect ratio, always >= 1 after the swap above.
			float diff = w / h;
			if (diff < minDiff) {
				if (optimal != null && optimal.width > s.width
						&& (optimal.width - s.width > DensityIndependentPixelUtility.convertToPixel(getActivity(), 100))) {
					continue;
				}
				minDiff = diff;
				optimal = s;
			}
		}

		if (optimal == null && sizes != null && sizes.size() > 0) {
			optimal = sizes.get(0);
		}
		return optimal;
	}

	/**
	 * Retrieves the start time of the current {@link Track} and sets trackStartDate to it.
	 */
	private void getTrackerStartTime() {
		long recordingTrackid = PreferencesUtils.getLong(getActivity(),
				R.string.recording_track_id_key);
		// -1 means no track is recording; trackStartDate is then left as it was.
		if (recordingTrackid != -1) {
			Track track = Track.getById(recordingTrackid);
			trackStartDate = track.startTime.getTime();
		}
	}

	@Override
	public void onPictureTaken(File imageFile) {
		new EditPictureTask().execute(imageFile);
	}

	private class EditPictureTask extends AsyncTask<File, Void, File> {

		@Override
		protected void onPreExecute() {
			// An empty path is a placeholder shown while the picture is processed. onPostExecute
			// replaces position 0, which relies on the placeholder landing at position 0. When
			// doInBackground returns null, the list is reloaded and the placeholder removed.
			addThumbnail("");
		}

		@Override
		protected File doInBackground(File... params) {
			File output = null;
			Bitmap squareBitmap;
			try {
				squareBitmap = CameraFragment.this.squareImage(params[0]);
			} catch (IOException e) {
				return null;
			}

			output = FileUtility.getPictureOutputFile();
			Bitmap finalBitmap = composeOverlayImage(squareBitmap);

			// The bitmaps are saved before they are recycled; recycling first would leave nothing
			// to write.
			ImageUtility.saveBitmap(output, finalBitmap, activity.getApplicationContext());
			squareBitmap.recycle();
			finalBitmap.recycle();

			trackEvent();

			// add geotag to picture
			TrackDataUpdater trackDataUpdater = TrackDataUpdater.getInstance();
			Track latestTrack = trackDataUpdater.getLatestTrack();
			// Geotags are written only for CHALLENGE events that have a valid last track point. An
			// EXIF failure is logged and the picture is still returned.
			if (latestTrack != null && sportsEvent != null && sportsEvent.matchesEventType(SportsEvent.EventType.CHALLENGE)) {
				TrackPoint trackPoint = latestTrack.getLastValidTrackPoint();
				if (trackPoint != null) {
					try {
						ImageUtility.updateExifData(output, trackPoint);
					} catch (IOException e) {
						Log.d(TAG, "IOException: " + e);
					}
				}
			}

			return output;
		}

		@Override
		protected void onPostExecute(File savedFile) {
			if (savedFile != null) {
				updateThumbnail(0, savedFile.getAbsolutePath());
			} else {
				updateThumbnailList();
			}
		}
	}

	/**
	 * Sends a google analytics event to the tracker.
	 */
	private void trackEvent() {
		ViewPager pager = overlayPager;
		int currentOverlay = pager.getCurrentItem();

		// Page indices follow the order of mList in ImageOverlayPagerAdapter: 0 transparent, 1
		// type 2, 2 type 1.
		switch (currentOverlay) {
		case 0:
			GAnalyticsUtility.trackEvent(activity, R.array.E090401);
			break;
		case 1:
			GAnalyticsUtility.trackEvent(activity, R.array.E090402);
			break;
		case 2:
			GAnalyticsUtility.trackEvent(activity, R.array.E090403);
			break;

		default:
			break;
		}
	}

	/**
	 * Draws an overlay image over the provided input bitmap.<br>
	 * Which overlay to choose is depending on what overlay currently is visible to the user.
	 *
	 * @param inputBitmap
	 *            The bitmap on which to draw an overlay.
	 * @return The given inputBitmap with or without overlay.
	 */
	private Bitmap composeOverlayImage(Bitmap inputBitmap) {
		ViewPager pager = overlayPager;
		ImageOverlayPagerAdapter pagerAdapter = (ImageOverlayPagerAdapter) pager.getAdapter();

		// Page 0 is the transparent overlay, so the input is returned as is. Every other page
		// yields a new PICTURE_SIZE square regardless of the input size.
		if (pager.getCurrentItem() > 0) {
			Bitmap outputBitmap = Bitmap.createBitmap(PICTURE_SIZE, PICTURE_SIZE, Config.ARGB_8888);
			Canvas canvas = new Canvas(outputBitmap);

			View base = overlayPager;
			float translation[] = new float[9];
			Matrix matrix = new Matrix();
			matrix.getValues(translation);
			// Converts overlay view pixels to output pixels, for example 1280 / 720 ≈ 1.78 for a
			// 720 px wide overlay view.
			float imageRatioX = (float) outputBitmap.getWidth() / base.getWidth();
			float imageRatioY = (float) outputBitmap.getHeight() / base.getHeight();
			// Indices 2 and 5 are the x and y translation entries of the 3x3 matrix.
			translation[Matrix.MTRANS_X] *= imageRatioX;
			translation[Matrix.MTRANS_Y] *= imageRatioY;
			matrix.setValues(translation);

			AbstractImageOverlayFragment fragment = (AbstractImageOverlayFragment) pagerAdapter
					.getRegisteredFragment(pager.getCurrentItem());
			// Only pages currently instantiated by the pager are registered. Without one, the
			// blank output bitmap is returned without the input drawn on it.
			if (fragment != null) {
				fragment.drawOverlay(canvas, imageRatioX, imageRatioY, inputBitmap, matrix);
			}

			return outputBitmap;
		}

		return inputBitmap;
	}

	/**
	 * Crops an input image to a square taken from its bottom right corner.
	 *
	 * @param imageFile
	 *            The original image.
	 * @return The cropped image as a {@link Bitmap}.
	 * @throws IOException
	 */
	private Bitmap squareImage(File imageFile) throws IOException {
		// Only the bounds are decoded first, so the full image is never loaded just to measure it.
		Options options = new Options();
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(imageFile.getAbsolutePath(), options);

		int rectSize = options.outWidth;
		if (options.outHeight < options.outWidth) {
			rectSize = options.outHeight;
		}

		// The square side is the shorter edge, anchored at the bottom right: 4000x3000 gives
		// Rect(1000, 0, 4000, 3000), 3000x4000 gives Rect(0, 1000, 3000, 4000).
		int left = options.outWidth - rectSize;
		int top = options.outHeight - rectSize;
		int right = options.outWidth;
		int bottom = options.outHeight;
		Rect rect = new Rect(left, top, right, bottom);

		BitmapRegionDecoder bitmapRegionDecoder = BitmapRegionDecoder.newInstance(
				imageFile.getAbsolutePath(), false);
		try {
			return bitmapRegionDecoder.decodeRegion(rect, null);
		} finally {
			bitmapRegionDecoder.recycle();
		}
	}

	@Override
	public void onThumbnailClick(String imagePath) {
		shareImage(imagePath);
	}

	/**
	 * Sends the picture taken to other apps on the device, that are able to handle
	 * ACTION_SEND intents.
	 *
	 * @param imagePath
	 */
	private void shareImage(String imagePath) {
		Intent intent = new Intent(android.content.Intent.ACTION_SEND);
		intent.setType("image/*");
		intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(imagePath)));
		startActivity(intent);
		GAnalyticsUtility.trackEvent(getActivity(), R.array.E091101);
	}

	/**
	 * Retrieves all picture paths for taken pictures during the current {@link Track} from the
	 * device and updates the {@link CameraThumbnailListAdapter}.
	 */
	private void updateThumbnailList() {
		picturesTaken = ImageUtility.updateThumbnailPictures(activity, trackStartDate);
		thumbnailsViewPagerAdapter.setThumbnailList(picturesTaken);
	}

	/**
	 * Tells the {@link CameraThumbnailListAdapter} to add the image path provided to its thumbnail
	 * list. It can be replaced later by calling {@link CameraFragment#updateThumbnail(int, String)}.
	 *
	 * @param imageFilePath
	 */
	private void addThumbnail(String imageFilePath) {
		thumbnailsViewPagerAdapter.addThumbnail(imageFilePath);
	}

	/**
	 * Updates a given thumbnail at given position to the {@link CameraThumbnailListAdapter}.
	 *
	 * @param position
	 * @param imageFilePath
	 */
	private void updateThumbnail(final int position, String imageFilePath) {
		thumbnailsViewPagerAdapter.updateThumbnail(position, imageFilePath);
	}

	/**
	 * PagerAdapter for swiping through fragments of available overlay images. Overlay for
	 * information are used in {@link CameraFragment} on top of the camera preview.
	 *
	 */
	private class ImageOverlayPagerAdapter extends FragmentStatePagerAdapter {

		/**
		 * The order here defines the page indices that trackEvent and composeOverlayImage rely on,
		 * with index 0 treated as "no overlay".
		 */
		List<AbstractOverlayFragment> mList = new ArrayList<AbstractOverlayFragment>();
		/**
		 * Tracks the live fragment for each page. destroyItem removes entries, so
		 * getRegisteredFragment returns null for pages that are not instantiated.
		 */
		SparseArray<Fragment> registeredFragments = new SparseArray<Fragment>();

		public ImageOverlayPagerAdapter(FragmentManager fm) {
			super(fm);
			mList.add(ImageOverlayTransparent.newInstance(R.layout.image_overlay_transparent));
			mList.add(ImageOverlayType2.newInstance(R.layout.image_overlay_type2_horizontal));
			mList.add(ImageOverlayType1.newInstance(R.layout.image_overlay_type1_horizontal));
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return mList.get(position).getTitle();
		}

		@Override
		public Fragment getItem(int position) {
			// The same pre-built overlay instances are returned on every call.
			return mList.get(position);
		}

		@Override
		public int getCount() {
			return mList.size();
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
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
}
