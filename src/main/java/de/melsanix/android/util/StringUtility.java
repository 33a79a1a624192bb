package de.melsanix.android.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.text.SpannableString;
import android.text.style.RelativeSizeSpan;
import android.util.Log;

import de.melsanix.android.R;
import de.melsanix.android.data.database.model.SportsType;
import de.melsanix.android.mytracks.util.StringUtils;

import java.util.HashSet;
import java.util.Set;

/**
 * This class include method to work with string.
 * 
 */
public class StringUtility extends StringUtils {
	
	private static final String TAG = StringUtility.class.getSimpleName();
	
	/**
	 * This method will return the service name to be displayed given, service name 
	 * @param serviceName name of the service to use
	 * @return string with name of the service to display
	 */
	public static String getServiceDisplayName(Context ctx, String serviceName) {
		// serviceName must not be null. Matching is case sensitive, and any unlisted name falls
		// through to the generic title.
		if (serviceName.equals("facebook")) {
			return ctx.getString(R.string.settings_social_facebook_title);
		} else if (serviceName.equals("yahoojp")) {
			return ctx.getString(R.string.settings_social_yahoojp_title);
		} else if (serviceName.equals("twitter")) {
			return ctx.getString(R.string.settings_social_twitter_title);
		} else if (serviceName.equals("instagram")) {
			return ctx.getString(R.string.settings_social_instagram_title);
		} else if (serviceName.equals("runkeeper")) {
			return ctx.getString(R.string.settings_social_runkeeper_title);
		} else if (serviceName.equals("strava")) {
			return ctx.getString(R.string.settings_social_strava_title);
		} else {
			return ctx.getString(R.string.settings_social_generic_title);
		}
	}
	
	public static String getApkVersion(Context ctx) {
	    PackageInfo pInfo;
	    String version = "";
        try {
            // If the lookup fails, "" is returned. versionName can itself be null when the
            // manifest declares no version.
            pInfo = ctx.getPackageManager().getPackageInfo(ctx.getPackageName(), PackageManager.GET_META_DATA);
            version = pInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            Log.w(TAG, "Failed to get version info.", e);
        }
        return version;
	}


	public static String createPrivacyString(boolean friends, boolean world) {
		String privacyString;
		
		// world takes precedence over friends: (true, false) and (true, true) both give
		// "everyone". Only when both are false is the result "only_me".
		if (world) {
			privacyString	= "everyone";				
		} else if (friends) {
			privacyString	= "followers";
		} else {
			privacyString	= "only_me";
		}

		return privacyString;
	}

	public static String createToShareString(boolean facebook, boolean twitter) {
		String toShareString	= "";
			
		if (facebook) {
			toShareString	+= "facebook";
		}
		
		if (twitter) {
			// A comma goes only between two names: both true gives "facebook,twitter", neither
			// gives "".
			toShareString	+= (toShareString.isEmpty() ? "" : ",")  + "twitter";
		}
		
		return toShareString;
	}
	
	/**
	 * Returns a sports type string
	 * @param sports type
	 * @return the sports type string
	 */
	public static String getSportsTypeString(SportsType type) {
		// A type named "run" becomes "FREE RUN". toUpperCase uses the default locale, so in a
		// Turkish locale "i" becomes a dotted capital.
		return (null != type) ? String.format("FREE %s", type.name.toUpperCase()) : "";
	}

	/**
	 * Returns a sports type string
	 * @param sports type (uses as default name if needed)
	 * @return the sports type string
	 */
	public static String getSportsTypeString(String type) {
		return (null != type) ? String.format("FREE %s", type.toUpperCase()) : "";
	}

	/**
	 * Creates an string from the array of strings by appending them separated with space character
	 * @param stringArray string array
	 * @return string 
	 */
	public static String getStringFromArray(String[] stringArray) {
		// Every element, the first included, is preceded by a space, and nulls become "-": {"a",
		// null} gives " a -".
		String output	= "";
		
		for(String str : stringArray) {
			str	= str == null ? "-" : str;
			output	+= " " + str;
		}
		return output;
	}
	
	public static String getDistanceUnit(boolean metricUnits) {
		return metricUnits ? "km" : "mi";
	}
	
	public static String getElevationUnit(boolean metricUnits) {
		return metricUnits ? "m" : "ft";
	}
	
	public static String getCadenceUnit(boolean metricUnits) {
		return "rpm";
	}
	
	public static String getPowerUnit(boolean metricUnits) {
		return "W";
	}
	
