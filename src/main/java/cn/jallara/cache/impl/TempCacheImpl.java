package cn.jallara.cache.impl;

import cn.jallara.cache.Cache;

import java.util.HashSet;
import java.util.Set;
import java.util.WeakHashMap;

/**
 * 临时缓存实现类
 * 
 * @param <K> 缓存键的类型
 * @param <V> 缓存值的类型
 */
public class TempCacheImpl<K, V> implements Cache<K, V> {

    /**
     * Keys are held weakly. An entry vanishes once its key has no strong reference elsewhere, so
     * size and keySet can shrink without any call to remove. Values are held strongly.
     */
    private WeakHashMap<K, V> cacheMap = new WeakHashMap<K, V>();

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
            return cacheMap.get(key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(K key, V value) {
        synchronized (this) {
            cacheMap.put(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V remove(K key) {
        synchronized (this) {
            return cacheMap.remove(key);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        synchronized (this) {
            return cacheMap.size();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<K> keySet() {
        synchronized (this) {
            // The copy holds strong references, so the listed keys stay alive while the set is in
            // use.
            return new HashSet<K>(cacheMap.keySet());
        }
    }
}
