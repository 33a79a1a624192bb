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

  /** Ends the current track: stop time set, final lap and split stored, recording state cleared. */
  void endCurrentTrack();

  boolean isRecording();

  boolean isPaused();

  long getRecordingTrackId();

  /** Stores a STATISTICS (lap) or AUTOLAP (split) waypoint; returns its id, or -1 when not recording. */
  long insertWaypoint(in WaypointCreationRequest request);
}
