/*
 * Robolectric tests of the camera page during a run of challenge 302, with native graphics so that
 * real JPEGs are encoded and decoded. DeviceCamera replaces the platform camera: it reports one
 * preview size and one picture size, and it posts the focus and picture callbacks to the main
 * looper. Its picture is a colour gradient, so a saved photo's crop can be checked from sampled
 * colours. Tests start the preview by calling the surface callbacks themselves, take photos
 * through shoot, and judge the files with look and white. failingFocuses is static state that a
 * test sets before pressing the shutter.
 */
package de.melsanix.android.eventrun;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.hardware.Camera;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.provider.MediaStore;
import android.support.v4.app.DialogFragment;
import android.view.SurfaceHolder;
import android.widget.ListAdapter;

import apiserver.ApiServer;

import de.melsanix.android.R;
import de.melsanix.android.activity.TrackerActivity;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.FileUtility;
import de.melsanix.android.view.TrackerCameraView;

import it.sephiroth.android.library.widget.HListView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCamera;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSurfaceView;

/** The camera page of a run of the challenge 302, whose photos are geotagged. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(shadows = CameraTest.DeviceCamera.class)
public class CameraTest extends RunTestCase {

	/**
	 * Robolectric's camera as a device's: it lists its sizes, focuses at once (failing the next failingFocuses
	 * times), and hands a JPEG frame of a scene to the thread that opened it, whose red grows from left to right
	 * and green from top to bottom.
	 */
	@Implements(Camera.class)
	public static class DeviceCamera extends ShadowCamera {
		/**
		 * Counts the coming autoFocus calls that report failure, each failed call lowering it by
		 * one. For example, with 1 the first call reports false and sets it to 0, and the next
		 * call reports true.
		 */
		static int failingFocuses;

		@RealObject
		Camera camera;

		@Implementation
		protected Camera.Parameters getParameters() {
			Camera.Parameters parameters = super.getParameters();
			// Each list holds a single size, so the preview is 640x480 and the picture 1600x1200;
			// the scene below and look both assume this 1600-wide frame.
			parameters.set("preview-size-values", "640x480");
			parameters.set("picture-size-values", "1600x1200");
			return parameters;
		}

		@Implementation
		protected void autoFocus(final Camera.AutoFocusCallback callback) {
			if (callback != null) {
				final boolean focused = failingFocuses == 0;
				failingFocuses -= focused ? 0 : 1;
				// Posting delivers the result on a later main-looper turn instead of inside the
				// app's autoFocus call; a null callback gets nothing.
				new Handler(Looper.getMainLooper()).post(() -> callback.onAutoFocus(focused, camera));
			}
		}

		@Implementation
		protected void takePicture(final Camera.ShutterCallback shutter, Camera.PictureCallback raw, final Camera.PictureCallback jpeg) {
			int[] scene = new int[1600 * 1200];
			for (int i = 0; i < scene.length; i++) {
				// For pixel i, x = i % 1600 and y = i / 1600, giving red x*255/1599 and green
				// y*255/1199 with blue always 0. For example, x = 800 gives red 127.
				scene[i] = Color.rgb(i % 1600 * 255 / 1599, i / 1600 * 255 / 1199, 0);
			}
			final ByteArrayOutputStream frame = new ByteArrayOutputStream();
			// Encoding runs at once on the calling thread; only the delivery waits for the main
			// looper.
			Bitmap.createBitmap(scene, 1600, 1200, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.JPEG, 90, frame);
			new Handler(Looper.getMainLooper()).post(() -> {
				// The shutter callback is called without a null check, so the app must pass one.
				shutter.onShutter();
				jpeg.onPictureTaken(frame.toByteArray(), camera);
			});
		}
	}

	/**
	 * Native graphics give this class a Robolectric sandbox, and so classes, of its own: this hides
	 * AppTestCase's server start, and starts the sandbox's own server on a free port.
	 */
	@BeforeClass
	public static void startServer() throws Exception {
		// The null check keeps a server already started in this sandbox from being started twice;
		// port 0 lets the system pick a free port.
		if (server == null) {
			server = ApiServer.start(0);
		}
	}

	@Before
	public void useTheServer() {
		// Both request hosts point at this sandbox's server before each test, on the port it
		// actually got.
		BaseRequest.HOST = BaseRequest.HOST_API = "http://127.0.0.1:" + server.getPort();
	}

	@Test
	public void photosOfTheRunCarryTheChosenOverlayAndTheGeotagAndAreShared() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		ContentValues before = new ContentValues();
		// An older image in the media store, dated an hour back; the thumbnail list later holds
		// only the three shots, so it must not be listed.
		before.put(MediaStore.Images.ImageColumns.DATA, new File(FileUtility.getPicturesDir(), "IMG_before.jpg").getPath());
		before.put(MediaStore.Images.ImageColumns.DATE_TAKEN, System.currentTimeMillis() - 3600000);
		app.getContentResolver().insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, before);

		join(302, 312);
		TrackerActivity tracker = startEventRun(302);
		at(35.660, 139.770);
		run(0, 300, 3);
		tab(tracker, "CAMERA");
		// The first visit to the camera page shows the geotag dialog. After it is answered,
		// leaving and returning must not show it again.
		geotagDialog(tracker).getDialog().findViewById(R.id.dialog_right_button).performClick();
		tab(tracker, "TRACKER");
		tab(tracker, "CAMERA");
		assertNull(geotagDialog(tracker));

		TrackerCameraView preview = view(tracker, R.id.tracker_camera_view);
		// Robolectric never creates the surface by itself, so each registered surfaceCreated is
		// called by hand to start the preview.
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		run(0, 100, 1);
		File plain = shoot(tracker);
		// Each tap changes the overlay; the looks below show text at the bottom right after one
		// tap and at the bottom left after two.
		click(tracker, R.id.tracker_camera_info_button);
		File type2 = shoot(tracker);
		click(tracker, R.id.tracker_camera_info_button);
		File type1 = shoot(tracker);

		// The plain photo stays 1200 wide with no text, while the overlaid ones are 1280 wide; all
		// three keep the square crop.
		assertEquals("1200 square 0 0", look(plain));
		assertEquals("1280 square 0 1", look(type2));
		assertEquals("1280 square 1 0", look(type1));
		float[] place = new float[2];
		// getLatLong fills the array from the EXIF GPS tags, which must match the position given
		// to at.
		new ExifInterface(type1.getPath()).getLatLong(place);
		assertEquals(latitude, place[0], 1e-4);
		assertEquals(longitude, place[1], 1e-4);

		HListView thumbnails = view(tracker, R.id.tracker_camera_thumbnails_listview);
		ListAdapter list = thumbnails.getAdapter();
		// The thumbnails are newest first, so the shots come back in reverse order.
		assertEquals(type1.getPath() + type2.getPath() + plain.getPath(), list.getItem(0) + "" + list.getItem(1) + list.getItem(2));
		assertEquals(3, list.getCount());
		// The second thumbnail is type2, which must be shared as a file stream.
		thumbnails.getChildAt(1).performClick();
		Intent share = shadowOf(app).getNextStartedActivity();
		assertEquals(Intent.ACTION_SEND, share.getAction());
		assertEquals("image/*", share.getType());
		assertEquals(Uri.fromFile(type2), share.getParcelableExtra(Intent.EXTRA_STREAM));
	}

	/** The camera page of a run that has begun, its preview on. */
	private TrackerActivity cameraPage() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM).mkdirs();
		shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
		join(302, 312);
		TrackerActivity tracker = startEventRun(302);
		at(35.660, 139.770);
		run(0, 100, 1);
		tab(tracker, "CAMERA");
		TrackerCameraView preview = view(tracker, R.id.tracker_camera_view);
		for (SurfaceHolder.Callback callback : ((ShadowSurfaceView) Shadow.extract(preview)).getFakeSurfaceHolder().getCallbacks()) {
			callback.surfaceCreated(preview.getHolder());
		}
		return tracker;
	}

	@Test
	public void theShutterTakesThePhotoWhenTappedAgainAfterAFailedFocus() throws Exception {
		TrackerActivity tracker = cameraPage();
		// The first focus fails, so this press saves nothing even after 2000 ms; the next press
		// focuses and yields a plain square photo.
		DeviceCamera.failingFocuses = 1;
		click(tracker, R.id.tracker_camera_shutter_button);
		idle(2000);
		HListView thumbnails = view(tracker, R.id.tracker_camera_thumbnails_listview);
		assertEquals(0, thumbnails.getAdapter().getCount());
		assertEquals("1200 square 0 0", look(shoot(tracker)));
	}

	@Test
	public void aPhotoTakenAsTheScreenIsRebuiltIsStillSavedWithItsOverlay() throws Exception {
		TrackerActivity tracker = cameraPage();
		List<String> before = Arrays.asList(FileUtility.getPicturesDir().list());
		click(tracker, R.id.tracker_camera_info_button);
		// The photo's work waits until the screen has been rebuilt.
		final List<Runnable> work = new ArrayList<>();
		// The paused AsyncTask executor is replaced by a list, so the photo's background work is
		// held instead of run.
		ShadowPausedAsyncTask.overrideExecutor(work::add);
		click(tracker, R.id.tracker_camera_shutter_button);
		waitUntil("the photo's work", () -> !work.isEmpty());
		recreate(tracker);
		// The held work runs on a real thread only after the rebuild, and the test waits until
		// that thread has ended.
		final Thread worker = new Thread(work.get(0));
		worker.start();
		waitUntil("the photo", () -> !worker.isAlive());
		List<String> saved = new ArrayList<>(Arrays.asList(FileUtility.getPicturesDir().list()));
		// Diffing the directory against the earlier listing leaves only the file this shot wrote.
		saved.removeAll(before);
		assertEquals(1, saved.size());
		assertEquals("1280 square 0 1", look(new File(FileUtility.getPicturesDir(), saved.get(0))));
	}

	private static DialogFragment geotagDialog(TrackerActivity tracker) {
		// This is null when the CAMERA fragment shows no geotag dialog.
		return (DialogFragment) tracker.getSupportFragmentManager().findFragmentByTag("CAMERA").getChildFragmentManager().findFragmentByTag("GeotagAlertDialog");
	}

	/** Takes a photo with the shutter button; returns the saved picture once its thumbnail shows. */
	private static File shoot(final TrackerActivity tracker) {
		final HListView thumbnails = view(tracker, R.id.tracker_camera_thumbnails_listview);
		// The count taken before the press lets the wait detect exactly one new item, whose path
		// (item 0) must also be filled in.
		final int count = thumbnails.getAdapter().getCount();
		click(tracker, R.id.tracker_camera_shutter_button);
		waitUntil("the photo", () -> thumbnails.getAdapter().getCount() == count + 1 && !thumbnails.getAdapter().getItem(0).equals(""));
		// The preview starts again.
		idle(200);
		return new File((String) thumbnails.getAdapter().getItem(0));
	}

	/**
	 * The picture's side; whether it shows the square that the user saw, the scene from x = 400 on, whole
	 * (points down the diagonal of its upper half, clear of the texts); and whether white text is drawn into
	 * its bottom left and right.
	 */
	private static String look(File picture) {
		Bitmap b = BitmapFactory.decodeFile(picture.getPath());
		boolean square = true;
		// With i = 1, 3, 5, 7, 9, the samples run down the upper half's diagonal. The square crop
		// spans scene x 400 to 1600, so a sample maps to scene x = 400 + 120i and y = 60i. For
		// example, i = 5 expects red 159 and green 63. The tolerance of 8 absorbs JPEG loss and
		// scaling.
		for (int i = 1; i < 10; i += 2) {
			int p = b.getPixel(i * b.getWidth() / 10, i * b.getHeight() / 20);
			square &= Math.abs(Color.red(p) - (400 + i * 120) * 255 / 1599) < 8 && Math.abs(Color.green(p) - i * 60 * 255 / 1199) < 8;
		}
		// The first white check covers the left half, the second the right half.
		return b.getWidth() + (square ? " square " : " - ") + white(b, 0) + " " + white(b, b.getWidth() / 2);
	}

	private static int white(Bitmap b, int left) {
		// Every second pixel of the lower half of one vertical half is checked. Because the scene
		// has no blue, only drawn text can have blue and green above 200, and the method returns 1
		// at the first such pixel.
		for (int x = left; x < left + b.getWidth() / 2; x += 2) {
			for (int y = b.getHeight() / 2; y < b.getHeight(); y += 2) {
				int p = b.getPixel(x, y);
				if (Color.blue(p) > 200 && Color.green(p) > 200) {
					return 1;
				}
			}
		}
		return 0;
	}
}
