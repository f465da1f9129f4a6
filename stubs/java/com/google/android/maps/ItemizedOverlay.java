// Stand-in for Google Maps v1 (com.google.android.maps), a renderer and Google service that can't be had here.
// A tap on a marker arrives as onTap(index), as the real map calls it.
package com.google.android.maps;

import android.graphics.drawable.Drawable;

/**
 * Draws nothing; the marker passed in is dropped, populate() only records size(), and onTap(index)
 * is true just below that count.
 */
public abstract class ItemizedOverlay<Item extends OverlayItem> extends Overlay {
    private int populated;

    public ItemizedOverlay(Drawable defaultMarker) {
    }

    protected static Drawable boundCenter(Drawable marker) {
        marker.setBounds(-marker.getIntrinsicWidth() / 2, -marker.getIntrinsicHeight() / 2,
                marker.getIntrinsicWidth() / 2, marker.getIntrinsicHeight() / 2);
        return marker;
    }

    protected abstract Item createItem(int index);

    public abstract int size();

    protected final void populate() {
        populated = size();
    }

    public Item getItem(int position) {
        return createItem(position);
    }

    public boolean onTap(int index) {
        return index < populated;
    }
}
