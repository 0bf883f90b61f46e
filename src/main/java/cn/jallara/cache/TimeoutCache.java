package cn.jallara.cache;

import java.util.concurrent.TimeUnit;

/**
 * 具有超时功能的缓存
 */
public interface TimeoutCache<K, V> extends Cache<K, V> {

    /**
     * 添加缓存对象
     * 
     * @param k 键
     * @param v 值
     * @param timeout 超时时间，超过该时间后对象将被删除，以毫秒为单位
     */
    public void put(K k, V v, long timeout);

    /**
     * 添加缓存对象
     * 
     * @param k 键
     * @param v 值
     * @param timeout 超时时间，超过该时间后对象将被删除
     * @param unit {@link TimeoutCache#put(Object, Object, long)}的timeout参数单位
     */
    public void put(K k, V v, long timeout, TimeUnit unit);

    /**
     * 销毁缓存，并释放资源
     */
    public void destroy();

    /**
     * 添加缓存超时监听器
     * 
     * @param listener
     */
    public void addCacheTimeoutListener(CacheTimeoutListener listener);

    /**
     * 移除指定的缓存超时监听器
     * 
     * @param listener
     */
    public void removeCacheTimeoutListener(CacheTimeoutListener listener);
}
