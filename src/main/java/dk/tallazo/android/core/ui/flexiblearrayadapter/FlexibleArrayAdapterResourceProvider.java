/*
 * A single lookup; the abstract provider implements it with a cache per position and view id.
 */
package dk.tallazo.android.core.ui.flexiblearrayadapter;

/**
 * Gives a {@link FlexibleArrayAdapter} the {@link ResourceWrapper} that fills the view of the given id for the object at the given position.
 * 
 */
public interface FlexibleArrayAdapterResourceProvider
{
    public ResourceWrapper getResourceForViewIdAndPosition(int viewId, int position, Object object);
}
