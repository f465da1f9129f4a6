package dk.tallazo.android.rss;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.core.rlz.BidirHashMap;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The standard model based on the standard RSS format.
 * The model initialises its standard tag naming from the public static fields
 * of {@code RSSModel} via reflection.
 * A concrete implementation of the {@code RSSModel} interface.
 *
 */
public class RSSStandardModel implements RSSModel {

    private static final String LOG_TAG = RSSStandardModel.class.getSimpleName();

    private static HashMap<String, String> standardRssTagNamingMap;
    private static HashMap<String, String> standardItemTagNamingMap;
    private static HashMap<String, String> fieldName2standardTagMap;

    private BidirHashMap<String, String> override2standardRssTagMap;
    private BidirHashMap<String, String> override2standardItemTagMap;

    private HashMap<TagSequence, EntityInfo> tagSequence2itemEntityInfoMap;
    private HashMap<TagSequence, EntityInfo> tagSequence2rssEntityInfoMap;


    /**
     * Tag names are split by the RSSModel field name: names starting with "ITEM" go only to the
     * item map, names starting with "RSS" only to the RSS map, and all others to both. Each tag
     * starts out mapped to itself, so an override can later stand in for it.
     */
    private static void initStandardTagNamingModels() {
        HashMap<String, String> fieldTagNamingMap = getFieldName2standardTagMap();

        standardRssTagNamingMap = new HashMap<String, String>();
        standardItemTagNamingMap = new HashMap<String, String>();
        for (String fieldName : fieldTagNamingMap.keySet()) {
            String tagName = fieldTagNamingMap.get(fieldName);
            if (!fieldName.startsWith("ITEM")) {
                standardRssTagNamingMap.put(tagName, tagName);
            }
            if (!fieldName.startsWith("RSS")) {
                standardItemTagNamingMap.put(tagName, tagName);
            }
        }
    }

    /**
     * Built once and then reused. Fields are read with a null receiver because the public fields
     * of an interface are static. A field whose read fails, including a null value, is logged and
     * left out of the map.
     */
    private static HashMap<String, String> getFieldName2standardTagMap() {
        if (fieldName2standardTagMap == null) {
            Class<RSSModel> rssModelClass = RSSModel.class;
            Field [] fieldArray = rssModelClass.getFields();
            fieldName2standardTagMap = new HashMap<String, String>(fieldArray.length);
            for (Field field : fieldArray) {
                try {
                    String name = field.getName();
                    String value = field.get(null).toString();
                    fieldName2standardTagMap.put(name, value);
                } catch (Exception e) {
                    LogWrapper.e(LOG_TAG, "Getting RSSModel field failed: ", e);
                }
            }
        }
        return fieldName2standardTagMap;
    }

    /**
     * Order matters here. The static naming maps must exist before they are copied. The sequence
     * maps must be built before the image override is added, because initTagSequence2entityMaps
     * allocates the maps it writes into on its first call.
     */
    public RSSStandardModel() {
        if (standardRssTagNamingMap == null || standardItemTagNamingMap == null) {
            initStandardTagNamingModels();
        }
        // init RSS tag naming map and fill with standard RSS tag names (which can
        // be replace later on by other names)
        this.override2standardRssTagMap = new BidirHashMap<String, String>(standardRssTagNamingMap);
        this.override2standardItemTagMap = new BidirHashMap<String, String>(standardItemTagNamingMap);

        initTagSequence2entityMaps();

        // ensure the minimal overrides for every ItemInfo required for the used interface
        String [] defaultImageTags = {
                "rss",
                "channel",
                "item",
                "enclosure",
                "url"
        };
        // The image URL is matched by the five-part sequence rss/channel/item/enclosure/url.
        addOverrideItemEntityTagSequence("imageUrl", Arrays.asList(defaultImageTags));
    }

    /**
     * Tag names added using this method will replace the RSS tag name
     * standard.
     * @param standardTagName the name of the tag to be replaced
     * @param overrideTagName the name of the overriding tag
     */
    public void addOverrideRssTagName(String standardTagName, String overrideTagName) {
        // Keyed by the override name so the parser's tag resolves to the standard one. The tag
        // sequence maps are then built again, keeping the sequences added before.
        override2standardRssTagMap.put(overrideTagName, standardTagName);
        initTagSequence2entityMaps();
    }

