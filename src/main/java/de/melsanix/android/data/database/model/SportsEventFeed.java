/*
 * Maps the feed entries of one sports event from server JSON to rows of the sports_event_feed
 * table. storeSportsEventFeed runs parseJson on each array element and then saves the result.
 * parseJson also creates or updates the posting User through User.updateUser. Any missing key or
 * unparsable date ends the whole store with a RuntimeException. clearAll removes the feed of a
 * single event by its id.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.JSONUtil;

import java.io.Serializable;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sports_event_feed")
public class SportsEventFeed extends BaseModel implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final String TAG = SportsEventFeed.class.getSimpleName();

    @Column(name = "user", onDelete = Column.ForeignKeyAction.CASCADE)
    public User user;

    @Column(name = "message")
    public String message;

    @Column(name = "feed_id")
    public String feed_id;

    @Column(name = "picture_id")
    public String pictureId;

    @Column(index = true, name = "posted_at")
    public Date posted_at;

    @Column(name = "url")
    public String url;

    @Column(index = true, name = "sports_event_id", onDelete=Column.ForeignKeyAction.CASCADE)
    public int sportsEventId;

    public String pictureType = "sports_event_feed";

    /**
     * Returns the saved entries in array order. A null or empty array only logs and returns an
     * empty list; rows already in the table are left as they are.
     */
    public static List<SportsEventFeed> storeSportsEventFeed(SportsEvent event, JSONArray sportsEventFeedsJSONArray) {
        List<SportsEventFeed> resultList = new ArrayList<SportsEventFeed>();
        if (sportsEventFeedsJSONArray!=null && sportsEventFeedsJSONArray.length()!=0) {
            SportsEventFeed item;
            for (int i = 0; i < sportsEventFeedsJSONArray.length(); i++) {
                try {
                    item = parseJson(event.sportsEventId, sportsEventFeedsJSONArray.getJSONObject(i));
                    item.save();
                    resultList.add(item);
                } catch (JSONException e) {
                    Log.d(TAG, e.getMessage());
                    throw new RuntimeException(e);
                }
            }
        }
        else {
            Log.d(TAG, "sports_event_feed is null");
        }
        return resultList;
    }

    /**
     * Builds an unsaved entry, but User.updateUser is called as a side effect during parsing.
     * feed_id, message, picture_id, posted_at and url are read with getString, so each one must be
     * present.
     */
    public static SportsEventFeed parseJson(int sportsEventId, JSONObject sportsEventFeedsJSONObject) {
        SportsEventFeed sportsEventFeed = new SportsEventFeed();
        try {
            sportsEventFeed.sportsEventId = sportsEventId;
            sportsEventFeed.feed_id = sportsEventFeedsJSONObject.getString("feed_id");
            JSONObject userObject = JSONUtil.getJSONObject(sportsEventFeedsJSONObject, "user", false);
            int userId = JSONUtil.getInt(userObject, "id", false, 1);
            sportsEventFeed.user = User.updateUser(userId, userObject);
            sportsEventFeed.message = sportsEventFeedsJSONObject.getString("message");
            sportsEventFeed.pictureId = sportsEventFeedsJSONObject.getString("picture_id");
            String datetime = sportsEventFeedsJSONObject.getString("posted_at");
            // posted_at must be in the format DateUtility accepts; a ParseException is rethrown
            // below in the same way as a JSON error.
            sportsEventFeed.posted_at = DateUtility.parseDatetimeString(datetime);
            sportsEventFeed.url = sportsEventFeedsJSONObject.getString("url");
        } catch (JSONException e) {
            Log.d(TAG, e.getMessage());
            throw new RuntimeException(e);
        } catch (ParseException e) {
            Log.d(TAG, e.getMessage());
            throw new RuntimeException(e);
        }
        return sportsEventFeed;
    }

    /**
     * Deletes only the rows whose sports_event_id matches this event; feeds of other events stay.
     */
    public static void clearAll(SportsEvent sportsEvent) {
        new Delete().from(SportsEventFeed.class).where("sports_event_id=?", sportsEvent.sportsEventId).execute();
    }

}
