package de.melsanix.android.service;

import android.os.Parcel;
import android.os.Parcelable;

import de.melsanix.android.data.database.model.Waypoint;

/**
 * Asks the recording service for a waypoint of the given type: STATISTICS for a lap, AUTOLAP for a
 * split. Parcelable so that it can go through ITrackRecordingService.
 */
public class WaypointCreationRequest implements Parcelable {

	private final Waypoint.WaypointType type;
	private final String name;

	public WaypointCreationRequest(Waypoint.WaypointType type, String name) {
		this.type = type;
		this.name = name;
	}

	public Waypoint.WaypointType getType() {
		return type;
	}

	public String getName() {
		return name;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeInt(type.ordinal());
		dest.writeString(name);
	}

	public static final Parcelable.Creator<WaypointCreationRequest> CREATOR = new Parcelable.Creator<WaypointCreationRequest>() {
		@Override
		public WaypointCreationRequest createFromParcel(Parcel source) {
			return new WaypointCreationRequest(Waypoint.WaypointType.values()[source.readInt()], source.readString());
		}

		@Override
		public WaypointCreationRequest[] newArray(int size) {
			return new WaypointCreationRequest[size];
		}
	};
}
