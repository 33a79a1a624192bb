/*
 * Fetches the achievement conditions of one challenge event with GET. parseNetworkResponse stores
 * the "conditions" array for the event id. It then copies the response's "is_achieved" flag onto
 * the locally stored event and saves it. The stored conditions are delivered to the listener.
 */
package de.melsanix.android.request.event;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;

import de.melsanix.android.data.database.model.ChallengeAchievementCondition;
import de.melsanix.android.data.database.model.SportsEvent;
import de.melsanix.android.request.BaseRequest;

import java.io.UnsupportedEncodingException;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChallengeConditionsRequest extends BaseRequest<List<ChallengeAchievementCondition>> {
    private int sportsEventId;
    private static final String TAG = ChallengeConditionsRequest.class.getSimpleName();
    /**
     * The "?" becomes the event id: id 5 gives "/v4/event/5/condition/".
     */
    private static final String API_PATH = "/v4/event/?/condition/";
    public ChallengeConditionsRequest(Context context,
                                            int sportsEventId,
                                          Response.Listener responseListener,
                                          Response.ErrorListener errorListener) {
        super(context, Request.Method.GET, null, responseListener, errorListener);

        this.sportsEventId = sportsEventId;
    }

    @Override
    public String getUrl() {
        Uri.Builder builder = getHostApiUrlBuilder();
        builder.path(API_PATH.replace("?",
                String.valueOf(sportsEventId)));

        return builder.build().toString();
    }

    @Override
    protected Response parseNetworkResponse(NetworkResponse response) {
        // Any status other than exactly 200 is reported as an error whose message carries the
        // code, for example "StatusCode is 204".
        if (response.statusCode != 200) {
            return Response.error(new VolleyError("StatusCode is " + response.statusCode));
        } else {
            List<ChallengeAchievementCondition> conditions;
            try {
                JSONObject resultJson = getJSONObject(response);
                JSONArray parameters = resultJson
                        .getJSONArray("conditions");
                // Conditions are stored before "is_achieved" is read. If that key is missing, the
                // JSONException returns an error even though the conditions are already saved.
                conditions = ChallengeAchievementCondition.storeChallenge(sportsEventId, parameters);
                SportsEvent challengeEvent = SportsEvent.getSportsEventById(sportsEventId);
								// The event is looked up again by id so that its isAchieved flag
								// can be updated and persisted.
								challengeEvent.isAchieved = resultJson.getBoolean("is_achieved");
								challengeEvent.save();
            } catch (UnsupportedEncodingException e) {
                Log.d(TAG, e.getMessage());
                return Response.error(new VolleyError(e));
            } catch (JSONException e) {
                Log.d(TAG, e.getMessage());
                return Response.error(new VolleyError(e));
            }

            return Response.success(conditions,
                    HttpHeaderParser.parseCacheHeaders(response));
        }
    }
}
