/*
 * Wraps a HashMap, with every method synchronized on the instance. Because null values are stored,
 * tryGetValue and tryRemove report presence with containsKey: a key mapped to null returns true
 * with a null value. tryAdd never overwrites, and getKeys returns a copy that can be iterated
 * while the map changes.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * A thread-safe dictionary; null values are stored like any other.
 */
public class ManagedConcurrentDictionary<K, V>
{
	private HashMap<K, V> __map = new HashMap<K, V>();

	public synchronized void addOrUpdate(K key, V value)
	{
		__map.put(key, value);
	}

	public synchronized boolean tryAdd(K key, V value)
	{
		if (__map.containsKey(key))
		{
			return false;
		}
		__map.put(key, value);
		return true;
	}

	public synchronized boolean tryGetValue(K key, Holder<V> value)
	{
		value.setValue(__map.get(key));
		return __map.containsKey(key);
	}

	public synchronized boolean tryRemove(K key)
	{
		return tryRemove(key, new Holder<V>(null));
	}

	public synchronized boolean tryRemove(K key, Holder<V> value)
	{
		boolean found = __map.containsKey(key);
		value.setValue(__map.remove(key));
		return found;
	}

	public synchronized ArrayList<K> getKeys()
	{
		return new ArrayList<K>(__map.keySet());
	}

	public synchronized void clear()
	{
		__map.clear();
	}
}
