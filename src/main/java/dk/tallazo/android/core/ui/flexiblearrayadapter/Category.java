/*
 * The adapter lays categories out in one flat list: addVisibleChildrenToCollection appends the
 * category itself, as the title row, and then its children. The count it returns gives the next
 * category's start index. fillLayoutTypes lets all categories share one map from layout id to view
 * type number. Click ids and listeners stay null unless a subclass sets them.
 */
package dk.tallazo.android.core.ui.flexiblearrayadapter;

import dk.tallazo.android.core.ui.flexiblearrayadapter.FlexibleArrayAdapter.ItemClickListener;

import java.util.Collection;
import java.util.List;
import java.util.Map;

/**
 * A section of a {@link FlexibleCategorizedAdapter}: a title row followed by its visible children. It gives the layouts, the views to update, the click
 * listeners and the {@link ResourceWrapper}s of both kinds of rows. A subclass creates the wrappers; it may set the click-listening view ids and
 * listeners.
 * 
 */
public abstract class Category
{
    protected int titleLayoutId;
    protected int[] itemsToUpdate;
    protected int childrenLayoutId;
    protected int[] childrenItemsToUpdate;
    /**
     * Held by reference, not copied, so changes to the list show on the next
     * addVisibleChildrenToCollection.
     */
    protected List<?> children;
    protected List<Integer> clickListeningViewIdList;
    protected ItemClickListener clickListener;
    protected List<Integer> childrenClickListeningViewIdList;
    protected ItemClickListener childrenClickListener;

    public Category(int titleLayoutId, int[] itemsToUpdate, int childrenLayoutId, int[] childrenItemsToUpdate, List<?> children)
    {
        this.titleLayoutId = titleLayoutId;
        this.itemsToUpdate = itemsToUpdate;
        this.childrenLayoutId = childrenLayoutId;
        this.childrenItemsToUpdate = childrenItemsToUpdate;
        this.children = children;
    }

    /**
     * The wrapper filling the view of the given id in the title row.
     */
    public abstract ResourceWrapper getResourceWrapper(int viewId);

    /**
     * The wrapper filling the view of the given id in the child row at {@code position}; the category's title is at {@code categoryStartIndex}, so the
     * child is number {@code position - categoryStartIndex - 1}.
     */
    public abstract ResourceWrapper getChildResourceWrapper(int categoryStartIndex, int position, int viewId);

    /**
     * Adds this category and its children to the collection, and returns how many entries were added.
     */
    public int addVisibleChildrenToCollection(Collection<Object> collection)
    {
        // For example, with 3 children and an empty collection, the category lands at index 0, the
        // children at 1 to 3, and 4 is returned as the next category's start.
        collection.add(this);
        collection.addAll(children);
        return 1 + children.size();
    }

    /**
     * Gives each layout of this category that the map lacks the next view type number.
     */
    public void fillLayoutTypes(Map<Integer, Integer> layoutId2layoutTypeMap)
    {
        for (int layoutId : new int[] { titleLayoutId, childrenLayoutId })
        {
            // The map's size is the next number, so types run 0, 1, 2 without gaps: an empty map
            // with title layout 10 and children layout 20 becomes {10=0, 20=1}. A layout already
            // present, or the same id for both rows, gets no new number.
            if (!layoutId2layoutTypeMap.containsKey(layoutId))
            {
                layoutId2layoutTypeMap.put(layoutId, layoutId2layoutTypeMap.size());
            }
        }
    }

    public int getTitleLayoutId()
    {
        return titleLayoutId;
    }

    public int[] getItemsToUpdate()
    {
        return itemsToUpdate;
    }

    public int getChildrenLayoutId()
    {
        return childrenLayoutId;
    }

    public int[] getChildrenItemsToUpdate()
    {
        return childrenItemsToUpdate;
    }

    public List<Integer> getClickListeningViewIdList()
    {
        return clickListeningViewIdList;
    }

    public ItemClickListener getClickListener()
    {
        return clickListener;
    }

    public List<Integer> getChildrenClickListeningViewIdList()
    {
        return childrenClickListeningViewIdList;
    }

    public ItemClickListener getChildrenClickListener()
    {
        return childrenClickListener;
    }
}
