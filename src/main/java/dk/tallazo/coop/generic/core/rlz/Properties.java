/*
 * Keeps named, process-wide sets of settings in a static registry, each backed by an in-memory map
 * and an optional Persister. Reads look in memory first, then in the persister, then return the
 * caller's default. Writes always go to memory and reach the persister only when asked to persist.
 */
package dk.tallazo.coop.generic.core.rlz;

import java.util.HashMap;
import java.util.Map;

@SuppressWarnings("unchecked")
public class Properties
{
    private String name;

    private HashMap<String, Object> data = new HashMap<String, Object>();
    private Persister persister;

    /**
     * One instance per name for the whole process.
     */
    private static HashMap<String, Properties> propertiesMap
            = new HashMap<String, Properties>();
    
    public static String KEY_DEFAULT = "defaultProperties";
    
    
    
    public static Properties getProperties(String name, Persister persister)
    {
        Properties propertiesInstance;
        
        if (propertiesMap.containsKey(name))
            propertiesInstance = propertiesMap.get(name);
        else
        {
            propertiesInstance = new Properties(name, persister);
            propertiesMap.put(name, propertiesInstance);
        }
        
        // A non-null persister replaces the one an existing instance holds; null keeps it.
        if (persister != null)
            propertiesInstance.persister = persister;
        
        return propertiesInstance;
    }
    
    public static Properties getProperties(String name)
    {
        return getProperties(name, null);
    }
 
    public static boolean propertiesExist(String name)
    {
        return propertiesMap.containsKey(name);
    }
   
    public static Properties getDefaultProperties()
    {
        return getDefaultProperties(null);
    }
    
    public static Properties getDefaultProperties(Persister persister)
    {
        return getProperties(KEY_DEFAULT, persister);
    }
    
    private Properties(String name, Persister persister)
    {
        this.name = name;
        this.persister = persister;
    }

    public String getName()
    {
        return name;
    }
    
    public <T> T get(String key, T defaultValue)
    {
        T value;
        
        // A key held in memory with a null value returns null, not the default. A stored value of
        // a type other than the caller's T fails with ClassCastException where the caller assigns
        // the result.
        if (data.containsKey(key))
            value = (T) data.get(key);
        else if (persister != null)
            value = (T) persister.get(key, defaultValue);
        else
            value = defaultValue;
        
        return value;
    }

    public void put(String key, Object value)
    {
        put(key, value, false);
    }

    public void put(String key, Object value, boolean persist)
    {
        // The value is stored in memory before the persister check, so it stays there even when
        // the exception below is thrown.
        data.put(key, value);
        if (persist)
        {
            if (persister == null)
                throw new IllegalStateException("Cannot persist value as" +
                        " persister was not set for properties: " + name);
            persister.put(key, value);
        }
    }
    
    public void putMap(Map<String, Object> values, boolean persist)
    {
        data.putAll(values);
        if (persist)
        {
            if (persister == null)
                throw new IllegalStateException("Cannot persist value as" 
                        + " persister was not set for properties: " + name);
            persister.putMap(values);
        }
    }
    
    /**
     * Only keys already in memory can be persisted; other keys are ignored.
     */
    public void persist(String key)
    {
        if (data.containsKey(key))
        {
            put(key, data.get(key), true);
        }
    }
}
