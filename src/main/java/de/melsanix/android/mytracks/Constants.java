package de.melsanix.android.mytracks;

/**
 * Constants used throughout the application.
 *
 */
public class Constants {

  // Settings name
  public static final String SETTINGS_NAME = "SettingsActivity";

  /**
   * Default account type used for Google accounts
   */
  public static final String ACCOUNT_TYPE = "com.google";

  /**
   * Maximum number of loaded waypoints points.
   */
  public static final int MAX_LOADED_WAYPOINTS_POINTS = 10000;

  /**
   * The private constructor prevents instantiation, since the class only holds static constants.
   */
  private Constants() {}
}
