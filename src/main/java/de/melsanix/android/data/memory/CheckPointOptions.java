/*
 * Reads a course checkpoint's coordinates and its JSON options into plain fields, filling in
 * defaults for options that are absent, so callers can query radius, lap, posting and activation
 * settings without touching JSON. After construction the only changing state is postedAt, which
 * starts at -1 and changes only through setPostedAt.
 */
package de.melsanix.android.data.memory;

import android.location.Location;
import android.util.Log;

import de.melsanix.android.data.database.model.SportsEventCourseCheckPoint;
import de.melsanix.android.util.DateUtility;
import de.melsanix.android.util.JSONUtil;

import java.text.ParseException;

import org.json.JSONException;
import org.json.JSONObject;

public class CheckPointOptions {

    private final static String TAG = CheckPointOptions.class.getSimpleName();
    private Location location;
    private double radius;
    private boolean lap;
    private boolean postLocation;
    private int checkPointId;
    private int postInterval;
    private long activateAt;
    /**
     * -1 means setPostedAt has not been called yet.
     */
    private long postedAt = -1;

    public CheckPointOptions(SportsEventCourseCheckPoint checkPoint) throws JSONException {


        DateUtility dateUtility = new DateUtility();

        // The provider name is left empty, and only latitude and longitude are filled in.
        this.location = new Location("");
        this.location.setLatitude(checkPoint.latitude);
        this.location.setLongitude(checkPoint.longitude);
        JSONObject opt = checkPoint.options;

        // Defaults when an option is absent: radius 100, lap false, post_location true, and -1 for
        // both checkpoint_id and post_interval.
        this.radius = JSONUtil.getDouble(opt, "radius", false, 100);

        this.lap = JSONUtil.getBoolean(opt, "lap", false, false);

        this.postLocation = JSONUtil.getBoolean(opt, "post_location", false, true);

        this.checkPointId = JSONUtil.getInt(opt, "checkpoint_id", false, -1);

        this.postInterval  = JSONUtil.getInt(opt, "post_interval", false, -1);






        // activateAt keeps its field default of 0 when the option is missing, and it is also set
        // to 0 when parsing fails. So 0 stands for no usable activation time, and any other value
        // is epoch milliseconds.
        String sActivateTime = JSONUtil.getString(opt, "activate_at",true,null);


        if(sActivateTime!=null){
            try {

                this.activateAt = DateUtility.parseDatetimeString(sActivateTime).getTime();

            }catch (ParseException e){
                this.activateAt = 0;
                Log.d(TAG,e.getMessage());
            }catch (NullPointerException e){
                this.activateAt = 0;
            }
        }

    }

    public Location getLocation() {
        return location;
    }

    public double getRadius() {
        return radius;
    }

    public boolean isLap() {
        return lap;
    }

    public boolean isPostLocation() {
        return postLocation;
    }

    public int getCheckPointId() {
        return checkPointId;
    }

    public long getActivateAt() {
        return activateAt;
    }

    public int getPostInterval() {
        return postInterval;
    }

    public long getPostedAt() {
        return postedAt;
    }

    public void setPostedAt(long postedAt) {
        this.postedAt = postedAt;
    }
}
