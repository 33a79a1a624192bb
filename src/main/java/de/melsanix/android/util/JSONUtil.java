package de.melsanix.android.util;

import android.util.Log;

import java.text.ParseException;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSONUtil - Utility functions to parse JSON data elements.
 *
 */
public class JSONUtil {

    // Log tag
    public static final String TAG = JSONUtil.class.getSimpleName();

    /**
     * Method for obtaining a JSONObject embedded in a <code>jsonObject</code> under a <code>key</code>
     * @param jsonObject JSON data
     * @param key key of the embedded jsonObject
     * @param required if true throw an exception if key not found in jsonObject
     * @return JSONObject obtained under <code>key</code> or null
     * @throws JSONException
     */
    public static JSONObject getJSONObject(JSONObject jsonObject, final String key, boolean required) throws JSONException {
        // Every getter in this class follows the same rules. When required is true, a null object,
        // a missing key or a value of the wrong type raises JSONException. When required is false,
        // a null object, a missing key or a JSON null yields the default, because checkKey only
        // tests presence. A present value of the wrong type still throws in both modes.
        try {
            if(required && (jsonObject != null)) {
                // org.json's getJSONObject throws if the key is absent or its value is not an
                // object, so no null is ever returned on this branch.
                return jsonObject.getJSONObject(key);
            } else if (required) {
                throw new JSONException("Input JSON was null for key " + key);
            } else {
                // checkKey is false for a null jsonObject, so it is never dereferenced here when
                // null.
                return checkKey(jsonObject, key) ? jsonObject.getJSONObject(key) : null;
            }
        } catch (JSONException je) {
            Log.e(TAG, "JSON Exception parsing key: " + key + ". Error : " + je.getMessage());
            // The same exception is rethrown after logging, so callers see the original message
            // and stack.
            throw je;
        }
    }

    /**
     * Method for obtaining a int type element from a JSON object
     * @param jsonObject JSON data
     * @param key key of the embedded int or null
     * @param required if true throw an exception if key not found in jsonObject
     * @param defaultValue default value for when <code>required</code> is false
     * @return int value indexed under key
     * @throws JSONException
     */
    public static int getInt(JSONObject jsonObject, final String key, boolean required, int defaultValue) throws JSONException {
        try {
            if(required && (jsonObject != null)) {
                // org.json coerces numbers and numeric strings to int, so 3.9 becomes 3 and "7"
                // becomes 7 rather than failing.
                return jsonObject.getInt(key);
            } else if (required) {
                throw new JSONException("Input JSON was null for key " + key);
            } else {
                return checkKey(jsonObject, key) ? jsonObject.getInt(key) : defaultValue;
            }
        } catch (JSONException je) {
            Log.e(TAG, "JSON Exception parsing key: " + key + ". Error : " + je.getMessage());
            throw je;
        }
    }

    /**
     * Method for obtaining a double type element from a JSON object
     * @param jsonObject JSON data
     * @param key key of the embedded double or null
     * @param required if true throw an exception if key not found in jsonObject
     * @param defaultValue default value for when <code>required</code> is false
     * @return double value indexed under key
     * @throws JSONException
     */
    public static double getDouble(JSONObject jsonObject, final String key, boolean required, double defaultValue) throws JSONException {
        try {
            if(required && (jsonObject != null)) {
                return jsonObject.getDouble(key);
            } else if (required) {
                throw new JSONException("Input JSON was null for key " + key);
            } else {
                return checkKey(jsonObject, key) ? jsonObject.getDouble(key) : defaultValue;
            }
        } catch (JSONException je) {
            Log.e(TAG, "JSON Exception parsing key: " + key + ". Error : " + je.getMessage());
            throw je;
        }
    }

    /**
     * Method for obtaining a String type element from a JSON object
     * @param jsonObject JSON data
     * @param key key of the embedded string or null
     * @param required if true throw an exception if key not found in jsonObject
     * @param defaultValue default value for when <code>required</code> is false
     * @return string value indexed under key
     * @throws JSONException
     */
    public static String getString(JSONObject jsonObject, final String key, boolean required, String defaultValue) throws JSONException {
        try {
            if(required && (jsonObject != null)) {
                // getString coerces non-string values to text, so a number 5 comes back as "5".
                return jsonObject.getString(key);
            } else if (required) { // Should throw an exception
                throw new JSONException("Input JSON was null for key " + key);
            } else {
                return checkKey(jsonObject, key) ? jsonObject.getString(key) : defaultValue;
            }
        } catch (JSONException je) {
            Log.e(TAG, "JSON Exception parsing key: " + key + ". Error : " + je.getMessage());
            throw je;
        }
    }

