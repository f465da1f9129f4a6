package dk.tallazo.android.core;

import android.app.Application;
import android.content.Context;

/**
 * The library's Application class. An app's Application extends it, so that the library has a
 * context to read the package name and resources from.
 */
public class MpxApplication extends Application {

    /** The Application context; set in onCreate. */
    public static Context ctx;

    @Override
    public void onCreate() {
        super.onCreate();
        ctx = this;
    }
}
