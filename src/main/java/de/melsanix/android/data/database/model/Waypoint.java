/*
 * Persists one marker per track as a flat row holding a position and a snapshot of trip
 * statistics. Location and TripStatistics objects are not stored: setLocation and
 * setTripStatistics copy their values into columns before a save, and getLocation and
 * rebuildTripStatistics rebuild the objects from columns after a load. getById and getNextWaypoint
 * rebuild statistics on each row they return, and getTrackPoints uses startTime and duration to
 * select the track's points.
 */
package de.melsanix.android.data.database.model;

import android.location.Location;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import de.melsanix.android.mytracks.stats.TripStatistics;

import java.util.List;

@Table(name = "waypoint")
public class Waypoint extends BaseModel {
    private static final String TAG = Waypoint.class.getSimpleName();

    /**
     * Deleting the owning track also deletes its waypoints through the cascading foreign key;
     * getNextWaypoint and getTrackPoints dereference this field, so it must be set.
     */
    @Column(index = true, name = "track", onDelete = Column.ForeignKeyAction.CASCADE)
    public Track track;

    @Column(name = "description")
    public String description = "";

    @Column(name = "category")
    public String category = "";

    public enum WaypointType {WAYPOINT, STATISTICS, AUTOLAP}

    ;

    @Column(index = true, name = "type")
    public WaypointType type = WaypointType.STATISTICS;

    /**
     * Defaults to -1 until a lap number is assigned; startId and stopId below default to -1 the
     * same way.
     */
    @Column(index = true, name = "lap_number")
    public int lapNumber = -1;

    @Column(name = "startId")
    public long startId = -1L;

    @Column(name = "stopId")
    public long stopId = -1L;

    @Column(name = "total_distance")
    public double totalDistance;

    @Column(name = "total_time")
    public long totalTime;

    @Column(name = "length")
    public double length;

    @Column(name = "duration")
    public long duration;

    @Column(name = "moving_time")
    public long movingTime;

    @Column(name = "bearing")
    public float bearing;

    /**
     * The defaults 200.0 and 100.0 lie outside the valid longitude (±180) and latitude (±90)
     * ranges, so getLocation can tell that no position was stored.
     */
    @Column(index = true, name = "logitude")
    public double longitude = 200.0;

    @Column(index = true, name = "latitude")
    public double latitude = 100.0;

    @Column(index = true, name = "starttime")
    public long startTime;

    @Column(name = "accuracy")
    public float accuracy;

    @Column(name = "calorie")
    public double calorie;

    @Column(name = "speed")
    public float speed;

    @Column(name = "avg_speed")
    public double avgSpeed;

    @Column(name = "avg_moving_speed")
    public double avgMovingSpeed;

    @Column(name = "max_speed")
    public double maxSpeed;

    @Column(name = "altitude")
    public double altitude = 0.0;

    @Column(name = "min_elevation")
    public double minElevation;

    @Column(name = "max_elevation")
    public double maxElevation;

    @Column(name = "elevation_gain")
    public double elevationGain;

    @Column(name = "min_grade")
    public double minGrade;

    @Column(name = "max_grade")
    public double maxGrade;

    // Not persisted; built from the columns above on demand.
    public Location location = null;
    /**
     * Set only by rebuildTripStatistics or setTripStatistics, so getTripStatistics returns null on
     * a new Waypoint until one of them runs.
     */
    public TripStatistics tripStatistics = null;

    public Waypoint() {
    }

    public static Waypoint getById(long id) {

        Waypoint waypoint = new Select().from(Waypoint.class).where("id=?", id).executeSingle();

        if (waypoint != null)
            waypoint.rebuildTripStatistics();

        return waypoint;
    }

