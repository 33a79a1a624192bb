/*
 * Export formats, passed between activities as Parcelables; each carries the file extension
 * SaveAsyncTask appends to the file name.
 */
package de.melsanix.android.mytracks.io.file;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * File formats a track can be exported to; passed in intents.
 */
public enum TrackFileFormat implements Parcelable {
	TCX("tcx");

	private final String extension;

	TrackFileFormat(String extension) {
		this.extension = extension;
	}

	public String getExtension() {
		return extension;
	}

	@Override
	public int describeContents() {
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags) {
		// Only the constant's name is written; createFromParcel looks it up again with valueOf,
		// which throws on a name that is not a constant.
		dest.writeString(name());
	}

	public static final Parcelable.Creator<TrackFileFormat> CREATOR = new Parcelable.Creator<TrackFileFormat>() {
		@Override
		public TrackFileFormat createFromParcel(Parcel source) {
			return TrackFileFormat.valueOf(source.readString());
		}

		@Override
		public TrackFileFormat[] newArray(int size) {
			return new TrackFileFormat[size];
		}
	};
}
