/* A plain stand-in for Google Maps v2's UiSettings: takes the switches and ignores them. */
package com.google.android.gms.maps;

public final class UiSettings {

	public void setMyLocationButtonEnabled(boolean enabled) {
	}

	public void setCompassEnabled(boolean enabled) {
	}

	public void setZoomGesturesEnabled(boolean enabled) {
	}
}
