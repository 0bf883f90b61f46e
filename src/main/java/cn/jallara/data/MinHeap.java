/*
 * Linked heap with the comparison reversed, so the least node is at the root.
 */
package cn.jallara.data;

public class MinHeap<T extends Comparable<T>> extends AbstractHeap<T>{
	/**
	 * 按逆序比较，较小的数据位于堆顶
	 */
	public int compare(Node<T> o1, Node<T> o2) {
		return o2.compareTo(o1);
	}

}
