package de.melsanix.android.util;

/**
 * Utility class to help with parsing of numbers
 *
 */
public class NumberUtility {

    /**
     * Parse a string into an long and return the default value if the string was null
     * @param longString to be parsed
     * @param defaultValue to be used if the string could not be parsed
     * @return the parsed value; if the string could not be parsed, the default value
     */
    public static Long parseLong(String longString, long defaultValue) {
        // The result is boxed but never null. Null input, non-numeric text such as "12a", or a
        // value outside the long range all give defaultValue.
        Long value;
        if (null == longString) {
            value = defaultValue;
        } else {
            try {
                value = Long.parseLong(longString);
            } catch (NumberFormatException e) {
                value = defaultValue;
            }
        }
        return value;
    }

    /**
     * Parse a string into an integer and return the default value if the string was null
     * @param integerString to be parsed
     * @param defaultValue to be used if the string could not be parsed
     * @return the parsed value; if the string could not be parsed, the default value
     */
    public static Integer parseInteger(String integerString, int defaultValue) {
        Integer value;
        if (null == integerString) {
            value = defaultValue;
        } else {
            try{
                // parseInt rejects surrounding whitespace and values outside the int range, e.g.
                // "2147483648". Both fall back to defaultValue.
                value	= Integer.parseInt(integerString);
            } catch (NumberFormatException e) {
                value = defaultValue;
            }
        }
        return value;
    }
}
