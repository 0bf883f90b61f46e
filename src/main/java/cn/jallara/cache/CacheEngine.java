package cn.jallara.cache;

/**
 * 缓存引擎
 */
public abstract class CacheEngine {

    /**
     * Both caches are created once when the class loads and are shared by every caller. The
     * timeout cache starts its monitor thread only on the first put with a positive timeout.
     */
    private static TimeoutCache<Object, Object> timeoutCache = CacheManager.newTimeoutCache();
    private static Cache<Object, Object> tempCache = CacheManager.newTempCache();

    private CacheEngine() {
    }

    /**
     * 添加一个超时缓存对象
     * 
     * @param key
     * @param value
     */
    public static void put(Object key, Object value) {
        timeoutCache.put(key, value);
    }

    /**
     * 添加一个超时缓存对象
     * 
     * @param key
     * @param value
     * @param timeout
     */
    public static void put(Object key, Object value, long timeout) {
        timeoutCache.put(key, value, timeout);
    }

    /**
     * 添加一个临时缓存对象，当系统内存不足时，缓存对象将被回收
     * 
     * @param key
     * @param value
     */
    public static void putTemp(Object key, Object value) {
        tempCache.put(key, value);
    }

    /**
     * 以指定的键，从临时缓存和永久缓存中获取缓存对象
     * 
     * @param key 键
     * @return 缓存对象
     */
    public static Object get(Object key) {
        // The timeout cache is checked first, so a key stored in both caches returns the timeout
        // cache's value.
        Object obj = timeoutCache.get(key);
        if (obj == null) {
            obj = tempCache.get(key);
        }
        return obj;
    }

    /**
     * 以指定的键，从临时缓存和永久缓存中获取指定类型的缓存对象
     * 
     * @param clazz 缓存对象类型
     * @param key 键
     * @return 缓存对象
     */
    @SuppressWarnings("unchecked")
    public static <T> T get(Class<T> clazz, Object key) {
        Object obj = get(key);

        // A value of another type gives null, the same as a missing key.
        if (obj != null && clazz.isInstance(obj)) {
            return (T) obj;
        }

        return null;
    }

    /**
     * 以指定的键，从临时缓存和永久缓存中删除缓存对象
     * 
     * @param key 键
     * @return 已删除的值
     */
    public static Object remove(Object key) {
        // The key is removed from both caches. The returned value is taken from the timeout cache
        // if it had one.
        Object obj = timeoutCache.remove(key);
        if (obj == null) {
            obj = tempCache.remove(key);
        } else {
            tempCache.remove(key);
        }
        return obj;
    }

    /**
     * 清除所有缓存
     */
    public static void clear() {
        timeoutCache.clear();
        tempCache.clear();
    }

    /**
     * 销毁缓存并释放资源
     */
    public static void destroy() {
        clear();
        // After this, every timeout-cache call throws IllegalStateException, so this class cannot
        // be used again.
        timeoutCache.destroy();
    }

}
