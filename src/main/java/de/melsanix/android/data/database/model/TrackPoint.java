/*
 * Holds one stored location fix belonging to a Track and converts it back into an Android Location
 * for the statistics code.
 */
package de.melsanix.android.data.database.model;

import android.location.Location;
import android.location.LocationManager;

import com.activeandroid.annotation.Column;
import com.activeandroid.annotation.Table;

import de.melsanix.android.data.LocationModelInterface;
import de.melsanix.android.mytracks.content.Sensor;

import java.util.Date;

@Table(name = "trackpoint")
public class TrackPoint extends BaseModel implements LocationModelInterface {
    /**
     * Declared with cascading delete, so each point goes when its track row is deleted.
     */
    @Column(index = true, name = "track", onDelete = Column.ForeignKeyAction.CASCADE)
    public Track track;
    @Column(index = true, name = "time")
    public long time;
    @Column(index = true, name = "latitude")
    public double latitude;
    @Column(index = true, name = "longitude")
    public double longitude;
    @Column(name = "altitude")
    public double altitude;
    @Column(name = "accuracy")
    public float accuracy;
    @Column(name = "speed")
    public float speed;
    @Column(name = "bearing")
    public float bearing;

    @Column(name = "sensor", onDelete = Column.ForeignKeyAction.CASCADE)
    public Sensor.SensorDataSet sensor;


    @Override
    public long getTime() {

        return time;
    }

    /**
     * Builds a new GPS-provider Location from the columns. reset clears the object, which is why
     * the provider is set again before the other values are copied.
     */
    @Override
    public Location getLocation() {
        Location location = new Location(LocationManager.GPS_PROVIDER);

        location.reset();
        location.setProvider(LocationManager.GPS_PROVIDER);
        location.setLongitude(longitude);
        location.setLatitude(latitude);
        location.setAltitude(altitude);
        location.setTime(time);
        location.setAccuracy(accuracy);
        location.setSpeed(speed);
        location.setBearing(bearing);

        return location;
    }


    @Override
    public String toString() {
        // time holds the value from Location.getTime, in milliseconds since the epoch, which is
        // what Date takes.
        String rtn = "TrackPoint: (lat, lon, alt) = (" + this.latitude + ", " + this.longitude + ", " + this.altitude + ") at " + new Date(this.time);
        rtn = rtn + " extra (accuracy, speed, bearing) = (" + this.accuracy + ", " + this.speed + ", " + bearing + ")";

        return rtn;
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
        return altitude;
    }

    @Override
    public double getSpeed() {
        return speed;
    }

    /**
     * Stored points are never reported as masked.
     */
    @Override
    public boolean isMasked() {
        return false;
    }
}
