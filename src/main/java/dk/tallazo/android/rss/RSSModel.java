/*
 * Declares the tag name constants and one matching method, which implementations resolve against
 * the current path of open tags.
 */
package dk.tallazo.android.rss;

import java.util.List;

/**
 * Maps the tag paths of an RSS document to entity names. The public fields are the standard tag
 * names, read by reflection: a field whose name starts with "RSS" names a tag of the channel only,
 * one starting with "ITEM" a tag of an item only, and any other a tag of both.
 */
public interface RSSModel {

    /**
     * By the prefix rule, the RSS fields are channel-only, the ITEM fields item-only, and TITLE,
     * LINK, DESCRIPTION and PUB_DATE shared; renaming a field changes its kind.
     */
    public static final String RSS = "rss";
    public static final String RSS_CHANNEL = "channel";
    public static final String RSS_LANGUAGE = "language";
    public static final String ITEM = "item";
    public static final String ITEM_GUID = "guid";
    public static final String ITEM_AUTHOR = "author";
    public static final String TITLE = "title";
    public static final String LINK = "link";
    public static final String DESCRIPTION = "description";
    public static final String PUB_DATE = "pubDate";

    /**
     * The entity that the path of open tags, from the root down, stands for; null if none.
     */
    public EntityInfo matchEntity(List<String> tagList);
}
