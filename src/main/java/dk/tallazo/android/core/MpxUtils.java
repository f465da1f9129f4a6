/*
 * Reads the shared preferences afresh on every call, so MpxApplication.ctx must already be set.
 * Any stored key counts as a profile, and loadProfile turns every value into its string form.
 */
package dk.tallazo.android.core;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.HashMap;
import java.util.Map;

/**
 * The user's profile, kept on the device in the shared preferences named
 * {@link #PROFILE_PREFERENCES}, one string a field; a profile creation screen writes it there.
 */
public final class MpxUtils {

    public static final String PROFILE_PREFERENCES = "mpx_profile";

    public static boolean isProfileAvailable() {
        return !profilePreferences().getAll().isEmpty();
    }

    /**
     * The stored profile's fields, or null if there is no profile.
     */
    public static Map<String, String> loadProfile() {
        if (!isProfileAvailable()) {
            return null;
        }
        Map<String, String> profile = new HashMap<String, String>();
        for (Map.Entry<String, ?> entry : profilePreferences().getAll().entrySet()) {
            // String.valueOf keeps non-string values readable; for example, a stored int 3 becomes
            // "3".
            profile.put(entry.getKey(), String.valueOf(entry.getValue()));
        }
        return profile;
    }

    private static SharedPreferences profilePreferences() {
        return MpxApplication.ctx.getSharedPreferences(PROFILE_PREFERENCES, Context.MODE_PRIVATE);
    }

    private MpxUtils() {
    }
}
