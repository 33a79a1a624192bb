/*
 * Persists one recorded activity as a row of aggregate statistics, linked to its TrackPoint and
 * Waypoint rows through their track column. The static loaders read rows through ActiveAndroid and
 * then rebuild an in-memory TripStatistics from the stored columns. getTripStatistics returns null
 * until a loader, updateTrack or setTripStatistics fills it. updateTrack either takes statistics
 * computed by the caller or recomputes them by feeding every valid point, oldest first, into a
 * TripStatisticsUpdater. Both paths copy the result into the columns and save. The
 * StatisticsInterface getters read the columns directly, and heart rate, cadence and power are
 * always reported as absent.
 */
package de.melsanix.android.data.database.model;

import android.location.Location;
import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.data.database.StatisticsInterface;
import de.melsanix.android.mytracks.content.Sensor;
import de.melsanix.android.mytracks.stats.TripStatistics;
import de.melsanix.android.mytracks.stats.TripStatisticsUpdater;
import de.melsanix.android.mytracks.util.CalorieUtils;

import java.util.ArrayList;
import java.util.Date;
import java.util.Iterator;
import java.util.List;

@Table(name = "track")
public class Track extends BaseModel implements StatisticsInterface {
    private static final String TAG = Track.class.getSimpleName();

    public static final int MAX_LATITUDE = 90000000;

    /**
     * Every new Track starts as a run; when a row is loaded, the stored column replaces this
     * value.
     */
    @Column(index = true, name = "sports_type")
    public SportsType sportsType = SportsType.getBySportsTypeId(SportsType.SPORTS_TYPE_RUN);
    @Column(name = "start_time")
    public Date startTime;
    @Column(name = "stop_time")
    public Date stopTime;
    @Column(name = "start_id")
    public long startId = -1L;
    @Column(name = "stop_id")
    public long stopId = -1L;

    @Column(name = "number_of_points")
    public int numberOfPoints = 0;

    @Column(name = "total_distance")
    public double totalDistance = 0;
    @Column(name = "total_time")
    public long totalTime = 0L;
    @Column(name = "moving_time")
    public long movingTime = 0L;
    @Column(name = "min_lat")
    public double minLat = -1.0d;
    @Column(name = "max_lat")
    public double maxLat = -1.0d;
    @Column(name = "min_lon")
    public double minLon = -1.0d;
    @Column(name = "max_lon")
    public double maxLon = -1.0d;
    /**
     * Speeds start at -1, so hasSpeed reports false until statistics are copied in.
     * resetStatistics sets them to 0 instead, which hasSpeed also treats as absent.
     */
    @Column(name = "avg_speed")
    public double avgSpeed = -1.0d;
    @Column(name = "avg_moving_speed")
    public double avgMovingSpeed = -1.0d;
    @Column(name = "max_speed")
    public double maxSpeed = -1.0d;
    @Column(name = "min_elevation")
    public double minElevation = 0;
    @Column(name = "max_elevation")
    public double maxElevation = 0;
    @Column(name = "elevation_gain")
    public double elevationGain = 0;
    @Column(name = "min_grade")
    public double minGrade = 0;
    @Column(name = "max_grade")
    public double maxGrade = 0;
    @Column(name = "calorie")
    public double calorie = 0;
    @Column(name = "shared_with_me")
    public boolean sharedWithMe = false;
    @Column(name = "shared_owner")
    public String sharedOwner = "";

    public TripStatistics tripStatistics = null;
    public ArrayList<Location> locations = null;


    @Column(name = "name")
    public String name = "";
    @Column(name = "description")
    public String description = "";
    @Column(name = "icon")
    public String icon;
    @Column(name = "derived")
    public String derived;
    @Column(name = "modifiedTime")
    public long modifiedTime;

    /**
     * Returns every track in id order, each with its TripStatistics rebuilt. Rebuilding calls
     * getTime on startTime, so every stored row needs a start time.
     */
    public static List<Track> getAll() {
        List<Track> tracks = new Select().from(Track.class).orderBy("id ASC").execute();

        if (tracks == null) {
            return null;
        } else {
            for (Track track : tracks) {
                track.rebuildTripStatistics();
            }
        }
        return tracks;
    }

    /**
     * Returns null when no row has this id; otherwise the track comes back with its TripStatistics
     * rebuilt.
     */
    public static Track getById(long id) {
        Track track = new Select().from(Track.class).where("id=?", id).executeSingle();
        if (track == null) {
            return null;
        } else {
            track.rebuildTripStatistics();
        }
        return track;
    }

    /**
     * Picks the row with the highest id, which is the reverse of the order getAll uses.
     */
    public static Track getLast() {
        Track track = new Select().from(Track.class).orderBy("id DESC").limit(1).executeSingle();
        if (track == null) {
            return null;
        } else {
            track.rebuildTripStatistics();
        }
        return track;
    }

