/*
 * Keeps one entry per key, each holding a timestamp and an object, and every method is
 * synchronized on the instance. A reader passes the time it expects, such as a file's
 * last-modified time. A mismatch returns null, so the caller reloads and stores the result again
 * with setCacheObj, which replaces the old entry.
 */
package cn.alvarex.cache;

import java.util.HashMap;

/**
 * Objects read from files, keyed by file path. An entry counts only while its stored time equals
 * the time asked for (the file's last-modified time), so a changed file misses the cache.
 */
public class CacheManager {

	private static class CacheEntry {
		long time;
		Object obj;
	}

	private HashMap<String, CacheEntry> entries = new HashMap<String, CacheEntry>();

	/**
	 * Returns the object cached under key for exactly this time, otherwise null.
	 */
	public synchronized Object getCacheObj(String key, long time) {
		CacheEntry entry = entries.get(key);
		// The test is exact equality, not newer-than, so any change of time is a miss, even one
		// that goes backwards.
		if (entry == null || entry.time != time)
			return null;
		return entry.obj;
	}

	public synchronized void setCacheObj(String key, long time, Object obj) {
		CacheEntry entry = new CacheEntry();
		entry.time = time;
		entry.obj = obj;
		entries.put(key, entry);
	}

	public synchronized void removeCacheObj(String key) {
		entries.remove(key);
	}

	/**
	 * Changes the stored time of an existing entry; without an entry nothing happens.
	 */
	public synchronized void setLastTime(String key, long time) {
		CacheEntry entry = entries.get(key);
		if (entry != null)
			entry.time = time;
	}
}
