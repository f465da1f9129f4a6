/*
 * Persists single values or whole maps in Android SharedPreferences, either in a private file with
 * a given name or in the default preferences. Each put or putMap writes through one editor and
 * commits it before returning. Values are mapped by type: a null removes the key and an
 * unsupported type throws.
 */
package dk.tallazo.coop.generic.core.rlz;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.Iterator;
import java.util.Map;

public class SharedPreferencesPersister implements Persister
{
    private SharedPreferences prefs;

    public SharedPreferencesPersister(Context ctx, String name)
    {
        prefs = ctx.getSharedPreferences(name, Context.MODE_PRIVATE);
    }
    
    public SharedPreferencesPersister(Context ctx)
    {
        prefs = PreferenceManager.getDefaultSharedPreferences(ctx);
    }

    public Object get(String key, Object defaultValue)
    {
        Object value;
        // The raw stored object is returned, so its type is the one it was written with, such as
        // Integer or String.
        Map<?, ?> allValues = prefs.getAll();
        
        if (allValues.containsKey(key))
            value = allValues.get(key);
        else
            value = defaultValue;
            
        return value;
    }

    public void put(String key, Object value)
    {
        SharedPreferences.Editor editor = prefs.edit();
        putWithAnEditor(key, value, editor);
        // commit writes the change before returning.
        editor.commit();
    }
    
    public void putMap(Map<String, Object> values)
    {
        if (values != null)
        {
            // All keys share one editor and one commit. An unsupported value throws before the
            // commit, so none of the map is written.
            SharedPreferences.Editor editor = prefs.edit();
            
            for (Iterator<String> it = values.keySet().iterator(); it.hasNext();)
            {
                String key = it.next();
                Object value = values.get(key);
                putWithAnEditor(key, value, editor);
            }
            
            editor.commit();
        }
    }
    
    private void putWithAnEditor(String key, Object value, SharedPreferences.Editor editor)
    {
        // Only Boolean, Float, Integer, Long and String are stored; a Double such as 1.5 throws,
        // while 1.5f is stored as a float.
        if (value == null)
            editor.remove(key);
        else if (value instanceof Boolean)
        {
            boolean bVal = (Boolean) value;
            editor.putBoolean(key, bVal);
        }
        else if (value instanceof Float)
        {
            float floatVal = (Float) value;
            editor.putFloat(key, floatVal);
        }
        else if (value instanceof Integer)
        {
            int intVal = (Integer) value;
            editor.putInt(key, intVal);
        }
        else if (value instanceof Long)
        {
            long longVal = (Long) value;
            editor.putLong(key, longVal);
        }
        else if (value instanceof String)
        {
            String stringVal = (String) value;
            editor.putString(key, stringVal);
        }
        
        else
            throw new IllegalArgumentException("Storage of objects of type " + 
                    value.getClass() + " is not supported by the persister");
    }
}
