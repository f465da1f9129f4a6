/*
 * Tests the core's image caches. MemoryLimitedCacheBitmap must track bytes through replaced and
 * removed entries and keep an entry larger than its limit. SDCardCache must not hand back a
 * recycled bitmap it holds in memory, and a download cancelled part-way must leave no file. The
 * first test is plain in-memory work, while the others use the app's database helper and
 * LocalServer.
 */
package dk.tallazo.coop.generic.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.os.Environment;

import com.j256.ormlite.dao.Dao;

import dk.tallazo.coop.generic.data.entities.opskrift.Billed;
import dk.tallazo.coop.generic.data.entities.opskrift.Opskrift;

import localserver.LocalServer;

import java.io.File;
import java.util.Arrays;
import java.util.HashSet;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/** The image caches of the core: the memory cache bounded by bytes, and SDCardCache's loads. */
@RunWith(RobolectricTestRunner.class)
public class ImageCachesTest {
	/**
	 * An image on the local server, whose URL is also its cache key.
	 */
	static final String IMAGE = "http://localhost:8765/images/1-stor.png";

	@Rule
	public TemporaryFolder folder = new TemporaryFolder();

	/** A square bitmap of side pixels, 4 bytes each: side 10 holds 400 bytes. */
	static Bitmap bitmap(int side) {
		return Bitmap.createBitmap(side, side, Bitmap.Config.ARGB_8888);
	}

	@Test
	public void memoryCacheCountsReplacedAndRemovedBitmapsAndTakesAnOversizedOne() {
		// A limit of 1000 bytes: two 400-byte bitmaps fit and a third goes over.
		MemoryLimitedCacheBitmap cache = new MemoryLimitedCacheBitmap(1000);
		cache.put("a", bitmap(10));
		// Replacing "a" must subtract the old entry's bytes, or the count would already be 800
		// with one key.
		cache.put("a", bitmap(10));
		cache.put("b", bitmap(10));
		// Removing "b" frees its 400 bytes, so "a" and "c" together make 800.
		cache.remove("b");
		cache.put("c", bitmap(10));
		// 1200 bytes: only the oldest goes.
		cache.put("d", bitmap(10));
		assertEquals(new HashSet<String>(Arrays.asList("c", "d")), cache.keySet());
		// 1600 bytes alone: the others go and it is kept until the next put.
		cache.put("big", bitmap(20));
		// The total becomes 2000, and "big" is evicted, leaving only "e" at 400.
		cache.put("e", bitmap(10));
		assertEquals(new HashSet<String>(Arrays.asList("e")), cache.keySet());
	}

	@Test
	public void recycledBitmapInTheMemoryCacheGivesThePlaceholder() throws Exception {
		// A recipe with one large image is stored, and the refresh loads that image into
		// recipe.billeder.
		Dao<Opskrift, Integer> recipes = MyApplication.getInstance().getDatabaseHelper().getDao(Opskrift.class);
		Opskrift recipe = new Opskrift();
		recipes.create(recipe);
		Billed image = new Billed();
		image.opskrift = recipe;
		image.billedStoerrelse = Billed.TYPE_LARGE_IMAGE;
		image.billedURL = IMAGE;
		MyApplication.getInstance().getDatabaseHelper().getDao(Billed.class).create(image);
		recipes.refresh(recipe);
		Bitmap recycled = bitmap(10);
		recycled.recycle();
		// The recycled bitmap sits under the image's URL, so getImage finds an entry that cannot
		// be drawn.
		SDCardCache.cache.put(IMAGE, recycled);
		assertFalse(SDCardCache.getImage(recipe.billeder, Billed.TYPE_LARGE_IMAGE).isRecycled());
	}

	@Test
	public void loadCancelledDuringTheDownloadLeavesNoFile() throws Exception {
		LocalServer.start();
		// Reports external storage as mounted so the cache goes ahead and downloads.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		// Cancels at the first progress report, so the download stops after some bytes have
		// arrived.
		BaseDialogTask task = new LoadResourceTask(RuntimeEnvironment.getApplication(), IMAGE, null) {
			@Override
			public void publishProgressProxy(Integer... values) {
				cancelTask();
			}
		};
		// Saves into the temporary folder. A path is returned even though nothing is left at it.
		String path = SDCardCache.cacheFileFromUrl(RuntimeEnvironment.getApplication(), folder.getRoot().getPath(), IMAGE, task, null);
		assertFalse(new File(path).exists());
	}
}
