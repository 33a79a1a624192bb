/*
 * Gives one row of performance figures (from a lap, split, waypoint lap or trip stretch) a common
 * shape, so lists can show unit, speed, duration, distance, elevation and heart rate the same way
 * whatever the source.
 */
package de.melsanix.android.data.memory;

import de.melsanix.android.data.LocationModelInterface;
import de.melsanix.android.data.database.model.SportsType;

import java.util.List;

public abstract class PerformanceDataItem {

    /**
     * Set by the subclasses that receive their points at construction. The waypoint variant leaves
     * it unset and builds its list on demand.
     */
    protected List<? extends LocationModelInterface> locations;

    public abstract int getUnit();

    public abstract double getSpeed();

    public abstract long getDuration();

    public abstract double getDistance();

    public abstract double getElevationUpDown();

    public abstract double getAvgHearrate();

    public abstract double getMaxHearrate();

    public abstract SportsType getSportsType();

    public abstract List<? extends LocationModelInterface> getLocations();

}
