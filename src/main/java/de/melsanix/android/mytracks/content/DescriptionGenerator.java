package de.melsanix.android.mytracks.content;

import de.melsanix.android.data.database.model.Track;
import de.melsanix.android.mytracks.stats.TripStatistics;

import java.util.Vector;

/**
 * Interface for generating track descriptions
 *
 */
public interface DescriptionGenerator {

  /**
   * Generates a description of the given track.
   *
   * @param track the track to generate the description for
   * @return the description
   */
  String generateTrackDescription(Track track, Vector<Double> distances, Vector<Double> elevations, boolean isMetric);

  /**
   * Generates a description for a waypoint for its trip statistics.
   *
   * @param stats trip statistics object
   * @return the description.
   */
  String generateWaypointDescription(TripStatistics stats);
}
