/*
 * Stores a Waypoint.WaypointType as its ordinal number and restores it by index, passing null
 * through.
 */
package de.melsanix.android.data.database.serializer;

import com.activeandroid.serializer.TypeSerializer;

import de.melsanix.android.data.database.model.Waypoint;

public class WaypointTypeSerializer extends TypeSerializer {

    @Override
    public Class<?> getDeserializedType() {
        return Waypoint.WaypointType.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return Long.class;
    }

    @Override
    public Object serialize(Object data) {
        return (data == null)? null : ((Waypoint.WaypointType)data).ordinal();
    }

    @Override
    public Object deserialize(Object data) {
        // With the current order, 0 is WAYPOINT, 1 STATISTICS and 2 AUTOLAP; reordering the enum
        // changes how stored rows read.
        return (data == null)? null : Waypoint.WaypointType.values()[((Long)data).intValue()];
    }
}
