package cn.pc.cache;

import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in for the maker's cache client, which no registry serves: an in-memory cache whose
 * values are gone after their expiry.
 */
public class CacheClient {

	private final ConcurrentHashMap<String, Object[]> entries = new ConcurrentHashMap<String, Object[]>();

	public Object get(String key) {
		Object[] entry = entries.get(key);
		if (entry == null) {
			return null;
		}
		if (((Date) entry[1]).getTime() <= System.currentTimeMillis()) {
			entries.remove(key, entry);
			return null;
		}
		return entry[0];
	}

	public void set(String key, Object value, Date expiry) {
		entries.put(key, new Object[] { value, expiry });
	}

	public void delete(String key) {
		entries.remove(key);
	}
}
