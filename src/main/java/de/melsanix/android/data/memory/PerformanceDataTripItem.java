/*
 * Presents a stretch of a trip, labelled by a kilometre count, as a performance row. Speed, time
 * and distance come from the supplied TripStatistics, while elevation is computed once in the
 * constructor from the altitudes of the given locations.
 */
package de.melsanix.android.data.memory;

import android.util.Log;

import de.melsanix.android.data.LocationModelInterface;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.mytracks.stats.TripStatistics;

import java.util.List;

public class PerformanceDataTripItem extends PerformanceDataItem {

    private final static String TAG = PerformanceDataTripItem.class.getSimpleName();

    private SportsType sportsType;
    /**
     * Returned as the unit, and it is not checked against the statistics.
     */
    private int km = 0;
    private double elevationUpDown = 0;

    private TripStatistics tripStatistics;


    public PerformanceDataTripItem(int km, SportsType sportsType, TripStatistics tripStatistics, List<? extends LocationModelInterface> locations){

        this.sportsType = sportsType;
        this.locations = locations;
        this.tripStatistics = tripStatistics;
        this.km = km;
        // A value of 0 means no baseline altitude has been taken yet. A point whose altitude is
        // exactly 0 therefore becomes the new baseline instead of adding a difference.
        double prevElevation = 0;


        // locations must be non-null. An empty list leaves the total at 0.
        for(LocationModelInterface location : locations){
            if(prevElevation==0){
                prevElevation = location.getAltitude();
            }else{
                double currentElevation = location.getAltitude();
                // Adds signed differences, so climbs and descents cancel out. Altitudes 100, 110
                // and 105 give +10 and then -5, a total of 5, which is the net change from first
                // to last.
                elevationUpDown +=  currentElevation - prevElevation;
                prevElevation = currentElevation;
            }
        }
    }

    public int getUnit(){
        return km;
    }

    public double getSpeed(){
        // Logs every call at debug level, then returns the same value.
        Log.d(TAG,"PerformanceDataTripItem km = "+km+" avg speed = "+this.tripStatistics.getAverageSpeed());
        return this.tripStatistics.getAverageSpeed();
    }

    public long getDuration(){
        // Taken from the statistics, not from the locations' timestamps.
        return this.tripStatistics.getTotalTime();
    }

    public double getDistance(){
        return this.tripStatistics.getTotalDistance();
    }

    public double getElevationUpDown(){
        return elevationUpDown;
    }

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
        return this.locations;
    }
}
