/*
 * An immutable value, set once in the constructor and read through three getters.
 */
package dk.tallazo.android.rss;

/**
 * What a tag path stands for: the entity's name, whether it belongs to an item, and whether it is
 * the tag that delimits an item.
 */
public class EntityInfo {

    private final String name;
    private final boolean itemEntity;
    /**
     * Set apart from itemEntity; nothing here ties the two flags together.
     */
    private final boolean itemDelimiter;

    public EntityInfo(String name, boolean itemEntity, boolean itemDelimiter) {
        this.name = name;
        this.itemEntity = itemEntity;
        this.itemDelimiter = itemDelimiter;
    }

    public String getName() {
        return name;
    }

    public boolean isItemEntity() {
        return itemEntity;
    }

    public boolean isItemDelimiter() {
        return itemDelimiter;
    }
}
