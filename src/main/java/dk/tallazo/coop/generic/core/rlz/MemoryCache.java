/*
 * Keeps a HashMap of values next to a second map that holds each key's absolute expiry time in
 * milliseconds. Every put sets that time, either from an explicit value or as the current time
 * plus dataLifeTime, and remove and clear drop both entries together. With autoremove on, reads,
 * size checks and puts first purge expired keys through clearExpired. With it off, expired entries
 * stay visible and only hasExpired reports them.
 */
package dk.tallazo.coop.generic.core.rlz;

import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;

public class MemoryCache<K, V> extends java.util.HashMap<K, V>
        implements Cache<K, V>
{
    private static final long serialVersionUID = 286435223472046149L;

    /**
     * Absolute expiry times per key, on the same clock as System.currentTimeMillis.
     */
    protected HashMap<K, Long> key2expiryTimeMap = new HashMap<K, Long>();

    protected long dataLifeTime;
    protected boolean autoremove;
    
    /**
     * Constructs a memory cache where entries are given a life time.
     * 
     * @param dataLifeTime The life time in milliseconds of added objects.
     * @param autoremove Whether expired entries are removed during operations.
     */
    public MemoryCache(long dataLifeTime, boolean autoremove)
    {
        this.dataLifeTime = dataLifeTime;
        this.autoremove = autoremove;
    }
    
    /**
     * Constructs a memory cache where entries are given a life time. The cache
     * is by default not auto removing expired entries during operations.
     * Remember to set {@link #setAutoRemove(boolean)} to <b>true</b> if needed.
     * 
     * @param dataLifeTime The life time in milliseconds of added objects.
     */
    public MemoryCache(long dataLifeTime)
    {
        this(dataLifeTime, false);
    }

    @Override
    public boolean hasExpired(K key)
    {
        if (key2expiryTimeMap.containsKey(key))
        {
            long expiryTime = key2expiryTimeMap.get(key);
            // An entry is still valid at its exact expiry time and expires one millisecond later.
            return System.currentTimeMillis() > expiryTime;
        } else
        {
            return true;
        }
    }

    @Override
    public void setAutoRemove(boolean enable)
    {
        this.autoremove = enable;
        if (this.autoremove)
        {
            clearExpired();
        }
    }

    @Override
    public void setDataLifeTime(long millis)
    {
        // Only later puts use the new life time; expiry times already stored are absolute and stay
        // as they were.
        this.dataLifeTime = millis;
        // Remove entries that have already expired.
        clearExpired();
    }

    @Override
    public void clear()
    {
        super.clear();
        key2expiryTimeMap.clear();
    }

    @Override
    public V get(Object key)
    {
        clearExpired();
        return super.get(key);
    }

    @Override
    public Set<Entry<K, V>> entrySet()
    {
        clearExpired();
        return super.entrySet();
    }

    @Override
    public boolean isEmpty()
    {
        clearExpired();
        return super.isEmpty();
    }

    @Override
    public Set<K> keySet()
    {
        clearExpired();
        return super.keySet();
    }

    @Override
    public boolean containsKey(Object key)
    {
        clearExpired();
        return super.containsKey(key);
    }

    @Override
    public boolean containsValue(Object value)
    {
        clearExpired();
        return super.containsValue(value);
    }

    @Override
    public int size()
    {
        clearExpired();
        return super.size();
    }

    @Override
    public Collection<V> values()
    {
        clearExpired();
        return super.values();
    }

    @Override
    public V put(K key, V value)
    {
        // For example, a life time of 60000 with a put at time 1000 stores an expiry of 61000.
        return put(key, value, System.currentTimeMillis() + dataLifeTime);
    }

    @Override
    public V put(K key, V value, long expiryTime)
    {
        clearExpired();
        // Expired keys are purged before the new entry is recorded, so this call never removes the
        // entry it adds.
        key2expiryTimeMap.put(key, expiryTime);
        return super.put(key, value);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map)
    {
        long expiryTime = System.currentTimeMillis() + dataLifeTime;
        putAll(map, expiryTime);
    }

    @Override
    public void putAll(Map<? extends K, ? extends V> map, long expiryTime)
    {
        clearExpired();
        super.putAll(map);
        // Every key of the batch gets the same expiry time.
        for (K key : map.keySet())
        {
            key2expiryTimeMap.put(key, expiryTime);
        }
    }

    @Override
    public V remove(Object key)
    {
        // No purge runs here, so removing an expired key still returns its value.
        key2expiryTimeMap.remove(key);
        return super.remove(key);
    }

    private void clearExpired()
    {
        if (autoremove)
        {
            // super.keySet() avoids this class's keySet, which would call clearExpired again.
            // Removing through the iterator deletes the entry from the map itself.
            Iterator<K> keyIt = super.keySet().iterator();
            while (keyIt.hasNext())
            {
                K key = keyIt.next();
                if (hasExpired(key))
                {
                    keyIt.remove();
                    key2expiryTimeMap.remove(key);
                }
            }
        }
    }
}
