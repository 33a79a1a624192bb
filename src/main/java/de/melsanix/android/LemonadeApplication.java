/*
 * Application class that builds the app's shared services before any activity runs and keeps the
 * application context in a static field for code without a Context. onCreate creates three
 * separate Volley request queues and an ImageLoader on the image queue, then initializes the
 * database, binding, request, sports-type and date helpers in turn. The image cache is a field
 * initializer, so it and its bitmap cache exist before onCreate runs. The getters return values
 * only after onCreate.
 */
package de.melsanix.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.support.multidex.MultiDexApplication;
import android.support.v4.util.LruCache;

import com.activeandroid.ActiveAndroid;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.Volley;

import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.logic.BitmapCache;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.DateUtility;

import gueei.binding.Binder;

import org.acra.ReportingInteractionMode;
import org.acra.annotation.ReportsCrashes;

/**
 * Crashes are reported through ACRA by mail, and the user sees a toast with the crash report text.
 */
@ReportsCrashes(formKey = "", mailTo = "crash-reports@mail.example, developer-a@mail.example, developer-b@mail.example", mode = ReportingInteractionMode.TOAST,
resToastText = R.string.crash_report_toast_text)
public class LemonadeApplication extends MultiDexApplication {

	/**
	 * Null until onCreate runs, so getAppContext and createRequestQueue need onCreate to have run
	 * first.
	 */
	private static Context context;

	private static final int imageCacheRatio = 10;

	@Override
	public void onCreate() {
		super.onCreate();

		context = getApplicationContext();
		// The main, image and manager queues are separate, so image loading and manager traffic do
		// not wait behind main requests.
		mainQueue = Volley.newRequestQueue(this);
		imageQueue = Volley.newRequestQueue(this);
		managerQueue = Volley.newRequestQueue(this);
		imageLoader = new ImageLoader(imageQueue, cache);

		ActiveAndroid.initialize(this);

		Binder.init(this);

		BaseRequest.init(this);

		SportsType.init();

		DateUtility.init();
	}

	@Override
	public void onTerminate() {
		super.onTerminate();

		ActiveAndroid.dispose();
	}

	private RequestQueue mainQueue;

	private RequestQueue imageQueue;

	private RequestQueue managerQueue;

	private ImageLoader imageLoader;

	/**
	 * Created while the instance is constructed, so getBitmapCache runs before onCreate and before
	 * bitmapCache could be set elsewhere.
	 */
	private ImageLoader.ImageCache cache = new ImageLoader.ImageCache() {

		private final LruCache<String, Bitmap> mCache = getBitmapCache();

		@Override
		public void putBitmap(String url, Bitmap bitmap) {
			mCache.put(url, bitmap);
		}

		@Override
		public Bitmap getBitmap(String url) {
			return mCache.get(url);
		}
	};

	public RequestQueue getQueue() {
		return mainQueue;
	}

	public RequestQueue getImageQueue() {
		return imageQueue;
	}

	public RequestQueue getManagerQueue() {
		return managerQueue;
	}

	/**
	 * Makes a new queue on every call, unlike the three shared queues.
	 */
	public static RequestQueue createRequestQueue() {
		return Volley.newRequestQueue(context);
	}

	public ImageLoader getImageLoader() {
		return imageLoader;
	}

	public ImageLoader.ImageCache getCache() {
		return cache;
	}

	public static Context getAppContext() {
		return context;
	}

	private BitmapCache bitmapCache;

	/**
	 * Built once and then reused. For example, a heap limit of 268435456 gives 268435456 / 10 =
	 * 26843545 for the cache size.
	 */
	private BitmapCache getBitmapCache() {
		if (bitmapCache == null) {
			// Get max available VM memory, exceeding this amount will throw an
			// OutOfMemory exception.
			final int maxMemory = (int) (Runtime.getRuntime().maxMemory());

			// Use 1/10th of the available memory for this memory cache.
			final int cacheSize = maxMemory / imageCacheRatio;

			bitmapCache = new BitmapCache(LemonadeApplication.this, cacheSize);
		}

		return bitmapCache;
	}

}
