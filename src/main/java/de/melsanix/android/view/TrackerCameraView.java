/*
 * Wraps a Camera in a SurfaceView so a picture can be taken, turned upright and saved. setUp must
 * come first: it binds the camera, the callback and the shutter button, whose tap runs
 * takePicture. A tap detaches the button and starts auto focus. On success a background thread
 * waits one second and captures a JPEG. JpegPictureListener then decodes it, rotates it by the
 * last sensed device orientation, re-encodes it, writes it to the DCIM folder and reports the
 * file. After 100 ms the preview restarts and the button works again; the orientation listener
 * keeps mOrientation current while the view is attached.
 */
package de.melsanix.android.view;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.hardware.Camera;
import android.hardware.SensorManager;
import android.os.Environment;
import android.os.Handler;
import android.util.AttributeSet;
import android.util.Log;
import android.view.OrientationEventListener;
import android.view.SurfaceView;
import android.view.View;
import android.widget.ImageButton;

import de.melsanix.android.util.ImageUtility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;

public class TrackerCameraView extends SurfaceView implements Camera.ShutterCallback, Camera.ErrorCallback {

    public interface OnPictureTakenCallback {
        void onPictureTaken(File pictureFile);
    }

    private static final String TAG = TrackerCameraView.class.getSimpleName();

    /**
     * Rotations in degrees handed to ImageUtility.rotateBitmap; onOrientationChanged maps each
     * sensor band to one of these four values.
     */
    private static final int ORIENTATION_PORTRAIT_NORMAL = 90;
    private static final int ORIENTATION_PORTRAIT_INVERTED = 270;
    private static final int ORIENTATION_LANDSCAPE_NORMAL = 0;
    private static final int ORIENTATION_LANDSCAPE_INVERTED = 180;

    private Camera camera = null;
    private ImageButton shutterButton = null;

    /**
     * Blocks a second focus request while one cycle is running. takePicture sets it; it is cleared
     * on a failed focus or when the preview restarts after a capture.
     */
    private boolean autoFocusRunning = false;

    /**
     * Kept in a field so the same listener can be taken off the button for a capture and put back
     * afterwards.
     */
    private OnClickListener shutterButtonClickListener = null;

    private OnPictureTakenCallback callback = null;

    private OrientationEventListener mOrientationEventListener;
    /**
     * Rotation for the next saved picture, read by JpegPictureListener. It stays 0 until the first
     * sensor reading, or for good if the device cannot detect orientation.
     */
    private int mOrientation;

    public TrackerCameraView(Context context) {
        super(context);
        // onAttachedToWindow calls enableOrientationListener again; its null check means both
        // calls share one listener instance.
        enableOrientationListener();
    }

    public TrackerCameraView(Context context, AttributeSet attrs) {
        super(context, attrs);
        enableOrientationListener();
    }

