/*
 * Presents a stored Split as a performance row. Unlike the lap variants, it passes through the
 * split's average and maximum heart rate.
 */
package de.melsanix.android.data.memory;

import de.melsanix.android.data.LocationModelInterface;
import de.melsanix.android.data.database.model.Split;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.util.DateUtility;

import java.util.List;

public class PerformanceDataSplitItem extends PerformanceDataItem {

    private Split split;
    private SportsType sportsType;

    public PerformanceDataSplitItem(Split split, SportsType sportsType,  List<? extends LocationModelInterface> locations){
        this.locations = locations;
        this.split = split;
        this.sportsType = sportsType;
    }

    public int getUnit(){
        // The split number serves as the row's unit.
        return this.split.num;
    }

    public double getSpeed(){
        return this.split.avgSpeed;
    }

    public long getDuration(){
        // Duration is the span in milliseconds between the split's start and end times.
        return DateUtility.getMillisecondsBetween(split.startTime, split.endTime);
    }

    public double getDistance(){
        return this.split.num;
    }

    public double getElevationUpDown(){
        return this.split.elevationGain;
    }

    /**
     * Both heart-rate figures come straight from the split fields, with no calculation here.
     */
    public double getAvgHearrate(){
        return this.split.avgHeartrate;
    }
    public double getMaxHearrate(){
        return this.split.maxHeartrate;
    }


    public SportsType getSportsType(){
        return this.sportsType;
    }

    public List<? extends LocationModelInterface> getLocations(){
        return this.locations;
    }
}
