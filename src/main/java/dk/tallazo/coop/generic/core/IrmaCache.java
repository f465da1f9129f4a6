/*
 * install creates the single instance once and makes it the process-wide default on every call;
 * getInstance returns null until install has run.
 */
package dk.tallazo.coop.generic.core;

import android.content.Context;

import com.google.android.filecache.FileResponseCache;

import dk.tallazo.coop.generic.core.rlz.Utils;

import java.io.File;
import java.net.ResponseCache;
import java.net.URI;
import java.util.List;
import java.util.Map;

/**
 * The app's file cache for downloaded images: one file per URL, named by the URL's MD5, in the
 * app's cache directory.
 */
public class IrmaCache extends FileResponseCache {

	private static IrmaCache instance;

	private final File directory;

	private IrmaCache(File directory) {
		this.directory = directory;
	}

	/**
	 * Makes the cache the default ResponseCache, so that the captured image handlers keep their
	 * downloads in it.
	 */
	public static synchronized void install(Context context) {
		if (instance == null) {
			instance = new IrmaCache(new File(context.getCacheDir(), "irma"));
		}
		ResponseCache.setDefault(instance);
	}

	public static IrmaCache getInstance() {
		return instance;
	}

	@Override
	public File getFile(URI uri, String requestMethod, Map<String, List<String>> requestHeaders, Object cookie) {
		// Only the full URI text counts: the method, headers and cookie are ignored, and URLs that
		// differ only in their query get different files.
		return new File(directory, Utils.getMd5Hash(uri.toString()));
	}
}
