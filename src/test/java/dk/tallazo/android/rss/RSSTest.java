/*
 * Unit tests of RSSStandardModel.matchEntity, which maps the path of open tags to an entity, or to
 * null when the path is not mapped. They also test the model's overrides for whole paths and for
 * single tag names.
 */
package dk.tallazo.android.rss;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Test;

public class RSSTest {
	private final RSSStandardModel model = new RSSStandardModel();

	private EntityInfo match(String... tags) {
		return model.matchEntity(Arrays.asList(tags));
	}

	// L6
	@Test
	public void channelAndItemPathsMapToTheirEntitiesAndTheItemTagDelimitsItems() {
		EntityInfo channelTitle = match("rss", "channel", "title");
		assertEquals("title", channelTitle.getName());
		assertFalse(channelTitle.isItemEntity());
		EntityInfo item = match("rss", "channel", "item");
		assertTrue(item.isItemEntity() && item.isItemDelimiter());
		EntityInfo itemTitle = match("rss", "channel", "item", "title");
		// Tags inside an item are item entities, but only the item tag itself delimits an item.
		assertTrue(itemTitle.isItemEntity() && !itemTitle.isItemDelimiter());
		assertEquals("title", itemTitle.getName());
		// The url inside an item's enclosure maps to the entity imageUrl.
		assertEquals("imageUrl", match("rss", "channel", "item", "enclosure", "url").getName());
		// channel-only and item-only tags stay on their own side
		assertNull(match("rss", "channel", "item", "language"));
		assertNull(match("rss", "channel", "guid"));
		assertEquals("guid", match("rss", "channel", "item", "guid").getName());
	}

	@Test
	public void overriddenSequencesMapToTheirEntities() {
		model.addOverrideRssEntityTagSequence("logo", Arrays.asList("rss", "channel", "image", "url"));
		model.addOverrideItemEntityTagSequence("item", Arrays.asList("feed", "entry"));
		assertEquals("logo", match("rss", "channel", "image", "url").getName());
		assertTrue(match("feed", "entry").isItemDelimiter());
		// A tag rename applies only on its own side: headline replaces title under channel, and
		// summary replaces description under item.
		model.addOverrideRssTagName("title", "headline");
		model.addOverrideItemTagName("description", "summary");
		assertEquals("title", match("rss", "channel", "headline").getName());
		assertEquals("description", match("rss", "channel", "item", "summary").getName());
		// The earlier path override still holds after the tag renames.
		assertEquals("logo", match("rss", "channel", "image", "url").getName());
	}
}
