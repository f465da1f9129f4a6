/*
 * Storage behind Properties: reads fall back to a default, and writes go one key or one map at a
 * time.
 */
package dk.tallazo.coop.generic.core.rlz;

import java.util.Map;

public interface Persister
{
    public abstract Object get(String key, Object defaultValue);
    public abstract void put(String key, Object value);
    public abstract void putMap(Map<String, Object> values);
}
