/*
 * Gathers static helpers used across the app: date shifting and formatting against the device's
 * default time zone, hashing and text trimming, Android device, package and location lookups,
 * alert dialog builders, JSON-to-Properties copying, calendar differences, great-circle distance,
 * and number and primitive/wrapper type mapping. Most methods stand alone.
 * getLocalizedDate(String) parses and then shifts. getAgeInYearsByBirthdate delegates to
 * getCalendarDifference. The version methods look up PackageInfo through getVersionName.
 * calculateDistance takes arrays in the {latitude, longitude} layout getLocation returns. Shared
 * state is limited to the static formatters, the compiled e-mail pattern and one lazily built type
 * map.
 */
package dk.tallazo.coop.generic.core.rlz;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.provider.Settings;

import dk.tallazo.android.core.LogWrapper;

import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONException;
import org.json.JSONObject;

public class Utils {

    private static final String LOG_TAG = Utils.class.getSimpleName();
    /**
     * Parses the API's date strings; no zone is set on the formatter, so text is read in the
     * device's default time zone.
     */
    private static final SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
    /**
     * Output has no year: day 5 of month 3 at 14:30 prints as 05/03 14:30.
     */
    private static final SimpleDateFormat dateFormatLong = new SimpleDateFormat("dd/MM HH:mm");
    public static final String EMULATOR_DEVICEID = "emulator-device2";
    /**
     * matches() in validateEmail requires the whole string to fit: a local part of letters,
     * digits, '-', '_' or '.', then '@', then dot-separated labels, ending in 1 to 4 lowercase
     * letters, so an all-uppercase ending fails.
     */
    private static final Pattern emailPattern = Pattern.compile("[a-zA-Z\\-_\\.0-9]+@([a-zA-Z0-9\\-]+\\.)+[a-z]{1,4}");
    public static final int[] EMPTY_INT_ARRAY = new int[0];
    public static final double EARTH_MEAN_RADIUS_METERS = 6371000; // in meters
    /**
     * Fields must run from smallest to largest unit, because getCalendarDifference carries each
     * borrow into the next entry; this set counts days within the month.
     */
    public static int[] CAL_NORMAL_DIFF_FIELDS = new int[] {
        Calendar.SECOND,
        Calendar.MINUTE,
        Calendar.HOUR_OF_DAY,
        Calendar.DAY_OF_MONTH,
        Calendar.MONTH,
        Calendar.YEAR
    };
    /**
     * Same order rule; DAY_OF_YEAR replaces day and month, so the year only counts once the later
     * day-of-year reaches the earlier one; getAgeInYearsByBirthdate uses this set.
     */
    public static int[] CAL_DAYS_DIFF_FIELDS = new int[] {
            Calendar.SECOND,
            Calendar.MINUTE,
            Calendar.HOUR_OF_DAY,
            Calendar.DAY_OF_YEAR,
            Calendar.YEAR
    };
    /**
     * Built on first use by getPrimitive2boxTypeMap and read only through boxType and unboxType.
     */
    private static BidirHashMap<Class<?>, Class<?>> primitive2boxTypeMap;
    
    /**
     * Throws ParseException when the text does not fit yyyy-MM-dd HH:mm:ss.
     */
    public static Date getLocalizedDate(String date) throws ParseException {
        //api has zoned date
        return Utils.getLocalizedDate(Utils.dateFormat.parse(date));
    }
       
    public static Date getLocalizedDate(Date startTime) {
        // Uses the offset in effect at startTime. With UTC+2 (7200000 ms), 10:00 becomes 12:00.
        int offset = TimeZone.getDefault().getOffset(startTime.getTime());
        return new Date(startTime.getTime() + offset);        
    }
    
    /**
     * Inverse of getLocalizedDate: subtracts the offset in effect at the given instant, so 12:00
     * under UTC+2 gives back 10:00.
     */
    public static Date getUTCDateByLocalized(Date localizedDate) {
        int offset = TimeZone.getDefault().getOffset(localizedDate.getTime());
        return new Date(localizedDate.getTime() - offset);
    }
    
