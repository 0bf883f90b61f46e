package cn.jallara.cache.impl;

import cn.jallara.cache.Cache;

import java.lang.ref.ReferenceQueue;
import java.lang.ref.SoftReference;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 临时缓存实现类
 * 
 * @param <K> 缓存键的类型
 * @param <V> 缓存值的类型
 */
public class TempCacheImpl<K, V> implements Cache<K, V> {

    /**
     * Values are held softly, so the collector reclaims them only when memory runs short. An entry
     * whose value was reclaimed is dropped at the next call, so size and keySet can shrink without
     * any call to remove. Keys are held strongly.
     */
    private Map<K, Entry> cacheMap = new HashMap<K, Entry>();
    private ReferenceQueue<V> queue = new ReferenceQueue<V>();

    private class Entry extends SoftReference<V> {
        private K key;

        Entry(K key, V value) {
            super(value, queue);
            this.key = key;
        }
    }

    // Drops the entries whose values were reclaimed; a key put again since then keeps its entry.
    private void expunge() {
        Object ref;
        while ((ref = queue.poll()) != null) {
            K key = ((Entry) ref).key;
            if (cacheMap.get(key) == ref) cacheMap.remove(key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        synchronized (this) {
            cacheMap.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V get(K key) {
        synchronized (this) {
            expunge();
            Entry entry = cacheMap.get(key);
            return entry == null ? null : entry.get();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(K key, V value) {
        synchronized (this) {
            expunge();
            cacheMap.put(key, new Entry(key, value));
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V remove(K key) {
        synchronized (this) {
            Entry entry = cacheMap.remove(key);
            return entry == null ? null : entry.get();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        synchronized (this) {
            expunge();
            return cacheMap.size();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<K> keySet() {
        synchronized (this) {
            expunge();
            return new HashSet<K>(cacheMap.keySet());
        }
    }
}
