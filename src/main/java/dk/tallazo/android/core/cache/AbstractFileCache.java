/*
 * Persists cache values as files in a per-app folder on external storage, and also keeps them in
 * the inherited in-memory map. Two Properties files in that folder record which file holds each
 * key and when each key expires. The constructor loads both files and drops mappings whose files
 * are gone. put writes through the subclass's write, then records the file name and expiry and
 * saves both maps. get falls back from memory to reading the mapped file, and expiry times live in
 * the inherited key2expiryTimeMap, which loadFileMaps replaces with the loaded one.
 */
package dk.tallazo.android.core.cache;

import android.os.Environment;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.android.core.MpxApplication;
import dk.tallazo.coop.generic.core.rlz.Utils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Properties;
import java.util.Set;

/*
 * TODO: Internal storage isn't supported. 
 * 		Implement internal storage management, especially when external storage is not
 * 		avaliable.
 */

public abstract class AbstractFileCache<Value> extends MemoryCache<String, Value> {
	
	private static final long serialVersionUID = -1088743807649691739L;

	private static final String LOG_TAG = AbstractFileCache.class.getSimpleName();
	
	protected static final String KEY_TO_FILE_MAP_FILE_NAME = "keyToFileMap";
	protected static final String KEY_EXPIRATION_MAP_FILE_NAME = "keyExpirationMap";
	
	/**
	 * Maps each key to a bare file name inside cacheFolder, and is saved to disk after every
	 * change made through the update and remove helpers.
	 */
	protected Properties keyToFileMap;
	/**
	 * Absolute folder path that file names are appended to by plain concatenation, so
	 * getFileStorageFolderName must end with a slash, as the subclass's "resourceCache/" does.
	 */
	protected String cacheFolder;

	public AbstractFileCache(long expirationPeriod, boolean autoCleanExpired, boolean useInternalStorage) {
		super(expirationPeriod, autoCleanExpired);
		LogWrapper.i(LOG_TAG, "AbstractFileCache()");
		
		// Both branches refuse to build the cache: internal storage is never used, and external
		// storage must be mounted before the folder path below is built.
		if (useInternalStorage) {
			throw new UnsupportedOperationException("Internal storage currently is not supported.");
		} else if (!isExternalStorageAvailable()) {
			throw new UnsupportedOperationException("Internal storage currently is not supported.");
		}
		
		cacheFolder = Environment.getExternalStorageDirectory().getPath() + "/Android/data/" + 
				MpxApplication.ctx.getPackageName() + "/files/" + getFileStorageFolderName();
		
		// Loading comes first because cacheCleanup walks the loaded keyToFileMap. Both run inside
		// this constructor, so subclass overrides execute before the subclass's own constructor
		// body.
		loadFileMaps();
		cacheCleanup();
	}
	
	protected void loadFileMaps() {
		keyToFileMap = loadKeyToFileMap();
		key2expiryTimeMap = loadExpirationMap();
	}
	
	/**
	 * Drops key-to-file entries whose file no longer exists, removing through the values iterator
	 * so the backing Properties shrinks. The change stays in memory until the next
	 * saveKeyToFileMap.
	 */
	protected void cacheCleanup() {
		Collection<Object> entries = keyToFileMap.values();
		Iterator<Object> iterator = entries.iterator();
		String value;
		while (iterator.hasNext()) {
			value = (String) iterator.next();
			File file = new File(cacheFolder, value);
			if (!file.exists()) {
				iterator.remove();
			}
		}
	}
	
	/* Abstract method */
	protected abstract Value read(String fileName);
	protected abstract void write(Value value, String destinationFolder, String destinationFileName);
	protected abstract String getFileStorageFolderName();
	/* end abstract methods */
	
