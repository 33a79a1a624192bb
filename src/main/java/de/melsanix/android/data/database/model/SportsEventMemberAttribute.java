/*
 * Stores the member list of a sports event, with each member's role, course and list position, as
 * rows keyed by event and user id. The store method first removes every row of the event and then
 * writes one row for each member in array order. Member users are created or updated through
 * User.updateUser along the way. The delete reuses a transaction the caller has already opened, or
 * else runs in its own.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.util.JSONUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sports_event_member_attribute")
public class SportsEventMemberAttribute extends BaseModel {
    private static final String TAG = SportsEventMemberAttribute.class.getSimpleName();

    @Column(name = "user_id")
    public int userId;

    @Column(index=true, name = "sports_event_id", onDelete=Column.ForeignKeyAction.CASCADE)
    public int sportsEventId;

    @Column(name = "is_selected")
    public boolean isSelected = false;

    @Column(name = "sort_num")
    public int sortNum;

    @Column(name = "role")
    public String role;

    @Column(index=true, name = "sports_event_course_id")
    public int courseId;

    /**
     * Finds the row for this event and user, or null.
     */
    private static SportsEventMemberAttribute getSportsEventMemberAttribute(SportsEvent sportsEvent, User user) {
        return new Select()
                .from(SportsEventMemberAttribute.class)
                .where("sports_event_id=? AND user_id=?", sportsEvent.sportsEventId, user.userId)
                .executeSingle();
    }

    /**
     * A null array leaves the stored members untouched. An empty array still clears every member
     * row of the event.
     */
    public static void storeSportsEventMemberAttributes(SportsEvent sportsEvent, JSONArray sportsEventMembersArray) {
        if (sportsEventMembersArray==null){
            return;
        } else {
            // Because the event's rows are removed first, the lookup below finds a row only when
            // the same user appeared earlier in this array; that row is then overwritten, ending
            // with the later index and role.
            deleteSportsEventMemberAttributes(sportsEvent.sportsEventId);
            for (int i=0; i<sportsEventMembersArray.length(); i++){
                JSONObject sportsEventMember;
                JSONObject userObject;
                User user;
                int userId;
                try {
                    sportsEventMember = sportsEventMembersArray.getJSONObject(i);
                    userObject = JSONUtil.getJSONObject(sportsEventMember, "user", true);
                    userId = JSONUtil.getInt(userObject, "id", true, -1);
                    user = User.updateUser(userId, userObject);
                    SportsEventMemberAttribute sportsEventMemberAttribute = getSportsEventMemberAttribute(sportsEvent, user);
                    if (sportsEventMemberAttribute==null) {
                        Log.d(TAG, "member attribute is NULL");
                        sportsEventMemberAttribute = new SportsEventMemberAttribute();
                    }
                    sportsEventMemberAttribute.userId = user.userId;
                    sportsEventMemberAttribute.role = sportsEventMember.getString("role");
                    sportsEventMemberAttribute.sportsEventId = sportsEvent.sportsEventId;
                    // The array index is kept so the server's member order can be restored; for
                    // example, the third member gets sortNum 2.
                    sportsEventMemberAttribute.sortNum = i;
                    // role and course_id are read with getString and getInt, so a member missing
                    // either one is logged and skipped; the user update above has already been
                    // done.
                    sportsEventMemberAttribute.courseId = sportsEventMember.getInt("course_id");
                    sportsEventMemberAttribute.save();
                } catch (JSONException e) {
                    Log.d(TAG, "JSONERROR: "+e.getMessage());
                }
            }
        }
    }

    /**
     * Runs the delete in its own transaction only when none is active. Inside a caller's
     * transaction it neither commits nor ends it, which leaves that decision to the caller.
     */
    private static void deleteSportsEventMemberAttributes(int sportsEventId) {
        boolean inTransaction = ActiveAndroid.inTransaction();
        if (!inTransaction) {
            ActiveAndroid.beginTransaction();
        }
        try {
            new Delete()
                    .from(SportsEventMemberAttribute.class)
                    .where("sports_event_id=?", sportsEventId)
                    .execute();
            if (!inTransaction) {
                ActiveAndroid.setTransactionSuccessful();
            }
        } finally {
            if (!inTransaction) {
                ActiveAndroid.endTransaction();
            }
        }
    }

    /**
     * Removes member rows of all events, not only one.
     */
    public static void clearAll() {
        new Delete().from(SportsEventMemberAttribute.class).execute();
    }
}
