/*
 * Array heap with compareTo reversed, so the smallest element sits at slot 1.
 */
package cn.jallara.data;

public class ArrayMinHeap<T extends Comparable<T>> extends AbstractArrayHeap<T>{
	
	public ArrayMinHeap() {
		super();
	}
	
	public ArrayMinHeap(int size) {
		super(size);
	}
	
	public int compare(T o1, T o2) {
		return o2.compareTo(o1);
	}
}
