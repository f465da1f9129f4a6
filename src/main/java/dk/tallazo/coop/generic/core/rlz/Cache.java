package dk.tallazo.coop.generic.core.rlz;

import java.util.Map;

/**
 * A Map whose entries carry an expiry time. The expiryTime arguments are points in time, not
 * durations, and a key with no recorded expiry counts as expired. Plain Map puts are expected to
 * use the data life time set on the cache. The implementation here reads time from
 * System.currentTimeMillis.
 */
public interface Cache<K, V> extends Map<K, V>
{
    /**
     * Determines whether an element of the given key is expired or not. If an
     * element does not exists it is assumed expired and <b>true</b> is
     * returned.
     * 
     * @param key The key that you want to check.
     * 
     * @return <b>True</b> if the data contained in the cache under the given
     * key has expired, otherwise <b>false</b>.
     */
    public abstract boolean hasExpired(K key);
    
    /**
     * Sets whether the cache should automatically remove expired items when
     * operations are performed on the cache.
     * 
     * @param enable <b>True</b> to enable automatic removal of expired cache
     *            items on operations, <b>false</b> to turn it off.
     */
    public abstract void setAutoRemove(boolean enable);
    /**
     * Sets the life time in milliseconds for data added to this cache.
     * 
     * @param timeInMsec The time to live for the data.
     */
    public abstract void setDataLifeTime(long timeInMsec);
    
    /**
     * Associates the specified object with the specified key until a given time
     * in the cache. If the cache previously contained a mapping for the key,
     * the old value is replaced by the specified object.
     * 
     * @param key The key to associate the object with.
     * @param object The object to store.
     * @param expiryTime Time when the object should expire.
     * 
     * @return The previous object associated with the key or null if there was
     * no previous association for the key.
     */
    public abstract V put(K key, V object, long expiryTime);
    /**
     * Associates the given values in the map with the given keys in the map
     * until the expiry time. If there was a previous association, the old values
     * are replaced with these.
     * 
     * @param map The map where keys and values can be found.
     * @param expiryTime The time when these values expires.
     */
    public abstract void putAll(Map<? extends K, ? extends V> map,
        long expiryTime);
}
