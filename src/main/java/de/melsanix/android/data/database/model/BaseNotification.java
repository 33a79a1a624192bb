/*
 * Persisted base for notifications that keeps a message, a url and a creation date, and turns the
 * url into a screen transition. prepareToNextTransition URL-decodes the stored url and matches it
 * against notebook path patterns in a fixed order. The first match sets the target activity and an
 * integer id extra on the intent, and HomeActivity is the fallback. Subclasses then read that
 * intent with hasNextReport and hasNextProfile, which test for the extra keys the prepare methods
 * write.
 */
package de.melsanix.android.data.database.model;

import android.content.Context;
import android.content.Intent;
import android.util.Log;

import com.activeandroid.annotation.Column;

import de.melsanix.android.activity.HomeActivity;
import de.melsanix.android.activity.MeActivity;
import de.melsanix.android.activity.ReportDetailActivity;

import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.util.Date;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class BaseNotification extends BaseModel {
    private static final String TAG = BaseNotification.class.getSimpleName();

    /**
     * All patterns are applied with matches(), so the whole decoded url must fit and only the
     * trailing slash is optional; "/notebook/12/" matches this one with group(1) = "12".
     */
    protected static final Pattern PATTERN_NOTEBOOK_TOP = Pattern.compile("/notebook/([0-9]+)/?");
    protected static final Pattern PATTERN_NOTEBOOK_MOMENT = Pattern.compile("/notebook/([0-9]+)/moment/([0-9]+)/?");
    protected static final Pattern PATTERN_NOTEBOOK_JAM = Pattern.compile("/notebook/([0-9]+)/jam/([0-9]+)/?");
    protected static final Pattern PATTERN_NOTEBOOK_REPORT = Pattern.compile("/notebook/([0-9]+)/report/([0-9]+)/?");

    @Column(name = "message")
    public String message = null;
    @Column(name = "url")
    public String url = null;
    @Column(name = "created_at")
    public Date createdAt = null;

    public boolean prepareToNextTransition(Context context, Intent intent) {
        boolean result = true;
        Log.d(TAG, "next transition url :" + url);
        if (intent == null) {
            intent = new Intent();
        }
        try {
            // The url is stored URL-encoded by CloudNotification(JSONObject). This reverses that
            // encoding for the match only; the field keeps the stored form that isUnique queries.
            String url = URLDecoder.decode(this.url, "UTF-8");
            // Report is tried first, then the notebook top, then jam, and the first match wins.
            // Because the match covers the whole url, "/notebook/3/report/9" never matches the top
            // pattern. A jam url also opens ReportDetailActivity: "/notebook/3/jam/9" gives
            // report_id 9.
            if (!(prepareNextReport(context, PATTERN_NOTEBOOK_REPORT.matcher(url), intent)
                    || prepareNextProfile(context, PATTERN_NOTEBOOK_TOP.matcher(url), intent)
                    || prepareNextReport(context, PATTERN_NOTEBOOK_JAM.matcher(url), intent))) {
                // Reached for any url that fits none of the three patterns, including moment urls.
                intent.setClass(context, HomeActivity.class);
            }
        } catch (UnsupportedEncodingException e) {
            Log.d(TAG, "PUSH NOTIFICATION url is not encoded correctlly.");
            // A false result means decoding failed, and the intent keeps whatever class it had
            // before.
            result = false;
        }
        return result;
    }

    private boolean prepareNextReport(Context context, Matcher matcher, Intent intent) {
        boolean matched = false;
        if (matcher.matches()) {
            intent.setClass(context, ReportDetailActivity.class);
            // group(2) holds only digits, so parsing fails only when the id is too large for an
            // int.
            intent.putExtra("report_id", Integer.valueOf(matcher.group(2)));
            matched = true;
        }
        return matched;
    }

    private boolean prepareNextProfile(Context context, Matcher matcher, Intent intent) {
        boolean matched = false;
        if (matcher.matches()) {
            intent.setClass(context, MeActivity.class);
            // The profile id comes from the notebook number, which is group(1).
            intent.putExtra("user_id", Integer.valueOf(matcher.group(1)));
            matched = true;
        }
        return matched;
    }

    /**
     * Relies on the "report_id" key written by prepareNextReport, and a null intent gives false.
     */
    protected boolean hasNextReport(Intent intent) {
        return (intent != null) && (intent.hasExtra("report_id"));
    }

    protected boolean hasNextProfile(Intent intent) {
        return (intent != null) && (intent.hasExtra("user_id"));
    }
}
