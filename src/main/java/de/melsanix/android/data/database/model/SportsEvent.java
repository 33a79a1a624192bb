/*
 * Keeps sports events in the ActiveAndroid table sports_event and rebuilds them from server JSON.
 * storeSportsEvent syncs a whole list response and then deletes events it did not touch.
 * storeSportsEventDetail updates a single event and also stores its members and conditions. Both
 * store methods save the event row and then hand pictures and courses to the related model
 * classes. The instance getters find related rows by the server id sportsEventId, except
 * getConditions, which uses the local row id. The date helpers pick startDate and endDate only for
 * CHALLENGE events and fall back to date otherwise; isActive and isLive are built on them.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.ActiveAndroid;
import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;
import com.activeandroid.query.Select;

import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.JSONUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sports_event")
public class SportsEvent extends BaseModel {
    private static final String TAG = SportsEvent.class.getSimpleName();

    /**
     * Values that matchesEventType compares against; eventType is stored as a plain String, so a
     * row may hold any casing or a value outside this enum.
     */
    public enum EventType {
        CHALLENGE("CHALLENGE"),
        OFFICIAL("OFFICIAL");

        private String eventType;

        EventType(String eventType) {
            this.eventType = eventType;
        }

        public String getEventType() {
            return eventType;
        }

    }

    /**
     * Server id, declared unique; both store methods look it up first, so an incoming event
     * overwrites its existing row instead of inserting a second one.
     */
    @Column(name = "sports_event_id", unique = true)
    public int sportsEventId;

    @Column(name = "event_type")
    public String eventType;

    @Column(name = "is_achieved")
    public boolean isAchieved;

    /**
     * Read by getCompletedChallenge(true) to skip achievements already reported; neither store
     * method writes it, so an existing row keeps its value across syncs and a new row starts
     * false.
     */
    @Column(name = "notified_challenge_completion")
    public boolean isCompletionNotified;

    @Column(name = "name")
    public String name;

    /**
     * Set to the current time on every store; deleteOldSportsEvent compares its stored millisecond
     * value with the start of a list sync to drop events the server stopped returning.
     */
    @Column(name = "updated_at")
    public Date updatedAt;

    @Column(name = "is_joined")
    public Boolean isJoined = false;

    @Column(name = "code")
    public String code;

    @Column(name = "description")
    public String description;

    @Column(name = "terms_of_use")
    public String termsOfUse;

    @Column(name = "live_start_time")
    public Date liveStartTime;

    @Column(name = "live_end_time")
    public Date liveEndTime;

    @Column(name = "date")
    public Date date;

    @Column(name = "timedelta")
    public int timedelta;

    @Column(name = "start_date")
    public Date startDate;

    @Column(name = "end_date")
    public Date endDate;

    @Column(name = "url")
    public String url;

    @Column(name = "place")
    public String place;

    @Column(name = "sports_type")
    public SportsType sportsType;

    /**
     * Returns the first matching row, or null when the event is not stored yet, which is how the
     * store methods decide between update and insert.
     */
    public static SportsEvent getSportsEventById(long sportsEventId) {
        return new Select()
                .from(SportsEvent.class)
                .where("sports_event_id=?", sportsEventId)
                .executeSingle();
    }

    public static List<SportsEvent> getAllSportsEvents() {
        return new Select()
                .from(SportsEvent.class)
                .orderBy("date ASC")
                .execute();
    }

    public static List<SportsEvent> getJoinedSportsEvent() {
        return new Select()
                .from(SportsEvent.class)
                .where("is_joined = ?", true)
                .orderBy("date ASC")
                .execute();
    }

    /**
     * 1000 * 60 * 60 * 24 = 86,400,000 fits in an int; the cutoff is a rolling 24 hours before
     * now, not the start of yesterday.
     */
    public static List<SportsEvent> getActiveSportsEvent() {
        long oneDayMillsec = 1000 * 60 * 60 * 24;

        // fetch events of past 1 day or events to be held in future
        return new Select()
                .from(SportsEvent.class)
                .where("date >= ?", System.currentTimeMillis() - oneDayMillsec)
                .orderBy("date ASC")
                .execute();
    }

    /**
     * Loads every row and deletes them one at a time through delete(), not through a single DELETE
     * statement.
     */
    public static void clearAll() {
        List<SportsEvent> sportsEvents = getAllSportsEvents();
        for (SportsEvent se : sportsEvents) {
            se.delete();
        }
    }

    /**
     * An event stays active through the whole of its end day; for a non-challenge event that day
     * is date, and an event with no end date is never active.
     */
    public boolean isActive() {
        Date endDate = getEndDate();
        if (endDate != null) {
            // compare against the end of the end day
            Date endOfDay = DateUtility.getEndOfDay(endDate);
            return !DateUtility.isPast(endOfDay);
        }
        return false;
    }

    /**
     * For challenges the raw startDate field is passed; other events use getStartDate(), which
     * returns date, so they count as live from date through the end of that same day.
     */
    public boolean isLive() {
        Date endDate = getEndDate();
        if (endDate == null) {
            return false;
        } else if (matchesEventType(EventType.CHALLENGE)) {
            // ignore time, set end of day for end date
            Date endOfEndDate = DateUtility.getEndOfDay(endDate);
            return DateUtility.isBetweenDateRange(startDate, endOfEndDate, true);
        } else {
            return DateUtility.isBetweenDateRange(getStartDate(), DateUtility.getEndOfDay(endDate), true);
        }
    }

    /**
     * A null or empty eventType never matches; otherwise the comparison ignores case, so
     * "challenge" matches CHALLENGE.
     */
    public boolean matchesEventType(EventType matchType) {
        return (eventType != null && !eventType.isEmpty())
                ? eventType.toLowerCase().equals(matchType.getEventType().toLowerCase())
                : false;
    }

    /**
     * Courses are linked by the server event id and returned in route_id order.
     */
    public List<SportsEventCourse> getCourses() {
        return new Select()
                .from(SportsEventCourse.class)
                .where("sports_event_id=?", sportsEventId)
                .orderBy("route_id ASC")
                .execute();
    }

    public SportsEventLogoPicture getLogoPicture() {
        return new Select()
                .from(SportsEventLogoPicture.class)
                .where("sports_event_id=?", sportsEventId)
                .executeSingle();
    }

    public List<SportsEventPicture> getPictures() {
        return new Select()
                .from(SportsEventPicture.class)
                .where("sports_event_id=?", sportsEventId)
                .orderBy("id ASC")
                .execute();
    }

    public List<SportsEventMemberAttribute> getMemberAttributes() {
        return new Select()
                .from(SportsEventMemberAttribute.class)
                .where("sports_event_id=?", sportsEventId)
                .orderBy("sort_num ASC").execute();
    }

    /**
     * Runs the same query as getMemberAttributes and maps each attribute to a local User by
     * userId.
     */
    public List<User> getMembers() {
        List<SportsEventMemberAttribute> memberAttributes = new Select()
                .from(SportsEventMemberAttribute.class)
                .where("sports_event_id=?", sportsEventId)
                .orderBy("sort_num ASC").execute();

        List<User> users;
        if (memberAttributes == null) {
            Log.d(TAG, "memberAttributes is null");
            users = null;
        } else {
            Log.d(TAG, "memberAttributes.size = " + memberAttributes.size());
            users = new ArrayList<>(memberAttributes.size());
            // Attributes whose user has no local User row are dropped, so the result can be
            // shorter than the attribute list.
            for (SportsEventMemberAttribute memberAttribute : memberAttributes) {
                User user = User.getUserByUserId(memberAttribute.userId);
                if (user != null) {
                    // add only when user exists
                    users.add(user);
                }
            }
        }
        return users;
    }

    public List<SportsEventFeed> getTimeline() {
        return new Select()
                .from(SportsEventFeed.class)
                .where("sports_event_id=?", sportsEventId)
                .orderBy("posted_at DESC")
                .execute();
    }

    /**
     * Finds the course assigned to the logged-in user. Returns null when there is no current user,
     * no member attributes, no matching attribute, or no stored course with that id.
     */
    public SportsEventCourse getJoinedCourse() {
        User me = User.getMe();
        if (me == null) {
            return null;
        }
        List<SportsEventMemberAttribute> sportsEventMemberAttributes = this.getMemberAttributes();
        if (sportsEventMemberAttributes == null || (sportsEventMemberAttributes.size() == 0)) {
            return null;
        }
        SportsEventCourse rtn = null;

        // The loop does not stop at the first match, so if the user appears more than once, the
        // last attribute in sort_num order decides the course.
        for (int i = 0; i < sportsEventMemberAttributes.size(); i++) {
            SportsEventMemberAttribute sportsEventMemberAttribute = sportsEventMemberAttributes.get(i);
            if (me.userId == sportsEventMemberAttribute.userId) {
                rtn = SportsEventCourse.getSportsEventCourse(sportsEventMemberAttribute.courseId);
            }
        }

        return rtn;
    }

        /*
         * following getters are for member position information
         */

    public List<SportsEventMemberPosition> getMemberPositions() {
        List<SportsEventMemberPosition> positions =
                new Select()
                        .from(SportsEventMemberPosition.class)
                        .where("sports_event_id=?", sportsEventId)
                        .orderBy("updated_at DESC")
                        .execute();
        return positions;
    }

    /**
     * The user column is matched against user.getId(), the local row id, not User.userId; user
     * must not be null.
     */
    public SportsEventMemberPosition getMemberPosition(User user) {
        SportsEventMemberPosition position =
                new Select()
                        .from(SportsEventMemberPosition.class)
                        .where("sports_event_id=? and user=?", sportsEventId, user.getId())
                        .executeSingle();
        return position;
    }

    /**
     * Returns null, not an empty list, when no element was stored, including for an empty array.
     * Afterwards every event with updated_at before the start of this call is deleted. The
     * response is treated as the full list, so an empty array clears the table.
     */
    public static List<SportsEvent> storeSportsEvent(JSONArray jsonArray) throws JSONException {

        Log.d(TAG, "events list response = " + jsonArray.toString());
        List<SportsEvent> rtn = null;
        // Captured before anything is saved, so every row stored in this call gets an updatedAt of
        // at least now, while rows left untouched keep older values.
        final long now = System.currentTimeMillis();

        for (int i = 0; i < jsonArray.length(); i++) {
            // Each array element gets its own transaction, unless the caller already has one open;
            // in that case the work joins the caller's transaction and this method neither commits
            // nor ends it.
            boolean previouslyInTransaction = ActiveAndroid.inTransaction();
            if (!previouslyInTransaction) {
                ActiveAndroid.beginTransaction();
            }
            try {
                final JSONObject jsonObject = (JSONObject) jsonArray.get(i);

                // A JSONException or ParseException only skips the current element. The
                // transaction is still marked successful, so rows written before the failure stay
                // committed.
                try {
                    int sportsEventId = JSONUtil.getInt(jsonObject, "id", true, -1);
                    SportsEvent sportsEvent = SportsEvent.getSportsEventById(sportsEventId);
                    if (sportsEvent == null) {
                        sportsEvent = new SportsEvent();
                        sportsEvent.sportsEventId = sportsEventId;
                    }

                    // sports_type is required: if it is missing, an exception is thrown before
                    // save(), so the event is neither written nor returned.
                    JSONObject sportsTypeJson = jsonObject.getJSONObject("sports_type");
                    sportsEvent.sportsType = SportsType.parseSportsType(sportsTypeJson);

                    sportsEvent.eventType = JSONUtil.getString(jsonObject, "event_type", false, "");

                    sportsEvent.isAchieved = JSONUtil.getBoolean(jsonObject, "is_achieved", false, false);

                    // org.json getString throws when a key is absent, so name, code, description
                    // and place are all required for an event to be stored.
                    sportsEvent.name = jsonObject.getString("name");
                    sportsEvent.code = jsonObject.getString("code");
                    sportsEvent.description = jsonObject.getString("description");
                    sportsEvent.liveStartTime = JSONUtil.getDateTime(jsonObject, "live_start_time", true, null);
                    sportsEvent.liveEndTime = JSONUtil.getDateTime(jsonObject, "live_end_time", true, null);
                    sportsEvent.date = JSONUtil.getDate(jsonObject, "date", false, null);

                    sportsEvent.startDate = JSONUtil.getDate(jsonObject, "start_date", false, null);
                    sportsEvent.endDate = JSONUtil.getDate(jsonObject, "end_date", false, null);

                    sportsEvent.place = jsonObject.getString("place");
                    // A fresh timestamp at or after now keeps this row from being removed by the
                    // cleanup at the end of the method.
                    sportsEvent.updatedAt = new Date();

                    if (JSONUtil.checkKey(jsonObject, "picture")) {
                        JSONObject pictureJson = jsonObject.getJSONObject("picture");
                        SportsEventLogoPicture.storeSportsEventLogoPictures(sportsEvent, pictureJson);
                    }

                    sportsEvent.isJoined = JSONUtil.getBoolean(jsonObject, "is_joined", true, false);
                    sportsEvent.termsOfUse = JSONUtil.getString(jsonObject, "terms_of_use", true, "");
                    // The event row is saved before its pictures and courses, which are stored
                    // against it afterwards.
                    sportsEvent.save();


                    // If pictures or courses is missing, the event is already saved with a fresh
                    // updatedAt. It survives the cleanup but is left out of the returned list.
                    JSONArray pictures = jsonObject.getJSONArray("pictures");
                    SportsEventPicture.storeSportsEventPictures(sportsEvent, pictures);
                    JSONArray courses = jsonObject.getJSONArray("courses");
                    SportsEventCourse.storeSportsEventCourses(sportsEvent, courses);

                    // The list is created lazily, which is why the method returns null when no
                    // element was stored.
                    if (rtn == null) {
                        rtn = new ArrayList<>();
                    }
                    rtn.add(sportsEvent);
                } catch (JSONException e) {
                    Log.d(TAG, "JSONERROR: " + e.getMessage());
                } catch (ParseException e) {
                    Log.d(TAG, "JSONERROR: " + e.getMessage());
                }

                if (!previouslyInTransaction) {
                    ActiveAndroid.setTransactionSuccessful();
                }
            } finally {
                if (!previouslyInTransaction) {
                    ActiveAndroid.endTransaction();
                }
            }

        }

        // Combined with the <= in deleteOldSportsEvent, this removes rows with updated_at strictly
        // before now; e.g. now = 1000 deletes rows at 999 or earlier and keeps rows saved at 1000.
        deleteOldSportsEvent(now - 1);
        return rtn;
    }

    private static void deleteOldSportsEvent(long now) {
        new Delete()
                .from(SportsEvent.class)
                .where("updated_at <= ?", now)
                .execute();

    }

    /**
     * With excludeNotified true, only achieved events whose completion has not been reported yet
     * are returned; otherwise every achieved event is returned.
     */
    public static List<SportsEvent> getCompletedChallenge(boolean excludeNotified) {
        if (excludeNotified) {
            return new Select()
                    .from(SportsEvent.class)
                    .where("is_achieved=? and notified_challenge_completion=?", true, false)
                    .execute();
        } else {
            return new Select()
                    .from(SportsEvent.class)
                    .where("is_achieved=?", true)
                    .execute();
        }
    }


    /**
     * Unlike the list sync, most fields here fall back to defaults. code and isAchieved are left
     * unchanged, no transaction is opened, and no other events are deleted. A single outer catch
     * means the first exception stops the remaining steps but keeps what was already saved. The
     * method returns the event object even then, or null if the id lookup itself threw.
     */
    public static SportsEvent storeSportsEventDetail(JSONObject jsonObject) {
        Log.d(TAG, "storeSportsEventDetail(" + jsonObject.toString() + ")");
        SportsEvent sportsEvent = null;
        try {
            int sportsEventId = JSONUtil.getInt(jsonObject, "id", true, -1);
            sportsEvent = SportsEvent.getSportsEventById(sportsEventId);
            if (sportsEvent == null) {
                sportsEvent = new SportsEvent();
                sportsEvent.sportsEventId = sportsEventId;
            }

            sportsEvent.name = JSONUtil.getString(jsonObject, "name", true, "");

            try {
                JSONObject sportyTypeJson = JSONUtil.getJSONObject(jsonObject, "sports_type", true);
                sportsEvent.sportsType = SportsType.parseSportsType(sportyTypeJson);
            } catch (JSONException e) {
                // there's no sports type info for this challenge,
                // fall back to the sports type with id 5
                sportsEvent.sportsType = SportsType.getBySportsTypeId(SportsType.SPORTS_TYPE_BIKE);
            }

            sportsEvent.description = JSONUtil.getString(jsonObject, "description", false, "");

            sportsEvent.liveStartTime = JSONUtil.getDateTime(jsonObject, "live_start_time", true, null);
            sportsEvent.liveEndTime = JSONUtil.getDateTime(jsonObject, "live_end_time", true, null);
            sportsEvent.date = JSONUtil.getDate(jsonObject, "date", false, null);

            sportsEvent.startDate = JSONUtil.getDate(jsonObject, "start_date", false, null);
            sportsEvent.endDate = JSONUtil.getDate(jsonObject, "end_date", false, null);

            sportsEvent.url = JSONUtil.getString(jsonObject, "url", false, "");
            sportsEvent.place = JSONUtil.getString(jsonObject, "place", false, "");

            // A missing is_joined is logged and treated as not joined instead of aborting the
            // whole update.
            try {
                sportsEvent.isJoined = JSONUtil.getBoolean(jsonObject, "is_joined", true, false);
            } catch (JSONException e) {
                Log.d(TAG, "required field isJoined was not found: " + e.getMessage());
                sportsEvent.isJoined = false;
            }

            sportsEvent.updatedAt = new Date();
            // updatedAt is refreshed here as well, so an event stored through this method survives
            // the next list sync's cleanup only if that sync returns it again.
            sportsEvent.termsOfUse = JSONUtil.getString(jsonObject, "terms_of_use", true, "");

            sportsEvent.save();

            JSONArray pictures = jsonObject.getJSONArray("pictures");
            SportsEventPicture.storeSportsEventPictures(sportsEvent, pictures);

            JSONArray courses = jsonObject.getJSONArray("courses");
            SportsEventCourse.storeSportsEventCourses(sportsEvent, courses);

            // getJSONArray throws when the key is absent, so a missing members array ends the
            // update before conditions are stored.
            JSONArray members = jsonObject.getJSONArray("members");

            Log.d(TAG, "members = " + members.toString());

            if (members != null) {
                SportsEventMemberAttribute.storeSportsEventMemberAttributes(sportsEvent, members);
            }


            // Conditions are handed the server id sportsEventId, while getConditions reads them by
            // the local row id.
            JSONArray conditions = jsonObject.getJSONArray("conditions");
            ChallengeAchievementCondition.storeChallenge(sportsEvent.sportsEventId, conditions);

        } catch (JSONException e) {
            Log.d(TAG, "ERROR " + e.getMessage());
        } catch (ParseException e) {
            Log.d(TAG, "ERROR " + e.getMessage());
        }
        return sportsEvent;
    }

    /**
     * Unlike the other child lookups, this one matches sports_event against the local row id
     * getId(); results come in sort_order order.
     */
    public List<ChallengeAchievementCondition> getConditions() {
        List<ChallengeAchievementCondition> conditions =
                new Select()
                        .from(ChallengeAchievementCondition.class)
                        .where("sports_event=?", this.getId())
                        .orderBy("sort_order ASC")
                        .execute();

        return conditions;
    }

    /**
     * Counts the conditions whose isAchieved() is true; e.g. 3 achieved out of 5 stored conditions
     * returns 3.
     */
    public int getAchievedNum() {
        List<ChallengeAchievementCondition> conditions = this.getConditions();
        int count = 0;

        for (ChallengeAchievementCondition c : conditions) {
            if (c.isAchieved()) {
                count += 1;
            }
        }

        return count;
    }

    /**
     * A challenge with a startDate uses it. Every other event, including a challenge whose
     * startDate is null, falls back to date.
     */
    public Date getStartDate() {
        if (matchesEventType(EventType.CHALLENGE) && startDate != null) {
            return startDate;
        }
        return date;
    }

    /**
     * Same rule as getStartDate: only a challenge with a non-null endDate uses endDate; all others
     * use date.
     */
    public Date getEndDate() {
        if (matchesEventType(EventType.CHALLENGE) && endDate != null) {
            return endDate;
        }
        return date;
    }

}
