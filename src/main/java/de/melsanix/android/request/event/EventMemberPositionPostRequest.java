/*
 * POST variant of the member-position request that can be turned into JSON and rebuilt from it.
 * serialize writes a type name, the event id and every entry of mParams. The JSON constructor
 * reads the same keys back into a new request.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.util.Log;

import com.android.volley.Request;
import com.android.volley.Response;

import de.melsanix.android.LemonadeApplication;
import de.melsanix.android.data.database.model.SportsEventMemberPosition;

import java.util.Iterator;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class EventMemberPositionPostRequest extends BaseEventMemberPositionRequest {
    public static final String TAG = EventMemberPositionPostRequest.class.getSimpleName();

    public EventMemberPositionPostRequest(Context context,
                                     int sportsEventId,
                                          Response.Listener<List<SportsEventMemberPosition>> responseListener,
                                          Response.ErrorListener errorListener) {
        super(context, Request.Method.POST, sportsEventId, responseListener, errorListener);

    }

    /**
     * The rebuilt request uses the application context and null listeners, so no caller receives
     * its result. A missing "sports_event_id" or "params" key throws JSONException.
     */
    public EventMemberPositionPostRequest(JSONObject jsonObject) throws JSONException {
        this(LemonadeApplication.getAppContext(), jsonObject.getInt("sports_event_id"), null, null);

        JSONObject paramsJson = jsonObject.getJSONObject("params");
        Iterator<String> iterator = paramsJson.keys();
        while (iterator.hasNext()) {
            String key = iterator.next();
            // Every value is read back as a string, matching the string values that setParams
            // stores.
            mParams.put(key, paramsJson.getString(key));
        }
    }

    @Override
    public boolean isValid() {
        // -1 marks an id that was never set. A request rebuilt from JSON is valid only if its
        // stored id was not -1.
        return this.sportsEventId != -1;
    }

    @Override
    public JSONObject serialize() {
        JSONObject jsonObject = new JSONObject();
        try {
            // The simple class name is written as "type", presumably so that a reader can pick
            // this constructor.
            jsonObject.put("type", EventMemberPositionPostRequest.class.getSimpleName());
            jsonObject.put("sports_event_id", this.sportsEventId);
            JSONObject paramsJson = new JSONObject();
            Iterator<String> iterator = mParams.keySet().iterator();
            while (iterator.hasNext()) {
                String key = iterator.next();
                paramsJson.put(key, mParams.get(key));
            }
            jsonObject.put("params", paramsJson);
        } catch (JSONException e) {
            // After a JSONException the partly filled object is still returned; for example,
            // "params" may be missing.
            Log.d(TAG, e.getMessage());
        }
        return jsonObject;
    }
}
