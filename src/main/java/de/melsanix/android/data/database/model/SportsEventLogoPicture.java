/*
 * Links a sports event logo picture, identified by picture_id, to its event. The store method
 * upserts by picture_id, so storing the same logo again moves the existing row to the given event
 * instead of adding a second row.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sports_event_log_picture")
public class SportsEventLogoPicture extends BasePicture {
    private static final String TAG = SportsEventLogoPicture.class.getSimpleName();
    public final String pictureName = "eventlogo";

    @Column(index = true, name = "sports_event_id", onDelete=Column.ForeignKeyAction.CASCADE)
    public int sportsEventId;

    /**
     * Returns the row with this picture_id, or null if there is none.
     */
    public static SportsEventLogoPicture getSportsEventLogPicture(String pictureId) {
        return new Select().from(SportsEventLogoPicture.class).where("picture_id=?", pictureId).executeSingle();
    }

    public static void storeSportsEventLogoPictures(SportsEvent sportsEvent, JSONObject logoPictureObject) {
        // A null or empty object is ignored, so any logo already stored stays.
        if (logoPictureObject==null || logoPictureObject.length()==0) {
            return;
        }
        String pictureId;
        try {
            pictureId = logoPictureObject.getString("picture_id");
            SportsEventLogoPicture sportsEventLogoPicture = getSportsEventLogPicture(pictureId);
            if (sportsEventLogoPicture == null) {
                sportsEventLogoPicture = new SportsEventLogoPicture();
                sportsEventLogoPicture.pictureId = pictureId;
            }
            // Set on both new and reused rows, so the latest event that reports this picture owns
            // it.
            sportsEventLogoPicture.sportsEventId = sportsEvent.sportsEventId;
            sportsEventLogoPicture.save();
        } catch (JSONException e) {
            // A missing picture_id is only logged, and nothing is saved.
            Log.d(TAG, e.getMessage());
        }
    }
}
