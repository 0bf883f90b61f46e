/*
 * A HashMap-backed cache with no expiry, each operation guarded by the instance lock; destroy
 * empties it and drops the map.
 */
package cn.jallara.cache.impl;

import cn.jallara.cache.Cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * 默认缓存实现类
 * 
 * @param <K> 缓存键的类型
 * @param <V> 缓存值的类型
 */
public class DefaultCacheImpl<K, V> implements Cache<K, V> {

    /**
     * HashMap rules hold: null keys and values are allowed, so a null from get does not tell a
     * missing key from a stored null.
     */
    private Map<K, V> cacheMap = new HashMap<K, V>();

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
            // Returns a copy, so callers may iterate while other threads change the cache.
            return new HashSet<K>(cacheMap.keySet());
        }
    }

    /**
     * 销毁缓存，并释放资源
     */
    public void destroy() {
        synchronized (this) {
            cacheMap.clear();
            // After this, every other method hits a null map and throws NullPointerException.
            cacheMap = null;
        }
    }
}
