package dk.tallazo.android.core.ui.flexiblearrayadapter;

/**
 * A {@link FlexibleArrayAdapterResourceProvider} that may be asked for its resources ahead of time, on a background thread, so that it can cache them.
 * 
 */
public interface FlexibleArrayAdapterResourceProviderWithPreCache extends FlexibleArrayAdapterResourceProvider
{
}
