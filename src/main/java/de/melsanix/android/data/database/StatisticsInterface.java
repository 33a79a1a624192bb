/*
 * Statistics for one session of a sports type. The has* methods report which measures exist, and
 * the getters give averages and maxima, elevation gain, distance and durations. Distance is an int
 * while durations are longs.
 */
package de.melsanix.android.data.database;

import de.melsanix.android.data.database.model.SportsType;

public interface StatisticsInterface {

	public SportsType getSportsType();

	public boolean hasMovingDuration();

	public boolean hasTotalDuration();

	public boolean hasDistance();

	public boolean hasSpeed();

	public boolean hasElevation();

	public boolean hasPower();

	public boolean hasHeartrate();

	public boolean hasCadence();

	public double getAvgSpeed();

	public double getMaxSpeed();

	public double getAvgPower();

	public double getMaxPower();

	public double getAvgHeartrate();

	public double getMaxHeartrate();

	public double getAvgCadence();

	public double getMaxCadence();

	public double getElevationGain();

	public int getDistance();

	public long getMovingDuration();

	public long getTotalDuration();

}
