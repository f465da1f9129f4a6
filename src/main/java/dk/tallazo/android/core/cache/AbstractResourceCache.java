/*
 * Adds a version record per resource URL to the file cache, so a resource is stored only when its
 * version is newer than the one already kept. The records hold the resource name, URL and version,
 * and the whole map is serialized to a file in the cache folder after every change. Values never
 * expire by time and are named on disk after the lowercased resource name, so lookups by file name
 * are lowercased as well.
 */
package dk.tallazo.android.core.cache;

import dk.tallazo.android.core.LogWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

public abstract class AbstractResourceCache<Value> extends AbstractFileCache<Value> {

	private static final long serialVersionUID = 6762560158924553635L;
	
	private static final String LOG_TAG = AbstractResourceCache.class.getSimpleName();
	
	private static final String CACHED_RESOURCES_MAP_FILE_NAME = "cachedResourcesMap";
	
	/**
	 * Has no initializer, so the map assigned by loadFileMaps during the superclass constructor is
	 * kept; an initializer would reset it afterwards.
	 */
	protected HashMap<String, ResourceStorageItem> cachedResourcesMap;
	
	public AbstractResourceCache(long expirationPeriod, boolean autoCleanExpired, boolean useInternalStorage) {
		super(expirationPeriod, autoCleanExpired, useInternalStorage);
		LogWrapper.i(LOG_TAG, "ResourceCache()");
	}
	
	@SuppressWarnings("unused")
	private AbstractResourceCache() {
		super(STORE_FOREVER, false, false);
	}
	
	/**
	 * An object will be associated with the resource name and resource URL.
	 */
	public Value put(String resourceName, String resourceURL, int resourceVersion, Value value) {
		LogWrapper.i(LOG_TAG, "put()");
		resourceName = resourceName.toLowerCase();
		// A stored version equal to or above the new one rejects the put. Stored 3 and new 3
		// return null with nothing written, while new 4 replaces the record.
		ResourceStorageItem resourceStorageItem = cachedResourcesMap.get(resourceURL);
		
		if (resourceStorageItem == null) {
			resourceStorageItem = new ResourceStorageItem(resourceName, resourceURL, resourceVersion); 
		} else if(resourceStorageItem.getResourceVersion() >= resourceVersion) {
			LogWrapper.i(LOG_TAG, "Stored item has higher version than new one.");
			return null;
		} else {
			resourceStorageItem = new ResourceStorageItem(resourceName, resourceURL, resourceVersion);
		}
		// The record must be in the map before super.put, because super.put asks getFileName for
		// the disk name, which comes from this record.
		cachedResourcesMap.put(resourceURL, resourceStorageItem);
		updateCachedResourcesMap(cachedResourcesMap);
		
		// With STORE_FOREVER, resources leave only through remove and never by expiry.
		return super.put(resourceURL, value, STORE_FOREVER);
	}
	
	@Override
	public Value remove(String resourceURL) {
		LogWrapper.i(LOG_TAG, "remove()");
		cachedResourcesMap.remove(resourceURL);
		updateCachedResourcesMap(cachedResourcesMap);
		return super.remove(resourceURL);
	}
	
	/**
	 * Iterates through the resources on the client and removes any that doesn't appear in the resource list on the server.
	 */
	public void removeCachedResourcesRemovedFromServer(Set<String> resourceListFromServer) {
		LogWrapper.i(LOG_TAG, "removeCachedResourcesRemovedFromServer()");
		Set<String> cachedResourcesKeySet = cachedResourcesMap.keySet();
		String url;
		Set<String> stringsToRemove = new HashSet<String>();
		
		// URLs are collected first, since remove changes cachedResourcesMap and removing while
		// iterating its key set would break the iteration.
		for(Iterator<String> iter = cachedResourcesKeySet.iterator(); iter.hasNext();) {
			url = iter.next();
			if (!resourceListFromServer.contains(url)) {
				stringsToRemove.add(url);
			}
		}
		
	    for(Iterator<String> iter = stringsToRemove.iterator(); iter.hasNext();) {
	    	url = iter.next();
	    	remove(url);
	    }
	}
	
	public boolean shouldResourceBeRedownloaded(String resourceURL, int resourceVersion) {
		LogWrapper.i(LOG_TAG, "shouldResourceBeRedownloaded()");
		ResourceStorageItem resourceStorageItem = cachedResourcesMap.get(resourceURL);
		// True when the URL is unknown or is stored with a lower version. Stored 2 and server 3
		// give true, while stored 3 and server 3 give false.
		return (resourceStorageItem == null || resourceStorageItem.resourceVersion < resourceVersion);
	}

	@Override
	protected void cacheCleanup() {
		LogWrapper.i(LOG_TAG, "cacheCleanup()");
		super.cacheCleanup();
		
		Collection<ResourceStorageItem> entries = cachedResourcesMap.values();
		Iterator<ResourceStorageItem> iterator = entries.iterator();
		ResourceStorageItem value;
		while (iterator.hasNext()) {
			value = iterator.next();
			File file = new File(cacheFolder, value.resourceName);
			if (!file.exists()) {
				iterator.remove();
			}
		}
	}

	@Override
	protected String getFileName(String url) {
		LogWrapper.i(LOG_TAG, "getFileName()");
		ResourceStorageItem item = cachedResourcesMap.get(url);
		
		return (item == null) ? null : item.resourceName;
	}
	
	@Override
	protected String getResourceUrlByFileName(String fileName) {
		return super.getResourceUrlByFileName(fileName.toLowerCase());
	}

	@Override
	protected String getFileStorageFolderName() {
		LogWrapper.i(LOG_TAG, "getFileStorageFolderName()");
		return "resourceCache/";
	}

	/**
	 * Any failure, such as a missing file on first run or an unreadable object, yields an empty
	 * map.
	 */
	protected HashMap<String, ResourceStorageItem> loadCachedResourcesMap() {
		LogWrapper.i(LOG_TAG, "loadCachedResourcesMap()");
		HashMap<String, ResourceStorageItem> map;
		
		String fileName = cacheFolder + CACHED_RESOURCES_MAP_FILE_NAME;
		try (FileInputStream fis = new FileInputStream(fileName);
				ObjectInputStream ois = new ObjectInputStream(fis)) {
			map =  (HashMap<String, ResourceStorageItem>) ois.readObject();
		} catch (Exception e) {
			e.printStackTrace();
			map = new HashMap<String, ResourceStorageItem>();
		}
		
		return map;
	}
	
	@Override
	protected void loadFileMaps() {
		LogWrapper.i(LOG_TAG, "loadFileMaps()");
		super.loadFileMaps();
		cachedResourcesMap = loadCachedResourcesMap();
	}
	
	protected void updateCachedResourcesMap(HashMap<String, ResourceStorageItem> map) {
		LogWrapper.i(LOG_TAG, "updateCachedResourcesMap()");
		// createFileOutputStream creates the cache folder if it is missing, and the whole map is
		// rewritten each time.
		try (FileOutputStream fos = createFileOutputStream(cacheFolder, CACHED_RESOURCES_MAP_FILE_NAME);
				ObjectOutputStream oos = new ObjectOutputStream(fos)) {
			oos.writeObject(map);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
}
