package dk.tallazo.android.core.ui.flexiblearrayadapter;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.text.Spanned;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import dk.tallazo.android.core.ImageURLResolver;
import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.core.rlz.Utils;

import java.net.MalformedURLException;
import java.net.URL;

/**
 * This class wraps in a simple way the different mechanisms for setting content on the {@link View}s supplied by the {@link FlexibleArrayAdapter} instance. It is used by a {@link FlexibleArrayAdapterResourceProvider} instance to wrap an id to a {@link View} resource or a custom
 * data, textual or binary, to be used to update this {@link View}.
 * 
 */

public class ResourceWrapper
{
    private static final String LOG_TAG = ResourceWrapper.class.getSimpleName();

    /**
     * -1 means no background resource is set.
     */
    private int backgroundId = -1;
    private Drawable background;
    private boolean hasResId;
    private int resId;
    private Object resource;

    /**
     * Wraps a resource id used to fill a {@link View}
     * 
     * @param resId
     */
    public ResourceWrapper(int resId)
    {
        this.resId = resId;
        // The flag makes fillView use resId instead of resource, which stays null.
        this.hasResId = true;
    }

    /**
     * Wraps custom data (text, URL, Uri, Drawable, Bitmap or progress value) used to fill a {@link View}
     * 
     * @param resource
     */
    public ResourceWrapper(Object resource)
    {
        this.resource = resource;
    }

    /**
     * Wraps a background {@link Drawable} for updating to a {@link View}
     * 
     * @param background
     */
    public void setBackgroundDrawable(Drawable background)
    {
        this.background = background;
    }

    /**
     * Wraps a background resource for updating to a {@link View}
     * 
     * @param backgroundId
     */
    public void setBackgroundResource(int backgroundId)
    {
        this.backgroundId = backgroundId;
    }

    /**
     * Updates the view given this wrapper instance, depending on the type of the view and of the wrapped resource.
     * 
     * @param view
     */
    public void fillView(View view)
    {
        // A break from this labelled block skips the remaining content cases but still reaches the
        // background update below.
        setContent:
        {
            if (view instanceof TextView)
            {
                TextView textView = (TextView) view;
                if (hasResId)
                {
                    textView.setText(resId);
                    break setContent;
                }
                if (resource instanceof Spanned)
                {
                    // Passed as Spanned so styling is kept; toString would drop the spans.
                    textView.setText((Spanned) resource);
                    break setContent;
                } else if (resource != null)
                {
                    textView.setText(resource.toString());
                    break setContent;
                }
                // Clears the text so a recycled view does not keep the previous row's text.
                textView.setText(null); // Set to null if none of the above valid
            } else if (view instanceof ImageView)
            {
                ImageView imageView = (ImageView) view;
                if (hasResId)
                {
                    imageView.setImageResource(resId);
                    break setContent;
                }
                if (resource == null)
                {
                    // Clears the image so a recycled view does not keep the previous row's image.
                    imageView.setImageDrawable(null);
                } else
                {
                    // Parse to URL if String is passed - "valid" Strings are those that represent a URL
                    if (resource instanceof String)
                    {
                        String url = (String) resource;
                        if (!Utils.isStringEmpty(url))
                        {
                            try
                            {
                                // The parsed URL replaces resource, so later fillView calls skip
                                // parsing. On failure the String stays, and the view is not
                                // filled.
                                resource = new URL(url);
                            } catch (MalformedURLException e)
                            {
                                LogWrapper.w(LOG_TAG, "Parsing resource image url failed", e);
                            }
                        } else
                        {
                            LogWrapper.i(LOG_TAG, "Empty url string passed to resource wrapper");
                        }
                    }
                    if (resource instanceof URL)
                    {
                        // A URL is none of the types checked below, so only this call fills the
                        // view.
                        ImageURLResolver.getInstance().setImageFromURLToImageView(resource.toString(), imageView);
                    }
                    if (resource instanceof Uri)
                    {
                        imageView.setImageURI((Uri) resource);
                    } else if (resource instanceof Drawable)
                    {
                        imageView.setImageDrawable((Drawable) resource);
                    } else if (resource instanceof Bitmap)
                    {
                        imageView.setImageBitmap((Bitmap) resource);
                    }
                    // Other cases (non URL strings etc) do not fill the view
                }
            } else if (view instanceof ProgressBar)
            {
                ProgressBar progressBar = (ProgressBar) view;
                // Any other resource, and any id wrapper, leaves the progress unchanged.
                if (resource instanceof Integer)
                {
                    progressBar.setProgress((Integer) resource);
                }
            }
        }
        updateBackground:
        {
            // A drawable takes precedence over a resource id. If neither is set, the view keeps
            // whatever background it already has.
            if (background != null)
            {
                view.setBackgroundDrawable(background);
                break updateBackground;
            }
            if (backgroundId != -1)
            {
                view.setBackgroundResource(backgroundId);
                break updateBackground;
            }
        }
    }
}
