/*
 * Keeps the set of picture ids that belong to a sports event. Storing a list replaces every stored
 * picture of that event with one new row for each element.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Delete;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sports_event_picture")
public class SportsEventPicture extends BasePicture {
    private static final String TAG = SportsEventPicture.class.getSimpleName();
    public final String pictureName = "event";

    @Column(index = true, name = "sports_event_id", onDelete=Column.ForeignKeyAction.CASCADE)
    public int sportsEventId;

    /**
     * Deletes only this event's picture rows.
     */
    public static void clearSportsEventPictures(SportsEvent sportsEvent) {
        new Delete().from(SportsEventPicture.class).where("sports_event_id=?", sportsEvent.sportsEventId).execute();
    }

    public static void storeSportsEventPictures(SportsEvent sportsEvent, JSONArray picturesJSONArray) {
        // A null array leaves the stored pictures as they are. An empty array clears them all and
        // stores none.
        if (picturesJSONArray==null) {
            return;
        }
        clearSportsEventPictures(sportsEvent);
        for (int i=0; i<picturesJSONArray.length(); i++) {
            try {
                JSONObject pictureJSONObject = picturesJSONArray.getJSONObject(i);
                SportsEventPicture sportsEventPicture = new SportsEventPicture();
                sportsEventPicture.sportsEventId = sportsEvent.sportsEventId;
                sportsEventPicture.pictureId = pictureJSONObject.getString("picture_id");
                sportsEventPicture.save();
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
            }
        }
    }
}
