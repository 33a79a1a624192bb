/*
 * Presents a stored Lap as a performance row, reading figures straight from the lap's fields and
 * returning the sports type and location list supplied at construction.
 */
package de.melsanix.android.data.memory;

import de.melsanix.android.data.LocationModelInterface;
import de.melsanix.android.data.database.model.Lap;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.util.DateUtility;

import java.util.List;

public class PerformanceDataLapItem extends PerformanceDataItem {

    private Lap lap;
    private SportsType sportsType;

    public PerformanceDataLapItem(Lap lap, SportsType sportsType,  List<? extends LocationModelInterface> locations){
        this.locations = locations;
        this.lap = lap;
        this.sportsType = sportsType;
    }

    public int getUnit(){
        // The lap number serves as the row's unit.
        return this.lap.num;
    }

    public double getSpeed(){
        return this.lap.avgSpeed;
    }

    public long getDuration(){
        // Duration is the span in milliseconds between the lap's start and end times, not a stored
        // value.
        return DateUtility.getMillisecondsBetween(lap.startTime, lap.endTime);
    }

    public double getDistance(){
        return lap.distance;
    }

    public double getElevationUpDown(){
        return lap.elevationGain;
    }

    /**
     * Laps provide no heart rate here, so both heart-rate figures are always 0.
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
        return this.locations;
    }
}
