package de.melsanix.android.fragment;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Point;
import android.location.Location;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.View;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.R;
import de.melsanix.android.activity.LemonadeActivity;
import de.melsanix.android.data.ITrackDataUpdateListener;
import de.melsanix.android.data.LocationModelInterface;
import de.melsanix.android.data.TrackDataUpdater;
import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.data.database.model.TrackPoint;
import de.melsanix.android.data.memory.HeatMapPolylineItem;
import de.melsanix.android.data.memory.RoutePoint;
import de.melsanix.android.mytracks.util.PreferencesUtils;
import de.melsanix.android.request.BaseRequest;
import de.melsanix.android.util.CompatibleUtility;
import de.melsanix.android.util.DensityIndependentPixelUtility;

import java.util.ArrayList;
import java.util.List;

/**
 * map fragment base abstract class.
 * 
 * 
 */
public class AbstractMapFragment extends SupportMapFragment {

	/**
	 * Log tag, taken from the class name.
	 */
	private static final String TAG = AbstractMapFragment.class.getSimpleName();

	// default zoom level.
	private int DEFAULT_ZOOM = 10;

	// map activity.
	protected LemonadeActivity activity;

	// image loader.
	protected ImageLoader imageLoader;

	// handler.
	protected Handler handler;

	// MAPが表示される時間.
	protected int MAP_LAYOUT_DELAY_TIME = 1000;

	// the network error wrapper.
	NetworkErrorWrapper networkErrorWrapper;

	// the route stroke width.
	protected int routeWidth = 5;

	// the route route stroke color.
	protected int routeColor = Color.RED;

	// the route event mode route stroke color.
	protected int routeEventCourseColor = Color.BLUE;

	// 最終更新時刻.
	protected long trackerLastUpdatedAt = 0;

	// whether we should move to route center at first time or not.
	private boolean moveToRouteCenter = true;

	// the route rendering handler.
	private ITrackDataUpdateListener trackRouteDrawer;

	// the track.
	private Track track;

	/** {@inheritDoc} */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		// Registers nothing yet. The route-drawing listener is created only by
		// startDrawingTrackRoute.
		super.onCreate(savedInstanceState);
		// The hosting activity must be a LemonadeActivity, or this cast throws.
		activity = (LemonadeActivity) getActivity();
		imageLoader = ((LemonadeApplication) activity.getApplicationContext()).getImageLoader();
		// Created on the thread running onCreate. Runnables delayed through it, such as the
		// fit-to-bounds camera move, run on that same thread.
		this.handler = new Handler();

		// networkErrorListener checks this field for null, because that listener exists from
		// construction while the wrapper is only set here.
		this.networkErrorWrapper = new NetworkErrorWrapper(activity);

