/*
 * Linked heap whose root holds the node that compares greatest.
 */
package cn.jallara.data;

public class MaxHeap<T extends Comparable<T>> extends AbstractHeap<T>{
	/**
	 * 按自然顺序比较，较大的数据位于堆顶
	 */
	public int compare(Node<T> o1, Node<T> o2) {
		return o1.compareTo(o2);
	}

}
