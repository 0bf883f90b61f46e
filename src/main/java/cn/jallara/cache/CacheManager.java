/*
 * Keeps a process-wide registry of named caches and builds the four cache kinds. createCache picks
 * an implementation from the type constant and registers it under a name that must be new.
 * getCache looks a cache up, and destroyCache unregisters it, clears it and, for timeout caches,
 * destroys it. The new* factories build unregistered instances that only the caller holds.
 */
package cn.jallara.cache;

import cn.jallara.cache.impl.DefaultCacheImpl;
import cn.jallara.cache.impl.NkeyCacheImpl;
import cn.jallara.cache.impl.TempCacheImpl;
import cn.jallara.cache.impl.TimeoutCacheImpl;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;

/**
 * 缓存管理类
 */
public class CacheManager {

    /** 默认缓存类型 */
    public static final int DEFAULT_CACHE = 0x0;

    /** 具有超时功能的缓存类型 */
    public static final int TIMEOUT_CACHE = 0x1;

    /** 临时缓存类型，该缓存类型的数据会在内存不足时被回收 */
    public static final int TEMP_CACHE = 0x2;

    /** 通过N键和唯一键特性的保存值的缓存类型 */
    public static final int NKEY_CACHE = 0x3;

    /**
     * Name-to-cache registry; the synchronized wrapper guards single lookups from getCache, which
     * takes no other lock.
     */
    private static Map<String, Cache<?, ?>> cacheMap = Collections.synchronizedMap(new HashMap<String, Cache<?, ?>>());

    /**
     * 根据名称获取缓存
     * 
     * @param name 缓存名称
     * @return 缓存
     */
    @SuppressWarnings("unchecked")
    public static <K, V> Cache<K, V> getCache(String name) {
        // The cast is unchecked: K and V are whatever the caller asks for, so a mismatch with the
        // types used at creation shows up later as a ClassCastException where values are used. An
        // unknown name gives null.
        return (Cache<K, V>) cacheMap.get(name);
    }

    /**
     * 根据类型与指定名称生成缓存
     * 
     * @param type 缓存类型
     * @param name 缓存名称
     * @return 缓存
     */
    @SuppressWarnings("unchecked")
    public static synchronized <K, V> Cache<K, V> createCache(int type, String name) {
        if (name == null) {
            throw new CacheException("缓存的名称不能为空");
        }

        // The method is synchronized, so this check and the put below form one step against other
        // createCache calls; a second create with the same name fails rather than replacing the
        // first cache.
        if (cacheMap.containsKey(name)) {
            throw new CacheException("缓存[" + name + "]已经被创建");
        }

        Cache<K, V> cache = null;

        switch (type) {
            case DEFAULT_CACHE:
                cache = new DefaultCacheImpl<K, V>();
                break;
            case TIMEOUT_CACHE:
                cache = new TimeoutCacheImpl<K, V>();
                break;
            case TEMP_CACHE:
                cache = new TempCacheImpl<K, V>();
                break;
            case NKEY_CACHE:
                cache = new NkeyCacheImpl<K, V>();
                break;
            // An unknown type throws before anything is registered, so the name stays free.
            default:
                throw new CacheException("未知的缓存类型【" + type + "】");
        }

        cacheMap.put(name, cache);

        return cache;
    }

    /**
     * 根据名称销毁缓存
     * 
     * @param name 缓存名称
     */
    @SuppressWarnings("unchecked")
    public static void destroyCache(String name) {
        if (name == null) {
            throw new NullPointerException("缓存的名称不能为空");
        }

        Cache<?, ?> cache = cacheMap.remove(name);

        if (cache != null) {
            // Cleared before destroy: a destroyed timeout cache throws on every call.
            cache.clear();
            // Only timeout caches have destroy; other kinds are just emptied and dropped from the
            // registry.
            if (cache instanceof TimeoutCache) {
                ((TimeoutCache<?, ?>) cache).destroy();
            }
        }
    }

    /**
     * 创建默认的无超时机制的缓存
     * 
     * @return 缓存
     */
    public static <K, V> Cache<K, V> newDefaultCache() {
        return new DefaultCacheImpl<K, V>();
    }

    /**
     * 创建临时缓存，当系统内存不足时，缓存对象将被回收
     * 
     * @return 缓存
     */
    public static <K, V> Cache<K, V> newTempCache() {
        return new TempCacheImpl<K, V>();
    }

    /**
     * 创建N键缓存，通过N键特性来保证唯一的值
     * 
     * @return 缓存
     */
    public static <K, V> Cache<K, V> newNkeyCache() {
        return new NkeyCacheImpl<K, V>();
    }

    /**
     * 创建具有超时机制的缓存
     * 
     * @return 缓存
     */
    public static <K, V> TimeoutCache<K, V> newTimeoutCache() {
        return new TimeoutCacheImpl<K, V>();
    }
}
