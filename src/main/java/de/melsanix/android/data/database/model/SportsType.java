/*
 * Holds sport types keyed by server id. init seeds two fixed types if they are absent.
 * parseSportsType resolves a JSON id only against rows that already exist, and
 * getTcxSportsTypeString maps a type's name to a label.
 */
package de.melsanix.android.data.database.model;

import android.util.Log;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;
import com.activeandroid.query.Select;

import org.json.JSONException;
import org.json.JSONObject;

@Table(name = "sports_type")
public class SportsType extends BaseModel {
    private static final String TAG = SportsType.class.getSimpleName();
    public static final int SPORTS_TYPE_RUN = 12;
    public static final int SPORTS_TYPE_BIKE = 5;

    @Column(name = "sports_type_id", index=true)
    public int sportsTypeId;

    @Column(name = "name")
    public String name;

    @Column(name = "order_num")
    public int orderNum;

    public SportsType() {
        super();
    }

    /**
     * Saves at once, so constructing one with this constructor always writes a row.
     */
    public SportsType(int sportsTypeId, String name) {
        super();
        this.sportsTypeId = sportsTypeId;
        this.name = name;
        this.save();
    }

    /**
     * Checks before creating each type, so repeated calls add no duplicate rows.
     */
    public static void init() {
        if (getBySportsTypeId(SPORTS_TYPE_RUN)==null) {
            new SportsType(SPORTS_TYPE_RUN, "run");
        }
        if (getBySportsTypeId(SPORTS_TYPE_BIKE)==null) {
            new SportsType(SPORTS_TYPE_BIKE, "bike");
        }
    }

    public static SportsType getBySportsTypeId(int sportsTypeId) {
        return new Select().from(SportsType.class).where("sports_type_id=?", sportsTypeId).executeSingle();
    }

    /**
     * Never creates a type. An id without a matching row, a missing id, or a null or empty object
     * all give null.
     */
    public static SportsType parseSportsType(JSONObject sportsTypeObject) {
        if (sportsTypeObject==null || sportsTypeObject.length()==0) {
            return null;
        } else {
            try {
                int sportsTypeId = sportsTypeObject.getInt("id");
                SportsType result = getBySportsTypeId(sportsTypeId);
                if (result != null) {
                    return result;
                }
            } catch (JSONException e) {
                Log.d(TAG, "ERROR at parsee SportsType: " + e.getMessage());
            }
        }
        return null;
    }

    /**
     * Compares the exact lowercase names that init stores; any other name maps to "Other".
     */
    public String getTcxSportsTypeString() {
        if (this.name.equals("run")) {
            return "Running";
        } else if (this.name.equals("bike")) {
            return "Biking";
        } else {
            return "Other";
        }
    }
}
