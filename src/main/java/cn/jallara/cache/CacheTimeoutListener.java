package cn.jallara.cache;

import java.util.EventListener;

/**
 * 超时缓存过期事件
 */
public interface CacheTimeoutListener extends EventListener {

    /**
     * 当缓存超时时被调用
     * 
     * @param key 过期的key
     * @param value 过期的值
     */
    public void cachedObjectTimeout(Object key, Object value);

}
