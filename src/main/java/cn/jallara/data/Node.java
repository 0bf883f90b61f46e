/*
 * Linked binary-tree node with parent, left and right links, compared with other nodes by its
 * content alone.
 */
package cn.jallara.data;

/**
 * 堆的节点，按节点内容比较大小
 */
public class Node<T extends Comparable<T>> implements Comparable<Node<T>> {
	private T content;
	private Node<T> parent;
	private Node<T> left;
	private Node<T> right;

	public Node() {
	}

	public T getContent() {
		return content;
	}

	public void setContent(T content) {
		this.content = content;
	}

	public Node<T> getParent() {
		return parent;
	}

	public void setParent(Node<T> parent) {
		this.parent = parent;
	}

	public Node<T> getLeft() {
		return left;
	}

	public void setLeft(Node<T> left) {
		this.left = left;
	}

	public Node<T> getRight() {
		return right;
	}

	public void setRight(Node<T> right) {
		this.right = right;
	}

	@Override
	public int compareTo(Node<T> o) {
		// Delegates to the contents, so calling this on a node whose content is null throws
		// NullPointerException.
		return content.compareTo(o.content);
	}
}
