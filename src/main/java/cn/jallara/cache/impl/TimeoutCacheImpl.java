/*
 * Stores entries in a map and keeps a min-heap of expiry deadlines, with the earliest deadline at
 * the top. A timed put adds a heap entry and starts a background monitor that wakes about every
 * 500 ms, removes each entry whose deadline has passed, then tells the registered listeners
 * outside the cache lock. The monitor stops itself once the heap is empty, and a later timed put
 * restarts it. Cache methods and the monitor's removals share the cache instance's lock, and
 * destroy nulls every field so later calls fail.
 */
package cn.jallara.cache.impl;

import cn.jallara.cache.CacheTimeoutListener;
import cn.jallara.cache.TimeoutCache;
import cn.jallara.data.ArrayMinHeap;
import cn.jallara.data.Heap;
import cn.jallara.exec.ExecutorPool;
import cn.jallara.log.Logger;

import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

/**
 * 超时缓存实现类<br/>
 * 
 * <pre>
 *   该缓存有独立的工作线程来处理超时的缓存，默认情况下，该线程在第一次向缓存中插入一个具有超时属性的缓存时被启动，
 *   而在整个缓存超时队列清空时被停止执行，因此，该缓存不需要手动去停止独立线程的执行来进行资源释放，但是，当
 *   不需要再使用该缓存时，最好能够调用{@link TimeoutCacheImpl#destroy()}方法去释放缓存，防止应用的逻辑的
 *   混乱
 * </pre>
 * 
 * @param <K> 缓存键的类型
 * @param <V> 缓存值的类型
 */
public class TimeoutCacheImpl<K, V> implements TimeoutCache<K, V> {

    private Logger log = Logger.getLogger(TimeoutCacheImpl.class);

    /**
     * Holds both permanent and timed entries; only timed keys also have a CachedKey in the heap.
     */
    private Map<K, V> cacheMap = new HashMap<K, V>();
    private Heap<CachedKey> cacheKeyHeap = new ArrayMinHeap<CachedKey>();
    private CachedObjectMonitor monitor = new CachedObjectMonitor();
    /**
     * Listeners are added, removed and iterated while holding the monitor's lock, so a
     * notification round never sees the set change mid-loop.
     */
    private Set<CacheTimeoutListener> listeners = Collections.synchronizedSet(new HashSet<CacheTimeoutListener>());

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        assertCacheState();

