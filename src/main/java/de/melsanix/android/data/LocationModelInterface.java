/*
 * Getter-only view of a recorded point: Location, time, coordinates, speed, altitude and a masked
 * flag.
 */
package de.melsanix.android.data;

import android.location.Location;

public interface LocationModelInterface {

	public Location getLocation();

	public long getTime();

	public double getLatitude();

	public double getLongitude();

	public boolean isMasked();

	public double getSpeed();
	
	public double getAltitude();

}
