package dk.tallazo.android.core.ui.flexiblearrayadapter;

import android.content.Context;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.TreeMap;

/**
 * A {@link FlexibleArrayAdapter} showing categories and their children. It is created with a stub {@link FlexibleArrayAdapterResourceProvider}, as the layouts, views and resources are taken from the {@link Category} instances
 * through the overridden methods such as {@link FlexibleArrayAdapter#getItemLayoutId(int)}.
 * 
 */
public class FlexibleCategorizedAdapter extends FlexibleArrayAdapter<Object>
{

    /**
     * Never asked for resources, because getResourceForViewIdAndPosition is overridden. It
     * implements the pre-cache interface so the base constructor accepts doPreCache.
     */
    private static FlexibleArrayAdapterResourceProviderWithPreCache providerStub = new FlexibleArrayAdapterResourceProviderWithPreCache()
    {

        @Override
        public ResourceWrapper getResourceForViewIdAndPosition(int viewId, int position, Object object)
        {
            return null;
        }

    };

    protected HashMap<Integer, Integer> layoutId2layoutTypeMap = new HashMap<Integer, Integer>();
    /**
     * Keys are the positions in the flat list where each category starts. TreeMap keeps them
     * ascending, which findCategoryIndexByItemPosition relies on.
     */
    protected TreeMap<Integer, Category> index2categoryMap;

    /**
     * Creating an Adapter using the provided categories and their visible children.
     * 
     * @param ctx
     * @param categories
     * @param doPreCache
     *            Whether resources are to be pre-cached to allow for quick view-to-data binding.
     * @return a {@link FlexibleCategorizedAdapter} instance ready to be used on a list view.
     */
    public static FlexibleCategorizedAdapter createAdapter(Context ctx, Category[] categories, boolean doPreCache)
    {
        return createAdapter(ctx, Arrays.asList(categories), doPreCache);
    }

    /**
     * Creating an Adapter using the provided categories and their visible children.
     * 
     * @param ctx
     * @param categoryCollection
     * @param doPreCache
     *            Whether resources are to be pre-cached to allow for quick view-to-data binding.
     * @return a {@link FlexibleCategorizedAdapter} instance ready to be used on a list view.
     */
    public static FlexibleCategorizedAdapter createAdapter(Context ctx, Collection<Category> categoryCollection, boolean doPreCache)
    {
        ArrayList<Object> objectList = new ArrayList<Object>();
        TreeMap<Integer, Category> index2categoryMap = new TreeMap<Integer, Category>();
        int index = 0;
        for (Iterator<Category> iterator = categoryCollection.iterator(); iterator.hasNext();)
        {
            Category category = iterator.next();
            index2categoryMap.put(index, category);
            // The start index advances by the number of entries each category adds. For example,
            // categories adding 3 and 5 entries get keys 0 and 3.
            index += category.addVisibleChildrenToCollection(objectList);
        }

        FlexibleCategorizedAdapter adapter = new FlexibleCategorizedAdapter(ctx, objectList.toArray(new Object[objectList.size()]), index2categoryMap, doPreCache);
        for (Iterator<Category> iterator = categoryCollection.iterator(); iterator.hasNext();)
        {
            Category category = iterator.next();
            // Fills the adapter's own map, so it runs after construction. Every layout id used by
            // a row must end up in this map.
            category.fillLayoutTypes(adapter.layoutId2layoutTypeMap);
        }
        return adapter;
    }

    protected FlexibleCategorizedAdapter(Context ctx, Object[] objects, TreeMap<Integer, Category> index2categoryMap, boolean doPreCache)
    {
        // Layout id 0 and null views are never read, because every hook that uses them is
        // overridden.
        super(ctx, objects, 0, null, providerStub, doPreCache);
        this.index2categoryMap = index2categoryMap;
    }

    @Override
    public int getItemLayoutId(int position)
    {
        Object obj = objectList.get(position);
        int layoutId;
        if (obj instanceof Category)
        {
            Category category = ((Category) obj);
            layoutId = category.getTitleLayoutId();
        } else
        {
            Category category = findCategoryByItemPosition(position);
            layoutId = category.getChildrenLayoutId();
        }
        return layoutId;
    }

    @Override
    public int[] getViewsToUpdate(int position)
    {
        Object obj = objectList.get(position);
        int[] itemsToUpdate;
        if (obj instanceof Category)
        {
            Category category = ((Category) obj);
            itemsToUpdate = category.getItemsToUpdate();
        } else
        {
            Category category = findCategoryByItemPosition(position);
            itemsToUpdate = category.getChildrenItemsToUpdate();
        }
        return itemsToUpdate;
    }

    @Override
    public List<Integer> getClickListeningViewIdList(int position)
    {
        Object obj = objectList.get(position);
        List<Integer> clickListeningViewIDList;
        if (obj instanceof Category)
        {
            Category category = ((Category) obj);
            clickListeningViewIDList = category.getClickListeningViewIdList();
        } else
        {
            Category category = findCategoryByItemPosition(position);
            clickListeningViewIDList = category.getChildrenClickListeningViewIdList();
        }
        return clickListeningViewIDList;
    }

    @Override
    public ItemClickListener getItemClickListener(int position)
    {
        Object obj = objectList.get(position);
        ItemClickListener clickListener;
        if (obj instanceof Category)
        {
            Category category = ((Category) obj);
            clickListener = category.getClickListener();
        } else
        {
            Category category = findCategoryByItemPosition(position);
            clickListener = category.getChildrenClickListener();
        }
        return clickListener;
    }

    @Override
    public ResourceWrapper getResourceForViewIdAndPosition(int position, int id)
    {
        Object obj = objectList.get(position);
        ResourceWrapper resourceWrapper;
        if (obj instanceof Category)
        {
            Category category = ((Category) obj);
            resourceWrapper = category.getResourceWrapper(id);
        } else
        {
            // The child wrapper receives both the category's start position and the absolute
            // position.
            int categoryStartIndex = findCategoryIndexByItemPosition(position);
            Category category = findCategoryByItemPosition(position);
            resourceWrapper = category.getChildResourceWrapper(categoryStartIndex, position, id);
        }
        return resourceWrapper;
    }

    @Override
    public int getItemViewType(int position)
    {
        // Unboxing throws NullPointerException if the row's layout id was never put in the map by
        // fillLayoutTypes.
        return layoutId2layoutTypeMap.get(getItemLayoutId(position));
    }

    @Override
    public int getViewTypeCount()
    {
        int typeCount = layoutId2layoutTypeMap.size();
        // At least one view type is reported even when the map is empty.
        if (typeCount < 1)
        {
            typeCount = 1;
        }
        return typeCount;
    }

    /**
     * Get the relevant category instance
     * 
     * @param position
     * @return
     */
    public Category findCategoryByItemPosition(int position)
    {
        return index2categoryMap.get(findCategoryIndexByItemPosition(position));
    }

    /**
     * Get the relevant category key index to retrieve the relevant category instance
     * 
     * @param position
     * @return
     */
    public int findCategoryIndexByItemPosition(int position)
    {
        // Returns the greatest key not above position. With keys 0 and 3, position 4 gives 3. It
        // returns -1 if the map is empty or position is below the first key.
        int result = -1;
        for (int index : index2categoryMap.keySet())
        {
            if (position < index)
            {
                break;
            }
            result = index;
        }
        return result;
    }
}
