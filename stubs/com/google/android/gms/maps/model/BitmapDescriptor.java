/* A plain stand-in for Google Maps v2's BitmapDescriptor: a marker icon, which the map stand-in never draws. */
package com.google.android.gms.maps.model;

public final class BitmapDescriptor {

	BitmapDescriptor() {
	}
}
