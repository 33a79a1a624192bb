/*
 * A plain holder for one set of track statistics, filled through its setters and read back through
 * its getters. Only the two average speeds are computed, from the stored distance and times, and
 * toString prints every field for logging.
 */
package de.melsanix.android.mytracks.stats;

/**
 * Statistics of a track or a part of it: metres, milliseconds (start and stop as epoch times),
 * metres per second, kcal. Average speeds are derived from distance and time.
 */
public class TripStatistics {

	/**
	 * -1 marks a start or stop time that is not set yet; the other fields start at 0.
	 */
	private long startTime = -1L;
	private long stopTime = -1L;
	private double totalDistance;
	private long totalTime;
	/**
	 * Kept separately from totalTime; getAverageMovingSpeed divides by this instead.
	 */
	private long movingTime;
	private double maxSpeed;
	private double minElevation;
	private double maxElevation;
	private double totalElevationGain;
	private double minGrade;
	private double maxGrade;
	private double calorie;

	public long getStartTime() {
		return startTime;
	}

	public void setStartTime(long startTime) {
		this.startTime = startTime;
	}

	public long getStopTime() {
		return stopTime;
	}

	public void setStopTime(long stopTime) {
		this.stopTime = stopTime;
	}

	public double getTotalDistance() {
		return totalDistance;
	}

	public void setTotalDistance(double totalDistance) {
		this.totalDistance = totalDistance;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public long getMovingTime() {
		return movingTime;
	}

	public void setMovingTime(long movingTime) {
		this.movingTime = movingTime;
	}

	/**
	 * Distance over total time; 0 before any time has passed.
	 */
	public double getAverageSpeed() {
		// Times are in milliseconds, so the distance is scaled by 1000 to give metres per second:
		// 5000 m over 1500000 ms gives 3.33.
		return totalTime > 0 ? totalDistance * 1000 / totalTime : 0;
	}

	/**
	 * Distance over moving time; 0 before any movement.
	 */
	public double getAverageMovingSpeed() {
		// The same scaling with moving time: 5000 m over 1250000 ms gives 4.0 m/s, higher than the
		// overall average whenever moving time is shorter.
		return movingTime > 0 ? totalDistance * 1000 / movingTime : 0;
	}

	public double getMaxSpeed() {
		return maxSpeed;
	}

	public void setMaxSpeed(double maxSpeed) {
		this.maxSpeed = maxSpeed;
	}

	public double getMinElevation() {
		return minElevation;
	}

	public void setMinElevation(double minElevation) {
		this.minElevation = minElevation;
	}

	public double getMaxElevation() {
		return maxElevation;
	}

	public void setMaxElevation(double maxElevation) {
		this.maxElevation = maxElevation;
	}

	public double getTotalElevationGain() {
		return totalElevationGain;
	}

	public void setTotalElevationGain(double totalElevationGain) {
		this.totalElevationGain = totalElevationGain;
	}

	public double getMinGrade() {
		return minGrade;
	}

	public void setMinGrade(double minGrade) {
		this.minGrade = minGrade;
	}

	public double getMaxGrade() {
		return maxGrade;
	}

	public void setMaxGrade(double maxGrade) {
		this.maxGrade = maxGrade;
	}

	public double getCalorie() {
		return calorie;
	}

	public void setCalorie(double calorie) {
		this.calorie = calorie;
	}

	@Override
	public String toString() {
		// Elevation and grade are printed as min..max ranges.
		return "TripStatistics { start=" + startTime + ", stop=" + stopTime + ", distance=" + totalDistance
				+ ", totalTime=" + totalTime + ", movingTime=" + movingTime + ", maxSpeed=" + maxSpeed
				+ ", elevation=" + minElevation + ".." + maxElevation + ", gain=" + totalElevationGain
				+ ", grade=" + minGrade + ".." + maxGrade + ", calorie=" + calorie + " }";
	}
}
