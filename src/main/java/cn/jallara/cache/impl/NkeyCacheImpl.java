/*
 * Maps each key to one value while keeping a reverse index from each value to every key that
 * shares it, so rebinding or removing one key drops its whole group. put and remove keep both maps
 * in step under the instance lock through addValue and removeValue.
 */
package cn.jallara.cache.impl;

import cn.jallara.cache.Cache;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * N键指定唯一值的缓存实现，该缓存实现能够保证两个条件： 1、对于每一个不同的key，有且只有一个值与之对应。 2、对于每一个不同值的value，能够有一个或多个key与之对应。
 * 当向缓存中插入一个key，一个value时，如果该key以前指向了另一个value，
 * 那么所有指向该旧value的key都将从缓存中移除
 * 
 * @param <K>
 * @param <V>
 */
public class NkeyCacheImpl<K, V> implements Cache<K, V> {

    private Map<K, V> kvMap = new HashMap<K, V>();
    /**
     * Reverse index; values are HashMap keys here, so their equals and hashCode decide which keys
     * form a group.
     */
    private Map<V, Set<K>> vkMap = new HashMap<V, Set<K>>();

    /**
     * {@inheritDoc}
     */
    @Override
    public void clear() {
        synchronized (this) {
            kvMap.clear();
            vkMap.clear();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V get(K key) {
        synchronized (this) {
            return kvMap.get(key);
        }
    }

    private void addValue(V value, K key) {
        Set<K> keys = vkMap.get(value);
        if (keys == null) {
            keys = new HashSet<K>();
            vkMap.put(value, keys);
        }
        keys.add(key);
    }

    /**
     * Removes the value's whole key group from both maps.
     */
    private void removeValue(V value) {
        Set<K> keys = vkMap.remove(value);
        if (keys != null) {
            for (K key : keys) {
                kvMap.remove(key);
            }
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public void put(K key, V value) {
        synchronized (this) {
            if (key == null) {
                throw new NullPointerException("Key不能为null");
            }
            if (value == null) {
                throw new NullPointerException("Value不能为null");
            }
            // Example: after put(a,X) and put(b,X) the index holds X:{a,b}; put(a,Y) removes both
            // a and b, then only a comes back, mapped to Y. Putting an equal value again just
            // joins the existing group.
            V _value = kvMap.get(key);
            if (_value != null && !_value.equals(value)) {
                removeValue(_value);
            }
            addValue(value, key);
            kvMap.put(key, value);
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public V remove(K key) {
        synchronized (this) {
            // Removing one key removes every key that shared its value, so size can drop by more
            // than one.
            V _value = kvMap.remove(key);
            if (_value != null) {
                removeValue(_value);
            }
            return _value;
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public int size() {
        synchronized (this) {
            return kvMap.size();
        }
    }

    /**
     * {@inheritDoc}
     */
    @Override
    public Set<K> keySet() {
        synchronized (this) {
            return new HashSet<K>(kvMap.keySet());
        }
    }

}