	/**
	 * Masking with 0xFFFFFF drops the alpha byte, so 0xFFFF0000 is written as "0xFF0000". width,
	 * height, mapType and routeData are appended without escaping.
	 */
	public static String getEncodedRouteUrl(Context ctx, int width, int height, String mapType, String routeData) {
		// http://maps.google.com/maps/api/staticmap?sensor=false&size=200x200&maptype=satellite&path=weight:5|color:0xFF0000|enc:gqpkFg`xmX~LlFbClA`~JpEzrBxBdzA
		String color1	= String.format("0x%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.red)));
		String color2	= String.format("0x%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.application_background_darkest_dark)));
		String color3	= String.format("0x%06X", (0xFFFFFF & ctx.getResources().getColor(R.color.application_background_darkest_light)));
        
		String url	=  "http://maps.google.com/maps/api/staticmap?sensor=false" + 
						"&size=" + width + "x" + height +
						"&maptype=" + mapType + 
						"&path=weight:5|color:" + color1 + "|enc:" + routeData;

		// Add API key
		url 	+="&key="+ctx.getResources().getString(R.string.gmap_key);

		url = url.replace("|", "%7C");

		return url;
	}

    private static void removeSpans( SpannableString spannableStr ) {
        // Only RelativeSizeSpan instances copied from cs are removed, so repeated calls do not
        // stack size changes. Other span types stay.
        RelativeSizeSpan[] spansToRemove = spannableStr.getSpans( 0, spannableStr.length(), RelativeSizeSpan.class);
        for( int i = 0; i < spansToRemove.length; i++ ){
            spannableStr.removeSpan( spansToRemove[i] );
        }
    }
    public static SpannableString resizeJapaneseText(final CharSequence cs, final int japaneseCheckLimit) {
        long start = System.currentTimeMillis();
        SpannableString spannableStr = new SpannableString(cs);
        removeSpans(spannableStr);

        // Strings longer than japaneseCheckLimit come back unscaled, but their earlier size spans
        // have already been removed.
        if (spannableStr.length() > japaneseCheckLimit) {
            // Don't bother resizing long strings
            Log.d(TAG, "resizeJapaneseText took : " + (System.currentTimeMillis() - start) + " milliseconds.");
            return spannableStr;
        }

        String text = cs.toString();
        char[] sample = text.toCharArray();
        int utfStart = -1;
        for (int i = 0; i < sample.length; ++i) {
            Character character = sample[i];
            // Each char is classified on its own. Characters outside the BMP arrive as surrogate
            // halves and never match these blocks.
            if (japaneseUnicodeBlocks.contains(Character.UnicodeBlock.of(character))) {
                // We are in a utf block -- mark where it starts
                if (utfStart == -1) {
                    utfStart = i;
                }
            } else {
                // If we were in a utf block -- set the span and end the utf block
                if (utfStart != -1) {
                    // Each maximal run of matching characters gets one 88% span with an exclusive
                    // end. For "ab日本c" the span covers indices 2 to 4.
                    spannableStr.setSpan(new RelativeSizeSpan(ConstUtility.JAPANESE_FONT_RATIO), utfStart, i, 0);
                    utfStart = -1;
                }
            }
        }

        // If we go back to the end and didn't reach the end of the string -- terminate it
        if (utfStart != -1) {
            // This closes a run that reaches the end of the text, which the loop never closes
            // itself.
            spannableStr.setSpan(new RelativeSizeSpan(ConstUtility.JAPANESE_FONT_RATIO), utfStart, sample.length, 0);
        }
        Log.d(TAG, "resizeJapaneseText took : " + (System.currentTimeMillis() - start) + " milliseconds.");
        return spannableStr;
    }

    /**
     * A set of unicode blocks that will be checked to see if a string include Japanese characters. This
     * currently checks for Hiragana, Katakana, and Kanji (shared vocab with Chinese)
     */
    public static Set<Character.UnicodeBlock> japaneseUnicodeBlocks = new HashSet<Character.UnicodeBlock>() {{
        // The set is public and mutable and is shared by both methods. The ideograph block is not
        // Japanese-only, so Chinese text also matches.
        add(Character.UnicodeBlock.HIRAGANA);
        add(Character.UnicodeBlock.KATAKANA);
        add(Character.UnicodeBlock.CJK_UNIFIED_IDEOGRAPHS);
    }};

    /**
     * Only the first japaneseCheckLimit characters are examined. A zero or negative limit always
     * gives false.
     */
    public static boolean containsJapanese(CharSequence text, int japaneseCheckLimit) {
        // Only check the first japaneseCheckLimit characters for performance reasons
        int endIdx = Math.min(text.length(), japaneseCheckLimit);
        for (int i = 0; i < endIdx; ++i) {
            Character character = text.charAt(i);
            if (japaneseUnicodeBlocks.contains(Character.UnicodeBlock.of(character))) {
                return true;
            }
        }
        return false;
    }

    /**
     * The result is {value, unit}. For NaN or infinite input the unit slot stays null.
     */
    public static String[] formatDistanceSingleDecimal(Context context, double meters, boolean metricUnits) {
        String[] params = new String[2];
        if (Double.isNaN(meters) || Double.isInfinite(meters)) {
            // Nan or Infinite value - produce the unknown value string
            params[0] = context.getString(R.string.value_unknown);
        } else if (metricUnits) {
            // Metric output switches to kilometres above 500 m, so 1500 m shows as 1.5 km. Exactly
            // 500 m stays in metres.
            if (meters > 500) {
                params[0] = context.getString(R.string.value_float_kilometer_single, meters * 0.001);
                params[1] =  context.getString(R.string.unit_kilometer);
            } else {
                params[0] = context.getString(R.string.value_float_meter, meters);
                params[1] = context.getString(R.string.unit_meter);
            }
        } else {
            // 0.000621371192 miles per metre puts the switch at about 804.7 m. Below that,
            // 3.28083989376 feet per metre turns 100 m into about 328.08 ft.
            if (meters * 0.000621371192 > .5) {
                params[0] = context.getString(R.string.value_float_mile_single, meters * 0.000621371192);
                params[1] = context.getString(R.string.unit_mile);
            } else {
                params[0] = context.getString(R.string.value_float_feet, meters * 3.28083989376);
                params[1] = context.getString(R.string.unit_feet);
            }
        }
        return params;
    }
}
