/*
 * Stores per-split statistics of a recorded activity, each row identified by its PerformanceData
 * and split number. updateSplits walks a JSON array and hands each object to updateSplit.
 * updateSplit finds or creates the matching row and copies times, elevation, speeds, heart rate,
 * cadence and power onto it. Both methods open a transaction only when none is active, so when
 * updateSplit runs inside updateSplits, only the outer call commits.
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

@Table(name = "split")
public class Split extends BaseModel {

    private static final String TAG = Split.class.getSimpleName();

    @Column(name = "num")
    public int num;

    @Column(name = "start_time")
    public Date startTime;

    @Column(name = "end_time")
    public Date endTime;

    @Column(name = "elevation_gain")
    public int elevationGain = 0;

    @Column(name = "avg_speed")
    public double avgSpeed = 0;

    @Column(name = "max_speed")
    public double maxSpeed = 0;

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

    /**
     * Declared to cascade, so the database removes these rows along with the performance data they
     * reference.
     */
    @Column(name = "performance_data", onDelete = Column.ForeignKeyAction.CASCADE)
    public PerformanceData performanceData;

    /**
     * Looks up by the owning performance data's id together with the split number, not by row id.
     */
    public static Split getSplitById(PerformanceData performanceData, int num) {
        return new Select().from(Split.class).where("performance_data=?", performanceData.getId())
                .and("num=?", num).executeSingle();
    }

    /**
     * A missing row is created and saved at once with only its owner and number set, so it gets an
     * id before any other field is filled.
     */
    public static Split getOrCreateSplit(PerformanceData performanceData, int num) {
        Split split = Split.getSplitById(performanceData, num);
        if(split==null) {
            split = new Split();
            split.performanceData = performanceData;
            split.num = num;
            split.save();
        }
        return split;
    }

    /**
     * Deletes every split of the given performance data and leaves the splits of other activities
     * untouched.
     */
    public static List<Like> clearSplits(PerformanceData performanceData) {
        return new Delete().from(Split.class).where("performance_data=?", performanceData.getId()).execute();
    }

    public static void updateSplits(PerformanceData performanceData, JSONArray splits) throws JSONException, ParseException {
        if (splits != null) {
            List<Split> splitList = new ArrayList<>();
            List<Split> tmpList;
            boolean isInTransaction = ActiveAndroid.inTransaction();
            if (!isInTransaction) {
                ActiveAndroid.beginTransaction();
            }
            try {
                tmpList = new ArrayList<>();
                for (int i = 0; i < splits.length(); i++) {
                    JSONObject splitObj = splits.getJSONObject(i);
                    // A JSONException from one split is logged and that split is skipped, so the
                    // rest of the array is still saved. Errors reading the array element itself,
                    // and ParseExceptions, still propagate and leave the transaction uncommitted.
                    try {
                        Split split = updateSplit(performanceData, splitObj);
                        if (split != null) {
                            tmpList.add(split);
                        }
                    } catch (JSONException je) {
                        Log.d(TAG, "JSONException for split : " + splitObj + ". Message : " + je.getMessage());
                    }
                }
                if (!isInTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
                splitList.addAll(tmpList);
            } finally {
                if (!isInTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }
        }
    }

    public static Split updateSplit(PerformanceData performanceData, JSONObject splitData) throws JSONException, ParseException {
        if (splitData == null) {
            return null;
        }

        // A missing num falls back to -1, which becomes the number of the row that is found or
        // created.
        int num = JSONUtil.getInt(splitData, "num", true, -1);
        Split split = Split.getOrCreateSplit(performanceData, num);

        // When called from updateSplits, a transaction is already open. This call then neither
        // begins nor ends one and leaves committing to the caller.
        boolean isInTransaction = ActiveAndroid.inTransaction();
        if (!isInTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            split.performanceData = performanceData;

            // This and the other plain reads pass the current value as the fallback, so keys
            // absent from the JSON keep what the row already holds.
            split.num = JSONUtil.getInt(splitData, "num", false, split.num);
            split.startTime = JSONUtil.getDateTime(splitData, "start_time", false, split.startTime);
            split.endTime = JSONUtil.getDateTime(splitData, "end_time", false, split.endTime);

            split.elevationGain = JSONUtil.getInt(splitData, "elevation_gain", false, split.elevationGain);

            // Speeds are scaled by a factor chosen for this performance data: with a factor of 2,
            // an avg_speed of 5 is stored as 10.
            double conversionFactor = UnitConversionUtility.getSpeedUnitConversion(performanceData);
            // Speeds are only overwritten when the key exists, so the 0 fallback never replaces a
            // stored value.
            if (JSONUtil.checkKey(splitData, "avg_speed")) {
                split.avgSpeed = JSONUtil.getDouble(splitData, "avg_speed", false, 0) * conversionFactor;
            }

            if (JSONUtil.checkKey(splitData, "max_speed")) {
                split.maxSpeed = JSONUtil.getDouble(splitData, "max_speed", false, 0) * conversionFactor;
            }

            split.avgHeartrate = JSONUtil.getDouble(splitData, "avg_heartrate", false, split.avgHeartrate);
            split.maxHeartrate = JSONUtil.getDouble(splitData, "max_heartrate", false, split.maxHeartrate);

            split.avgCadence = JSONUtil.getDouble(splitData, "avg_cadence", false, split.avgCadence);
            split.maxCadence = JSONUtil.getDouble(splitData, "max_cadence", false, split.maxCadence);

            split.avgPower = JSONUtil.getDouble(splitData, "avg_power", false, split.avgPower);
            split.maxPower = JSONUtil.getDouble(splitData, "max_power", false, split.maxPower);

            split.save();

            if (!isInTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
        } finally {
            if (!isInTransaction) {
                ActiveAndroid.endTransaction();
            }
        }
        return split;
    }
}
