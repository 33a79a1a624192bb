package de.melsanix.android.data;

import de.melsanix.android.data.database.model.Track;

/**
 * This interface is listener to receive track data.
 * 
 */
public interface ITrackDataUpdateListener {

	/**
	 * Notify track data.
	 * 
	 * @param aTrack
	 */
	public void onTrackDataUpdated(Track aTrack);

}