    /**
     * Stores statistics the caller already computed. setTripStatistics may skip the copy when the
     * totals go backwards, but updateFieldsFromTripStatistics then copies them anyway. As a
     * result, the columns always match the given object when save runs.
     */
    public void updateTrack(List<TrackPoint> trackPoints, TripStatistics tripStatistics, CalorieUtils.ActivityType activityType, float combinedStride) {
        Log.d(TAG, "updateTrack(" + getId() + ", " + tripStatistics);
        this.numberOfPoints = trackPoints.size();
        setTripStatistics(tripStatistics);

        updateFieldsFromTripStatistics(tripStatistics);

        save();
    }

    /**
     * Recomputes all statistics from the stored valid points, oldest first. The fields are zeroed
     * first, so with zero or one valid point the track is saved with zeroed totals and
     * numberOfPoints 0, and tripStatistics keeps whatever it held before.
     */
    public void updateTrack(CalorieUtils.ActivityType activityType, float combinedStride) {
        Log.d(TAG, "updateTrack(" + getId() + ")");
        List<TrackPoint> trackPoints = getTrackPoints("ASC");

        resetStatistics();
        if (trackPoints != null && trackPoints.size() > 1) {
            int lSelectionMinDistance = 10;
            TrackPoint trackPoint = trackPoints.get(0);
            // The updater is seeded with the first point's time as the trip start; the loop below
            // then also feeds that same point in.
            TripStatisticsUpdater tripStatisticsUpdater = new TripStatisticsUpdater(trackPoint.time);

            for (TrackPoint point : trackPoints) {
                boolean lRecordingDistanceInterval = true;
                // Every point is added with a minimum distance of 10 and distance-interval
                // recording switched on; both values are the same for every point.
                tripStatisticsUpdater.addLocation(point.getLocation(), lSelectionMinDistance, lRecordingDistanceInterval, activityType, combinedStride);
            }
            this.numberOfPoints = trackPoints.size();
            TripStatistics tripStatistics = tripStatisticsUpdater.getTripStatistics();
            setTripStatistics(tripStatistics);
            // resetStatistics has set totalTime and totalDistance to 0, so the backwards check in
            // setTripStatistics only blocks the copy if the new totals are negative. The next call
            // copies unconditionally either way.
            updateFieldsFromTripStatistics(tripStatistics);
        }
        save();
    }


    /**
     * When handed a different object, this first makes it current through setTripStatistics. That
     * call assigns the field before it can call back here, so the identity check is false on
     * re-entry and the mutual calls stop after one round. The copy below then always runs. Average
     * speeds and calorie are read here, but rebuildTripStatistics never puts them back.
     */
    private void updateFieldsFromTripStatistics(TripStatistics tripStatistics) {
        if (tripStatistics != this.tripStatistics) {
            setTripStatistics(tripStatistics);
        }
        this.totalDistance = tripStatistics.getTotalDistance();
        this.totalTime = tripStatistics.getTotalTime();
        this.movingTime = tripStatistics.getMovingTime();
        this.calorie = tripStatistics.getCalorie();
        this.elevationGain = tripStatistics.getTotalElevationGain();
        this.avgMovingSpeed = tripStatistics.getAverageMovingSpeed();
        this.avgSpeed = tripStatistics.getAverageSpeed();
        this.maxSpeed = tripStatistics.getMaxSpeed();
        this.maxElevation = tripStatistics.getMaxElevation();
        this.minElevation = tripStatistics.getMinElevation();
        this.maxGrade = tripStatistics.getMaxGrade();
        this.minGrade = tripStatistics.getMinGrade();
    }

    /**
     * Zeroes the totals before a recompute, which also lets the backwards check in
     * setTripStatistics pass.
     */
    private void resetStatistics() {
        this.totalDistance = 0;
        this.totalTime = 0L;
        this.movingTime = 0L;
        this.calorie = 0;
        this.elevationGain = 0;
        this.avgSpeed = 0;
        this.avgMovingSpeed = 0;
        this.maxSpeed = 0;
        this.maxElevation = 0;
        this.maxGrade = 0;
        this.numberOfPoints = 0;
    }

    /**
     * Creates a fresh TripStatistics from the stored columns after a load. startTime must be
     * non-null because getTime is called on it, while a null stopTime is simply left unset. Only
     * the totals, times, max speed, elevation and grade are carried over.
     */
    private TripStatistics rebuildTripStatistics() {
        Log.d(TAG, this.toString());
        this.tripStatistics = new TripStatistics();
        this.tripStatistics.setTotalDistance(this.totalDistance);
        this.tripStatistics.setTotalTime(this.totalTime);
        this.tripStatistics.setMovingTime(this.movingTime);
        this.tripStatistics.setStartTime(this.startTime.getTime());
        if (this.stopTime != null) {
            this.tripStatistics.setStopTime(this.stopTime.getTime());
        }
        this.tripStatistics.setMaxSpeed(this.maxSpeed);
        this.tripStatistics.setMinElevation(this.minElevation);
        this.tripStatistics.setMaxElevation(this.maxElevation);
        this.tripStatistics.setTotalElevationGain(this.elevationGain);
        this.tripStatistics.setMinGrade(this.minGrade);
        this.tripStatistics.setMaxGrade(this.maxGrade);

        return this.tripStatistics;
    }