    /**
     * Subtracts the current offset, then getLocalizedDate adds the offset at the shifted instant;
     * the two match unless a daylight-saving change falls between them, so the result is normally
     * the current time.
     */
    public static Date getLocalizedNowDate() {
        return Utils.getLocalizedDate(new Date(System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis())));        
    }
    
    /**
     * Shifts the current instant back by the current offset, e.g. 2 hours earlier under UTC+2, the
     * same shift getUTCDateByLocalized applies.
     */
    public static Date getNowDateInUTC() {
    	return new Date(System.currentTimeMillis() - TimeZone.getDefault().getOffset(System.currentTimeMillis()));
    }
    
    /**
     * Treats the long as epoch milliseconds.
     */
    public static String getFormattedDate(long date) {
        return Utils.getFormattedDate(new Date(date));
    }
    
    public static String getFormattedDate(Date date) {
        return dateFormatLong.format(date);
    }
    /**
     * Hashes the bytes of input in the platform default charset; null comes back only when MD5 is
     * unavailable, and a null input throws NullPointerException.
     */
    public static String getMd5Hash(String input) {
        String md5Hex = null;
        try {
            MessageDigest md = MessageDigest.getInstance("MD5");
            byte[] messageDigest = md.digest(input.getBytes());
            // Signum 1 keeps the value non-negative; toString(16) drops leading zeros, so a digest
            // whose first byte is 0x0a prints 31 digits and the loop pads it back to 32.
            BigInteger number = new BigInteger(1, messageDigest);
            md5Hex = number.toString(16);
            while (md5Hex.length() < 32) {
                md5Hex = "0" + md5Hex;
            }
        } catch (NoSuchAlgorithmException e) {
            //MD5 unavailable, null is returned
        }
        return md5Hex;
    }
    /**
     * Null or blank input gives an empty string and a single part gives the trimmed name;
     * otherwise the result is the first character, ". " and the last part, so "ab cd ef" becomes
     * "a. ef".
     */
    public static String shortName(String name) {
        String shortName = "";
        
        if (name != null) {
                    name = name.trim();
                    // Splits on single spaces, so runs of spaces make empty middle parts; they do
                    // no harm because only the first and last parts are read.
                    String[] namePart = name.split(" ");
                    shortName = namePart.length > 1 ? namePart[0].charAt(0) + ". " + namePart[namePart.length - 1] : name;        
        }
        return shortName;
    }
    
    /**
     * Any value other than exactly "male", including null or other casing, selects
     * femaleResourceId.
     */
    public static String getGender(Context ctx, String gender, int maleResourceId, int femaleResourceId) {
        
        Resources resources = ctx.getResources();
        return "male".equals(gender) ? resources.getString(maleResourceId) : resources.getString(femaleResourceId);
    }

    /**
     * Falls back to EMULATOR_DEVICEID when ANDROID_ID is null or empty, so the result is never
     * empty.
     */
    public static String getDeviceId(Context ctx) {
        String id = Settings.Secure.getString(ctx.getContentResolver(), android.provider.Settings.Secure.ANDROID_ID);
        if (id == null || id.length() <= 0) {
                id = EMULATOR_DEVICEID;
        }
        return id;
    }
    
    /**
     * Returns the package name, not a version string; both version lookups pass it to
     * getPackageInfo.
     */
    public static String getVersionName(Context ctx) {
        return ctx.getPackageName();
    }
    
    /**
     * Reads versionCode of the app's own package; NameNotFoundException reaches the caller, unlike
     * getVersionNumberForMpx.
     */
    public static int getVersionNumber(Context ctx) throws PackageManager.NameNotFoundException {
        int result = 0;
        String pkg = Utils.getVersionName(ctx);
        PackageManager pm = ctx.getPackageManager();            
        PackageInfo pi = pm.getPackageInfo(pkg, 0);
        result=pi.versionCode;
        return result;
    }
    
    /**
     * Version number for MPX, readable but not uniquely identifiable number
     * Returns empty string if unable to obtain Version number
     */
    public static String getVersionNumberForMpx(Context ctx) {
        String result = "";
        try {
            String pkg = Utils.getVersionName(ctx);
            PackageManager pm = ctx.getPackageManager();            
            PackageInfo pi = pm.getPackageInfo(pkg, 0);
            // versionName is the readable string, not the numeric versionCode.
            result=pi.versionName;
        } catch (PackageManager.NameNotFoundException e) {
        }
        return result;
    }
    
    public static boolean validateEmail(final String email) {
        Matcher matcher = emailPattern.matcher(email);
       return matcher.matches();
      }

    /**
     * Builds but does not show the dialog; OK starts intent from the given activity, while Cancel
     * only lets the button dismiss the dialog.
     */
    public static Dialog updateDialog(final Activity ctx, String message, final Intent intent) {
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        return builder.setIcon(android.R.drawable.ic_dialog_alert)
        .setTitle(android.R.string.dialog_alert_title)
        .setMessage(message)
        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
                ctx.startActivity(intent);
            }
        }).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(DialogInterface dialog, int whichButton) {
            }
        }).create();
    }
    
    /**
     * Logs, then returns an unshown dialog whose literal "OK" button does nothing beyond the
     * automatic dismiss.
     */
    public static Dialog handleError(final Activity ctx, String title, String errorMessage) {
        LogWrapper.i(LOG_TAG, "Start handleError");
        AlertDialog.Builder builder = new AlertDialog.Builder(ctx);
        return builder.setIcon(android.R.drawable.ic_dialog_alert)
            .setTitle(title)
            .setMessage(errorMessage)
            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                
                @Override
                public void onClick(DialogInterface dialog, int whichButton) {
                }
            }
            ).create();
    }
    /**
     * Follows address key by key from jObj: an empty address returns jObj, and a missing key
     * throws JSONException from get. Reaching a non-object before the keys run out throws with the
     * previous key, so {"a","b"} where "a" holds a string fails with "a" in the message.
     */
    @Deprecated
    public static Object getJSONValueAtAddress(JSONObject jObj, String[] address) throws JSONException {
        JSONObject theObject = jObj;
        Object o = theObject;
        for (int i = 0; i < address.length; i++) {
            if (o instanceof JSONObject) {   
                o = ((JSONObject)o).get(address[i]);
            } else {
                Utils.throwJSONExceptionForUnexpectedObjectType(o, address[i - 1]);
            }
        }
        return o;
    }
    /**
     * Puts all children of given jsonobject into given Properties. 
     * Children with a null value are not added.
     * @param jObj - object with children to put
     * @param props - properties to put children in
     */
    public static void putChildrenIntoProperties(JSONObject jObj, Properties props) {
        Utils.putChildrenIntoProperties(jObj, props, false);
    }
    
    /**
     * Copies each top-level key with a non-null value into a map sized to the key count, then
     * hands the whole map to props in a single putMap call along with persist.
     */
    public static void putChildrenIntoProperties(JSONObject jObj, Properties props, boolean persist) {
        HashMap<String, Object> theMap = new HashMap<String, Object>(jObj.length());
        for (@SuppressWarnings("unchecked") Iterator<?> keys = jObj.keys(); keys.hasNext();) {
            String key = keys.next().toString();
            Object value = jObj.opt(key);
            LogWrapper.d(LOG_TAG, "Obtained pair [" + key + " : " + value + "]");
            // Explicit JSON nulls come back from opt as JSONObject.NULL, not null, so both checks
            // are needed to drop them.
            if (value != null && value != JSONObject.NULL) {
                theMap.put(key, value);
            }
        }
        LogWrapper.d(LOG_TAG, "Putting into properties: " + props.getName());
        props.putMap(theMap, persist);
        
    }
    /**
     * Always throws; o must be non-null because its class goes into the message.
     */
    @Deprecated
	public static void throwJSONExceptionForUnexpectedObjectType(
			Object o, String key) throws JSONException {
		throw new JSONException("Unexpected object type (" + o.getClass()
				+ ") at key " + key);
	}
    
    /**
     * Transfers given (all source keys with string value) source keys to given by transformation. Destination key
     * might be the same by its meaning but named differently in destination context. 
     * If e.g. you need to copypaste dst.blue = src.red and dst.green = src.yellow, you pass two arrays:
     * transferDataBetweenPreferences(srcPrefs, new String[] {"red", "yellow"}, dstPrefs, new String[] {"blue", "green"}, true) 
     * 
     * @param srcPrefs - properties to get values from
     * @param sourceKeys
     * @param dstPrefs - properties to put values into
     * @param destKeys
     * @param rewrite - whether existing destination values are overwritten
     */
    public static void transferDataBetweenPreferences(SharedPreferences srcPrefs, 
    		String[] sourceKeys, SharedPreferences dstPrefs, String[] destKeys, boolean rewrite) {
    	// Keys pair by index, so a length mismatch fails before anything is written.
    	if (sourceKeys.length != destKeys.length) {
    		throw new IllegalArgumentException("Amount of source keys should equal to that of destination keys!");
    	}
    	SharedPreferences.Editor destEdit = dstPrefs.edit();
    	for (int i = 0; i < sourceKeys.length; i++) {
    		// Only string values are read; with rewrite false, a destination key that already
    		// holds a string keeps it.
    		String currDestValue = dstPrefs.getString(destKeys[i], null);
    		if (rewrite || (currDestValue == null)) {
    			// A key missing from the source writes null, which SharedPreferences treats as
    			// removing the destination key.
    			destEdit.putString(destKeys[i], srcPrefs.getString(sourceKeys[i], null));
    		}
    	}
    	// One synchronous commit writes all pairs together.
    	destEdit.commit();
    }
	/**
	 * Get last known user location from GPS, falling back to network.
	 * @param ctx
	 * @return latitude and longitude
	 */
	public static float[] getLocation(Context ctx) {
		return Utils.getLocation(ctx, false);
	}	
	/**
	 * Get last known user location from GPS, falling back to network unless fineOnly is set.
	 * @param ctx
	 * @param fineOnly - use GPS provider only
	 * @return latitude and longitude
	 */
	public static float[] getLocation(Context ctx, boolean fineOnly) {
		LocationManager manager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
	
		// Neither call requests a new fix; network is consulted only when GPS has no cached
		// location and fineOnly is false.
		Location location = manager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
		if (location == null && !fineOnly) {
			location = manager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
		}
        float latitude;
        float longitude;
        if (location != null) {
            // Narrowing to float builds the {latitude, longitude} layout that calculateDistance
            // reads.
            latitude = (float)location.getLatitude();
            longitude = (float)location.getLongitude();
        } else {
            //default location when none is known
            latitude = 55.66f;
            longitude = 12.57f;
        }   
        // Always a two-element array; with no cached fix from an allowed provider it holds the
        // fixed fallback coordinates.
        return new float[] {latitude, longitude};
	}
	
	/**
	 * Only names the best enabled provider meeting fine accuracy; unlike getLocation it reads no
	 * position.
	 */
	public static String getFinestLocationProvider(Context ctx) {
		Criteria criteria = new Criteria();
		criteria.setAccuracy(Criteria.ACCURACY_FINE);
		LocationManager manager = (LocationManager)ctx.getSystemService(Context.LOCATION_SERVICE);
		return manager.getBestProvider(criteria, true);		
	}
	
	/**
	 * @param str
	 * @return true if string is null or empty
	 */
	public static boolean isStringEmpty(String str) {
		return str == null || "".equals(str);
	}
	
	/**
	 * Cuts text longer than textLength at the first space at or after textLength.
	 * If there is no such space, text is cut at textLength.
	 * @param text
	 * @param textLength
	 * @param removeNewLineChars - should newline characters be replaced by spaces
	 * @return
	 */
	public static String ellipsizeText(String text, int textLength, boolean removeNewLineChars) {
		// Only \n is replaced; \r stays in the text.
		if (removeNewLineChars) {
			text = text.replaceAll("\n", " ");
		}
		if (text.length() > textLength) {
            // Searching from textLength keeps the word crossing the limit whole, so the result can
            // be longer than textLength: "hello world foo" with 7 cuts at the space at index 11,
            // giving "hello world...".
            int spaceIndex = text.indexOf(' ', textLength);
            spaceIndex = (spaceIndex == -1) ? textLength : spaceIndex;
            text = text.substring(0, spaceIndex) + "...";
        }
		return text;
	}
	
	/**
	 * Keeps text through the first '.', so "Hi. There" gives "Hi."; text without a dot comes back
	 * whole.
	 */
	public static String getFirstTextSentence(String text) {
		int dotIndex = text.indexOf('.');
		return (dotIndex != -1) ? text.substring(0, dotIndex + 1) : text;
	}
	
	  /**
     * Calculates age in full years
     * @param birthdate
     * @return age in years
     */
    @SuppressWarnings("deprecation")
    public static int getAgeInYearsByBirthdate(Date birthdate) {
           
            // getCalendarDifference swaps the calendars if the birthdate is later, so the same
            // subtraction runs for a future date.
            Calendar currCal = Calendar.getInstance();
            Calendar bdCal = Calendar.getInstance();
            bdCal.setTime(birthdate);
            Map<Integer, Integer> calendarDifference = getCalendarDifference(currCal, bdCal, CAL_DAYS_DIFF_FIELDS);
           
            // The YEAR entry already reflects borrows from the day-of-year and time fields, so it
            // counts only whole years.
            return calendarDifference.get(Calendar.YEAR);
    }
    
    /**
     * Subtracts field by field in the given order, borrowing from the next field when a result is
     * negative, and maps each field constant to its difference; fields must be listed smallest
     * unit first.
     */
    public static Map<Integer, Integer> getCalendarDifference(Calendar cal1, Calendar cal2, int[] fields) {
    	// Swapping so cal1 is not earlier lets either argument order give the same result.
    	if (cal1.before(cal2)) {
    		return getCalendarDifference(cal2, cal1, fields); 
    	}
        Map<Integer, Integer> res = new HashMap<Integer, Integer>(fields.length);
        int digitTransfer = 0;
        for (int field : fields) {
            // A borrow leaves digitTransfer at -1: later day-of-year 153 against earlier 366 in a
            // 366-day year gives -213, borrows up to 153, and YEAR then loses one, so years 24
            // apart give 23.
            int innerDiff = cal1.get(field) - cal2.get(field) + digitTransfer;
            if (innerDiff < 0) {
                digitTransfer = -1; //subtracting 1
                //borrowing the range of the field; day fields start at 1, so no extra unit for them
                int numberOfMonthDaysOffset = (field == Calendar.DAY_OF_MONTH || field == Calendar.DAY_OF_YEAR) ? 0 : 1; 
                // The range comes from cal2, the earlier date: SECOND with maximum 59 borrows 60,
                // MONTH with maximum 11 borrows 12, and a day field borrows that month's or year's
                // day count.
                innerDiff += cal2.getActualMaximum(field) + numberOfMonthDaysOffset;
            } else {
                digitTransfer = 0; 
            }
            // A field listed twice keeps only its last value.
            res.put(field, innerDiff);
        }
        return res;
    }
    
    /**
     * 
     * @param location1
     * @param location2
     * @return distance in meters - <code>Double.NaN</code> if location is <code>null</code>
     */
    public static double calculateDistance(float[] location1, float[] location2) {
    	//haversine formula
    	double dist;
    	// Null yields NaN rather than an exception; each array is read as {latitude, longitude} in
    	// degrees.
    	if (location1 == null || location2 == null) {
    		dist = Double.NaN;
    	} else {
	        double lat1 = Math.toRadians(location1[0]);
	        double lng1 = Math.toRadians(location1[1]);    	
	        double lat2 = Math.toRadians(location2[0]);
	        double lng2 = Math.toRadians(location2[1]);    	
	
	        double dLat = (lat2 - lat1);
	        double dLon = (lng2 - lng1);
	
	        double a = Math.sin(dLat / 2) * Math.sin(dLat / 2) +
	                Math.cos(lat1) * Math.cos(lat2) *
	                Math.sin(dLon / 2) * Math.sin(dLon / 2);
	        // c is the central angle in radians; points one degree of latitude apart give c near
	        // 0.01745 and a distance near 111195 m.
	        double c = 2 * Math.atan2(Math.sqrt(a), Math.sqrt(1 - a));
	        dist = EARTH_MEAN_RADIUS_METERS * c;
    	}
        return dist;
    }

	/**
	 * Mixed classes compare by doubleValue, so Integer 1 against Long 2 gives -1 and a NaN on
	 * either side gives 0. Same-class values use their own compareTo, and anything else returns 0
	 * with a warning.
	 */
	public static int compare(Number number1, Number number2) {
		int compareRes = 0;
		if (!number1.getClass().equals(number2.getClass())) {
			LogWrapper.w(LOG_TAG, "Comparison may be incorrect since classes are different: "
					+ number1.getClass() + " and " + number2.getClass());
			double value1 = number1.doubleValue();
			double value2 = number2.doubleValue();
			if (value1 > value2) {
				compareRes = 1;
			} else if (value1 < value2) {
				compareRes = -1;
			}
		} else if (number1 instanceof Comparable<?>) {
			Comparable<Number> comparable = (Comparable)number1;
			compareRes = comparable.compareTo(number2);
		} else {
			LogWrapper.w(LOG_TAG, "Comparison is not supported for class " + number1.getClass() + " returning zero.");
		}
		return compareRes;
	}

	/**
	 * Maps a primitive class to its wrapper, e.g. int.class to Integer.class.
	 */
	public static Class<?> boxType(Class<?> primitiveType) {
		return getPrimitive2boxTypeMap().get(primitiveType);
	}
	/**
	 * Reverse lookup through the same map, e.g. Character.class to char.class.
	 */
	public static Class<?> unboxType(Class<?> boxedType) {
		return getPrimitive2boxTypeMap().getByValue(boxedType);
	}

	/**
	 * Filled on first call with the eight primitive/wrapper pairs; void is not among them.
	 */
	private static BidirHashMap<Class<?>, Class<?>> getPrimitive2boxTypeMap() {
		if (primitive2boxTypeMap == null) {
			primitive2boxTypeMap = new BidirHashMap<Class<?>, Class<?>>();
			primitive2boxTypeMap.put(byte.class, Byte.class);
			primitive2boxTypeMap.put(short.class, Short.class);
			primitive2boxTypeMap.put(int.class, Integer.class);
			primitive2boxTypeMap.put(long.class, Long.class);
			primitive2boxTypeMap.put(float.class, Float.class);
			primitive2boxTypeMap.put(double.class, Double.class);
			primitive2boxTypeMap.put(boolean.class, Boolean.class);
			primitive2boxTypeMap.put(char.class, Character.class);
		}
		return primitive2boxTypeMap;
	}
}
