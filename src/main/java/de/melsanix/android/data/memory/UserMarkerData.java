package de.melsanix.android.data.memory;

import com.google.android.gms.maps.model.LatLng;

import de.melsanix.android.data.database.model.User;

import java.util.Date;

/**
 * An event member's position on the map, with the time it was reported.
 */
public class UserMarkerData {

	private final LatLng latLng;
	private final User user;
	private final Date updatedAt;

	public UserMarkerData(LatLng latLng, User user, Date updatedAt) {
		this.latLng = latLng;
		this.user = user;
		this.updatedAt = updatedAt;
	}

	public LatLng getLatLng() {
		return latLng;
	}

	public User getUser() {
		return user;
	}

	public Date getUpdatedAt() {
		return updatedAt;
	}
}
