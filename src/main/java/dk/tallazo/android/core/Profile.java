/*
 * A single callback through which an implementation copies the profile's fields into itself.
 */
package dk.tallazo.android.core;

import java.util.Map;

/**
 * A caller's profile bean, filled from the stored profile when the app starts.
 */
public interface Profile {

    public void setProfileFromMap(Map<String, String> profileMap);
}