    public TripStatistics getTripStatistics() {
        return this.tripStatistics;
    }

    /**
     * The columns are left untouched when either stored total is negative, or when the new total
     * time or distance is smaller than the stored one. Example: with 600000 ms and 2000 m stored,
     * new values of 590000 ms and 2100 m are skipped because time went backwards, while 610000 ms
     * and 2100 m are copied.
     */
    public void setTripStatistics(TripStatistics tripStatistics) {
        this.tripStatistics = tripStatistics;
        // Only copy the fields over when the new statistics do not go backwards
        if (this.totalTime < 0 || this.totalDistance < 0) {
        } else if (tripStatistics.getTotalTime() < this.totalTime || tripStatistics.getTotalDistance() < this.totalDistance) {
        } else {
            updateFieldsFromTripStatistics(tripStatistics);
        }
    }


    /**
     * Builds a point for this track from an Android fix and saves it at once, so the row exists
     * before this returns. Every point gets the default SensorDataSet instance.
     */
    public TrackPoint insertTrackPoint(Location location) {
        TrackPoint trackPoint = new TrackPoint();
        trackPoint.track = this;
        trackPoint.time = location.getTime();
        trackPoint.latitude = location.getLatitude();
        trackPoint.longitude = location.getLongitude();
        trackPoint.altitude = location.getAltitude();
        trackPoint.accuracy = location.getAccuracy();
        trackPoint.speed = location.getSpeed();
        trackPoint.bearing = location.getBearing();
        trackPoint.sensor = Sensor.SensorDataSet.getDefaultInstance();
        trackPoint.save();

        return trackPoint;
    }

    /**
     * Valid means latitude between -90 and 90, so rows outside that range are skipped. The lowest
     * matching id counts as the first point, null comes back when the track has none, and the
     * query time is logged in milliseconds.
     */
    public TrackPoint getFirstValidTrackPoint() {
        long lstartTime = System.currentTimeMillis();
        TrackPoint trackPoint = new Select().from(TrackPoint.class).where("id=(select min(id) from TrackPoint where track=? and latitude<=90.0 and latitude >= -90.0)", this.getId()).executeSingle();
        long lendTime = System.currentTimeMillis();
        long ltotalTime = lendTime - lstartTime;
        Log.d(TAG, "Track.getFirstValidTrackPoint spent time " + String.valueOf(ltotalTime) + " [ms]");

        return trackPoint;
    }

    /**
     * Uses the same latitude filter as getFirstValidTrackPoint but takes the highest matching id.
     */
    public TrackPoint getLastValidTrackPoint() {
        long lstartTime = System.currentTimeMillis();
        TrackPoint trackPoint = new Select().from(TrackPoint.class).where("id=(select max(id) from TrackPoint where track=? and latitude<=90.0 and latitude >= -90.0)", this.getId()).executeSingle();
        long lendTime = System.currentTimeMillis();
        long ltotalTime = lendTime - lstartTime;
        Log.d(TAG, "Track.getLastValidTrackPoint spent time " + String.valueOf(ltotalTime) + " [ms]");

        return trackPoint;
    }

    /**
     * order is concatenated into the ORDER BY clause, so it must be "ASC" or "DESC". Points with
     * latitude outside -90 to 90 are excluded, as in the first and last point queries.
     */
    public List<TrackPoint> getTrackPoints(String order) {
        long lstartTime = System.currentTimeMillis();
        List<TrackPoint> rtn = new Select().from(TrackPoint.class).where("track=? and latitude<=90.0 and latitude >= -90.0", this.getId()).orderBy("id " + order).execute();
        long lendTime = System.currentTimeMillis();
        long ltotalTime = lendTime - lstartTime;
        Log.d(TAG, "Track.getTrackPoints spent time " + String.valueOf(ltotalTime) + " [ms]");
        return rtn;
    }

    public Iterator<TrackPoint> getTrackPointsIterator(String order) {
        List<TrackPoint> trackPoints = getTrackPoints(order);
        return trackPoints == null ? null : trackPoints.iterator();
    }