	protected Properties loadKeyToFileMap() {
		// Returns null when storage is not mounted. Otherwise a missing or unreadable file, as on
		// a first run, leaves an empty map and the error is only printed.
		Properties map = null;
		if (!isExternalStorageAvailable()) {
			map = null;
		} else {
			map = new Properties();
		
			try (FileInputStream in = new FileInputStream(cacheFolder + KEY_TO_FILE_MAP_FILE_NAME)) {
				map.load(in);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		
		return map;
	}
	
	protected void saveKeyToFileMap() {
		if (isExternalStorageWritable()) {
			try (FileOutputStream out = new FileOutputStream(cacheFolder + KEY_TO_FILE_MAP_FILE_NAME)) {
				keyToFileMap.store(out, null);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
	}
	
	protected void updateKeyToFileMap(String key, String fileName) {
		keyToFileMap.setProperty(key, fileName);

		saveKeyToFileMap();
	}
	
	protected void removeElementFromKeyToFileMap(String key) {
		keyToFileMap.remove(key);
		saveKeyToFileMap();
	}
	
	/**
	 * Rebuilds expiry longs from the saved strings. A value that is not a number, for example
	 * "abc", becomes STORE_FOREVER (-1) and never expires.
	 */
	protected HashMap<String, Long> loadExpirationMap() {
		Properties map = new Properties();
		HashMap<String, Long> tempMap = new HashMap<String, Long>();
		
		try (FileInputStream in = new FileInputStream(cacheFolder + KEY_EXPIRATION_MAP_FILE_NAME)) {
			map.load(in);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		long expirationTime;
		Set<Object> keySet = map.keySet();
		String key;
		for (Object keyObject : keySet) {
			key = (String) keyObject;
			
			try {
				expirationTime = Long.parseLong(map.getProperty(key, Long.toString(System.currentTimeMillis())));	
			} catch (NumberFormatException e) {
				expirationTime = STORE_FOREVER;
			}
			
			tempMap.put(key, expirationTime);
		}
		
		return tempMap;
	}
	
	/**
	 * Rewrites the whole file with each expiry as a decimal string, so loadExpirationMap can parse
	 * it back. Any exception stops the write and is only printed.
	 */
	protected void saveExpirationMap() {
		if (isExternalStorageWritable() && key2expiryTimeMap != null) {
			Properties map = new Properties();
			
			try {
				Set<String> keySet = key2expiryTimeMap.keySet();
				for (String key : keySet) {
					if (key == null) {
						LogWrapper.i(LOG_TAG, "key is NULL expirationTime = " + key2expiryTimeMap.get(key));
					}
					map.put(key, Long.toString(key2expiryTimeMap.get(key)));
				}
			    try (FileOutputStream out = new FileOutputStream(cacheFolder + KEY_EXPIRATION_MAP_FILE_NAME)) {
			        map.store(out, null);
			    }
			} catch (Exception e) {
			    e.printStackTrace();
			}
		}
	}
	
	/**
	 * On a disk read, moves a known key's expiry to now plus dataLifeTime. Keys with no entry or
	 * stored as -1 are left alone, so permanent entries stay permanent.
	 */
	protected void updateExpirationMap(String key) {
		if (key2expiryTimeMap != null) {
			Long expirationTime = key2expiryTimeMap.get(key);
			if (expirationTime != null && !expirationTime.equals(-1L)) {
				key2expiryTimeMap.put(key, System.currentTimeMillis() + dataLifeTime);
				saveExpirationMap();
			}
		}
	}
	
	protected void updateExpirationMap(String key, long expirationPeriod) {
		// Turns a period into an absolute time: 60000 at now T gives T + 60000, while
		// STORE_FOREVER stays -1.
		long expirationTime = (expirationPeriod != STORE_FOREVER) ? expirationPeriod + System.currentTimeMillis() : expirationPeriod;

		key2expiryTimeMap.put(key, expirationTime);
		saveExpirationMap();
	}
	
	/** 
	 * The resource at the specified URL (String) will be stored to the file system and expire after the default 
	 * data lifetime has passed
	 */
	@Override
	public Value put(String key, Value value) {
		return put(key, value, dataLifeTime);
	}
	
	/**
	 * The resource at the specified URL (String) will be stored to the file system and expire when the specified
	 * period has passed (-1 keeps it)
	 */
	@Override
	public Value put(String key, Value value, long expirationPeriod) {
		LogWrapper.i(LOG_TAG, "put()");
		// super.put writes expirationPeriod itself into the shared expiry map, and
		// updateExpirationMap below replaces it with the absolute time. If storage is not
		// writable, the value stays in memory only and null is returned.
		super.put(key, value, expirationPeriod);
		
		if (!isExternalStorageWritable()) {
			LogWrapper.d(LOG_TAG, "put(), external storage is not available");
			return null;
		}
		
		// A subclass may answer from its own records, which must already exist at this point.
		String destinationFileName = getFileName(key);
		
		try {
			// Writing comes before the map updates, so a write that throws leaves no mapping to a
			// missing file. The error is printed and the value is still returned.
			write(value, cacheFolder, destinationFileName);
			updateKeyToFileMap(key, destinationFileName);
			updateExpirationMap(key, expirationPeriod);
		} catch (Exception e) {
			e.printStackTrace();
		}
		
		saveExpirationMap();
		
		return value;
	}

	@Override
	public void clear() {
		LogWrapper.i(LOG_TAG, "clear()");
		super.clear();
		
		// Keys are copied first because each remove deletes a file and shrinks keyToFileMap.
		Set<Object> keysToRemove = new HashSet<Object>();
        for(final Iterator<Object> iter = keyToFileMap.keySet().iterator(); iter.hasNext();){
            final Object key = iter.next();
            keysToRemove.add(key);
        }
		
		for (Object key : keysToRemove) {
			remove((String) key);
		}
		
		saveExpirationMap();
	}
	
	public Object get(String key) {
		LogWrapper.i(LOG_TAG, "get()");
		// A key without "//" is taken as a file name and mapped back to its URL. An unknown name
		// gives null and therefore a null result.
		if (!key.contains("//")) {
			key = getResourceUrlByFileName(key);
		}
		Object returnValue;
		
		if (key == null) {
			returnValue = null;
		} else {
			// super.get runs clearExpired, which, when autoremove is set, deletes expired files in
			// this class, so an expired key is gone before this lookup.
			returnValue = super.get(key);
			
			if (returnValue != null) {
				LogWrapper.d(LOG_TAG, "get(), resource was found in memory cache.");
			} else {
				String sourceFileName = keyToFileMap.getProperty(key);
				// On a memory miss, the value is read from its mapped file and its expiry is
				// refreshed. A non-null result goes back into memory with the stored absolute
				// expiry, or STORE_FOREVER if none is recorded.
				returnValue = read(cacheFolder + sourceFileName);
				updateExpirationMap(key);
				
				if (returnValue != null) {
					Long expirationTime = key2expiryTimeMap.get(key);
					super.put(key, (Value)returnValue, expirationTime == null ? STORE_FOREVER : expirationTime);
				}
			}
		}
		
		return returnValue;		
	}

	protected String getResourceUrlByFileName(String fileName) {
		Set<Object> set = keyToFileMap.keySet();
		String url;
		
		for (Object keyObject : set) {
			url = (String)keyObject;
			String fn = (String)keyToFileMap.get(url);
			
			if (fn.equals(fileName)) {
				return url;
			}
		}
	
		return null;
	}
	
	/** 
	 * Removes a resource from the file system
	 **/
	public Value remove(String key) {
		LogWrapper.i(LOG_TAG, "remove()");
		String fileName = keyToFileMap.getProperty(key);
		File fileToDelete = new File(cacheFolder + fileName);
		
		// The mapping is dropped only when the file is actually deleted, while the memory entry
		// and its expiry are removed either way.
		if (fileToDelete.delete()) {
			removeElementFromKeyToFileMap(key);
		}
		
		return super.remove(key);
	}
	
    /**
     * Remove expired content
     */
	@Override
    protected void clearExpired() {
		// Expired keys are gathered first and removed afterwards, and each remove deletes the
		// file. The expiration map is saved on every call, even with autoremove off, and this runs
		// on every read of the inherited map.
		if(autoremove) {
			LogWrapper.i(LOG_TAG, "clearExpired()");
	        Set<String> toDelete=new HashSet<String>();
	        // Not using the remove command directly here, because this creates a ConcurrentModificationException.
	        for(Iterator<String> iter=key2expiryTimeMap.keySet().iterator();iter.hasNext();) {
	            final String key=iter.next();
	            if(hasExpired(key)) toDelete.add(key);
	        }
	        for(String t: toDelete) {
	            remove(t);
	        }
		}
		saveExpirationMap();
    }
	
    protected boolean isExternalStorageAvailable() {
	    String state = Environment.getExternalStorageState();
	    
	    return Environment.MEDIA_MOUNTED.equals(state);
	}

	protected boolean isExternalStorageWritable() {
	    return isExternalStorageAvailable() && !Environment.MEDIA_MOUNTED_READ_ONLY.equals(Environment.getExternalStorageState()); 
	}
	
	/**
	 * Joins folder and name without a separator and creates missing parent folders. An empty file
	 * is created only if none exists, and an existing file is returned untouched.
	 */
	protected File createFile(String destinationFolder, String destinationFileName) throws IOException {
		File destinationFile = new File(destinationFolder + destinationFileName);
		
		if (!destinationFile.exists()) {
			File destinationParent = destinationFile.getParentFile();
			if (!destinationParent.isDirectory()) {
				destinationParent.mkdirs();
			}
			destinationFile.createNewFile();
		}
		
		return destinationFile;
	}
	
	protected FileOutputStream createFileOutputStream(String destinationFolder, String destinationFileName) throws IOException, FileNotFoundException {

		File file = createFile(destinationFolder, destinationFileName);
		return new FileOutputStream(file);
	}
	
	protected String getFileName(String key) {
		return Utils.getMd5Hash(key);
	}
}
