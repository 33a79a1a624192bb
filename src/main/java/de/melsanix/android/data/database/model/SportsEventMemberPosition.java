/*
 * Stores the last known map position of each member of a sports event and turns a row into map
 * marker data. storeMemberPositions replaces the event's positions: it deletes the old rows and
 * then inserts one new row per parsed member. Member users are created or updated through
 * User.updateUser on the way.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.google.android.gms.maps.model.LatLng;

import de.melsanix.android.data.memory.UserMarkerData;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.JSONUtil;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sports_event_member_position")
public class SportsEventMemberPosition extends BaseModel {
    private static final String TAG = SportsEventMemberPosition.class.getSimpleName();

    @Column(index = true, name = "user", onDelete=Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(index = true, name = "sports_event_id")
    public int sportsEventId;

    /**
     * -1 marks a position that was never set from JSON.
     */
    @Column(name = "latitude") public double latitude = -1d;
    @Column(name = "longitude") public double longitude = -1d;

    @Column(name = "status")
    public String status;

    @Column(name = "updated_at")
    public Date updatedAt;

    public static void storeMemberPositions(SportsEvent sportsEvent, JSONArray membersArray) {
        // A null or empty array keeps the previous positions, because the clear only runs when
        // there is data to replace them.
        if (membersArray !=null && membersArray.length() != 0) {
            clearSportsEventMemberPosition(sportsEvent);
            JSONObject memberObj;
            JSONObject userObject;
            JSONArray lnglat;
            SportsEventMemberPosition sportsEventMemberPosition;
            String dateStr;
            for (int i = 0; i < membersArray.length(); i++) {
                // Each member is parsed in its own try, so one bad entry is logged and skipped
                // while the rest are still stored.
                try {
                    memberObj = membersArray.getJSONObject(i);
                    userObject = JSONUtil.getJSONObject(memberObj, "user", true);
                    int userId =JSONUtil.getInt(userObject,"id", true, -1);
                    User user = User.updateUser(userId, userObject);
                    sportsEventMemberPosition = new SportsEventMemberPosition();
                    sportsEventMemberPosition.sportsEventId = sportsEvent.sportsEventId;
                    sportsEventMemberPosition.user = user;
                    // The server sends the pair as [longitude, latitude]; for example, [13.4,
                    // 52.5] gives longitude 13.4 and latitude 52.5.
                    lnglat = memberObj.getJSONArray("lnglat");
                    sportsEventMemberPosition.latitude = lnglat.getDouble(1);
                    sportsEventMemberPosition.longitude = lnglat.getDouble(0);
                    dateStr = memberObj.getString("last_updated");
                    // last_updated must match the format DateUtility parses; if it does not, the
                    // member is skipped through the ParseException branch.
                    sportsEventMemberPosition.updatedAt = DateUtility.parseDatetimeString(dateStr);
                    sportsEventMemberPosition.save();
                } catch (JSONException e) {
                    Log.d(TAG, "JSONException: " + e.getMessage());
                } catch (ParseException e) {
                    Log.d(TAG, "ParseException: " + e.getMessage());
                }
            }
        }
    }

    private static void clearSportsEventMemberPosition(SportsEvent sportsEvent) {
        new Delete().from(SportsEventMemberPosition.class).where("sports_event_id=?", sportsEvent.sportsEventId).execute();
    }

    /**
     * Packs the stored coordinates, user and update time into an object for a map marker; a row
     * whose position was never set gives the point (-1, -1).
     */
    public UserMarkerData toUserMarkerData() {
        LatLng latlng = new LatLng(latitude, longitude);
        return new UserMarkerData(latlng, user, updatedAt);
    }

    /**
     * Deletes positions of every event, although it is called on one instance.
     */
    public void clearAll() {
        new Delete().from(SportsEventMemberPosition.class).execute();
    }
}