    /**
     * Tag names added using this method will replace the ITEM tag name
     * standard.
     * @param standardTagName the name of the tag to be replaced
     * @param overrideTagName the name of the overriding tag
     */
    public void addOverrideItemTagName(String standardTagName, String overrideTagName) {
        override2standardItemTagMap.put(overrideTagName, standardTagName);
        initTagSequence2entityMaps();
    }

    /**
     * Registers a tag sequence that {@code matchEntity} maps to the given RSS entity.
     */
    public void addOverrideRssEntityTagSequence(String rssEntityName, List<String> tagList) {
        tagSequence2rssEntityInfoMap.put(new TagSequence(tagList), new EntityInfo(rssEntityName, false, false));
    }

    /**
     * Registers a tag sequence that {@code matchEntity} maps to the given item entity.
     */
    public void addOverrideItemEntityTagSequence(String itemEntityName, List<String> tagList) {
        // The delimiter flag is set only when the entity name is exactly "item".
        boolean isItemDelimiter = "item".equals(itemEntityName);
        tagSequence2itemEntityInfoMap.put(new TagSequence(tagList), new EntityInfo(itemEntityName, true, isItemDelimiter));
    }

    /* (non-Javadoc)
     * @see dk.tallazo.android.rss.RSSModel#matchEntity(java.util.List)
     */
    @Override
    public EntityInfo matchEntity(List<String> tagList) {
        TagSequence tagSequence = new TagSequence(tagList);
        // An RSS sequence wins over an item sequence with the same tags. The result is null when
        // neither map holds the sequence.
        return tagSequence2rssEntityInfoMap.containsKey(tagSequence)
            ? tagSequence2rssEntityInfoMap.get(tagSequence)
            : tagSequence2itemEntityInfoMap.get(tagSequence);
    }


    private void initTagSequence2entityMaps() {
        if (tagSequence2rssEntityInfoMap == null) {
            tagSequence2rssEntityInfoMap = new HashMap<TagSequence, EntityInfo>(override2standardRssTagMap.size());
        }
        String [] tmpTagParts = new String[3];
        // Looks up the tag name currently standing for "rss", which is either its override or
        // "rss" itself.
        tmpTagParts[0] = override2standardRssTagMap.getByValue("rss");
        tmpTagParts[1] = override2standardRssTagMap.getByValue("channel");
        for (Map.Entry<String,String> mapEntry : override2standardRssTagMap.entrySet()) {
            String tmpKey = mapEntry.getKey();
            // Every other RSS tag becomes a three-part sequence, for example a standard "title"
            // gives rss/channel/title.
            if (tmpKey.equals(tmpTagParts[0]) || tmpKey.equals(tmpTagParts[1])) {
                continue;
            }
            tmpTagParts[2] = tmpKey;
            tagSequence2rssEntityInfoMap.put(
                    new TagSequence(tmpTagParts),
                    new EntityInfo(mapEntry.getValue(), false, false));
        }

        if (tagSequence2itemEntityInfoMap == null) {
            tagSequence2itemEntityInfoMap = new HashMap<TagSequence, EntityInfo>(override2standardItemTagMap.size());
        }
        String itemDelimiterTagOverride = override2standardItemTagMap.getByValue("item");
        // The item delimiter itself is the three-part sequence rss/channel/item.
        tmpTagParts[2] = itemDelimiterTagOverride;
        tagSequence2itemEntityInfoMap.put(
                new TagSequence(tmpTagParts),
                new EntityInfo(itemDelimiterTagOverride, true, true));
        String [] tmpTagParts2 = new String[4];
        tmpTagParts2[0] = tmpTagParts[0];
        tmpTagParts2[1] = tmpTagParts[1];
        tmpTagParts2[2] = itemDelimiterTagOverride;

        // Each other item tag becomes four parts under the delimiter, for example
        // rss/channel/item/title.
        for (Map.Entry<String,String> mapEntry : override2standardItemTagMap.entrySet()) {
            String tmpKey = mapEntry.getKey();
            if (tmpKey.equals(tmpTagParts2[2])) {
                continue;
            }
            tmpTagParts2[3] = tmpKey;
            tagSequence2itemEntityInfoMap.put(
                    new TagSequence(tmpTagParts2),
                    new EntityInfo(mapEntry.getValue(), true, false));
        }
    }

}
