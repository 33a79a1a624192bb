/*
 * Stores the summary statistics of one PerformanceData, one row per performance data, and exposes
 * them through StatisticsInterface. updateStat finds or creates the row, copies the JSON values
 * into it, and saves it inside a transaction that reuses any transaction the caller already has
 * open. The getters return stored values; total duration is converted from seconds to
 * milliseconds. The has* checks count only values above zero, so the 0 defaults read as "no data".
 */
package de.melsanix.android.data.database.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.data.database.StatisticsInterface;
import de.melsanix.android.util.JSONUtil;
import de.melsanix.android.util.UnitConversionUtility;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "stat")
public class Stat extends BaseModel implements StatisticsInterface {

    @Column(name = "performance_data", onDelete = Column.ForeignKeyAction.CASCADE)
    public PerformanceData performanceData;

    @Column(name = "duration")
    public int duration = 0;
    @Column(name = "distance")
    public int distance = 0;
    @Column(name = "elevation_gain")
    public int elevationGain = 0;

    @Column(name = "avg_speed")
    public double avgSpeed = 0d;
    @Column(name = "max_speed")
    public double maxSpeed = 0d;

    @Column(name = "avg_heartrate")
    public double avgHeartrate = 0d;
    @Column(name = "max_heartrate")
    public double maxHeartrate = 0d;

    @Column(name = "avg_cadence")
    public double avgCadence = 0d;
    @Column(name = "max_cadence")
    public double maxCadence = 0d;

    @Column(name = "avg_power")
    public double avgPower = 0d;
    @Column(name = "max_power")
    public double maxPower = 0d;


    /**
     * Looks up by the performance data's id, so that object must already be saved; returns null if
     * there is no row.
     */
    public static Stat getStatByPerformanceData(PerformanceData performanceData) {
        return new Select().from(Stat.class).where("performance_data=?", performanceData.getId()).executeSingle();
    }

    /**
     * A new row is saved right away, so it has an id even if the caller never updates it.
     */
    public static Stat getOrCreateStat(PerformanceData performanceData) {
        Stat stat = getStatByPerformanceData(performanceData);
        if(stat == null) {
            stat = new Stat();
            stat.performanceData = performanceData;
            stat.save();
        }

        return stat;
    }

    /**
     * Returns the removed rows as the ActiveAndroid Delete query gives them.
     */
    public static List<Stat> clearStat(PerformanceData performanceData) {
        return new Delete().from(Stat.class).where("performance_data=?", performanceData.getId()).execute();
    }

    /**
     * A null object returns null before any row is created. Otherwise the row is fetched or
     * created before the transaction begins, so a new empty row stays even if the update fails.
     */
    public static Stat updateStat(PerformanceData performanceData, JSONObject jsonStat) throws JSONException {
        if (jsonStat==null) {
            return null;
        }
        Stat stat = getOrCreateStat(performanceData);
        boolean inTransaction = ActiveAndroid.inTransaction();
        // Same nesting rule as elsewhere: commit and end only a transaction opened here, and
        // otherwise leave that to the caller.
        if(!inTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            stat.performanceData = performanceData;

            stat.duration = JSONUtil.getInt(jsonStat, "duration", false, stat.duration);
            stat.distance = JSONUtil.getInt(jsonStat,"distance",false, stat.distance);
            stat.elevationGain = JSONUtil.getInt(jsonStat,"elevation_gain",false, stat.elevationGain);

            // Speeds are kept in m/s; the API values are scaled by the factor
            // that matches this performance data.
            double toMeterPerSec = UnitConversionUtility.getSpeedUnitConversion(performanceData);
            // Speeds are scaled only when the key is present, so a stored speed is not scaled a
            // second time when the key is absent. For example, a factor of 0.5 turns 8.0 into 4.0.
            if (JSONUtil.checkKey(jsonStat, "avg_speed")) {
                stat.avgSpeed = JSONUtil.getDouble(jsonStat, "avg_speed", false, stat.avgSpeed) * toMeterPerSec;
            }
            if (JSONUtil.checkKey(jsonStat, "max_speed")) {
                stat.maxSpeed = JSONUtil.getDouble(jsonStat, "max_speed", false, stat.maxSpeed) * toMeterPerSec;
            }

            stat.avgHeartrate = JSONUtil.getDouble(jsonStat,"avg_heartrate",false, stat.avgHeartrate);
            stat.maxHeartrate = JSONUtil.getDouble(jsonStat,"max_heartrate",false,stat.maxHeartrate);

            stat.avgCadence = JSONUtil.getDouble(jsonStat,"avg_cadence",false,stat.avgCadence);
            stat.maxCadence = JSONUtil.getDouble(jsonStat,"max_cadence",false,stat.maxCadence);

            stat.avgPower = JSONUtil.getDouble(jsonStat,"avg_power",false,stat.avgPower);
            stat.maxPower = JSONUtil.getDouble(jsonStat,"max_power",false,stat.maxPower);
            stat.save();
            if(!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
        } finally {
            if(!inTransaction) {
                ActiveAndroid.endTransaction();
            }
        }
        return stat;
    }

    /**
     * True if any single measure is positive. Moving duration never counts, because
     * hasMovingDuration is always false.
     */
    public boolean hasData() {
        return hasTotalDuration() || hasMovingDuration() || hasDistance() || hasElevation() || hasSpeed() ||
                hasHeartrate() || hasCadence() || hasPower();
    }

    /**
     * For example, 90 stored seconds return 90000.
     */
    public long getTotalDuration() {
        // Stored in seconds -> convert to ms
        return duration * 1000;
    }

    /**
     * No moving time is stored, so this is always 0.
     */
    public long getMovingDuration() {
        return 0;
    }

    public int getDistance() {
        return distance;
    }

    public double getElevationGain() {
        return (double)elevationGain;
    }

    public double getAvgSpeed() {
        return avgSpeed;
    }

    public double getMaxSpeed() {
        return maxSpeed;
    }

    public double getAvgHeartrate() {
        return avgHeartrate;
    }

    public double getMaxHeartrate() {
        return maxHeartrate;
    }

    public double getAvgCadence() {
        return avgCadence;
    }

    public double getMaxCadence() {
        return maxCadence;
    }

    public double getAvgPower() {
        return avgPower;
    }

    public double getMaxPower() {
        return maxPower;
    }

    /**
     * Gives null when no performance data is attached.
     */
    public SportsType getSportsType() {
        return (performanceData != null) ? performanceData.sportsType : null;
    }

    /**
     * Zero or a negative value means no duration.
     */
    public boolean hasTotalDuration() {
        return duration > 0;
    }
    public boolean hasMovingDuration() {
        return false;
    }

    public boolean hasDistance() {
        return distance > 0;
    }

    public boolean hasElevation() {
        return elevationGain > 0;
    }

    public boolean hasSpeed() {
        return (avgSpeed > 0.0) || (maxSpeed > 0.0);
    }
    public boolean hasHeartrate() {
        return (avgHeartrate > 0.0) || (maxHeartrate > 0.0);
    }
    public boolean hasCadence() {
        return (avgCadence > 0.0) || (maxCadence > 0.0);
    }
    public boolean hasPower() {
        return (avgPower > 0.0) || (maxPower > 0.0);
    }

}
