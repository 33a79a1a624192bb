/*
 * A plain stand-in for Google Maps v2's GoogleMap: draws nothing, but keeps the markers, polylines
 * and camera (target and zoom) that the code gives it; clicks and the location layer are ignored. showInfoWindow asks the
 * InfoWindowAdapter for the window as the real map does; the load callback runs on the next main loop.
 */
package com.google.android.gms.maps;

import android.os.Handler;
import android.os.Looper;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.List;

public final class GoogleMap {

	public interface OnMarkerClickListener {
		boolean onMarkerClick(Marker marker);
	}

	public interface OnInfoWindowClickListener {
		void onInfoWindowClick(Marker marker);
	}

	public interface OnMapLoadedCallback {
		void onMapLoaded();
	}

	public interface InfoWindowAdapter {
		View getInfoWindow(Marker marker);

		View getInfoContents(Marker marker);
	}

	// the map's view, for the screen size; set by SupportMapFragment
	View view;
	LatLng target = new LatLng(0, 0);
	float zoom = 2;
	public final List<Marker> markers = new ArrayList<Marker>();
	public final List<Polyline> polylines = new ArrayList<Polyline>();
	/** The view of the info window shown last, as the adapter gave it (null for the map's default). */
	public View infoWindow;
	private final UiSettings uiSettings = new UiSettings();
	private InfoWindowAdapter infoWindowAdapter;

	GoogleMap() {
	}

	public Marker addMarker(MarkerOptions options) {
		Marker marker = new Marker(this, options);
		markers.add(marker);
		return marker;
	}

	public Polyline addPolyline(PolylineOptions options) {
		Polyline polyline = new Polyline(this, options);
		polylines.add(polyline);
		return polyline;
	}

	/** Called by Marker.showInfoWindow: the adapter's window, else its contents, as the real map asks. */
	public void showInfoWindow(Marker marker) {
		infoWindow = infoWindowAdapter == null ? null : infoWindowAdapter.getInfoWindow(marker);
		if (infoWindowAdapter != null && infoWindow == null) {
			infoWindow = infoWindowAdapter.getInfoContents(marker);
		}
	}

	public UiSettings getUiSettings() {
		return uiSettings;
	}

	public Projection getProjection() {
		return new Projection(target, zoom, view == null ? 0 : view.getWidth(), view == null ? 0 : view.getHeight());
	}

	public void moveCamera(CameraUpdate update) {
		update.apply(this);
	}

	public void animateCamera(CameraUpdate update) {
		update.apply(this);
	}

	public void setMyLocationEnabled(boolean enabled) {
	}

	public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
		infoWindowAdapter = adapter;
	}

	public void setOnMarkerClickListener(OnMarkerClickListener listener) {
	}

	public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
	}

	public void setOnMapLoadedCallback(final OnMapLoadedCallback callback) {
		if (callback != null) {
			new Handler(Looper.getMainLooper()).post(new Runnable() {
				@Override
				public void run() {
					callback.onMapLoaded();
				}
			});
		}
	}
}
