// Stand-in for Google Maps v1 (com.google.android.maps), a renderer and Google service that can't be had here.
// It draws no tiles; it holds the overlays and the controller, and hosts views such as a balloon.
package com.google.android.maps;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class MapView extends FrameLayout {
    private final MapController controller = new MapController();
    private final List<Overlay> overlays = new ArrayList<Overlay>();

    public MapView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public MapController getController() {
        return controller;
    }

    public List<Overlay> getOverlays() {
        return overlays;
    }

    /**
     * Ignored here; the real map shows or hides its zoom buttons.
     */
    public void setBuiltInZoomControls(boolean on) {
    }
}
