/*
 * Stores a protocol buffer sensor data set in a byte blob column using its binary encoding, and
 * parses the bytes back on load.
 */
package de.melsanix.android.data.database.serializer;

import com.activeandroid.serializer.TypeSerializer;
import com.google.protobuf.InvalidProtocolBufferException;

import de.melsanix.android.mytracks.content.Sensor;

public class SensorDataToBlobSerializer extends TypeSerializer {

    @Override
    public Class<?> getDeserializedType() {
        return Sensor.SensorDataSet.class;
    }

    @Override
    public Class<?> getSerializedType() {
        return byte[].class;
    }

    @Override
    public Object serialize(Object data) {
        Sensor.SensorDataSet sensorData = (Sensor.SensorDataSet)data;
        return sensorData.toByteArray();
    }

    @Override
    public Object deserialize(Object data) {
        Sensor.SensorDataSet inflated;
        try {
            // Bytes that fail to parse yield the empty default instance rather than null, so an
            // unreadable blob reads back as an empty data set.
            inflated = Sensor.SensorDataSet.parseFrom((byte[])data);
        } catch (InvalidProtocolBufferException e) {
            inflated = Sensor.SensorDataSet.getDefaultInstance();
        }
        return inflated;
    }

}
