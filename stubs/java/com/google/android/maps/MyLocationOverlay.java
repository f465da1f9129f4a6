// Stand-in for Google Maps v1 (com.google.android.maps), a renderer and Google service that can't be had here.
package com.google.android.maps;

import android.content.Context;

/**
 * enableMyLocation always reports true, and no location fix is ever taken.
 */
public class MyLocationOverlay extends Overlay {
    private boolean enabled;

    public MyLocationOverlay(Context context, MapView mapView) {
    }

    public boolean enableMyLocation() {
        enabled = true;
        return enabled;
    }

    public void disableMyLocation() {
        enabled = false;
    }
}
