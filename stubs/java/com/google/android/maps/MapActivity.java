// Stand-in for Google Maps v1 (com.google.android.maps), a renderer and Google service that can't be had here.
package com.google.android.maps;

import android.app.Activity;

/**
 * Adds nothing to Activity but the abstract isRouteDisplayed.
 */
public abstract class MapActivity extends Activity {
    protected abstract boolean isRouteDisplayed();
}
