// Stand-in for Google Maps v1 (com.google.android.maps), a renderer and Google service that can't be had here.
package com.google.android.maps;

/**
 * Empty, with no draw or tap hooks.
 */
public abstract class Overlay {
}