        synchronized (this) {
            cacheMap.clear();
            cacheKeyHeap.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V get(K key) {
        assertCacheState();

        synchronized (this) {
            return cacheMap.get(key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(K key, V value) {
        assertCacheState();
        synchronized (this) {
            // A lookup probe; its timeout of 0 plays no part in matching.
            CachedKey ck = new CachedKey(key, 0);
            V obj = cacheMap.remove(key);
            // Replacing an entry drops any pending deadline, so a plain put turns a timed entry
            // into a permanent one.
            if (obj != null) {
                cacheKeyHeap.remove(ck);
            }
            cacheMap.put(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(K key, V value, long timeout) {
        assertCacheState();
        synchronized (this) {
            // A zero or negative timeout stores the entry with no expiry.
            if (timeout <= 0) {
                put(key, value);
                return;
            }

            CachedKey ck = new CachedKey(key, timeout);
            V obj = cacheMap.remove(key);
            if (obj != null) {
                // Drops the key's earlier deadline before adding the new one, so putting again
                // restarts the timer: 1000 ms put at t=0 and again at t=800 expires near t=1800.
                cacheKeyHeap.remove(ck);
            }
            cacheKeyHeap.add(ck);
            cacheMap.put(key, value);
        }
        // Called outside the cache lock; it returns at once when the monitor is already working.
        monitor.startup();
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(K key, V value, long timeout, TimeUnit unit) {
        // toMillis truncates, so a positive timeout under 1 ms, such as 500 microseconds, is
        // raised to 1 ms rather than becoming 0, which would store the entry with no expiry.
        put(key, value, timeout > 0 ? Math.max(1, unit.toMillis(timeout)) : timeout);
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V remove(K key) {
        assertCacheState();

        V obj;
        synchronized (this) {
            obj = cacheMap.remove(key);
            if (obj != null) {
                cacheKeyHeap.remove(new CachedKey(key, 0));
            }
        }

        return obj;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        assertCacheState();

        synchronized (this) {
            return cacheMap.size();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<K> keySet() {
        assertCacheState();

        synchronized (this) {
            return new HashSet<K>(cacheMap.keySet());
        }
    }

    /**
     * 销毁缓存，并释放资源
     */
    @Override
    public void destroy() {
        assertCacheState();

        // Outside the cache lock: a timeout listener holds the monitor's lock and may call back
        // into the cache.
        monitor.shutdown();
        synchronized (this) {
            cacheMap.clear();
            cacheKeyHeap.clear();
            listeners.clear();

            // Nulling every field makes assertCacheState throw on any later call, a second destroy
            // included.
            cacheMap = null;
            cacheKeyHeap = null;
            monitor = null;
            listeners = null;
        }
    }

    @Override
    public void addCacheTimeoutListener(CacheTimeoutListener listener) {
        assertCacheState();

        // Takes the lock held during notification, so a change waits for a running notification
        // round to finish.
        synchronized (monitor) {
            listeners.add(listener);
        }
    }

    @Override
    public void removeCacheTimeoutListener(CacheTimeoutListener listener) {
        assertCacheState();

        synchronized (monitor) {
            listeners.remove(listener);
        }
    }

    private void assertCacheState() {
        if (cacheMap == null || cacheKeyHeap == null || monitor == null || listeners == null) {
            throw new IllegalStateException("缓存已经被销毁");
        }
    }

    /**
     * Heap element whose deadline is fixed at construction as current time plus timeout, so a 1000
     * ms put at clock 5000 expires at 6000.
     */
    private class CachedKey implements Comparable<CachedKey> {

        private K key = null;
        private long expirationTime = 0;
        private long timeout = 0;

        public CachedKey(K key, long timeout) {
            this.key = key;
            this.timeout = timeout;
            this.expirationTime = System.currentTimeMillis() + timeout;
        }

        @Override
        public int compareTo(CachedKey o) {
            // Orders by deadline so the heap's minimum is the next entry due to expire.
            return Long.valueOf(this.expirationTime).compareTo(o.getExpirationTime());
        }

        public long getExpirationTime() {
            return expirationTime;
        }

        public long getTimeout() {
            return timeout;
        }

        public K getKey() {
            return key;
        }

        /**
         * hashCode and equals use only the key, agreeing with each other, so a probe with any
         * timeout matches the stored element for that key.
         */
        @Override
        public int hashCode() {
            final int prime = 31;
            int result = 1;
            result = prime * result + ((key == null) ? 0 : key.hashCode());
            return result;
        }

        @Override
        public boolean equals(Object obj) {
            if (this == obj)
                return true;

            if (obj == null)
                return false;

            if (getClass() != obj.getClass())
                return false;

            @SuppressWarnings("unchecked")
            CachedKey other = (CachedKey) obj;
            if (key == null) {
                if (other.key != null)
                    return false;
            } else if (!key.equals(other.key))
                return false;
            return true;
        }
    }

    private class CachedObjectMonitor implements Runnable {

        private boolean isWorking = false;
        /**
         * The outer cache object, the same lock the cache methods take, so expiry removals cannot
         * interleave with put or remove.
         */
        private Object lock = TimeoutCacheImpl.this;

        @Override
        public void run() {
            while (isWorking) {
                try {
                    // Checks every 500 ms, so an entry can stay readable up to about half a second
                    // past its deadline; an interrupt only cuts the sleep short.
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                }

                CachedKey ck;

                synchronized (this) {
                    // Stops the thread once no timed entries remain, or once destroy has nulled
                    // the heap; the next timed put starts a fresh run through startup.
                    if (cacheKeyHeap == null || cacheKeyHeap.size() == 0) {
                        shutdown();
                        return;
                    }

                    ck = null;
                }

                try {
                    // This peek runs without the cache lock, so the head is polled again and
                    // rechecked under the lock below.
                    while (isWorking && (ck = cacheKeyHeap.peek()) != null
                            && ck.getExpirationTime() <= System.currentTimeMillis()) {

                        K key = null;
                        V value = null;

                        synchronized (lock) {
                            ck = cacheKeyHeap.poll();
                            if (ck == null)
                                break;

                            if (ck.getExpirationTime() > System.currentTimeMillis()) {
                                // The head is no longer due, so it goes back and the loop's next
                                // peek ends this round.
                                cacheKeyHeap.add(ck);
                                continue;
                            }

                            key = ck.getKey();
                            // value is null when no value is mapped for the key, and then no
                            // listener is told.
                            value = cacheMap.remove(key);

                            log.debug("remove timout(" + ck.getTimeout() + "ms) key: " + key);
                        }

                        if (key != null && value != null) {
                            // Listeners run outside the cache lock, so they may call back into the
                            // cache; a listener's exception is logged and the rest still run.
                            synchronized (monitor) {
                                for (CacheTimeoutListener listener : listeners) {
                                    try {
                                        listener.cachedObjectTimeout(key, value);
                                    } catch (Throwable e) {
                                        log.error("处理超时Key[" + key + "]和Value[" + value + "]出现异常", e);
                                    }
                                }
                            }
                        }
                    }
                } catch (Throwable e) {
                    // Catches any other error so the loop keeps running.
                    e.printStackTrace();
                }
            }
        }

        public void startup() {
            synchronized (this) {
                // Reading and setting isWorking under the monitor's lock means a startup while the
                // monitor is working submits no second task.
                if (isWorking)
                    return;

                isWorking = true;
                ExecutorPool.execute(this);
            }
            log.debug("超时缓存监视器启动");
        }

        public void shutdown() {
            synchronized (this) {
                // The run loop sees this after its current sleep or removal round and exits.
                isWorking = false;
            }
            log.debug("超时缓存监视器停止");
        }
    }
}
