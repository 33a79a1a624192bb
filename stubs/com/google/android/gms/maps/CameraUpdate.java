/* A plain stand-in for Google Maps v2's CameraUpdate: a new target, zoom or bounds for GoogleMap's camera. */
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {

	private final LatLng target;
	private final float zoom;
	private final LatLngBounds bounds;
	private final int padding;

	CameraUpdate(LatLng target, float zoom, LatLngBounds bounds, int padding) {
		this.target = target;
		this.zoom = zoom;
		this.bounds = bounds;
		this.padding = padding;
	}

	void apply(GoogleMap map) {
		if (target != null) {
			map.target = target;
		}
		if (!Float.isNaN(zoom)) {
			map.zoom = zoom;
		}
		if (bounds != null) {
			LatLng sw = bounds.southwest;
			LatLng ne = bounds.northeast;
			map.target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);
			int width = map.view == null ? 0 : map.view.getWidth() - 2 * padding;
			int height = map.view == null ? 0 : map.view.getHeight() - 2 * padding;
			// Before the map view has been laid out, this stub only recentres and keeps the old
			// zoom. Google Maps throws IllegalStateException for a bounds update on a map that has
			// no size yet.
			if (width > 0 && height > 0) {
				// the largest zoom at which the bounds fit in the view
				double dx = Math.max(Projection.x(ne.longitude) - Projection.x(sw.longitude), 1e-9);
				double dy = Math.max(Projection.y(sw.latitude) - Projection.y(ne.latitude), 1e-9);
				double fit = Math.min(Math.log(width / (256 * dx)), Math.log(height / (256 * dy))) / Math.log(2);
				map.zoom = (float) Math.max(2, Math.min(21, fit));
			}
		}
	}

	@Override
	public String toString() {
		return "CameraUpdate[target=" + target + ", zoom=" + zoom + ", bounds=" + bounds + "]";
	}
}
