/*
 * Contract shared by the array-backed and linked heap classes for adding, removing, inspecting and
 * draining elements by priority.
 */
package cn.jallara.data;

public interface Heap<T extends Comparable<T>>{
	
	
	/**
	 * 取出并移除堆顶数据，堆为空时返回null
	 */
	public T poll();
	
	/**
	 * 查看堆顶节点的数据
	 */
	public T peek();
	
	/**
	 * 添加元素
	 */
	public void add(T obj);

	/**
	 * 移除第一个数据为obj的元素
	 */
	public boolean remove(T obj);

	/**
	 * 获取按堆树由顶及底的节点数据
	 */
	public T[] toArray(T[] a) ;
	
	
	/**
	 * 获取当前堆中元素个数
	 */
	public int size() ;
	
	
	/**
	 * 清空堆
	 */
	public void clear() ;

}
