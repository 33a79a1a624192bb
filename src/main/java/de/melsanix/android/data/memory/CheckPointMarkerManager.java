/*
 * Maps Google Maps markers to the course checkpoints they show, so a tapped marker can be resolved
 * back to its checkpoint.
 */
package de.melsanix.android.data.memory;

import com.google.android.gms.maps.model.Marker;

import de.melsanix.android.data.database.model.SportsEventCourseCheckPoint;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class CheckPointMarkerManager  {

    /**
     * Created lazily on the first setCheckPointMarker call, and until then every lookup returns
     * null. ConcurrentHashMap rejects null keys and values, so both arguments of
     * setCheckPointMarker must be non-null.
     */
    private Map<Marker, SportsEventCourseCheckPoint> checkPointMarkers;
    public SportsEventCourseCheckPoint getCheckPoint(Marker m){
        return checkPointMarkers==null ? null : checkPointMarkers.get(m);
    }
    public void setCheckPointMarker(Marker m, SportsEventCourseCheckPoint s){
        if(checkPointMarkers==null){
            checkPointMarkers = new ConcurrentHashMap<Marker, SportsEventCourseCheckPoint>();
        }
        checkPointMarkers.put(m, s);
    }

}
