/*
 * JUnit tests of the cache package through its public entry points: CacheManager's named caches
 * and factories, the static CacheEngine store, timeout expiry with listeners, the temp cache under
 * garbage collection, and the n-key cache's shared-value rules. Tests with background threads poll
 * against deadlines and use daemon threads, so a hang ends in a failed assertion instead of a
 * stuck run.
 */
package cn.jallara.cache;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;

import org.junit.Test;

public class CacheTest {

	/**
	 * Polls every 20 ms until the list reaches size or maxMillis passes; it returns silently on
	 * timeout, leaving the next assertion to fail.
	 */
	private static void waitFor(List<?> list, int size, long maxMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + maxMillis;
		while (list.size() < size && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
	}

	/** Job 2 as a caller runs it: named caches of each type, the factories and CacheEngine. */
	@Test
	public void cachesAsCallerUsesThem() {
		int[] types = { CacheManager.DEFAULT_CACHE, CacheManager.TIMEOUT_CACHE, CacheManager.TEMP_CACHE,
				CacheManager.NKEY_CACHE };
		for (int type : types) {
			String name = "ct-" + type;
			Cache<String, String> cache = CacheManager.createCache(type, name);
			cache.put("k", "v");
			assertEquals("v", cache.get("k"));
			assertSame(cache, CacheManager.<String, String> getCache(name));
			try {
				// Reusing a registered name must throw CacheException whatever the type.
				CacheManager.createCache(type, name);
				fail("duplicate name accepted");
			} catch (CacheException expected) {
			}
			// A timeout cache used to throw here: it was cleared after being destroyed.
			CacheManager.destroyCache(name);
			assertNull(CacheManager.getCache(name));
			// Other types must be empty after destroy; the timeout type is left out here, and the
			// timeout test expects a destroyed timeout cache to refuse get with
			// IllegalStateException.
			if (type != CacheManager.TIMEOUT_CACHE) {
				assertEquals(0, cache.size());
			}
		}
		try {
			// An unknown type code must be rejected and leave nothing registered under the name.
			CacheManager.createCache(99, "ct-bad");
			fail("unknown type accepted");
		} catch (CacheException expected) {
		}
		assertNull(CacheManager.getCache("ct-bad"));

		List<Cache<String, Integer>> made = Arrays.<Cache<String, Integer>> asList(CacheManager.<String, Integer> newDefaultCache(),
				CacheManager.<String, Integer> newTempCache(), CacheManager.<String, Integer> newNkeyCache(),
				CacheManager.<String, Integer> newTimeoutCache());
		for (Cache<String, Integer> c : made) {
			c.put("one", 1);
			assertEquals(Integer.valueOf(1), c.get("one"));
		}

		CacheEngine.put("ce-n", 42);
		CacheEngine.put("ce-t", "timed", 60000);
		CacheEngine.putTemp("ce-tmp", "temp");
		assertEquals(Integer.valueOf(42), CacheEngine.get(Integer.class, "ce-n"));
		// A typed get with the wrong class yields null rather than a ClassCastException.
		assertNull(CacheEngine.get(String.class, "ce-n"));
		assertEquals("timed", CacheEngine.get(String.class, "ce-t"));
		assertEquals("temp", CacheEngine.get("ce-tmp"));
		assertEquals(42, CacheEngine.remove("ce-n"));
		assertNull(CacheEngine.get("ce-n"));
		// clear must drop entries of every kind, timed and temp included.
		CacheEngine.clear();
		assertNull(CacheEngine.get("ce-t"));
		assertNull(CacheEngine.get("ce-tmp"));
	}

	/** Expiry in time order, each listener told, no expiry for plain puts or after re-put without timeout. */
	@Test
	public void timeoutEntriesExpireAndListenersHear() throws Exception {
		TimeoutCache<String, String> cache = CacheManager.newTimeoutCache();
		final List<String> heard = Collections.synchronizedList(new ArrayList<String>());
		final List<String> second = Collections.synchronizedList(new ArrayList<String>());
		CacheTimeoutListener removed = new CacheTimeoutListener() {
			public void cachedObjectTimeout(Object key, Object value) {
				fail("removed listener called");
			}
		};
		cache.addCacheTimeoutListener(new CacheTimeoutListener() {
			public void cachedObjectTimeout(Object key, Object value) {
				heard.add(key + "=" + value);
				throw new IllegalStateException("a failing listener must not stop the others");
			}
		});
		cache.addCacheTimeoutListener(new CacheTimeoutListener() {
			public void cachedObjectTimeout(Object key, Object value) {
				second.add((String) key);
			}
		});
		// Added and then removed, so it fails the test if removal did not take effect.
		cache.addCacheTimeoutListener(removed);
		cache.removeCacheTimeoutListener(removed);

		// Inserted out of expiry order, so the callbacks show entries expire by deadline, not by
		// insertion order.
		cache.put("late", "L", 900);
		cache.put("early", "E", 100);
		cache.put("plain", "P");
		cache.put("kept", "K", 100);
		// A re-put without timeout must cancel the earlier 100 ms deadline.
		cache.put("kept", "K2");
		cache.put("gone", "G", 100);
		// Removed before its deadline, so no listener may hear of it; the four left are late,
		// early, plain and kept.
		assertEquals("G", cache.remove("gone"));
		assertEquals(4, cache.size());

		waitFor(heard, 2, 4000);
		assertEquals(Arrays.asList("early=E", "late=L"), heard);
		// The second listener hears the same keys in the same order, so the first listener's
		// exception did not stop delivery.
		assertEquals(Arrays.asList("early", "late"), second);
		assertEquals(new HashSet<String>(Arrays.asList("plain", "kept")), cache.keySet());
		assertEquals("K2", cache.get("kept"));

		cache.destroy();
		try {
			cache.get("plain");
			fail("destroyed cache still usable");
		} catch (IllegalStateException expected) {
		}
	}

	/** A temp entry whose key is referenced nowhere else outlives a collection while memory is plentiful. */
	@Test
	public void tempEntryKeptWhileMemoryLasts() throws Exception {
		Cache<String, String> cache = CacheManager.newTempCache();
		// new String gives a key object only the cache references; the later lookup uses an equal
		// but different literal.
		cache.put(new String("k"), "v");
		System.gc();
		Thread.sleep(100);
		assertEquals("v", cache.get("k"));
		assertEquals(1, cache.size());
	}

	/** destroy while a timeout listener reads the cache back finishes instead of deadlocking. */
	@Test
	public void destroyDuringListenerCallback() throws Exception {
		final TimeoutCache<String, String> cache = CacheManager.newTimeoutCache();
		final Thread destroyer = new Thread() {
			public void run() {
				cache.destroy();
			}
		};
		destroyer.setDaemon(true);
		cache.addCacheTimeoutListener(new CacheTimeoutListener() {
			public void cachedObjectTimeout(Object key, Object value) {
				destroyer.start();
				long end = System.currentTimeMillis() + 2000;
				// Waits until destroy is stuck entering a monitor, or 2 s pass, then reads the
				// cache from inside the callback, the situation that could deadlock.
				while (destroyer.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end) {
					Thread.yield();
				}
				cache.get("plain");
			}
		});
		cache.put("plain", "P");
		// Expires after about 10 ms and so triggers the listener; plain gives the listener a key
		// to read.
		cache.put("k", "v", 10);
		long end = System.currentTimeMillis() + 3000;
		while (destroyer.getState() == Thread.State.NEW && System.currentTimeMillis() < end) {
			Thread.sleep(20);
		}
		destroyer.join(3000);
		assertFalse("destroy deadlocked", destroyer.isAlive());
	}

	/** One value under many keys; rebinding or removing a key drops every key of its old value. */
	@Test
	public void nkeyCacheRules() {
		Cache<String, String> cache = CacheManager.newNkeyCache();
		cache.put("a", "x");
		cache.put("b", "x");
		cache.put("c", "y");
		// Re-putting the same pair changes nothing: three keys over two values.
		cache.put("a", "x");
		assertEquals("x", cache.get("b"));
		assertEquals(3, cache.size());

		// Rebinding a drops every key of its old value x, so b goes too.
		cache.put("a", "z");
		assertEquals("z", cache.get("a"));
		assertNull(cache.get("b"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "c")), cache.keySet());

		cache.put("d", "y");
		// Removing d removes all keys of y, c included.
		assertEquals("y", cache.remove("d"));
		assertNull(cache.get("c"));
		assertEquals(Collections.singleton("a"), cache.keySet());

		try {
			cache.put(null, "v");
			fail("null key accepted");
		} catch (NullPointerException expected) {
		}
		try {
			cache.put("k", null);
			fail("null value accepted");
		} catch (NullPointerException expected) {
		}
		cache.clear();
		assertEquals(0, cache.size());
		cache.put("b", "x");
		assertEquals("x", cache.get("b"));
	}
}
