/*
 * Holds the performance section of a report: its times, display flags, sports type, split unit and
 * encoded route, with Stat, Split and Lap rows that reference it. updatePerformanceDataSet picks
 * the first "performance_data" entry from a JSON array and hands it to updatePerformanceData. That
 * method finds or creates the single row for the report, rewrites its fields, rebuilds its stat,
 * splits and laps, and saves. Both update methods open a transaction only when none is active, so
 * an outer transaction decides whether the changes commit. The stat is cached on the instance and
 * reset by clearCachedValues.
 */
package de.melsanix.android.data.database.model;

import android.content.Context;
import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.JSONUtil;
import de.melsanix.android.util.StringUtility;

import java.text.ParseException;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "performance_data")
public class PerformanceData extends BaseModel {
    private static final String TAG = PerformanceData.class.getSimpleName();

    /**
     * Deleting the referenced Report deletes this row through the cascade.
     */
    @Column(name = "report", onDelete = Column.ForeignKeyAction.CASCADE)
    public Report report;

    @Column(name = "performance_content_id")
    public int performanceContentId;

    @Column(name = "sort_num")
    public int sortNum;

    @Column(name = "start_time")
    public Date startTime;

    @Column(name = "end_time")
    public Date endTime;

    @Column(name = "display_stats")
    public boolean displayStats;

    @Column(name = "display_map")
    public boolean displayMap;

    @Column(name = "display_graph")
    public boolean displayGraph;

    /**
     * Every new instance starts as the run type. updatePerformanceData replaces it only when the
     * JSON has a sports_type object.
     */
    @Column(name = "sports_type")
    public SportsType sportsType = SportsType.getBySportsTypeId(SportsType.SPORTS_TYPE_RUN);

    @Column(name = "split_measure")
    public String splitMeasure;

    @Column(name = "encoded_route_data")
    public String encodedRouteData;

    /**
     * Starts true and changes only when a route object carries is_enable_geofence.
     */
    @Column(name = "is_geofence")
    public boolean geofence = true;

    public PerformanceData() {
        super();
    }

    @Override
    public void clearCachedValues() {
        // Dropping the cache makes the next stat() call query the database again.
        stat = null;
    }

    // Stat cache
    private Stat stat = null;

    public Stat stat() {
        if(stat == null) {
            // Caches the first Stat row linked through its performance_data column. With no rows
            // the cache stays null, so every later call queries again.
            List<Stat> statList = getMany(Stat.class, "performance_data");
            if (statList.size() >= 1) {
                stat = statList.get(0);
            }
        }
        return stat;
    }

    public List<Split> splits() {
        return getMany(Split.class, "performance_data");
    }

    public List<Lap> laps() {
        return getMany(Lap.class, "performance_data");
    }

    public static PerformanceData getPerformanceDataByReport(Report report) {
        // Matches on the report's row id. executeSingle returns one row even if several match.
        return new Select().from(PerformanceData.class).where("report=?", report.getId()).executeSingle();
    }

    public static PerformanceData getOrCreatePerformanceData(Report report) {
        PerformanceData performanceData = getPerformanceDataByReport(report);
        if(performanceData == null) {
            performanceData = new PerformanceData();
            performanceData.report = report;
            // Saved at once so the row has an id that Stat, Split and Lap rows can reference.
            performanceData.save();
        }
        return performanceData;
    }

    public static List<PerformanceData> clearReportPerformanceData(Report report) {
        return new Delete().from(PerformanceData.class).where("report=?", report.getId()).execute();
    }

