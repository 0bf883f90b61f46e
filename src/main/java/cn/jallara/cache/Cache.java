package cn.jallara.cache;

import java.util.Set;

/**
 * 缓存接口
 * 
 * @param <K> 缓存Key类型
 * @param <V> 缓存Value类型
 */
public interface Cache<K, V> {

    /**
     * 添加缓存对象
     * 
     * @param k 键
     * @param v 值
     */
    public void put(K k, V v);

    /**
     * 根据键获取对象
     * 
     * @param k 键
     * @return 值
     */
    public V get(K k);

    /**
     * 从缓存中删除对象
     * 
     * @param k 键
     * @return 已删除的值
     */
    public V remove(K k);

    /**
     * 获取缓存对象数量
     * 
     * @return 缓存对象数量
     */
    public int size();

    /**
     * 获取所有的键
     * 
     * @return 所有的键
     */
    public Set<K> keySet();

    /**
     * 清除所有的缓存对象
     */
    public void clear();
}