		if (savedInstanceState != null) {
			// Bundle.getBoolean returns false for a missing key. So any restored state without a
			// true "moveToRouteCenter" entry turns off the first-time centering.
			if (!savedInstanceState.getBoolean("moveToRouteCenter")) {
				moveToRouteCenter = false;
			}
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onResume() {
		super.onResume();

		// map show your location.
		GoogleMap map = getMap();
		// getMap can return null before the map is ready. In that case the location layer is not
		// enabled on this resume.
		if (map != null) {
			map.setMyLocationEnabled(true);
			map.getUiSettings().setMyLocationButtonEnabled(true);

			reDrawPolylineCache();
		}
	}

	/** {@inheritDoc} */
	@Override
	public void onStop() {
		super.onStop();

		// clear track route drawer.
		if (trackRouteDrawer != null) {
			TrackDataUpdater trackDataUpdater = TrackDataUpdater.getInstance();
			trackDataUpdater.unregisterListener(trackRouteDrawer);
			trackRouteDrawer = null;
		}
	}

	/**
	 * start drawing track route.
	 */
	protected void startDrawingTrackRoute() {
		// The update callback may arrive on any thread. Only point fetching happens here; drawing
		// is handed to the UI thread through runOnUiThread.
		trackRouteDrawer = new ITrackDataUpdateListener() {
			@Override
			public void onTrackDataUpdated(Track track) {
				Log.d(TAG, "trackerLastUpdatedAt = " + trackerLastUpdatedAt);
				List<TrackPoint> trackPointList = null;
				// Incremental fetch: only points after the newest time already seen. For example,
				// with trackerLastUpdatedAt = 5000, only points with later times are returned. A
				// value of 0 fetches the whole track.
				if (trackerLastUpdatedAt > 0) {
					trackPointList = track.getTrackPointsByAfter(trackerLastUpdatedAt, "ASC");
				} else {
					trackPointList = track.getTrackPoints("ASC");
				}
				// Points come back in ascending order, so the last element is the newest. An empty
				// or null result leaves the timestamp unchanged.
				if (trackPointList != null && trackPointList.size() > 0) {
					TrackPoint lastTrackPoint = trackPointList.get(trackPointList.size() - 1);
					trackerLastUpdatedAt = lastTrackPoint.getTime();
				}
				// No drawing is posted once the activity is destroyed. Points fetched in that call
				// are still counted as seen.
				if (activity != null && !CompatibleUtility.isActivityDestroyed(activity)) {
					activity.runOnUiThread(new TrackRouteDrawer(track, trackPointList));
				}
			}
		};
		TrackDataUpdater trackDataUpdater = TrackDataUpdater.getInstance();
		trackDataUpdater.registerListener(trackRouteDrawer);
	}

	/**
	 * clear track route drawing.
	 */
	protected void resetTrackRouteDrawing() {
		// resetting LastUpdatedAt.
		this.trackerLastUpdatedAt = 0;
	}

	/**
	 * draw route on map.
	 * 
	 * @param latLngLocations
	 *            the latitude and longitude locations.
	 * @param polylineOptions
	 *            the polyline options.
	 */
	protected void drawRoute(LatLng[] latLngLocations, PolylineOptions polylineOptions) {
		// Points are appended to the given options, so reusing one options object makes it keep
		// earlier points. Null locations add nothing.
		long startTime = System.currentTimeMillis();
		GoogleMap map = getMap();
		if (map != null) {
			if (latLngLocations != null) {
				polylineOptions.add(latLngLocations);
				Polyline polyline = map.addPolyline(polylineOptions);
				// Every drawn polyline is kept here so clearRoute and removeRoutePolylines can
				// take it off the map later.
				if (polylines == null) {
					polylines = new ArrayList<Polyline>();
				}
				polylines.add(polyline);
			}

			long spentTime = System.currentTimeMillis() - startTime;
			Log.d(TAG, "AbstractTrackerMapFragment.drawRoute spent time was " + spentTime + " [ms]");
		}
	}

	/**
	 * draw route on map.
	 * 
	 * @param latLngLocations
	 *            the route locations.
	 */
	protected void drawRoute(LatLng[] latLngLocations) {
		// Style for plain routes: routeColor and routeWidth.
		PolylineOptions polylineOptions = new PolylineOptions();
		polylineOptions.color(routeColor);
		polylineOptions.width(routeWidth);
		drawRoute(latLngLocations, polylineOptions);
	}

	/**
	 * draw the locations route on map.
	 * 
	 * @param locations
	 *            the locatiosn.
	 * @param shouldMask
	 *            whether we should mask locations or not.
	 */
	protected void drawRoute(List<? extends LocationModelInterface> locations, boolean shouldMask) {
		// Points at (0, 0) are always dropped. Masked points are dropped only when shouldMask is
		// true.
		LatLng[] latLngLocations = locations2LatLng(locations, shouldMask);
		drawRoute(latLngLocations);
	}

	/**
	 * the polylines cache.
	 */
	protected List<Polyline> polylines;

	/**
	 * re draw polyline cache.
	 */
	private void reDrawPolylineCache() {

		if (polylines != null && polylines.size() > 0) {

			for (int i = 0; i < polylines.size(); i++) {
				// old polyline.
				Polyline polyline = polylines.get(i);

				// new polyline.
				PolylineOptions polylineOptions = new PolylineOptions();
				polylineOptions.color(polyline.getColor());
				polylineOptions.width(polyline.getWidth());
				polylineOptions.zIndex(polyline.getZIndex());

				List<LatLng> latLngList = polyline.getPoints();
				polylineOptions.add(latLngList.toArray(new LatLng[0]));
			}
		}
	}

	/**
	 * 
	 * draw route on map.
	 * 
	 * @param locations
	 *            the route points.
	 * @param shouldMask
	 *            whether we should mask locations or not.
	 */
	protected void drawRoutePointRoute(List<RoutePoint> locations, boolean shouldMask) {
		LatLng[] latLngLocations = locations2LatLng(locations, shouldMask);
		drawRoute(latLngLocations);
	}

	/**
	 * draw heat map routes on map.
	 * 
	 * @param heatMapPolylineItemList
	 *            the heat map polyline items.
	 */
	protected void drawHeatMapRoute(List<HeatMapPolylineItem> heatMapPolylineItemList) {
		// Null lists and a map that is not ready are ignored. Otherwise the polylines are built
		// off the UI thread.
		if (heatMapPolylineItemList != null) {
			GoogleMap map = getMap();
			if (map != null) {
				DrawHeatMapTask drawHeatMapTask = new DrawHeatMapTask(getActivity());
				drawHeatMapTask.execute(heatMapPolylineItemList);
			}
		}
	}

	/**
	 * Removes every cached polyline from the map and starts a new empty cache.
	 * removeRoutePolylines keeps the cache.
	 */
	public void clearRoute() {
		// remove route polylines.
		if (polylines != null && polylines.size() > 0) {
			for (int i = 0; i < polylines.size(); i++) {
				// old polyline.
				Polyline polyline = polylines.get(i);
				polyline.remove();
			}
		}
		// reset polyline cache.
		polylines = new ArrayList<Polyline>();
	}

	/**
	 * convert locations to latitude and longitude locations.
	 * 
	 * @param locations
	 *            the locations.
	 * @param shouldMask
	 *            whether we should mask locations or not.
	 * @return latitude and longitude locations.
	 */
	protected LatLng[] locations2LatLng(List<? extends LocationModelInterface> locations, boolean shouldMask) {
		// Returns null for null or empty input. It can still return an empty array when every
		// point is filtered out.
		if (locations != null && locations.size() != 0) {
			ArrayList<LatLng> listLatLng = new ArrayList<LatLng>(locations.size());
			for (LocationModelInterface location : locations) {
				// A point at exactly latitude 0 and longitude 0 counts as having no fix.
				if ((location.getLatitude() != 0 || location.getLongitude() != 0)) {
					if (!(shouldMask && location.isMasked())) {
						listLatLng.add(new LatLng(location.getLatitude(), location.getLongitude()));
					}
				}
			}
			return listLatLng.toArray(new LatLng[0]);
		}
		return null;
	}

	/**
	 * move map to route center.
	 * 
	 * @param locations
	 *            the latitude and longitude locations.
	 */
	protected void setRouteCenter(LatLng[] locations) {
		// No map, no camera change. Without a center, only the zoom is set, to DEFAULT_ZOOM (10).
		GoogleMap map = getMap();
		if (map != null) {
			LatLng center = getCenter(locations);
			if (center == null) {
				// if there are no tracked locations yet.
				CameraUpdate moveTo = CameraUpdateFactory.zoomTo(DEFAULT_ZOOM);
				moveCamera(moveTo, false);
			} else {
				// move map to route center.
				CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(center);
				Log.d(TAG, "cameraUpdate = " + cameraUpdate);
				moveCamera(cameraUpdate, false);

				boolean isInitialize = false;
				final float storedZoom = getStoredZoom();
				// -1 is what getStoredZoom returns when no zoom is saved. Only then is the camera
				// fitted to the route bounds; otherwise it only moves to the center.
				if (storedZoom == -1) {
					isInitialize = true;
				}
				// 初回起動、もしくは設定をリセットした時以外は、移動、ズームのみ行う.
				if (isInitialize) {
					// configure map zoom centered route.
					LatLngBounds.Builder builder = new LatLngBounds.Builder();
					for (LatLng location : locations) {
						builder.include(location);
					}
					final LatLngBounds bounds = builder.build();
					if (bounds != null) {
						// delay to move for drawing route.
						Runnable runnable = new Runnable() {
							@Override
							public void run() {
								// The map is fetched again because the delayed run happens 1000 ms
								// later.
								GoogleMap map = getMap();
								if (map != null) {
									// Keeps the route 20 dp clear of the map edges.
									int padding = (int) DensityIndependentPixelUtility.convertToPixel(activity, 20);
									CameraUpdate cameraZoomPosition = CameraUpdateFactory.newLatLngBounds(bounds,
											padding);
									moveCamera(cameraZoomPosition, false);
								}
							}
						};
						// newLatLngBounds with only a padding needs the map view already laid out,
						// so this move waits MAP_LAYOUT_DELAY_TIME (1000 ms).
						handler.postDelayed(runnable, MAP_LAYOUT_DELAY_TIME);
					}
				}
			}
		}
	}

	/**
	 * move to map route center.
	 * 
	 * @param locations
	 *            the routes.
	 * @param shouldMask
	 *            whether we should mask locations or not.
	 */
	protected void setRouteCenter(List<? extends LocationModelInterface> locations, boolean shouldMask) {
		LatLng[] latLngLocations = locations2LatLng(locations, shouldMask);
		setRouteCenter(latLngLocations);
	}

	/**
	 * get center from locations.
	 * 
	 * @param locations
	 *            the locations.
	 * @return the center location.
	 */
	protected LatLng getCenter(LatLng[] locations) {
		LatLng center = null;

		// check the stored center location.
		float centerLat = PreferencesUtils.getFloat(getActivity(), R.string.map_saved_center_lat_key, 999);
		float centerLon = PreferencesUtils.getFloat(getActivity(), R.string.map_saved_center_long_key, 999);

		if (centerLat != 999 && centerLon != 999) {
			center = new LatLng(centerLat, centerLon);
		} else {

			// when nothing centre, then calculate center location.
			if (center == null) {
				// Falls back to the mean of the given points. This is null when there are none.
				center = calculateRouteCenter(locations);
			}
		}

		return center;
	}

	/**
	 * calculate center from locations.
	 * 
	 * @param locations
	 *            the routes.
	 * @return the center location.
	 */
	protected LatLng calculateRouteCenter(LatLng[] locations) {
		// Plain arithmetic mean. For example, (10, 20) and (30, 40) give (20, 30).
		LatLng center;
		double latSum = 0;
		double lonSum = 0;
		if (locations != null && locations.length != 0) {
			for (LatLng location : locations) {
				latSum += location.latitude;
				lonSum += location.longitude;
			}
			int locationLen = locations.length;
			double centerLat = latSum / locationLen;
			double centerLon = lonSum / locationLen;
			Log.d(TAG, "lat, lon = " + centerLat + ", " + centerLon);
			center = new LatLng(centerLat, centerLon);
		} else {
			center = null;
		}
		return center;
	}

	/**
	 * move map camera location.
	 * 
	 * @param latLng
	 *            the latitude and longitude location.
	 * @param smooth
	 *            whether we sould use smooth or not.
	 */
	protected void moveCamera(LatLng latLng, boolean smooth) {
		if (latLng != null) {
			CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLng(latLng);
			moveCamera(cameraUpdate, smooth);
		}
	}

	/**
	 * move map camera such as a marker, smooth.
	 * 
	 * @param marker
	 *            the marker.
	 * @param smooth
	 *            whether we sould use smooth or not.
	 */
	protected void moveCamera(Marker marker, boolean smooth) {
		if (marker != null) {
			LatLng latLng = marker.getPosition();
			moveCamera(latLng, smooth);
		}
	}

	/** move camera down the y offset pixel. */
	protected void moveCamera(Marker marker, int downOffset, boolean smooth) {
		if (marker != null) {
			GoogleMap map = getMap();
			if (map != null) {
				LatLng latLng = marker.getPosition();
				Projection projection = map.getProjection();
				Point point = projection.toScreenLocation(latLng);
				point.y -= downOffset;
				latLng = projection.fromScreenLocation(point);
				moveCamera(latLng, smooth);
			}
		}
	}

	/**
	 * move camera.
	 * 
	 * @param cameraUpdate
	 *            the camera udpate.
	 * @param smooth
	 *            touc whether we sould use smooth or not.
	 */
	protected void moveCamera(CameraUpdate cameraUpdate, boolean smooth) {
		// smooth animates the camera, otherwise it jumps. Nothing happens while the map is null.
		GoogleMap map = getMap();
		if (map != null) {
			if (smooth) {
				map.animateCamera(cameraUpdate);
			} else {
				map.moveCamera(cameraUpdate);
			}
		}
	}

	/**
	 * get zoom level user set.
	 * 
	 * @return the zoom level.
	 */
	protected float getStoredZoom() {
		// -1 means no zoom is stored. setRouteCenter relies on this value.
		return PreferencesUtils.getFloat(getActivity(), R.string.map_saved_zoom_key, -1);
	}

	/**
	 * remove route polylines.
	 */
	public void removeRoutePolylines() {
		// remove route polyline.
		if (polylines != null && polylines.size() > 0) {
			for (int i = 0; i < polylines.size(); i++) {
				Polyline polyline = polylines.get(i);
				polyline.remove();
			}
		}
	}

	/**
	 * execute network request.
	 * 
	 * @param request
	 *            the request.
	 * @param cancel
	 *            the cancel flag passed to the activity.
	 * @param contextIndependent
	 *            the context independent flag passed to the activity.
	 */
	public void doRequest(Request request, boolean cancel, boolean contextIndependent) {
		// activity is set in onCreate, so the request and error delegates below need onCreate to
		// have run.
		activity.doRequest(request, cancel, contextIndependent);
	}

	/**
	 * execute network request.
	 * 
	 * @param request
	 *            the request.
	 */
	public void doRequest(Request request) {
		activity.doRequest(request);
	}

	/**
	 * execute network request.
	 * 
	 * @param request
	 *            the request.
	 * @param cancel
	 *            the cancel flag passed to the activity.
	 * @param contextIndependent
	 *            the context independent flag passed to the activity.
	 * @param errorListener
	 *            the volley error listener.
	 */
	public void doRequest(BaseRequest request, boolean cancel, boolean contextIndependent,
			Response.ErrorListener errorListener) {
		activity.doRequest(request, cancel, contextIndependent, errorListener);
	}

	/**
	 * execute network request
	 * 
	 * @param request
	 *            the request.
	 * @param errorListener
	 *            the volley error listener.
	 */
	public void doRequest(BaseRequest request, Response.ErrorListener errorListener) {
		activity.doRequest(request, errorListener);
	}

	/**
	 * showing a error view on top of the given view.
	 * 
	 * @param view
	 *            the view.
	 * @param errorMessageResid
	 *            the errorMessageResid.
	 * @param toastDuration
	 *            ignored, 0 is always passed on.
	 */
	public void showErrorOnViewTop(View view, int errorMessageResid, final int toastDuration) {
		activity.showErrorOnViewTop(view, errorMessageResid, Toast.LENGTH_SHORT);
	}

	/**
	 * showing a error view on top of the given view.
	 * 
	 * @param view
	 *            the view.
	 * @param errorMessage
	 *            the errorMessage.
	 * @param toastDuration
	 *            ignored, 0 is always passed on.
	 */
	public void showErrorOnViewTop(View view, String errorMessage, final int toastDuration) {
		activity.showErrorOnViewTop(view, errorMessage, Toast.LENGTH_SHORT);
	}

	/**
	 * showing a error view on the bottom.
	 * 
	 * @param errorMessageResId
	 *            the errorMessageResId.
	 * @param toastDuration
	 *            ignored, 0 is always passed on.
	 */
	public void showErrorOnBottom(int errorMessageResId, final int toastDuration) {
		activity.showErrorOnBottom(errorMessageResId, Toast.LENGTH_SHORT);
	}

	/**
	 * showing a error view on the bottom.
	 * 
	 * @param errorMessage
	 *            the errorMessage.
	 * @param toastDuration
	 *            ignored, 0 is always passed on.
	 */
	public void showErrorOnBottom(String errorMessage, final int toastDuration) {
		activity.showErrorOnBottom(errorMessage, Toast.LENGTH_SHORT);
	}

	/**
	 * 用意したError用のレイアウトID.出ないものはerrorが出るので用意してIDを返す.
	 * 
	 * @return the error view id, -1 by default.
	 */
	public int getErrorViewId() {
		// Subclasses override this to name their error view. The value goes to networkErrorWrapper
		// on each network error.
		return -1;
	}

	/** The common error listener. */
	protected Response.ErrorListener networkErrorListener = new Response.ErrorListener() {
		@Override
		public void onErrorResponse(VolleyError error) {
			if (networkErrorWrapper != null) {
				networkErrorWrapper.showError(error, getErrorViewId(), Toast.LENGTH_SHORT);
			}
		}
	};

	/**
	 * customized track route drawer.
	 * 
	 */
	class TrackRouteDrawer implements Runnable {
		private Track track;
		private List<TrackPoint> trackPointList;

		public TrackRouteDrawer(Track track, List<TrackPoint> trackPointList) {
			this.track = track;
			this.trackPointList = trackPointList;
		}

		@Override
		public void run() {
			// Runs on the UI thread. It does nothing once the activity is destroyed.
			if (!CompatibleUtility.isActivityDestroyed(activity)) {
				GoogleMap map = getMap();
				if (map == null) {
					// retry later while the map is not available yet.
					Log.d(TAG, "Map is null so postDelayed TrackRouteDrawer 1 second");
					Handler handler = new Handler(Looper.getMainLooper());
					handler.postDelayed(this, 1000);
				} else {
					// draw route.
					boolean shouldMask = false;
					// Draws only the points fetched for this update. A null list draws nothing.
					drawRoute(trackPointList, shouldMask);

					// move to route center at first time.
					if (moveToRouteCenter) {
						double latCenter = (this.track.maxLat + this.track.minLat) / 2;
						double lonCenter = (this.track.maxLon + this.track.minLon) / 2;
						LatLng center = new LatLng(latCenter, lonCenter);
						moveCamera(center, true);

						moveToRouteCenter = false;
					}
				}
			}
		}
	}

	/**
	 * ヒートマップで使用する線を描画するタスクです.非同期とすることでUIスレッドに影響を与えないようにします. <br>
	 * 引数:ルート線として利用するHeatMapPolylineItemのリスト
	 * 
	 */
	private class DrawHeatMapTask extends AsyncTask<List<HeatMapPolylineItem>, Void, Void> {
		/**
		 * Stored but not read in the shown code.
		 */
		private Context context;

		// n回繰り返したら、リストを送る
		private int drawingCount = 1000;

		public DrawHeatMapTask(Context context) {
			this.context = context;
		}

		/**
		 * 線の描画などバッググランドで行う処理
		 */
		@Override
		protected Void doInBackground(List<HeatMapPolylineItem>... params) {
			// Only the first argument list is used. Each item must have both a from and a to
			// location.
			List<HeatMapPolylineItem> heatMapPolylineItems = params[0];
			List<PolylineOptions> polylineOptionsList = new ArrayList<PolylineOptions>();
			long startTime = System.currentTimeMillis();
			for (int i = 0; i < heatMapPolylineItems.size(); i++) {
				HeatMapPolylineItem heatMapPolylineItem = heatMapPolylineItems.get(i);
				PolylineOptions polylineOptions = new PolylineOptions();
				Location locationFrom = heatMapPolylineItem.getLocationFrom();
				LatLng latLngFrom = new LatLng(locationFrom.getLatitude(), locationFrom.getLongitude());
				polylineOptions.add(latLngFrom);
				Location locationTo = heatMapPolylineItem.getLocationTo();
				LatLng latLngTo = new LatLng(locationTo.getLatitude(), locationTo.getLongitude());
				polylineOptions.add(latLngTo);
				polylineOptions.color(heatMapPolylineItem.getLineColor());
				polylineOptions.width(routeWidth);
				polylineOptions.visible(true);
				polylineOptionsList.add(polylineOptions);
			}
			Log.d(TAG, "AsyncHeatMapDrawer.doInBackground: "
					+ ("calc polylineOptions spent " + (System.currentTimeMillis() - startTime) + " [ms]"));
			// Polylines are added on the main looper in batches. This lets the UI thread handle
			// other messages between batches.
			if (polylineOptionsList != null && polylineOptionsList.size() > 0) {
				Handler handler = new Handler(Looper.getMainLooper());
				List<PolylineOptions> tmpPolylineOptionsList = null;
				for (int i = 0; i < polylineOptionsList.size(); i++) {
					PolylineOptions polylineOptions = polylineOptionsList.get(i);
					if (tmpPolylineOptionsList == null) {
						tmpPolylineOptionsList = new ArrayList<PolylineOptions>();
					}
					tmpPolylineOptionsList.add(polylineOptions);
					// A batch is sent once it holds more than drawingCount options, so 1001 each.
					// For example, 2500 items go out as 1001, 1001 and 498.
					if (tmpPolylineOptionsList.size() > drawingCount) {
						handler.post(new HeatMapDrawer(tmpPolylineOptionsList));
						tmpPolylineOptionsList = null;
					}
				}
				// The last, partial batch is sent here.
				if (tmpPolylineOptionsList != null && tmpPolylineOptionsList.size() > 0) {
					handler.post(new HeatMapDrawer(tmpPolylineOptionsList));
				}
			}
			return null;
		}
	}

	/**
	 * customized heat map drawer.
	 * 
	 */
	class HeatMapDrawer implements Runnable {
		private List<PolylineOptions> polylineOptionsList;

		public HeatMapDrawer(List<PolylineOptions> polylineOptionsList) {
			this.polylineOptionsList = polylineOptionsList;
		}

		@Override
		public void run() {
			// A batch is dropped when the activity is destroyed or the map is null.
			if (activity != null && !CompatibleUtility.isActivityDestroyed(activity)) {
				GoogleMap map = getMap();
				if (map != null) {
					for (PolylineOptions polylineOptions : polylineOptionsList) {
						Polyline polyline = map.addPolyline(polylineOptions);
						// Heat map polylines share the route cache, so clearRoute also removes
						// them.
						if (polylines == null) {
							polylines = new ArrayList<Polyline>();
						}
						polylines.add(polyline);
					}
				}
			}
		}
	}
}
