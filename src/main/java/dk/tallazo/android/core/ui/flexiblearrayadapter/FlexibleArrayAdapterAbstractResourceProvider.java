/*
 * Both methods are synchronized because the map is shared between the UI thread and a pre-caching
 * thread. A wrapper is created on the first request for its position and view id, then reused
 * until clearCache drops that position.
 */
package dk.tallazo.android.core.ui.flexiblearrayadapter;

import java.util.HashMap;
import java.util.Iterator;

/**
 * A pre-caching provider that keeps the {@link ResourceWrapper}s it creates per position and view id. A subclass creates them in {@link #createResource(int, int, Object)}.
 * 
 */
public abstract class FlexibleArrayAdapterAbstractResourceProvider implements FlexibleArrayAdapterResourceProviderWithPreCache
{
    /**
     * Position to (view id to wrapper).
     */
    private final HashMap<Integer, HashMap<Integer, ResourceWrapper>> position2wrappers = new HashMap<Integer, HashMap<Integer, ResourceWrapper>>();

    protected abstract ResourceWrapper createResource(int viewId, int position, Object object);

    @Override
    public synchronized ResourceWrapper getResourceForViewIdAndPosition(int viewId, int position, Object object)
    {
        HashMap<Integer, ResourceWrapper> wrappers = position2wrappers.get(position);
        if (wrappers == null)
        {
            wrappers = new HashMap<Integer, ResourceWrapper>();
            position2wrappers.put(position, wrappers);
        }
        ResourceWrapper wrapper = wrappers.get(viewId);
        if (wrapper == null)
        {
            // The object is used only on first creation; later calls for the same pair return the
            // cached wrapper, whatever object they pass. A null result is created again on the
            // next call.
            wrapper = createResource(viewId, position, object);
            wrappers.put(viewId, wrapper);
        }
        return wrapper;
    }

    /**
     * Drops the wrappers of {@code startPosition} and every later position; 0 or -1 drops them all.
     */
    public synchronized void clearCache(int startPosition)
    {
        for (Iterator<Integer> iter = position2wrappers.keySet().iterator(); iter.hasNext();)
        {
            // For example, startPosition 3 drops 3, 4 and later and keeps 0 to 2.
            if (iter.next() >= startPosition)
            {
                iter.remove();
            }
        }
    }
}
