/*
 * Keeps entries in a HashMap alongside a second map of absolute expiry times in milliseconds,
 * where STORE_FOREVER (-1) marks entries that never expire. When autoremove is on, every read and
 * every put first calls clearExpired, which drops expired entries from both maps. Subclasses
 * override clearExpired, so these same calls also run their cleanup.
 */
package dk.tallazo.android.core.cache;

import dk.tallazo.android.core.LogWrapper;
import dk.tallazo.coop.generic.core.rlz.Cache;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

/**
 * A cache which holds objects in memory until they expire. It gets an extra
 * contract method:
 * 
 * hasExpired(K key); checks to see if the object under key has expired
 * 
 * autoRemove: you may set whether a data object should automatically be
 * removed when it has finished it's life time or not.
 */
public class MemoryCache<K, V> extends HashMap<K, V> implements Cache<K, V> {
	/**
	 * Serialization spec
	 */
	private static final long serialVersionUID = 286435223472046149L;
	
	private static final String LOG_TAG = MemoryCache.class.getSimpleName();
	// Constant used to be passed on initialization
	public static final int STORE_FOREVER = -1;

	// Data lifetime value
	protected long dataLifeTime;
	/**
	 * When false, nothing is purged automatically, although hasExpired still reports expiry.
	 */
	protected boolean autoremove;

	// [key2expiryTime]: key to time when expiry - measured in ms
	protected HashMap<K, Long> key2expiryTimeMap = new HashMap<K, Long>();

	public MemoryCache(long expiryTime, boolean autoremove) {
		dataLifeTime = expiryTime;
		this.autoremove = autoremove;
	}

	public MemoryCache(long expiryTime) {
		this(expiryTime, false);
	}

	/**
	 * Checks if the value under key has expired
	 */
	@Override
	public boolean hasExpired(K key) {
	    boolean expired = false;

		// A key with no expiry entry counts as expired. Otherwise, an expiry of 1000 is still
		// valid at time 1000 and expired at 1001.
		if(key2expiryTimeMap.containsKey(key)) {
			long expiryTime = key2expiryTimeMap.get(key);
			if(expiryTime != STORE_FOREVER) {
				expired = System.currentTimeMillis() > expiryTime;
			}	
		} else expired = true;
	
		return expired;
	}
	
	/**
	 * Sets whether the cache should automatically remove the expired content or not
	 */
	@Override
	public void setAutoRemove(boolean setAutoremoveTo) {
	    autoremove=setAutoremoveTo;
	    // Turning autoremove on purges expired entries at once.
	    if(setAutoremoveTo) {
	        clearExpired();
	    }
	}

    /**
     * Sets the data lifetime in milliseconds and removes expired content
     */
    @Override
    public void setDataLifeTime(long millis) {
        // Only later puts use the new lifetime; expiry times already stored are not recalculated.
        dataLifeTime=millis;
        clearExpired();
    }

    @Override
    public void clear() {
        super.clear();
        key2expiryTimeMap.clear();
    }

    @Override
    public V get(Object key) {
    	LogWrapper.i(LOG_TAG, "get()");
        clearExpired();
        return super.get(key);
    }
    
    @Override
    public Set<Entry<K, V>> entrySet() {
        clearExpired();
        return super.entrySet();
    }
    
    @Override
    public boolean isEmpty() {
        clearExpired();
        return super.isEmpty();
    }
    
    @Override
    public Set<K> keySet() {
        clearExpired();
        return super.keySet();
    }
    
    @Override
    public boolean containsKey(Object key) {
        clearExpired();
        return super.containsKey(key);
    }
    
    @Override
    public boolean containsValue(Object value) {
        clearExpired();
        return super.containsValue(value);
    }
    
    @Override
    public int size() {
        clearExpired();
        return super.size();
    }
    
    @Override
    public Collection<V> values() {
        clearExpired();
        return super.values();
    }

    /**
     * Adds a value to this map according to the lifetime of this map
     */
    @Override
    public V put(K key, V value) {
    	// Converts the lifetime into an absolute time: 5000 at now T gives T + 5000.
    	return put(key, value, dataLifeTime == STORE_FOREVER ? STORE_FOREVER : System.currentTimeMillis() + dataLifeTime);
    }

    /**
     * Remember that if STORE_FOREVER in used, the data must be manually removed
     */
    @Override
    public V put(K key, V value, long time) {
    	// time is an absolute expiry moment or STORE_FOREVER, not a period.
    	LogWrapper.i(LOG_TAG, "put()");
    	clearExpired();
    	key2expiryTimeMap.put(key, time);
    	return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map) {
        // Every key in the map gets the same expiry, computed once here.
        long expiryTime = dataLifeTime == STORE_FOREVER ? STORE_FOREVER : System.currentTimeMillis() + dataLifeTime;
        putAll(map, expiryTime);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> t, long time) {
        clearExpired();
        super.putAll(t);
        for(K key:t.keySet()) {
            key2expiryTimeMap.put(key, time);
        }
    }
    
    @Override
    public V remove(Object key) {
        // Drops the expiry entry together with the value so the two maps stay in step.
        key2expiryTimeMap.remove(key);
        return super.remove(key);
    }

    /**
     * Remove expired content
     */
    protected void clearExpired() {
    	if(autoremove) {
        	// Iterates super.keySet() because the overridden keySet would call clearExpired again.
        	// iter.remove removes from this HashMap directly, and the expiry entry is removed
        	// alongside.
        	Iterator<K> iter=super.keySet().iterator();
        	K key;
        	while(iter.hasNext()) {
                key = iter.next();
                if(hasExpired(key)) {
                	iter.remove();
                	key2expiryTimeMap.remove(key);
                }
            }
    	}
    }
}