    public TrackerCameraView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        enableOrientationListener();
    }

    /**
     * Must run before takePicture or any button tap, since those use camera and shutterButton
     * without null checks. A null camera throws at setErrorCallback; calling setUp again replaces
     * the click listener.
     */
    public void setUp(Camera camera, OnPictureTakenCallback callback, ImageButton shutterButton) {
        Log.d(TAG, "setUp Camera in TrackerCameraView");
        this.camera = camera;
        this.callback = callback;
        camera.setErrorCallback(this);
        camera.setPreviewCallback(null);
        shutterButtonClickListener = new OnClickListener() {
            public void onClick(View v) {
                takePicture();
            }
        };
        this.shutterButton = shutterButton;
        this.shutterButton.setOnClickListener(shutterButtonClickListener);

    }

    public void takePicture() {
        Log.d(TAG, "onClick takePicture");
        // Taps during a capture are ignored from here on. The listener is restored only by a
        // failed focus or by the preview restart, so a direct call made while a focus is running
        // only removes it again.
        shutterButton.setOnClickListener(null);
        if (!autoFocusRunning) {
            Log.d(TAG, "now auto focus not running");
            // Any pending focus is cancelled before a new one starts, so only the new
            // AutoFocusListener decides whether a capture follows.
            camera.cancelAutoFocus();
            camera.autoFocus(new AutoFocusListener());
            autoFocusRunning = true;
        }
    }

    public void onShutter() {
        Log.d(TAG, "shutter");
    }

    public void onError(int error, Camera camera) {
        Log.d(TAG, "TrakcerCameraView error = " + error);
    }

    /**
     * Only a successful focus leads to a capture. On failure the shutter is enabled again.
     */
    class AutoFocusListener implements Camera.AutoFocusCallback {
        @Override
        public void onAutoFocus(boolean success, final Camera camera) {
            Log.d(TAG, "onAutoFocus(" + success + ", " + camera + ")");
            if (success) {
                camera.autoFocus(null);
                // waiting 1 second
                new Thread(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // The one-second wait runs on its own thread so the focus callback
                            // returns at once; an interrupt is only logged, and the capture still
                            // happens.
                            Thread.sleep(1000);
                        } catch (InterruptedException e) {
                            Log.d(TAG, e.getMessage());
                        }
                        // This view is the shutter callback, which only logs, and no raw-image
                        // callback is given; only the JPEG callback does any work.
                        camera.takePicture(TrackerCameraView.this, null, new JpegPictureListener());
                    }
                }).start();
            } else {
                shutterButton.setOnClickListener(shutterButtonClickListener);
                autoFocusRunning = false;
            }
        }
    }

    class JpegPictureListener implements Camera.PictureCallback {

        @Override
        public void onPictureTaken(byte[] data, final Camera camera) {
            Log.d(TAG, "onPictureTaken( data =" + data + ", camera = " + camera);
            File pictureFile = null;
            if (data != null) {
                // rotateBitmap may hand back the same instance, so the decoded bitmap is recycled
                // only when a new, rotated one was returned; recycling a shared instance would
                // break the compress below.
                Bitmap bitmap = BitmapFactory.decodeByteArray(data, 0, data.length);
                Bitmap orientedBitmap = ImageUtility.rotateBitmap(bitmap, mOrientation);
                if (bitmap != orientedBitmap) {
                    bitmap.recycle();
                }

                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                // The upright image is re-encoded at JPEG quality 80, so the saved file is not the
                // camera's original bytes.
                orientedBitmap.compress(Bitmap.CompressFormat.JPEG, 80, bos);
                byte[] pictureBytes = bos.toByteArray();

                File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DCIM);
                // The name is the current time in milliseconds plus ".jpg". Two captures in the
                // same millisecond get the same name, and the second write overwrites the first.
                pictureFile = new File(dir, String.valueOf(System.currentTimeMillis()) + ".jpg");

                FileOutputStream stream = null;
                try {
                    Log.d(TAG, "pictureFile = " + pictureFile.getAbsolutePath());
                    if (!pictureFile.exists()) pictureFile.createNewFile();
                    stream = new FileOutputStream(pictureFile);
                    stream.write(pictureBytes);
                    // On success the stream is closed here; the finally block closes it as well,
                    // which matters when the write threw before this line.
                    stream.close();
                    // Runs only after the bytes are fully written; if anything above throws, this
                    // call and the recycle below are skipped.
                    ImageUtility.updateContentResolver(getContext(), pictureFile);
                    orientedBitmap.recycle();
                } catch (FileNotFoundException e) {
                    Log.d(TAG, e.getMessage());
                    pictureFile = null;
                } catch (IOException e) {
                    Log.d(TAG, e.getMessage());
                    pictureFile = null;
                } finally {
                    if (stream != null) {
                        try {
                            stream.close();
                        } catch (IOException e) {
                        }
                    }
                }
            }

            // pictureFile is cleared if the write threw, so the callback is skipped then and
            // when data was null.
            if (callback != null && pictureFile != null)
                callback.onPictureTaken(pictureFile);

            // new Handler() posts to the looper of the thread running this callback. The 100 ms
            // delay comes before the preview restart, and that restart is what ends the capture
            // cycle.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Log.d(TAG, "Restart preview");
                    // camera here is the callback's parameter, not the field. Button and flag are
                    // reset only inside this check, so with a null camera the shutter stays
                    // disabled.
                    if (camera != null) {
                        Log.d(TAG, "camera isn't null");
                        camera.startPreview();
                        shutterButton.setOnClickListener(shutterButtonClickListener);
                        autoFocusRunning = false;
                    }
                }
            }, 100);
        }
    }

    /**
     * The listener is created only once, on the first call. It is enabled only if the sensor can
     * detect orientation, so on other devices mOrientation keeps its last value.
     */
    public void enableOrientationListener() {
        if (mOrientationEventListener == null) {
            mOrientationEventListener = new OrientationEventListener(getContext(), SensorManager.SENSOR_DELAY_NORMAL) {
                @Override
                public void onOrientationChanged(int orientation) {
                    int oldOrientation = mOrientation;

                    // Quarter-circle bands around 0, 90, 180 and 270. For example, 100 gives 180
                    // and 300 gives 0. ORIENTATION_UNKNOWN (-1) keeps the previous value.
                    // Exactly 45 matches no band and keeps the previous value.
                    if (orientation == ORIENTATION_UNKNOWN) {
                        return;
                    }
                    // The device's upright position (near 0) gives a 90-degree rotation, and
                    // upside down (near 180) gives 270.
                    if (orientation >= 315 || orientation < 45) {
                        if (mOrientation != ORIENTATION_PORTRAIT_NORMAL) {
                            mOrientation = ORIENTATION_PORTRAIT_NORMAL;
                        }
                    } else if (orientation < 315 && orientation >= 225) {
                        if (mOrientation != ORIENTATION_LANDSCAPE_NORMAL) {
                            mOrientation = ORIENTATION_LANDSCAPE_NORMAL;
                        }
                    } else if (orientation < 225 && orientation >= 135) {
                        if (mOrientation != ORIENTATION_PORTRAIT_INVERTED) {
                            mOrientation = ORIENTATION_PORTRAIT_INVERTED;
                        }
                    } else if (orientation < 135 && orientation > 45) {
                        if (mOrientation != ORIENTATION_LANDSCAPE_INVERTED) {
                            mOrientation = ORIENTATION_LANDSCAPE_INVERTED;
                        }
                    }
                }
            };
        }
        if (mOrientationEventListener.canDetectOrientation()) {
            mOrientationEventListener.enable();
        }
    }

    /**
     * Does nothing if the listener was never created. The listener object is kept, so a later
     * enable call reuses it.
     */
    public void disableOrientationListener() {
        if (mOrientationEventListener != null) {
            mOrientationEventListener.disable();
        }
    }

    /**
     * Stops sensor updates when the view leaves the window. onAttachedToWindow enables the
     * listener again.
     */
    @Override
    protected void onAttachedToWindow() {
        super.onAttachedToWindow();
        // Re-enables sensor updates that onDetachedFromWindow turned off.
        enableOrientationListener();
    }

    /**
     * Stops sensor updates when the view leaves the window.
     */
    @Override
    public void onDetachedFromWindow() {
        disableOrientationListener();
        super.onDetachedFromWindow();
    }
}
