package de.melsanix.android.data;

import android.util.Log;

import de.melsanix.android.data.database.model.Track;

import java.util.ArrayList;
import java.util.List;

/**
 * This class hub for receiving track data updates.
 * 
 */
public class TrackDataUpdater {

	private static final String TAG = TrackDataUpdater.class.getSimpleName();

	/**
	 * Created lazily by getInstance. After reset() the next call builds a fresh instance with no
	 * listeners.
	 */
	private static TrackDataUpdater instance;

	private Track latestTrack;
	private List<ITrackDataUpdateListener> listeners;
	private Object lock = new Object();

	private TrackDataUpdater() {

	}

	/**
	 * Get instance by singleton
	 * 
	 * @return
	 */
	public static TrackDataUpdater getInstance() {

		if (instance == null) {
			instance = new TrackDataUpdater();
		}

		return instance;
	}

	/**
	 * Register for listener.
	 * 
	 * @param aListener
	 */
	public void registerListener(ITrackDataUpdateListener aListener) {

		synchronized (lock) {
			/* create array instance */
			if (listeners == null) {
				listeners = new ArrayList<ITrackDataUpdateListener>();
			}

			/* register instance */
			listeners.add(aListener);

			/* notify data immediately if availables */
			if (latestTrack != null) {
				// A late listener gets the current track at once, on the caller's thread and while
				// the lock is held.
				aListener.onTrackDataUpdated(latestTrack);
			}
		}

	}

	/**
	 * Unregister for listener.
	 * 
	 * @param aListener
	 */
	public void unregisterListener(ITrackDataUpdateListener aListener) {

		synchronized (lock) {
			if (listeners != null) {
				listeners.remove(aListener);
			}
		}

	}

	/**
	 * Get latest track data.
	 * 
	 * This can see if first trigger fired from ITrackDataUpdateListener.
	 * 
	 * @return
	 */
	public Track getLatestTrack() {
		// Read without the lock. It is null until the first notify and after reset().
		return latestTrack;
	}

	/**
	 * Get noticed by caller when track data is updated.
	 * 
	 * @param aTrack
	 */
	public void notifyTrackDataUpdated(Track aTrack) {

		long start = System.currentTimeMillis();
		// Listeners and latestTrack get the track reloaded by id, not the object passed in.
		synchronized (lock) {

			/* reload track by its id */
			final Track track = Track.getById(aTrack.getId());

			/* create array instance */
			if (listeners == null) {
				listeners = new ArrayList<ITrackDataUpdateListener>();
			}

			/* notify data to registered instances */
			for (final ITrackDataUpdateListener listener : listeners) {
				// Listeners must not register or unregister from this callback. The lock is
				// reentrant, so the list would change during iteration and throw
				// ConcurrentModificationException.
				listener.onTrackDataUpdated(track);
			}

			/* remember latest track */
			latestTrack = track;
		}

		Log.d(TAG, "NOTIFYTRACKDATAUPDATED spent time was "
				+ String.valueOf(System.currentTimeMillis() - start) + " [ms]");

	}

	public void reset() {

		// Only drops the shared reference. Callers still holding the old instance keep its
		// listeners.
		latestTrack = null;
		instance = null;

	}

}
