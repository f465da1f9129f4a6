package dk.tallazo.android.core.ui.flexiblearrayadapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;

/**
 * <p>
 * FlexibleArrayAdapter decouples the Activity code from the Adapter internals and the data elements. It is generic, meaning that it can be used with any class.
 * <p>
 * The constructor takes:
 * <ul>
 * <li>Activity Context</li>
 * <li>Array or list of objects</li>
 * <li>Resource ID for a layout that is used as the representation of a single object</li>
 * <li>The ids of the views inside that layout to update</li>
 * <li>A {@link FlexibleArrayAdapterResourceProvider} that translates an object and a view id into a {@link ResourceWrapper} able to fill that view</li>
 * </ul>
 * <p>
 * The FlexibleArrayAdapter displays a list of the objects and deals with view recycling.
 * 
 */
public class FlexibleArrayAdapter<T> extends ArrayAdapter<T>
{
    /**
     * Instances may listen to item element click events in the ListView/GridView
     * 
     */
    public interface ItemClickListener
    {
        /**
         * Called with the id of the clicked view, the position of the item and the object at that position
         * 
         * @param viewId
         * @param position
         * @param object
         */
        public void onItemElementClicked(int viewId, int position, Object object);
    }

    /**
     * One single-thread executor is shared by all adapters, so pre-cache jobs run one after
     * another and never in parallel.
     */
    protected static final Executor executor = Executors.newSingleThreadExecutor();

    protected LayoutInflater layoutInflater;
    protected int itemLayoutId;
    protected int[] viewsToUpdate;
    protected FlexibleArrayAdapterResourceProvider resourceProvider;
    protected HashSet<Integer> viewsToIgnorePreCache = new HashSet<Integer>();
    protected List<Integer> clickListeningViewIdList;
    protected ItemClickListener itemClickListener;
    protected List<T> objectList;
    protected boolean doPreCache;

    /**
     * Constructor to create a new object
     * 
     * @param objects
     *            The objects to represent in the ListView
     * @param itemLayoutId
     *            The resource ID for the layout of a single item
     * @param viewsToUpdate
     *            The ids for the views inside the layout that have to be updated with new information as the {@code getView} method is called. If any additional views are used, these will not be updated
     * @param provider
     *            The object responsible for the binding of an abstract data layer with the view.
     * @param doPreCache
     *            Whether resources are to be pre-cached on a background thread when the first view is requested
     */
    public FlexibleArrayAdapter(Context ctx, T[] objects, int itemLayoutId, int[] viewsToUpdate, FlexibleArrayAdapterResourceProvider provider, boolean doPreCache)
    {
        // Arrays.asList is fixed-size. Copying it into an ArrayList lets add, insert and remove
        // work.
        this(ctx, new ArrayList<T>(Arrays.asList(objects)), itemLayoutId, viewsToUpdate, provider, doPreCache);
    }

    /**
     * Constructor to create a new object. Same as {@link FlexibleArrayAdapter#FlexibleArrayAdapter(Context, Object[], int, int[], FlexibleArrayAdapterResourceProvider, boolean)} but will not pre-cache resources ahead of time.
     * 
     * @param objects
     * @param itemLayoutId
     * @param viewsToUpdate
     * @param provider
     */
    public FlexibleArrayAdapter(Context ctx, T[] objects, int itemLayoutId, int[] viewsToUpdate, FlexibleArrayAdapterResourceProvider provider)
    {
        this(ctx, objects, itemLayoutId, viewsToUpdate, provider, false);
    }

    /**
     * Constructor
     * 
     * @param objectList
     *            The {@link List} of objects to represent in the ListView
     * @param itemLayoutId
     *            The resource ID for the layout of a single item
     * @param viewsToUpdate
     *            The ids for the views inside the layout that have to be updated with new information as the {@code getView} method is called. If any additional views are used, these will not be updated
     * @param provider
     *            The object responsible for the binding of an abstract data layer with the view. If the list is modified outside this {@code Adapter} class, the caching should be dealt with as there is no way this class can be aware of such events.
     * @param doPreCache
     *            Whether resources are to be pre-cached on a background thread when the first view is requested; requires a {@link FlexibleArrayAdapterResourceProviderWithPreCache}
     */
    public FlexibleArrayAdapter(Context ctx, List<T> objectList, int itemLayoutId, int[] viewsToUpdate, FlexibleArrayAdapterResourceProvider provider, boolean doPreCache)
    {
        // ArrayAdapter keeps this same list, so super.add, insert, remove and clear also change
        // objectList.
        super(ctx, itemLayoutId, android.R.id.text1, objectList);

        this.objectList = objectList;
        this.itemLayoutId = itemLayoutId;
        this.viewsToUpdate = viewsToUpdate;
        this.resourceProvider = provider;
        this.layoutInflater = LayoutInflater.from(ctx);
        this.doPreCache = doPreCache;
        // Pre-caching requires the provider subtype; any other provider is rejected here rather
        // than failing later.
        if (doPreCache && !(provider instanceof FlexibleArrayAdapterResourceProviderWithPreCache))
        {
            throw new IllegalArgumentException("The resource provider supplied should implement FlexibleArrayAdapterResourceProviderWithPreCache and support pre-caching correspondingly");
        }
    }

