/*
 * Upserts course checkpoints from JSON and turns them into map points.
 * storeSportEventCourseCheckPoint finds each checkpoint by checkpoint_id, creates it if missing,
 * links it to the course's server courseId and saves it; rows absent from the array are never
 * deleted here. toLatLng builds a LatLng from the stored coordinates.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sports_event_course_checkpoint")
public class SportsEventCourseCheckPoint extends BaseModel {
    private static final String TAG = SportsEventCourseCheckPoint.class.getSimpleName();

    /**
     * Holds the course's server courseId, the value SportsEventCourse.getCheckPoints queries by.
     */
    @Column(index = true, name = "sports_event_course_id", onDelete = Column.ForeignKeyAction.CASCADE)
    public int sportsEventCourseId;

    @Column(index = true, name = "checkpoint_id")
    public int checkpointId;

    @Column(name = "name")
    public String name;

    @Column(name = "longitude")
    public double longitude;

    @Column(name = "latitude")
    public double latitude;

    @Column(name = "url")
    public String url;

    @Column(name = "options")
    public JSONObject options;

    /**
     * checkpoint_id is indexed but not unique, so this returns the first matching row, or null.
     */
    public static SportsEventCourseCheckPoint getSportsEventCourseCheckPoint(int sportsEventCourseCheckPointId) {
        return new Select()
                .from(SportsEventCourseCheckPoint.class)
                .where("checkpoint_id = ?", sportsEventCourseCheckPointId)
                .executeSingle();
    }

    /**
     * A null or empty array changes nothing. An existing checkpoint found by id is moved to this
     * course even if it was linked to another one.
     */
    public static void storeSportEventCourseCheckPoint(SportsEventCourse sportsEventCourse, JSONArray checkpoints) {
        if (checkpoints != null && checkpoints.length() != 0) {
            for (int j = 0; j < checkpoints.length(); j++) {
                try {
                    JSONObject checkpoint = checkpoints.getJSONObject(j);
                    Log.d(TAG, "CHECKPOINT = " + checkpoint.toString());
                    int checkPointId = checkpoint.getInt("id");
                    SportsEventCourseCheckPoint sportsEventCourseCheckPoint = SportsEventCourseCheckPoint
                            .getSportsEventCourseCheckPoint(checkPointId);
                    if (sportsEventCourseCheckPoint == null) {
                        sportsEventCourseCheckPoint = new SportsEventCourseCheckPoint();
                        sportsEventCourseCheckPoint.checkpointId = checkPointId;
                    }

                    sportsEventCourseCheckPoint.sportsEventCourseId = sportsEventCourse.courseId;
                    sportsEventCourseCheckPoint.name = checkpoint.getString("name");

                    // The array is read as [longitude, latitude]; e.g. [10.0, 50.0] stores
                    // longitude 10.0 and latitude 50.0.
                    JSONArray position = checkpoint.getJSONArray("position");

                    // this is opposite from expectation
                    sportsEventCourseCheckPoint.longitude = position.getDouble(0);
                    sportsEventCourseCheckPoint.latitude = position.getDouble(1);


                    // url and options are required. Every field is set before save(), so a missing
                    // key leaves an existing row unchanged in the database.
                    sportsEventCourseCheckPoint.url = checkpoint.getString("url");
                    sportsEventCourseCheckPoint.options = checkpoint.getJSONObject("options");
                    sportsEventCourseCheckPoint.save();
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * LatLng takes latitude first, so the stored pair is swapped back into map order here.
     */
    public LatLng toLatLng() {
        return new LatLng(latitude, longitude);
    }
}
