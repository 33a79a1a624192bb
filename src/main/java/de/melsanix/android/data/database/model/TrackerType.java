/*
 * Stores one tracker type per Report and merges server JSON into it. update finds or creates the
 * row for the report, then writes the name and event id inside a transaction. It opens that
 * transaction only when none is active, so it can join a larger batch.
 */
package de.melsanix.android.data.database.model;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "tracker_type")
public class TrackerType extends BaseModel {

    @Column(index = true, name = "report", onDelete = Column.ForeignKeyAction.CASCADE)
    public Report report;

    @Column(index = true, name = "event_id")
    public int eventId = 0;

    @Column(name = "name")
    public String name;

    public static TrackerType getTrackerType(Report report) {
        return new Select().from(TrackerType.class).where("report=?", report.getId()).executeSingle();
    }

    public static TrackerType getOrCreateTrackerType(Report report) {
        TrackerType trackerType = getTrackerType(report);

        if (trackerType == null) {
            trackerType = new TrackerType();
            trackerType.report = report;
            trackerType.save();
        }
        return trackerType;
    }

    /**
     * A new row from getOrCreateTrackerType is saved before the transaction starts. eventId
     * changes only when the JSON has an event object with an id key. If an exception escapes,
     * endTransaction runs without setTransactionSuccessful, so the save rolls back unless an outer
     * transaction owns it.
     */
    public static TrackerType update(Report report, JSONObject json) throws JSONException {
        TrackerType trackerType = getOrCreateTrackerType(report);

        boolean lInTransaction = ActiveAndroid.inTransaction();

        if (!lInTransaction) {
            ActiveAndroid.beginTransaction();
        }

        try {
            trackerType.name = JSONUtil.getString(json, "name", false, trackerType.name);
            JSONObject jsonEvent = JSONUtil.getJSONObject(json, "event", false);
            if (jsonEvent != null && JSONUtil.checkKey(jsonEvent, "id")) {
                trackerType.eventId = JSONUtil.getInt(jsonEvent, "id", false, trackerType.eventId);
            }

            trackerType.save();

            if (!lInTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
        } finally {
            if (!lInTransaction) {
                ActiveAndroid.endTransaction();
            }
        }

        return trackerType;
    }
}
