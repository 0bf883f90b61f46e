/*
 * Binary heap stored in an array from slot 1, where slot i has children 2i and 2i+1 and parent
 * i/2. add puts the element at slot size and sifts it up. poll and remove fill the gap with the
 * last element and sift it back into place. The array doubles when full. A positive compare result
 * keeps o1 nearer the top. add, remove, peek, poll, toArray, size and clear synchronize on lock.
 */
package cn.jallara.data;

import java.lang.reflect.Array;
import java.util.Arrays;

/**
 * 数组实现的二叉堆，数组自动扩展
 * 
 */
public abstract class AbstractArrayHeap<T extends Comparable<T>> implements Heap<T> {

	protected Object lock = new Object();

	protected Object[] array = null;// 二叉堆存储数组
	protected int initSize = 1;
	protected int size = 0;// 当前Heap元素

	public AbstractArrayHeap() {
		this(511);
	}

	/**
	 * Capacity is rounded up to a power of two: 511 or a nonpositive size gives 512 slots, and 600
	 * gives 1024. Slot 0 is never used.
	 */
	public AbstractArrayHeap(int size) {
		if (size <= 0)
			size = 511;
		this.initSize = 1;
		while (this.initSize < size)
			// 获取合适大小的数组，数组依据2的指数递增
			this.initSize *= 2;
		array = new Object[this.initSize];
	}

	public abstract int compare(T o1, T o2);

	@SuppressWarnings("unchecked")
	private void adjustUp(int index) {
		for (int i = index, pid; i > 1; i = pid) {
			pid = i / 2;
			// 如果子不比父大，停止调整
			if (compare((T) array[i], (T) array[pid]) <= 0)
				break;
			exchange(i, pid);
		}
	}

	@SuppressWarnings("unchecked")
	private void adjustDown(int index){
		// With a power-of-two length this keeps d+1 inside the array: length 512 gives h 255 and
		// d+1 511. Empty slots past size are null, which stops the walk.
		int h = (array.length - 1) / 2;// 子节点仍在数组范围内的最大索引
		T t = null, l = null, r = null;
		int i = index;
		while (i <= h) {
			int d = i * 2;
			t = (T) array[i];
			l = (T) array[d];
			r = (T) array[d + 1];
			if (l != null && compare(t, l) < 0) {
				if (r != null && compare(l, r) < 0) {// 右比左大，与右交换
					exchange(i, d + 1);
					i = d + 1;
				} else {// 左比右大，与左交换
					exchange(i, d);
					i = d;
				}
			} else if (r != null && compare(t, r) < 0) {// 右比自身大
				exchange(i, d + 1);
				i = d + 1;
			} else {
				break;
			}
		}
	}

	/**
	 * 交换两个节点数据
	 */
	private void exchange(int a, int b) {
		Object temp = array[a];
		array[a] = array[b];
		array[b] = temp;
	}

	public void add(T obj){
		if (obj == null)
			throw new NullPointerException("不支持添加空对象");

		synchronized (lock) {
			size++;
			// Growth happens when size passes length-1, the last usable slot; only slots 1 to
			// size-1 hold data to copy.
			if (size > array.length - 1) {
				Object[] temp = new Object[array.length * 2];
				System.arraycopy(array, 1, temp, 1, size - 1);
				array = temp;
			}
			array[size] = obj;// 直接放到堆尾部
			adjustUp(size);// 调整对尾位置数据
		}
	}

	/* 因为添加是在尾部添加数字，在移除元素时，也是移除尾部元素替换当前元素，降低对数组移动的影响 */
	@SuppressWarnings("unchecked")
	public boolean remove(T obj){
		if (obj == null)
			throw new NullPointerException("不支持移除空对象");

		synchronized (lock) {
			int index = 0;
			for (int i = 1; i <= size; i++) {
				if (obj.equals(array[i])) {
					index = i;// 搜索对象Index
					array[i] = array[size];// 移动尾部到当前
					array[size] = null;
					size--;
					break;
				}
			}
			// After the decrement, index > size means the match was the old last slot, so nothing
			// was moved.
			if (index <= 0)// 没有指定的删除对象
				return false;
			else if (index > size)// 删除最后一个元素
				return true;
			else {// 删除一个匹配对象，并重新调整二叉堆
				// For index 1, array[0] is never written and stays null, so the root can only sift
				// down.
				T parent = (T) array[index / 2];// 获取要移除元素的双亲节点
				if (parent != null && compare((T) array[index], parent) > 0) {// 当前节点新数据比父节点大，向上调整节点
					adjustUp(index);
				} else {
					adjustDown(index);
				}
			}
			return true;
		}
	}

	@SuppressWarnings("unchecked")
	public T[] toArray(T[] a) {
		synchronized (lock) {
			T[] array = null;
			if (a.length != size)
				array = (T[]) Array.newInstance(a.getClass().getComponentType(), size);
			else
				array = a;
			Arrays.fill(array, null);
			// Copies in slot order, level by level from the top, not in sorted order.
			for (int i = 0; i < size; i++) {
				T obj = (T) this.array[i + 1];
				if (obj != null)
					array[i] = obj;
			}
			return array;
		}
	}
	
	@SuppressWarnings("unchecked")
	public T peek(){
		synchronized (lock) {
			return (T) array[1];
		}
	}
	
	@SuppressWarnings("unchecked")
	public T poll(){
		synchronized (lock) {
			T obj = null;
			if (size > 0) {
				obj = (T) array[1];
				array[1] = array[size];
				array[size] = null;
				adjustDown(1);
				size--;
			}
			return obj;
		}
	}
	
	public int size() {
		synchronized (lock) {
			return this.size;
		}
	}

	public void clear() {
		synchronized (lock) {
			this.size = 0;
			// clear drops any grown array and returns to the constructor's power-of-two size.
			this.array = new Object[this.initSize];
		}
	}
}
