/*
 * Holds one segment between two track points and a color derived from a speed ratio, for drawing a
 * speed heat map.
 */
package de.melsanix.android.data.memory;

import android.graphics.Color;
import android.location.Location;

import de.melsanix.android.data.LocationModelInterface;

public class HeatMapPolylineItem {
    private Location locationFrom;
    private Location locationTo;
    private float[] hsv;

    public HeatMapPolylineItem(LocationModelInterface trackPointFrom, LocationModelInterface trackPointTo, double speedRatio){
        this.locationFrom = trackPointFrom.getLocation();
        this.locationTo = trackPointTo.getLocation();
        // hue runs from blue (slow) to red (fast)
        float h =  (float) (240.0 - (240.0*speedRatio));
        // Saturation and value are fixed at full, so only the hue varies between segments.
        this.hsv = new float[]{ h, 1.0f, 1.0f};
    }

    public Location getLocationFrom() {
        return locationFrom;
    }

    public Location getLocationTo() {
        return locationTo;
    }

    public int getLineColor(){
        return Color.HSVToColor( hsv );
    }


}
