/* A plain stand-in for Google Maps v2's Polyline: a line kept by the GoogleMap stand-in until it is removed. */
package com.google.android.gms.maps.model;

import com.google.android.gms.maps.GoogleMap;

import java.util.ArrayList;
import java.util.List;

public final class Polyline {

	private final GoogleMap map;
	private final List<LatLng> points;
	private final int color;
	private final float width;
	private final float zIndex;

	public Polyline(GoogleMap map, PolylineOptions options) {
		this.map = map;
		this.points = new ArrayList<LatLng>(options.getPoints());
		this.color = options.getColor();
		this.width = options.getWidth();
		this.zIndex = options.getZIndex();
	}

	public List<LatLng> getPoints() {
		return new ArrayList<LatLng>(points);
	}

	public int getColor() {
		return color;
	}

	public float getWidth() {
		return width;
	}

	public float getZIndex() {
		return zIndex;
	}

	public void remove() {
		map.polylines.remove(this);
	}
}
