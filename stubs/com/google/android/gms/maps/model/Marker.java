/*
 * A plain stand-in for Google Maps v2's Marker: a marker kept by the GoogleMap stand-in until it is
 * removed. showInfoWindow asks the map's InfoWindowAdapter for the window.
 */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

public final class Marker {

	private final GoogleMap map;
	private final LatLng position;
	private boolean infoWindowShown;

	public Marker(GoogleMap map, MarkerOptions options) {
		this.map = map;
		this.position = options.getPosition();
	}

	public LatLng getPosition() {
		return position;
	}

	public void showInfoWindow() {
		infoWindowShown = true;
		map.showInfoWindow(this);
	}

	public boolean isInfoWindowShown() {
		return infoWindowShown;
	}

	public void remove() {
		infoWindowShown = false;
		map.markers.remove(this);
	}
}