    /**
     * Finds the lowest id above the current one within the same track, so the result is null after
     * the track's last waypoint; currentWaypoint and its track must be non-null.
     */
    public static Waypoint getNextWaypoint(Waypoint currentWaypoint) {
        // Assume waypoint with _id (primary key) is incremented.
        Waypoint nextWaypoint = new Select().from(Waypoint.class).where("id>? and track=?", currentWaypoint.getId(), currentWaypoint.track.getId()).orderBy("id ASC").executeSingle();

        if (nextWaypoint != null)
            nextWaypoint.rebuildTripStatistics();

        return nextWaypoint;
    }

    public Location getLocation() {
        // Builds the Location once and caches it, so later edits to the columns do not reach an
        // already built Location; null is returned while either coordinate still holds its
        // default.
        if (location == null && latitude != 100.0 && longitude != 200.0) {
            location = new Location("");
            location.setTime(startTime);
            location.setLatitude(latitude);
            location.setLongitude(longitude);
            location.setAltitude(altitude);
            location.setAccuracy(accuracy);
            location.setSpeed(speed);
            location.setBearing(bearing);
        }

        return location;
    }

    /**
     * Stop time is derived, not stored: startTime 1000 with totalTime 500 gives a stop time of
     * 1500.
     */
    public TripStatistics rebuildTripStatistics() {
        Log.d(TAG, this.toString());
        tripStatistics = new TripStatistics();
        tripStatistics.setTotalDistance(totalDistance);
        tripStatistics.setTotalTime(totalTime);
        tripStatistics.setMovingTime(movingTime);
        tripStatistics.setStartTime(startTime);
        tripStatistics.setStopTime(startTime + totalTime);
        tripStatistics.setMaxSpeed(maxSpeed);
        tripStatistics.setMinElevation(minElevation);
        tripStatistics.setMaxElevation(maxElevation);
        tripStatistics.setTotalElevationGain(elevationGain);
        tripStatistics.setMinGrade(minGrade);
        tripStatistics.setMaxGrade(maxGrade);
        return tripStatistics;
    }

    public TripStatistics getTripStatistics() {
        return this.tripStatistics;
    }

    /**
     * The fix time is not copied here; startTime is taken from setTripStatistics instead.
     */
    public void setLocation(Location location) {
        this.location = location;
        this.latitude = location.getLatitude();
        this.longitude = location.getLongitude();
        this.altitude = location.getAltitude();
        this.accuracy = location.getAccuracy();
        this.speed = location.getSpeed();
        this.bearing = location.getBearing();
    }

    /**
     * Also stores the averages and calorie, which rebuildTripStatistics does not pass back into a
     * rebuilt object.
     */
    public void setTripStatistics(TripStatistics tripStatistics) {
        this.startTime = tripStatistics.getStartTime();
        this.tripStatistics = tripStatistics;
        this.totalDistance = tripStatistics.getTotalDistance();
        this.totalTime = tripStatistics.getTotalTime();
        this.movingTime = tripStatistics.getMovingTime();
        this.avgSpeed = tripStatistics.getAverageSpeed();
        this.avgMovingSpeed = tripStatistics.getAverageMovingSpeed();
        this.maxSpeed = tripStatistics.getMaxSpeed();
        this.minElevation = tripStatistics.getMinElevation();
        this.maxElevation = tripStatistics.getMaxElevation();
        this.elevationGain = tripStatistics.getTotalElevationGain();
        this.minGrade = tripStatistics.getMinGrade();
        this.maxGrade = tripStatistics.getMaxGrade();
        this.calorie = tripStatistics.getCalorie();
    }

    /**
     * Selects points in the half-open window [startTime, startTime + duration): startTime 1000
     * with duration 60000 matches times 1000 through 60999, and a duration of 0 gives an empty
     * list; order is appended after "time", as in "ASC" or "DESC".
     */
    public List<TrackPoint> getTrackPoints(String order) {
        return new Select().from(TrackPoint.class).where("track = ? and time >= ? and time < ?", track.getId(), startTime, startTime + duration).orderBy("time " + order).execute();
    }

    @Override
    public String toString() {
        return "Waypoint@id=" + getId() + " startTime=" + startTime + " totalTime=" + totalTime + " type=" + type + " lapNumber = " + lapNumber;
    }

}
