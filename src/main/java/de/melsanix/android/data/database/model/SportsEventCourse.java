/*
 * Stores the courses of a sports event and decodes their routes. storeSportsEventCourses deletes
 * all courses of the event and reinserts those in the JSON array, then passes each course's
 * checkpoints to SportsEventCourseCheckPoint. Lookups link on the server ids: sportsEventId for
 * the event and courseId for checkpoints. toLatLngList turns the stored encoded polyline into map
 * points.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.PolyUtil;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sports_event_course")
public class SportsEventCourse extends BaseModel {
    private static final String TAG = SportsEventCourse.class.getSimpleName();

    /**
     * Holds the event's server id, not its local row id, matching the value SportsEvent.getCourses
     * queries by.
     */
    @Column(index = true, name = "sports_event_id", onDelete = Column.ForeignKeyAction.CASCADE)
    public int sportsEventId;

    /**
     * Server course id, not declared unique; getSportsEventCourse, getCheckPoints and member
     * attributes all key on it.
     */
    @Column(name = "sports_event_course_id")
    public int courseId;

    @Column(name = "name")
    public String name;

    @Column(name = "route_id")
    public int routeId;

    @Column(name = "encoded_route_data")
    public String encodedRouteData;

    @Column(name = "description")
    public String description;

    public List<SportsEventCourseCheckPoint> getCheckPoints() {
        return new Select()
                .from(SportsEventCourseCheckPoint.class)
                .where("sports_event_course_id=?", courseId)
                .execute();
    }

    /**
     * Returns the first row with this server course id, or null when none is stored.
     */
    public static SportsEventCourse getSportsEventCourse(int sportsEventCourseId) {
        return new Select()
                .from(SportsEventCourse.class)
                .where("sports_event_course_id = ?", sportsEventCourseId)
                .executeSingle();
    }

    private static void clearSportsEventCourses(SportsEvent se) {
        new Delete().from(SportsEventCourse.class)
                .where("sports_event_id = ?",
                        se.sportsEventId).execute();
    }

    /**
     * A null array leaves the existing courses untouched, while an empty array deletes them all.
     * description is never filled from the JSON.
     */
    public static void storeSportsEventCourses(SportsEvent sportsEvent, JSONArray courses) {
        if (courses != null) {
            clearSportsEventCourses(sportsEvent);
            for (int h = 0; h < courses.length(); h++) {
                // A JSON error in one course is logged and the loop continues with the next
                // course.
                try {
                    JSONObject sportsEventCourseJson = courses.getJSONObject(h);
                    SportsEventCourse sportsEventCourse = new SportsEventCourse();

                    sportsEventCourse.sportsEventId = sportsEvent.sportsEventId;

                    sportsEventCourse.courseId = sportsEventCourseJson.getInt("id");
                    sportsEventCourse.name = sportsEventCourseJson.getString("name");
                    sportsEventCourse.routeId = sportsEventCourseJson.getInt("route_id");
                    sportsEventCourse.encodedRouteData = sportsEventCourseJson.getString("encoded_route_data");
                    // The course is saved before its checkpoints. If checkpoints is missing, the
                    // course row stays without any new checkpoints.
                    sportsEventCourse.save();

                    JSONArray checkpoints = sportsEventCourseJson.getJSONArray("checkpoints");
                    SportsEventCourseCheckPoint.storeSportEventCourseCheckPoint(sportsEventCourse, checkpoints);
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                }
            }
        }
    }

    /**
     * PolyUtil.decode reads the Google encoded polyline format and yields one LatLng per point in
     * route order.
     */
    public List<LatLng> toLatLngList() {
        return PolyUtil.decode(encodedRouteData);

    }

}
