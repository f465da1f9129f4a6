/*
 * A lazily created singleton that forwards each URL and view to the application's image loader.
 */
package dk.tallazo.android.core;

import android.widget.ImageView;

import dk.tallazo.coop.generic.core.MyApplication;

/**
 * Loads an image URL into an ImageView. It hands on to the application's image loader, which loads in the background and caches.
 */
public class ImageURLResolver {

    private static ImageURLResolver instance;

    /**
     * Synchronized so that two threads asking at once cannot each create an instance.
     */
    public static synchronized ImageURLResolver getInstance() {
        if (instance == null) {
            instance = new ImageURLResolver();
        }
        return instance;
    }

    public void setImageFromURLToImageView(String url, ImageView imageView) {
        ((MyApplication) MpxApplication.ctx).getImageLoader().bind(imageView, url, null);
    }
}
