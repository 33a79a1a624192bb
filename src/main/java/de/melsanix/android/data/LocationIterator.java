package de.melsanix.android.data;

import android.location.Location;

import java.util.Iterator;

/**
 * This interface is for iterating without autoboxing of primitive types.
 *
 */
public interface LocationIterator extends Iterator<Location> {

    /**
     * Iterator's next() returns a Location object, on which the user can't
     * query the location id (because a Location object doesn't have that
     * normally). Therefore this method is added here to make the location id
     * available.
     *
     * @return the location id of the item returned by the most recent call to
     *         next()
     */
    public long getLocationId();

    /**
     * Closes this iterator.
     */
    public void close();

}
