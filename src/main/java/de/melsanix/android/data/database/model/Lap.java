/*
 * Stores the laps of one performance data record, each identified by the pair of performance data
 * row and lap number, and upserts them from server JSON. updateLaps runs updateLap for every array
 * element inside one shared transaction. updateLap finds or creates the row by number and copies
 * times, distance, elevation gain, heart rate, cadence and power. It converts the speeds to meters
 * per second with a factor taken from the parent record. clearLaps deletes every lap of one
 * record.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;
import de.melsanix.android.util.UnitConversionUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "lap")
public class Lap extends BaseModel {
    private static final String TAG = Lap.class.getSimpleName();

    /**
     * Deleting the parent performance data row deletes its laps.
     */
    @Column(name = "performance_data", onDelete = Column.ForeignKeyAction.CASCADE)
    public PerformanceData performanceData;
    @Column(name = "num")
    public int num;
    @Column(name = "start_time")
    public Date startTime;
    @Column(name = "end_time")
    public Date endTime;
    @Column(name = "distance")
    public int distance = 0;
    @Column(name = "elevation_gain")
    public int elevationGain = 0;
    /**
     * Kept in meters per second after conversion in updateLap, whatever unit the server used.
     */
    @Column(name = "avg_speed")
    public double avgSpeed = 0; // meter per sec
    @Column(name = "max_speed")
    public double maxSpeed = 0; // meter per sec
    @Column(name = "avg_heartrate")
    public double avgHeartrate = 0;
    @Column(name = "max_heartrate")
    public double maxHeartrate = 0;
    @Column(name = "avg_cadence")
    public double avgCadence = 0;
    @Column(name = "max_cadence")
    public double maxCadence = 0;
    @Column(name = "avg_power")
    public double avgPower = 0;
    @Column(name = "max_power")
    public double maxPower = 0;

    public double speed() {
        return 0.0;
    }

    /**
     * The pair of performance_data and num identifies a lap, and executeSingle returns null when
     * no row has that pair.
     */
    public static Lap getLapById(PerformanceData performanceData, int num) {
        return new Select().from(Lap.class).where("performance_data=?", performanceData.getId()).and("num=?", num).executeSingle();
    }

    /**
     * Saves a new row right away, so the lap exists with only its number even if the later update
     * fails.
     */
    public static Lap getOrCreateLap(PerformanceData performanceData, int num) {
        Lap lap = getLapById(performanceData, num);
        if (lap == null) {
            lap = new Lap();
            lap.performanceData = performanceData;
            lap.num = num;
            lap.save();
        }
        return lap;
    }

    public static List<Like> clearLaps(PerformanceData performanceData) {
        return new Delete().from(Lap.class).where("performance_data=?", performanceData.getId()).execute();
    }

    /**
     * A null array gives null, while an empty array gives an empty list, so callers must handle
     * both.
     */
    public static List<Lap> updateLaps(PerformanceData performanceData, JSONArray jsonArray) throws JSONException, ParseException {
        if (jsonArray == null) {
            return null;
        }

        List<Lap> laps = new ArrayList<Lap>();
        List<Lap> tempLaps = new ArrayList<Lap>();

        boolean inTransaction = ActiveAndroid.inTransaction();
        if (!inTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {

            // Same error policy as the other updaters: a JSONException inside one element skips
            // that element only. A ParseException from a date, or a failure in getJSONObject,
            // aborts the loop and rolls back if this method owns the transaction.
            for (int i = 0; i < jsonArray.length(); i++) {
                JSONObject jsonObject = jsonArray.getJSONObject(i);

                try {
                    Lap lap = updateLap(performanceData, jsonObject);
                    if (lap != null) {
                        tempLaps.add(lap);
                    }
                } catch (JSONException je) {
                    Log.d(TAG, "JSONException for lap : " + jsonObject + ". Message : " + je.getMessage());
                }
            }

            if (!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }

            laps.addAll(tempLaps);
        } finally {
            if (!inTransaction) {
                ActiveAndroid.endTransaction();
            }
        }

        return laps;
    }

    public static Lap updateLap(PerformanceData performanceData, JSONObject jsonObject) throws JSONException, ParseException {
        if (jsonObject == null) {
            return null;
        }

        Lap lap = null;

        // The number is read first because it locates the existing row.
        int num = JSONUtil.getInt(jsonObject, "num", true, -1);
        lap = getOrCreateLap(performanceData, num);
        boolean inTransaction = ActiveAndroid.inTransaction();
        if (!inTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            lap.performanceData = performanceData;
            lap.num = JSONUtil.getInt(jsonObject, "num", false, lap.num);
            lap.startTime = JSONUtil.getDateTime(jsonObject, "start_time", false, lap.startTime);
            lap.endTime = JSONUtil.getDateTime(jsonObject, "end_time", false, lap.endTime);
            lap.distance = JSONUtil.getInt(jsonObject, "distance", false, lap.distance);
            lap.elevationGain = JSONUtil.getInt(jsonObject, "elevation_gain", false, lap.elevationGain);

            // The factor depends on the parent record. Example: with a factor of 0.5, an avg_speed
            // of 10 is stored as 5.0.
            double toMeterPerSec = UnitConversionUtility.getSpeedUnitConversion(performanceData);
            // The presence check keeps the old speed when the key is absent, instead of
            // overwriting it with the converted default of 0.
            if (JSONUtil.checkKey(jsonObject, "avg_speed")) { lap.avgSpeed = toMeterPerSec * JSONUtil.getDouble(jsonObject, "avg_speed", false, 0); } // meter per sec
            if (JSONUtil.checkKey(jsonObject, "max_speed")) { lap.maxSpeed = toMeterPerSec * JSONUtil.getDouble(jsonObject, "max_speed", false, 0); } // meter per sec

            // These fields pass their current values as fallbacks and are stored unconverted.
            lap.avgHeartrate = JSONUtil.getDouble(jsonObject, "avg_heartrate", false, lap.avgHeartrate);
            lap.maxHeartrate = JSONUtil.getDouble(jsonObject, "max_heartrate", false, lap.maxHeartrate);
            lap.avgCadence = JSONUtil.getDouble(jsonObject, "avg_cadence", false, lap.avgCadence);
            lap.maxCadence = JSONUtil.getDouble(jsonObject, "max_cadence", false, lap.maxCadence);
            lap.avgPower = JSONUtil.getDouble(jsonObject, "avg_power", false, lap.avgPower);
            lap.maxPower = JSONUtil.getDouble(jsonObject, "max_power", false, lap.maxPower);
            lap.save();

            if (!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }

        } finally {
            if (!inTransaction) {
                ActiveAndroid.endTransaction();
            }
        }
        return lap;
    }
}
