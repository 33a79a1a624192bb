/*
 * Defines a distinct byte id for each of seven value types, boolean through blob; the private
 * constructor keeps the class from being instantiated.
 */
package de.melsanix.android.mytracks.content;

/**
 * Content provider type ids.
 *
 */
public class ContentTypeIds {

  public static final byte BOOLEAN_TYPE_ID = 0;
  public static final byte LONG_TYPE_ID = 1;
  public static final byte INT_TYPE_ID = 2;
  public static final byte FLOAT_TYPE_ID = 3;
  public static final byte DOUBLE_TYPE_ID = 4;
  public static final byte STRING_TYPE_ID = 5;
  public static final byte BLOB_TYPE_ID = 6;

  private ContentTypeIds() {}
}
