/*
 * Keeps a second HashMap from value to key next to the normal map. Every put and putAll updates
 * it, so getByValue is a single lookup.
 */
package dk.tallazo.coop.generic.core.rlz;

import java.util.HashMap;
import java.util.Map;

/**
 * A HashMap that can also be read from value to key. Each value is expected to belong to one key.
 */
public class BidirHashMap<K, V> extends HashMap<K, V> {

	private static final long serialVersionUID = 1L;

	private final HashMap<V, K> valueToKey = new HashMap<V, K>();

	public BidirHashMap() {
		super();
	}

	/**
	 * Calls super() and then putAll instead of the copying super constructor. That way each entry
	 * goes through the overridden put after valueToKey has been initialized.
	 */
	public BidirHashMap(Map<? extends K, ? extends V> map) {
		super();
		putAll(map);
	}

	@Override
	public V put(K key, V value) {
		V old = super.put(key, value);
		if (old != null) {
			valueToKey.remove(old);
		}
		valueToKey.put(value, key);
		return old;
	}

	@Override
	public void putAll(Map<? extends K, ? extends V> map) {
		for (Map.Entry<? extends K, ? extends V> entry : map.entrySet()) {
			put(entry.getKey(), entry.getValue());
		}
	}

	public K getByValue(V value) {
		return valueToKey.get(value);
	}
}
