/*
 * A plain stand-in for Google Maps v2's LatLng, with the public latitude/longitude fields that the
 * code and the served android-maps-utils (PolyUtil) use. Latitude is clamped and longitude wrapped
 * into [-180, 180) as in the real class.
 */
package com.google.android.gms.maps.model;

public final class LatLng {

	public final double latitude;
	public final double longitude;

	public LatLng(double latitude, double longitude) {
		this.latitude = Math.max(-90, Math.min(90, latitude));
		this.longitude = -180 <= longitude && longitude < 180 ? longitude : ((longitude - 180) % 360 + 360) % 360 - 180;
	}

	@Override
	public String toString() {
		return "lat/lng: (" + latitude + "," + longitude + ")";
	}
}
