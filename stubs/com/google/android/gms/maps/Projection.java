/*
 * A plain stand-in for Google Maps v2's Projection: Web Mercator between LatLng and screen pixels for
 * the camera at the time it was taken (256 px world at zoom 0, camera target at the view's centre).
 */
package com.google.android.gms.maps;

import android.graphics.Point;

import com.google.android.gms.maps.model.LatLng;

public final class Projection {

	private final double centerX;
	private final double centerY;
	private final double scale;
	private final int width;
	private final int height;

	Projection(LatLng target, float zoom, int width, int height) {
		centerX = x(target.longitude);
		centerY = y(target.latitude);
		scale = 256 * Math.pow(2, zoom);
		this.width = width;
		this.height = height;
	}

	public Point toScreenLocation(LatLng location) {
		return new Point((int) Math.round((x(location.longitude) - centerX) * scale + width / 2.0),
				(int) Math.round((y(location.latitude) - centerY) * scale + height / 2.0));
	}

	public LatLng fromScreenLocation(Point point) {
		double x = centerX + (point.x - width / 2.0) / scale;
		double y = centerY + (point.y - height / 2.0) / scale;
		return new LatLng(Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y)))), x * 360 - 180);
	}

	/** World x in [0, 1) of a longitude. */
	static double x(double longitude) {
		return (longitude + 180) / 360;
	}

	/** World y in [0, 1] of a latitude, 0 at the top. */
	static double y(double latitude) {
		double sin = Math.sin(Math.toRadians(latitude));
		return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
	}
}
