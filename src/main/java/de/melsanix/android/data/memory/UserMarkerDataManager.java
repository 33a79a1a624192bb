/*
 * Keeps the data shown for each user's map marker and finds markers again from users. The map is
 * created on the first store, and clear both removes the markers from the Google map and forgets
 * them.
 */
package de.melsanix.android.data.memory;

import com.google.android.gms.maps.model.Marker;

import de.melsanix.android.data.database.model.User;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class UserMarkerDataManager {

    /**
     * Null until the first setUserMarkerData call, and lookups return null until then.
     * ConcurrentHashMap rejects null keys and values.
     */
    private Map<Marker, UserMarkerData> markerDataHashMap;

    public UserMarkerData getUserMarkerData(Marker m){
        return this.markerDataHashMap==null ? null : this.markerDataHashMap.get(m);
    }

    /**
     * Scans every entry. If several markers share the user id, the last one visited is returned,
     * and the iteration order is unspecified.
     */
    public Marker getUserMarker(User user){
        Marker m = null;
        if(this.markerDataHashMap!=null && user!=null){
            int targetUserId = user.userId;
            for( Map.Entry<Marker, UserMarkerData> entry : this.markerDataHashMap.entrySet() ) {
                    if( entry.getValue().getUser().userId ==  targetUserId ){
                        m = entry.getKey();
                    }
            }
        }
        return m;
    }

    public Marker getUserMarker(UserMarkerData ud){
        // Looks up by the user held in the data rather than by the data object, so a different
        // UserMarkerData for the same user finds the same marker.
        return ud==null ? null : getUserMarker(ud.getUser());
    }


    /**
     * Stores the data for the marker, replacing any existing entry for it.
     */

    public void setUserMarkerData(Marker m, UserMarkerData ud){

        if(this.markerDataHashMap==null){
            this.markerDataHashMap = new ConcurrentHashMap<Marker, UserMarkerData>();
        }

        if(this.markerDataHashMap.containsKey(m)){
            this.markerDataHashMap.remove(m);
        }

        this.markerDataHashMap.put(m, ud);
    }

    public void clear() {
        if(this.markerDataHashMap!=null){
            // Each marker is removed from the map it is drawn on before the entries are dropped,
            // so callers need no separate removal step.
            for(Marker m : this.markerDataHashMap.keySet()){
                m.remove();
            }

            this.markerDataHashMap.clear();
        }

    }
}