    public static void updatePerformanceDataSet(Report report, JSONArray performanceDataJSON) throws JSONException, ParseException {
        if(performanceDataJSON != null) {
            // When a caller already holds a transaction, this method neither begins, marks nor
            // ends it, so the commit or rollback is left to the caller.
            boolean handleTransaction = !ActiveAndroid.inTransaction();
            if (handleTransaction) {
                ActiveAndroid.beginTransaction();
            }
            try {
                for (int i = 0; i < performanceDataJSON.length(); i++) {
                    JSONObject performanceJSON = performanceDataJSON.getJSONObject(i);
                    // content_type is read outside the inner try, so a failure there leaves the
                    // loop and propagates. Entries of any other type are skipped.
                    String contentType = JSONUtil.getString(performanceJSON, "content_type", true, "");
                    if(contentType.equals("performance_data")) {
                        // Only the first performance data entry is read.
                        try {
                            PerformanceData.updatePerformanceData(report, performanceJSON);
                        } catch (JSONException je) {
                            Log.d(TAG, "JSONException for performance data : " + performanceJSON + ". Message : " + je.getMessage());
                            // No part of a half-updated entry is kept.
                            PerformanceData.clearReportPerformanceData(report);
                        }
                        break;
                    }
                }
                if (handleTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
            } finally {
                if (handleTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }
        }

    }

    public static PerformanceData updatePerformanceData(Report report, JSONObject performanceJSON) throws JSONException, ParseException {
        PerformanceData performanceData = null;
        if(performanceJSON != null) {
            // The find-or-create save runs before the transaction below begins. When no
            // transaction is active, a newly created row is therefore committed on its own.
            performanceData = PerformanceData.getOrCreatePerformanceData(report);

            boolean handleTransaction = !ActiveAndroid.inTransaction();
            if (handleTransaction) {
                ActiveAndroid.beginTransaction();
            }
            try {
                performanceData.report = report;
                performanceData.performanceContentId = JSONUtil.getInt(performanceJSON, "id", false, performanceData.performanceContentId);
                performanceData.sortNum = JSONUtil.getInt(performanceJSON, "sort_num", false, performanceData.sortNum);
                performanceData.startTime = JSONUtil.getDateTime(performanceJSON, "start_time", false, performanceData.startTime);
                performanceData.endTime = JSONUtil.getDateTime(performanceJSON, "end_time", false, performanceData.endTime);
                performanceData.displayStats = JSONUtil.getBoolean(performanceJSON, "display_stats", false, performanceData.displayStats);
                performanceData.displayMap = JSONUtil.getBoolean(performanceJSON, "display_map", false, performanceData.displayMap);
                performanceData.displayGraph = JSONUtil.getBoolean(performanceJSON, "display_graph", false, performanceData.displayGraph);

                // clearStat runs and the cache is nulled whether or not "stats" is present, so a
                // JSON without it leaves no stat attached.
                Stat.clearStat(performanceData);
                performanceData.stat = null;
                if (JSONUtil.checkKey(performanceJSON, "stats")) {
                    Stat.updateStat(performanceData, JSONUtil.getJSONObject(performanceJSON, "stats", true));
                }

                // Without a route object, both route fields keep their stored values.
                if(JSONUtil.checkKey(performanceJSON, "route")) {
                    JSONObject routeJSON = JSONUtil.getJSONObject(performanceJSON, "route", true);

                    performanceData.encodedRouteData = JSONUtil.getString(routeJSON, "encoded_route_data", false, performanceData.encodedRouteData);
                    performanceData.geofence = JSONUtil.getBoolean(routeJSON, "is_enable_geofence", false, performanceData.geofence);

                }
                performanceData.splitMeasure = JSONUtil.getString(performanceJSON, "split_measure", false, performanceData.splitMeasure);

                // Split.clearSplits and Lap.clearLaps run even when the JSON lacks the matching
                // array. For example, a record with 5 splits that is updated from JSON without
                // "splits" is then rebuilt from nothing.
                Split.clearSplits(performanceData);
                if(JSONUtil.checkKey(performanceJSON, "splits")) {
                    JSONArray splitsJSON = JSONUtil.getJSONArray(performanceJSON, "splits", true);
                    Split.updateSplits(performanceData, splitsJSON);
                }

                Lap.clearLaps(performanceData);
                if(JSONUtil.checkKey(performanceJSON, "laps")) {
                    JSONArray lapsJSON = JSONUtil.getJSONArray(performanceJSON, "laps", true);
                    Lap.updateLaps(performanceData, lapsJSON);
                }

                if (JSONUtil.checkKey(performanceJSON, "sports_type")) {
                    JSONObject sportsTypeJSON = JSONUtil.getJSONObject(performanceJSON, "sports_type", true);
                    performanceData.sportsType = SportsType.parseSportsType(sportsTypeJSON);
                }

                // There is one save after all child rows are written. An exception before it skips
                // setTransactionSuccessful, so a transaction this method owns rolls back.
                performanceData.save();
                if (handleTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
            } finally {
                if (handleTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }
        }
        return  performanceData;
    }

    public boolean isSplitMetric() {
        // True only for the exact string "km"; any other unit, e.g. "mi", counts as non-metric.
        return this.splitMeasure.equals("km");
    }

    public boolean hasData() {
        // The checks run in order and stop at the first true one. Each of the later checks queries
        // the database.
        return hasStat() || hasRoute() || hasSplits() || hasLaps();
    }

    public boolean hasStat() {
        return stat() != null;
    }

    public boolean hasLaps() {
        return laps() != null && !laps().isEmpty();
    }

    public boolean hasSplits() {
        return splits() != null && !splits().isEmpty();
    }

    public boolean hasRoute() {
        // An empty encoded string counts as no route.
        return encodedRouteData != null && !encodedRouteData.isEmpty();
    }

    public String getEncodedRouteUrl(Context context, int imageWidth, int imageHeight) {
        // Passes the "terrain" map style and the stored encoded route to StringUtility, which
        // builds the URL. The URL is then logged at debug level.
        String encodedUri = StringUtility.getEncodedRouteUrl(context, imageWidth, imageHeight, "terrain", encodedRouteData);
        Log.d(TAG, encodedUri);
        return encodedUri;
    }

    /**
     * shortestSplitMillis ends up as the smallest end-minus-start span among the splits, in milliseconds, and
     * that value is what gets formatted. An empty list formats 0. The "0" string is returned only
     * when splits() gives null.
     */
    public String getFastestSplit() {
        String fastestSplit;
        if(splits() != null) {
            long shortestSplitMillis = Long.MAX_VALUE;
            for(Split split : splits()) {
                // For example, splits spanning 310000 ms and 295000 ms leave 295000 as the
                // minimum.
                Date splitDuration = DateUtility.getDateDiff(split.startTime, split.endTime);
                long splitMillis = splitDuration.getTime();
                if(splitMillis < shortestSplitMillis) {
                    shortestSplitMillis = splitMillis;
                }
            }
            fastestSplit = DateUtility.getHHmmssTimeUTC(shortestSplitMillis == Long.MAX_VALUE ? 0 : shortestSplitMillis);
        } else {
            fastestSplit = "0";
        }
        return fastestSplit;
    }
}