    /**
     * Unlike getTrackPoints, this keeps points of any latitude and sorts by time rather than id.
     * The bound is inclusive, so a point exactly at timestamp is returned.
     */
    public List<TrackPoint> getTrackPointsByAfter(long timestamp, String order) {
        List<TrackPoint> rtn = new Select().from(TrackPoint.class).where("track=? and time >= ?", this.getId(), timestamp).orderBy("time " + order).execute();
        return rtn;
    }


    /**
     * Rebuilds each waypoint's statistics in place and returns the same list; a null list passes
     * through as null.
     */
    private List<Waypoint> rebuildWaypointsAll(List<Waypoint> waypoints) {
        if (waypoints == null) {
            return null;
        } else {
            for (Waypoint waypoint : waypoints) {
                waypoint.rebuildTripStatistics();
            }
        }
        return waypoints;
    }

    /**
     * The type is matched by its enum ordinal, so reordering the WaypointType constants changes
     * which stored rows match.
     */
    public List<Waypoint> getWaypoints(Waypoint.WaypointType type, String order) {
        List<Waypoint> waypoints = new Select().from(Waypoint.class).where("track=? and type=?", this.getId(), type.ordinal()).orderBy("id " + order).execute();
        rebuildWaypointsAll(waypoints);

        return waypoints;
    }

    /**
     * Returns the latest waypoint of the type by highest id, or null when there is none.
     */
    public Waypoint getLastWaypoint(Waypoint.WaypointType type) {
        Waypoint waypoint = new Select().from(Waypoint.class).where("track=? and type =?", this.getId(), type.ordinal()).orderBy("id DESC").limit(1).executeSingle();
        if (waypoint == null) {
            return null;
        } else {
            waypoint.rebuildTripStatistics();
        }
        return waypoint;
    }

    public Iterator<Waypoint> getWaypointsIterator(Waypoint.WaypointType type, String order) {
        List<Waypoint> waypoints = getWaypoints(type, order);
        rebuildWaypointsAll(waypoints);

        return waypoints == null ? null : waypoints.iterator();
    }

    public void setLocations(ArrayList<Location> locations) {
        this.locations = locations;
    }


    /**
     * sportsType is dereferenced here, so it must not be null; rebuildTripStatistics logs this
     * string on every load.
     */
    @Override
    public String toString() {
        String rtn = "Track: id=" + this.getId() + ", name=" + this.name + ", description=" + this.description;
        rtn += ", sportsType=" + this.sportsType.name;
        rtn += ", totalTime=" + this.totalTime;
        rtn += ", movingTime=" + this.movingTime;
        rtn += ", startTime=" + this.startTime;
        rtn += ", stopTime=" + this.stopTime;
        rtn += ", startId=" + this.startId;
        rtn += ", stopId=" + this.stopId;

        return rtn;
    }

    @Override
    public long getTotalDuration() {
        return totalTime;
    }

    @Override
    public long getMovingDuration() {
        return movingTime;
    }

    /**
     * The cast truncates toward zero, so 1234.9 becomes 1234.
     */
    @Override
    public int getDistance() {
        return (int) totalDistance;
    }

    @Override
    public double getElevationGain() {
        return elevationGain;
    }

    @Override
    public double getAvgSpeed() {
        return avgSpeed;
    }

    @Override
    public double getMaxSpeed() {
        return maxSpeed;
    }

    /**
     * A track stores no heart rate, cadence or power, so these getters return 0 and the matching
     * has* methods return false.
     */
    @Override
    public double getAvgHeartrate() {
        return 0;
    }

    @Override
    public double getMaxHeartrate() {
        return 0;
    }

    @Override
    public double getAvgCadence() {
        return 0;
    }

    @Override
    public double getMaxCadence() {
        return 0;
    }

    @Override
    public double getAvgPower() {
        return 0;
    }

    @Override
    public double getMaxPower() {
        return 0;
    }

    @Override
    public SportsType getSportsType() {
        return sportsType;
    }

    /**
     * The has* checks require a strictly positive value, so both the 0 set by resetStatistics and
     * the -1 field defaults count as absent.
     */
    @Override
    public boolean hasTotalDuration() {
        return totalTime > 0L;
    }

    @Override
    public boolean hasMovingDuration() {
        return movingTime > 0L;
    }

    @Override
    public boolean hasDistance() {
        return totalDistance > 0;
    }

    @Override
    public boolean hasElevation() {
        return elevationGain > 0;
    }

    /**
     * True if either the average or the maximum is positive; for example, avgSpeed -1 and maxSpeed
     * 3.2 give true.
     */
    @Override
    public boolean hasSpeed() {
        return avgSpeed > 0 || maxSpeed > 0;
    }

    @Override
    public boolean hasHeartrate() {
        return false;
    }

    @Override
    public boolean hasCadence() {
        return false;
    }

    @Override
    public boolean hasPower() {
        return false;
    }

    /**
     * Deletes every track row with a single statement.
     */
    public static void clearAll() {
        new Delete().from(Track.class).execute();
    }
}
