/*
 * Sets up the library's shared statics in onCreate: the context, the server connector and the
 * default properties. getMpxConnector returns null until onCreate has run.
 */
package dk.tallazo.android.core;

import android.app.Application;
import android.content.Context;

import dk.tallazo.coop.generic.core.rlz.Properties;
import dk.tallazo.coop.generic.core.rlz.SharedPreferencesPersister;

/**
 * The library's Application class. An app's Application extends it, so that the library has a
 * context to read the package name and resources from, a connector to the sync server, and
 * default properties that persist to the shared preferences.
 */
public class MpxApplication extends Application {

    /** The Application context; set in onCreate. */
    public static Context ctx;

    private static MpxConnector mpxConnector;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
        mpxConnector = new MpxConnector(this);
        Properties.getDefaultProperties(new SharedPreferencesPersister(this));
    }

    public static MpxConnector getMpxConnector() {
        return mpxConnector;
    }

    /**
     * The app constant of the given key from the last sync with the server; null if there is none.
     */
    public static String getSyncAppConstant(String key) {
        return mpxConnector.getSyncAppConstant(key);
    }

    /**
     * Integer.parseInt throws NumberFormatException both for a missing (null) constant and for
     * non-numeric text, so both give defaultValue; for example, "15" gives 15 and an absent key
     * gives the default.
     */
    public static int getSyncAppConstantAsInt(String key, int defaultValue) {
        try {
            return Integer.parseInt(getSyncAppConstant(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }
}
