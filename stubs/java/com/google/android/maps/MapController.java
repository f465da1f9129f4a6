// Stand-in for Google Maps v1 (com.google.android.maps), a renderer and Google service that can't be had here.
package com.google.android.maps;

/** Keeps the zoom level and centre that a real map would show. */
public class MapController {
    private int zoom;
    private GeoPoint center;

    /**
     * Keeps any level, where the real map clamps it to its zoom range.
     */
    public int setZoom(int zoomLevel) {
        zoom = zoomLevel;
        return zoom;
    }

    public void animateTo(GeoPoint point) {
        center = point;
    }

    public int getZoom() {
        return zoom;
    }

    public GeoPoint getCenter() {
        return center;
    }
}