    /**
     * Same as {@link FlexibleArrayAdapter#FlexibleArrayAdapter(Context, List, int, int[], FlexibleArrayAdapterResourceProvider, boolean)} but not doing any pre-caching of resources
     * 
     * @param objects
     * @param itemLayoutId
     * @param viewsToUpdate
     * @param provider
     */
    public FlexibleArrayAdapter(Context ctx, List<T> objects, int itemLayoutId, int[] viewsToUpdate, FlexibleArrayAdapterResourceProvider provider)
    {
        this(ctx, objects, itemLayoutId, viewsToUpdate, provider, false);
    }

    @Override
    public View getView(final int position, View convertView, ViewGroup parent)
    {
        ViewHolder holder;

        if (doPreCache)
        {
            synchronized (this)
            {
                // The flag is checked again under the lock so startPreCache runs at most once,
                // even if views are requested from several threads.
                if (doPreCache)
                {
                    doPreCache = false;
                    startPreCache();
                }
            }
        }

        // These are looked up per position so subclasses can give each row its own layout, views
        // and listener.
        int[] viewsToUpdate = getViewsToUpdate(position);
        List<Integer> clickListeningViewIdList = getClickListeningViewIdList(position);
        final ItemClickListener itemClickListener = getItemClickListener(position);

        if (convertView == null)
        {
            convertView = layoutInflater.inflate(getItemLayoutId(position), null);

            holder = new ViewHolder();

            for (int id : viewsToUpdate)
            {
                View view = convertView.findViewById(id);
                holder.rememberView(id, view);
            }

            // Click views are remembered only if a list and a listener exist when the view is
            // inflated.
            if (clickListeningViewIdList != null && clickListeningViewIdList.size() > 0 && itemClickListener != null)
            {
                for (Integer clickListeningId : clickListeningViewIdList)
                {
                    View view = convertView.findViewById(clickListeningId);
                    holder.rememberView(clickListeningId, view);
                }
            }
            convertView.setTag(holder);
        } else
        {
            // A recycled view reuses its holder. Its remembered ids must therefore cover the ids
            // needed for this position.
            holder = (ViewHolder) convertView.getTag();
        }

        for (int id : viewsToUpdate)
        {
            View view = holder.recallView(id);
            // The returned wrapper must not be null, because fillView is called on it directly.
            ResourceWrapper rw = getResourceForViewIdAndPosition(position, id);
            rw.fillView(view);
        }

        if (clickListeningViewIdList != null && clickListeningViewIdList.size() > 0 && itemClickListener != null)
        {
            for (Integer clickListeningId : clickListeningViewIdList)
            {
                // A row inflated before the click ids and listener were set has not remembered
                // its click views yet.
                if (holder.recallView(clickListeningId) == null)
                {
                    holder.rememberView(clickListeningId, convertView.findViewById(clickListeningId));
                }
                final View view = holder.recallView(clickListeningId);
                // A new listener is set on every bind because a recycled view may now show a
                // different position.
                view.setOnClickListener(new View.OnClickListener()
                {

                    @Override
                    public void onClick(View v)
                    {
                        // The object is read at click time, so it reflects the list as it is then.
                        itemClickListener.onItemElementClicked(view.getId(), position, objectList.get(position));
                    }
                });
            }
        }
        return convertView;
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#add(java.lang.Object)
     */
    @Override
    public synchronized void add(T object)
    {
        // The index is looked up before adding. For an object not yet in the list it is -1, and
        // that value is passed on unchanged.
        int index = objectList.indexOf(object);
        clearProviderCache(index);
        super.add(object);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#clear()
     */
    @Override
    public synchronized void clear()
    {
        // Position 0 invalidates the whole cache.
        clearProviderCache(0);
        super.clear();
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#insert(java.lang.Object, int)
     */
    @Override
    public synchronized void insert(T object, int index)
    {
        // Inserting shifts every position from index on, so cached entries from there no longer
        // match their objects.
        clearProviderCache(index);
        super.insert(object, index);
    }

    /*
     * (non-Javadoc)
     * @see android.widget.ArrayAdapter#remove(java.lang.Object)
     */
    @Override
    public synchronized void remove(T object)
    {
        int index = objectList.indexOf(object);
        // Removing shifts later positions down by one, so the cache is cleared from the removed
        // object's position.
        clearProviderCache(index);
        super.remove(object);
    }

    /**
     * This hook and the three below ignore position here; subclasses override them to vary rows.
     */
    public int getItemLayoutId(int position)
    {
        return itemLayoutId;
    }

    public int[] getViewsToUpdate(int position)
    {
        return viewsToUpdate;
    }

    public List<Integer> getClickListeningViewIdList(int position)
    {
        return clickListeningViewIdList;
    }

    public ItemClickListener getItemClickListener(int position)
    {
        return itemClickListener;
    }

    public ResourceWrapper getResourceForViewIdAndPosition(int position, int id)
    {
        return resourceProvider.getResourceForViewIdAndPosition(id, position, objectList.get(position));
    }

    public void setClickListeningViewIds(ItemClickListener itemClickListener, int... ids)
    {
        this.itemClickListener = itemClickListener;
        if (clickListeningViewIdList == null)
        {
            // An existing list is cleared and reused, so a list passed earlier to
            // setClickListeningViewIdList is emptied too.
            clickListeningViewIdList = new ArrayList<Integer>(ids.length);
        } else
        {
            clickListeningViewIdList.clear();
        }
        for (int id : ids)
        {
            clickListeningViewIdList.add(id);
        }
    }

    public void setClickListeningViewIdList(ItemClickListener itemClickListener, List<Integer> list)
    {
        this.itemClickListener = itemClickListener;
        // The list is kept by reference, so later changes the caller makes to it take effect on
        // the next bind.
        this.clickListeningViewIdList = list;
    }

    /**
     * Ids are added to earlier ones; nothing removes them.
     */
    public void setIgnorePreCacheViews(int[] ids)
    {
        for (int id : ids)
        {
            viewsToIgnorePreCache.add(id);
        }
    }

    /**
     * Requests the resources for all positions and views, except the views to ignore, so that the provider caches them.
     */
    protected void doPreCache()
    {
        // Runs on the executor thread. The count is read once, so items added afterwards are not
        // pre-cached. Each position is read under the lock that add, clear, insert and remove
        // take, and the work ends if items were removed meanwhile.
        int length = getCount();
        for (int i = 0; i < length; i++)
        {
            synchronized (this)
            {
                if (i >= getCount())
                {
                    return;
                }
                for (int viewId : getViewsToUpdate(i))
                {
                    if (!viewsToIgnorePreCache.contains(viewId))
                    {
                        // The result is discarded; the call is made only so the provider caches the
                        // resource.
                        getResourceForViewIdAndPosition(i, viewId);
                    }
                }
            }
        }
    }

    /**
     * Pre-cache on background thread
     */
    private void startPreCache()
    {
        executor.execute(new Runnable()
        {
            @Override
            public void run()
            {
                doPreCache();
            }
        });
    }

    /**
     * Clear the provider's cache from {@code startPosition} if the provider is a {@link FlexibleArrayAdapterAbstractResourceProvider}.
     * 
     * @param startPosition
     *            The first position to clear
     */
    private void clearProviderCache(int startPosition)
    {
        // Other providers have no cache to clear.
        if (resourceProvider instanceof FlexibleArrayAdapterAbstractResourceProvider)
        {
            ((FlexibleArrayAdapterAbstractResourceProvider) resourceProvider).clearCache(startPosition);
        }
    }

    /**
     * Can be used together with {@code convertView} queries as an alternative to {@code findViewById(id)} for fast retrieval of known views
     * 
     */
    class ViewHolder
    {

        /**
         * Maps view id to view, so each id holds one view per item layout.
         */
        private HashMap<Integer, View> idToViewsMap = new HashMap<Integer, View>();

        public ViewHolder()
        {
        }

        /**
         * Remember a view inside a layout by its id for easy retrieval when the layout is reused
         * 
         * @param id
         */
        public void rememberView(int id, View view)
        {
            idToViewsMap.put(id, view);
        }

        /**
         * Recall a view previously remembered by its id
         * 
         * @param id
         */
        public View recallView(int id)
        {
            return idToViewsMap.get(id);
        }

    }

}
