/*
 * Holds the app's C2D_MESSAGE permission name as a constant.
 */
package de.melsanix.android;

public final class Manifest {
    public static final class permission {
        public static final String C2D_MESSAGE = "de.melsanix.android.permission.C2D_MESSAGE";
    }
}
