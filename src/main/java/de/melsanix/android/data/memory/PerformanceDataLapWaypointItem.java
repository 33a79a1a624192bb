/*
 * Presents a lap recorded as a Waypoint as a performance row. Figures come from the waypoint, and
 * its track points are loaded from it on each getLocations call instead of being held in a list.
 */
package de.melsanix.android.data.memory;

import de.melsanix.android.data.LocationModelInterface;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.data.database.model.Waypoint;
import de.melsanix.android.mytracks.stats.TripStatistics;

import java.util.List;

public class PerformanceDataLapWaypointItem extends PerformanceDataItem {

    private Waypoint waypoint;
    private SportsType sportsType;

    public PerformanceDataLapWaypointItem(Waypoint waypoint, SportsType sportsType){
        this.waypoint = waypoint;
        this.sportsType = sportsType;
    }


    public int getUnit(){
        return this.waypoint.lapNumber;
    }

    public double getSpeed(){
        return this.waypoint.avgSpeed;
    }

    public long getDuration(){
        // Trip statistics win when present: a start of 1000 and a stop of 61000 give 60000.
        // Without them, the waypoint's stored duration is used.
        final TripStatistics ts = this.waypoint.getTripStatistics();
        if (ts != null) {
            return ts.getStopTime() - ts.getStartTime();
        } else {
            return this.waypoint.duration;
        }
    }

    public double getDistance(){
        return waypoint.totalDistance;
    }

    public double getElevationUpDown(){
        return this.waypoint.elevationGain;
    }

    /**
     * This variant has no heart-rate data, so both figures are 0.
     */
    public double getAvgHearrate(){
        return 0;
    }
    public double getMaxHearrate(){
        return 0;
    }


    public SportsType getSportsType(){
        return this.sportsType;
    }

    public List<? extends LocationModelInterface> getLocations(){
        // Fetched anew on every call, with "ASC" passed as the ordering argument.
        return waypoint.getTrackPoints("ASC");
    }
}
