/*
 * Turns a columnar JSON route, made of one array of column names and an array of value rows, into
 * RoutePoint objects, one per row. Each point is exposed as a LocationModelInterface with a
 * freshly built Location. Values are matched to names by position, so each value lands in the
 * field whose column shares its index.
 */
package de.melsanix.android.data.memory;

import android.location.Location;
import android.location.LocationManager;

import de.melsanix.android.data.LocationModelInterface;
import de.melsanix.android.util.DateUtility;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RoutePoint implements LocationModelInterface {


    /**
     * Stays null when the row has no time value or the value is None or null. getTime and
     * getLocation dereference it, so both need a time.
     */
    public Date time;
    public double longitude;
    public double latitude;
    public double altitude;
    public int heartrate;
    public boolean masked;
    public double speed;


    /**
     * Needs both the columns and values keys, because getJSONArray throws JSONException if either
     * is missing. An empty values array yields an empty list.
     */
    public static List<RoutePoint> createRouteList(JSONObject object) throws JSONException, ParseException {

        JSONArray columns = object.getJSONArray("columns");
        JSONArray values = object.getJSONArray("values");
        List<RoutePoint> routeList = new ArrayList<RoutePoint>();
        for (int i = 0; i < values.length(); i++) {
            JSONArray value = values.getJSONArray(i);
            // Every row is read against the same columns array.
            RoutePoint route = new RoutePoint(columns, value);
            routeList.add(route);
        }
        return routeList;

    }

    public RoutePoint(JSONArray columns, JSONArray values) throws JSONException, ParseException {

        // The loop runs over the row's length. A row longer than columns makes getString throw
        // JSONException, and a shorter row leaves the later fields at their defaults.
        for (int j = 0; j < values.length(); j++) {
            String columnTitle = columns.getString(j);
            // The text None and JSON null both mean no value, and the field keeps its default
            // (null time, 0 for numbers, false for masked). For example, columns [time, latitude]
            // with row [None, 52.5] sets only latitude.
            if (values.get(j).equals("None") || values.get(j) == JSONObject.NULL) {

            } else {
                // Column names that match no branch are ignored.
                if (columnTitle.equals("time")) {
                    this.time = DateUtility.parseDatetimeString(values.getString(j));
                } else if (columnTitle.equals("longitude")) {
                    this.longitude = values.getDouble(j);
                } else if (columnTitle.equals("latitude")) {
                    this.latitude = values.getDouble(j);
                } else if (columnTitle.equals("altitude")) {
                    this.altitude = values.getDouble(j);
                } else if (columnTitle.equals("heartrate")) {
                    this.heartrate = values.getInt(j);
                } else if (columnTitle.equals("masked")) {
                    this.masked = values.getBoolean(j);
                } else if (columnTitle.equals("speed")) {
                    this.speed = values.getDouble(j);
                }
            }
        }
    }

    @Override
    public long getTime() {
        return this.time.getTime();
    }

    @Override
    public Location getLocation(){
        Location l = new Location(LocationManager.GPS_PROVIDER);
        // reset clears the Location's fields before they are filled from this point.
        l.reset();
        l.setProvider(LocationManager.GPS_PROVIDER);
        l.setLongitude(this.longitude);
        l.setLatitude(this.latitude);
        l.setAltitude(this.altitude);
        l.setTime(this.time.getTime());
        // speed is narrowed from double to float.
        l.setSpeed((float)this.speed);
        return l;
    }

    @Override
    public double getLatitude() {
        return latitude;
    }

    @Override
    public double getLongitude() {
        return longitude;
    }

    @Override
    public double getAltitude() {
        return this.altitude;
    }

    @Override
    public double getSpeed() {
        return this.speed;
    }

    @Override
    public boolean isMasked() {
        return masked;
    }
}
