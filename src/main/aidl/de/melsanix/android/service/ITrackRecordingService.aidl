package de.melsanix.android.service;

import de.melsanix.android.service.WaypointCreationRequest;

/**
 * The recording service as its clients see it. A track id of -1 means no recording.
 */
interface ITrackRecordingService {

  /** Starts a new track and returns its id; returns the current id if one is already recording. */
  long startNewTrack();

  void pauseCurrentTrack();

  void resumeCurrentTrack();

  /** Ends the current track: stop time set, a final lap stored when laps were taken, recording state cleared. */
  void endCurrentTrack();

  /** Stores a STATISTICS (lap) or AUTOLAP (split) waypoint; returns its id, or -1 when not recording. */
  long insertWaypoint(in WaypointCreationRequest request);
}
