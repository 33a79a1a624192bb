/* A plain stand-in for Google Maps v2's UiSettings: keeps the switches it is given. */
package com.google.android.gms.maps;

public final class UiSettings {

	private boolean myLocationButtonEnabled;
	private boolean compassEnabled = true;
	private boolean zoomGesturesEnabled = true;

	public void setMyLocationButtonEnabled(boolean enabled) {
		myLocationButtonEnabled = enabled;
	}

	public void setCompassEnabled(boolean enabled) {
		compassEnabled = enabled;
	}

	public void setZoomGesturesEnabled(boolean enabled) {
		zoomGesturesEnabled = enabled;
	}
}