    /**
     * Method for obtaining a boolean  type element from a JSON object
     * @param jsonObject JSON data
     * @param key key of the embedded boolean or null
     * @param required if true throw an exception if key not found in jsonObject
     * @param defaultValue default value for when <code>required</code> is false
     * @return boolean value indexed under key
     * @throws JSONException
     */
    public static boolean getBoolean(JSONObject jsonObject, final String key, boolean required, boolean defaultValue) throws JSONException {
        try {
            if(required && (jsonObject != null)) {
                return jsonObject.getBoolean(key);
            } else if (required) {
                throw new JSONException("Input JSON was null for key " + key);
            } else {
                return checkKey(jsonObject, key) ? jsonObject.getBoolean(key) : defaultValue;
            }
        } catch (JSONException je) {
            Log.e(TAG, "JSON Exception parsing key: " + key + ". Error : " + je.getMessage());
            throw je;
        }
    }

    /**
     * Method for searching and returning a JSONArray (a list) obtained from a key
     * @param jsonObject JSON data
     * @param key key of the embedded jsonArray
     * @param required if true throw an exception if key not found in jsonObject
     * @return JSONArray indexed under key or null
     * @throws JSONException
     */
    public static JSONArray getJSONArray(JSONObject jsonObject, final String key, boolean required) throws JSONException {
        try {
            if(required && (jsonObject != null)) {
                return jsonObject.getJSONArray(key);
            } else if (required) {
                throw new JSONException("Input JSON was null for key " + key);
            } else {
                return checkKey(jsonObject, key) ? jsonObject.getJSONArray(key) : null;
            }
        } catch (JSONException je) {
            Log.e(TAG, "JSON Exception parsing key: " + key + ". Error : " + je.getMessage());
            throw je;
        }
    }

    /**
     * Method for obtaining a Date-Time type element from a JSON object
     * @param jsonObject JSON data
     * @param key key of the embedded date string or null
     * @param required if true throw an exception if key not found in jsonObject
     * @param defaultValue default value for when <code>required</code> is false
     * @return date value indexed under key
     * @throws JSONException
     * @throws ParseException
     */
    public static Date getDateTime(JSONObject jsonObject, final String key, boolean required, Date defaultValue) throws JSONException, ParseException {
        try {
            // Here "" means "no value". In the optional branch, an absent key, a JSON null or a
            // literal "" all return defaultValue. In the required branch a missing key already
            // throws inside getString, and whatever string is present goes straight to the parser.
            String dateString = getString(jsonObject, key, required, "");
            if (required) {
                return DateUtility.parseDatetimeString(dateString);
            } else {
                // A malformed date string is not replaced by defaultValue; its ParseException is
                // logged and rethrown.
                return !dateString.isEmpty() ? DateUtility.parseDatetimeString(dateString) : defaultValue;
            }
        } catch (JSONException je) {
            Log.e(TAG, "JSON Exception parsing key: " + key + ". Error : " + je.getMessage());
            throw je;
        } catch (ParseException pe) {
            Log.e(TAG, "Parse Exception parsing key: " + key + ". Error : " + pe.getMessage());
            throw pe;
        }
    }

    /**
     * Method for obtaining a Date type element from a JSON object
     * @param jsonObject JSON data
     * @param key key of the embedded date string or null
     * @param required if true throw an exception if key not found in jsonObject
     * @param defaultValue default value for when <code>required</code> is false
     * @return date value indexed under key
     * @throws JSONException
     * @throws ParseException
     */
    public static Date getDate(JSONObject jsonObject, final String key, boolean required, Date defaultValue) throws JSONException, ParseException {
        try {
            String dateString = getString(jsonObject, key, required, "");
            if (required) {
                return DateUtility.parseDateString(dateString);
            } else {
                return !dateString.isEmpty() ? DateUtility.parseDateString(dateString) : defaultValue;
            }
        } catch (JSONException je) {
            Log.e(TAG, "JSON Exception parsing key: " + key + ". Error : " + je.getMessage());
            throw je;
        } catch (ParseException pe) {
            Log.e(TAG, "Parse Exception parsing key: " + key + ". Error : " + pe.getMessage());
            throw pe;
        }
    }

    /**
     * Method for checking if a particular key is available within the JSON object
     * @param jsonObject JSON object
     * @param key key string
     * @return true if successful false otherwise
     */
    public static boolean checkKey(JSONObject jsonObject, final String key) {
        // has() is true for a key holding JSON null, so isNull is needed to treat an explicit null
        // like an absent key. A null object gives false without being dereferenced.
        return ((jsonObject != null) && jsonObject.has(key) && !jsonObject.isNull(key));
    }
}
