/*
 * Robolectric tests of the memory cache, the file cache and the resource cache. TextCache and
 * TextResources are minimal string subclasses that read and write UTF-8 files through the helpers
 * below. The tests therefore exercise only the base classes' expiry, clearing, file handling and
 * versioning. Most checks use a fresh cache object to show that the state lives on disk and not in
 * the object.
 */
package dk.tallazo.android.core.cache;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CacheTest {
	private static final String URL = "http://localhost/a.txt";

	/**
	 * Returns null on any read failure, such as a missing file.
	 */
	static String readText(String fileName) {
		try {
			return new String(Files.readAllBytes(Paths.get(fileName)), "UTF-8");
		} catch (Exception e) {
			return null;
		}
	}

	/**
	 * Writes through the cache's own createFileOutputStream and turns checked exceptions into
	 * RuntimeException.
	 */
	static void writeText(AbstractFileCache<String> cache, String value, String folder, String name) {
		try {
			FileOutputStream out = cache.createFileOutputStream(folder, name);
			out.write(value.getBytes("UTF-8"));
			out.close();
		} catch (Exception e) {
			throw new RuntimeException(e);
		}
	}

	static class TextCache extends AbstractFileCache<String> {
		TextCache(long lifeTime) {
			super(lifeTime, true, false);
		}
		protected String read(String fileName) { return readText(fileName); }
		protected void write(String value, String folder, String name) { writeText(this, value, folder, name); }
		protected String getFileStorageFolderName() { return "texts/"; }
	}

	static class TextResources extends AbstractResourceCache<String> {
		TextResources() {
			super(-1, false, false);
		}
		protected String read(String fileName) { return readText(fileName); }
		protected void write(String value, String folder, String name) { writeText(this, value, folder, name); }
	}

	@Before
	public void mount() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
	}

	// L2
	@Test
	public void memoryCacheKeepsValuesUntilTheyExpireAndForeverWithStoreForever() throws Exception {
		MemoryCache<String, String> cache = new MemoryCache<String, String>(100, true);
		MemoryCache<String, String> forever = new MemoryCache<String, String>(MemoryCache.STORE_FOREVER, true);
		cache.put("a", "1");
		forever.put("a", "1");
		assertEquals("1", cache.get("a"));
		// 150 ms outlasts the 100 ms lifetime, so the normal cache drops the value while the
		// STORE_FOREVER one keeps it.
		Thread.sleep(150);
		assertNull(cache.get("a"));
		assertEquals("1", forever.get("a"));
	}

	// L3
	@Test
	public void fileCacheEntryExpiresOnTimeInANewCache() throws Exception {
		new TextCache(300).put(URL, "A");
		// Each check uses a new cache object, so expiry must come from what the first object
		// stored on disk. The 400 ms sleep outlasts the 300 ms lifetime.
		assertFalse(new TextCache(300).hasExpired(URL));
		Thread.sleep(400);
		TextCache later = new TextCache(300);
		assertTrue(later.hasExpired(URL));
		assertNull(later.get(URL));
		// read back from disk, an entry still expires
		new TextCache(300).put(URL, "B");
		TextCache reader = new TextCache(300);
		assertEquals("B", reader.get(URL));
		Thread.sleep(400);
		assertTrue(reader.hasExpired(URL));
	}

	@Test
	public void clearDeletesTheFiles() {
		TextCache cache = new TextCache(60000);
		cache.put(URL, "A");
		cache.clear();
		assertNull(new TextCache(60000).get(URL));
	}

	// Each put saves the key and expiry maps; their files are closed again.
	@Test
	public void putsLeaveNoFileOpen() {
		TextCache cache = new TextCache(60000);
		cache.put(URL, "A");
		// Counts this process's open descriptors under /proc/self/fd after one put, so anything a
		// first put keeps open is already counted. The 20 further puts must not raise the count.
		int open = new File("/proc/self/fd").list().length;
		for (int i = 0; i < 20; i++) {
			cache.put(URL + i, "A");
		}
		assertEquals(open, new File("/proc/self/fd").list().length);
	}

	// A new cache object finds the stored resource by its name.
	@Test
	public void resourceCacheKeepsTheHighestVersionUnderItsName() {
		TextResources cache = new TextResources();
		cache.put("Logo", URL, 2, "v2");
		// A lower version than the stored one is not taken, and put returns null.
		assertNull(cache.put("Logo", URL, 1, "v1"));
		// Only a version above the stored 2 asks for a new download.
		assertFalse(cache.shouldResourceBeRedownloaded(URL, 2));
		assertTrue(cache.shouldResourceBeRedownloaded(URL, 3));
		assertEquals("v2", new TextResources().get("Logo"));
	}
}
