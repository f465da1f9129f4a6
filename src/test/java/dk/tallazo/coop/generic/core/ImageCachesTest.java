package dk.tallazo.coop.generic.core;

import static org.junit.Assert.assertEquals;

import android.graphics.Bitmap;

import java.util.Arrays;
import java.util.HashSet;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The image caches of the core: the memory cache bounded by bytes. */
@RunWith(RobolectricTestRunner.class)
public class ImageCachesTest {

	/** A square bitmap of side pixels, 4 bytes each: side 10 holds 400 bytes. */
	static Bitmap bitmap(int side) {
		return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void memoryCacheCountsReplacedAndRemovedBitmapsAndTakesAnOversizedOne() {
		MemoryLimitedCacheBitmap cache = new MemoryLimitedCacheBitmap(1000);
		cache.put("a", bitmap(10));
		cache.put("a", bitmap(10));
		cache.put("b", bitmap(10));
		cache.remove("b");
		cache.put("c", bitmap(10));
		// 1200 bytes: only the oldest goes.
		cache.put("d", bitmap(10));
		assertEquals(new HashSet<String>(Arrays.asList("c", "d")), cache.keySet());
		// 1600 bytes alone: the others go and it is kept until the next put.
		cache.put("big", bitmap(20));
		cache.put("e", bitmap(10));
		assertEquals(new HashSet<String>(Arrays.asList("e")), cache.keySet());
	}
}
