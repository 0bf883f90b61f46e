/*
 * Array heap with the largest element by compareTo at slot 1.
 */
package cn.jallara.data;

public class ArrayMaxHeap<T extends Comparable<T>> extends AbstractArrayHeap<T>{
	
	
	public ArrayMaxHeap() {
		super();
	}
	
	public ArrayMaxHeap(int size) {
		super(size);
	}
	
	public int compare(T o1, T o2) {
		return o1.compareTo(o2);
	}


}
