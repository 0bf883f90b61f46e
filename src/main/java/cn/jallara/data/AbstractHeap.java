/*
 * Binary heap built from linked Node objects laid out like an array heap: node k has children 2k
 * and 2k+1, and getNode walks to position k by the bits of k. add attaches the new node at
 * position size and sifts it up. poll and remove move the last node's content into the vacated
 * place and sift it. Sifting swaps contents, never nodes, so the tree shape stays complete. add,
 * remove, peek, poll, toArray, size and clear synchronize on lock.
 */
package cn.jallara.data;

import java.lang.reflect.Array;

public abstract class AbstractHeap<T extends Comparable<T>> implements Heap<T> {

	protected Node<T> root = null;// 根
	protected int size = 0;// 当前Heap元素
	protected Object lock = new Object();

	/**
	 * A positive result means o1 belongs nearer the root.
	 */
	public abstract int compare(Node<T> o1, Node<T> o2);

	private void adjustUp(Node<T> node) {
		if (node != null && node.getParent() != null) {
			Node<T> parent = node.getParent();
			if (compare(node, parent) > 0) {
				exchange(node, parent);
				adjustUp(parent);
			}
		}
	}
	
	private void adjustDown(Node<T> node) {
		if(node == null)
			return;
		Node<T> n_l = node.getLeft();
		Node<T> n_r = node.getRight();
		if (n_l != null && compare(node, n_l) < 0) {// 左节点不为空且数据比自身大
			if (n_r != null && compare(n_l, n_r) < 0) { // 右节点不为空且大
				// 与右交换，并继续调整右
				exchange(n_r, node);
				adjustDown(n_r);
			} else {// 左比右大或右为空，与左交换，并继续调整左
				exchange(n_l, node);
				adjustDown(n_l);
			}
		} else if (n_r != null && compare(node, n_r) < 0) { // 左节点为空或左节点数据比自身小
			// 如果右节点不为空且数据比自身大，与右交换
			exchange(n_r, node);
			adjustDown(n_r);
		}
	}

	/**
	 * 交换两个节点数据
	 */
	private void exchange(Node<T> a, Node<T> b) {
		T temp = a.getContent();
		a.setContent(b.getContent());
		b.setContent(temp);
	}

	
	/**
	 * For index 6 (binary 110), path gets 0 and then 1. The walk reads path backwards, going right
	 * to 3 and then left to 6. The path array doubles if an index needs more than 10 steps.
	 */
	private Node<T> getNode(int index) {
		// 记录从根到目标节点的路径
		int[] path = new int[10];
		int j = -1;
		while (index > 1) {
			j++;
			if (j >= path.length) {
				int[] temp = new int[j * 2];
				System.arraycopy(path, 0, temp, 0, j);
				path = temp;
			}
			path[j] = index % 2;// 0向左，1向右
			index /= 2;
		}
		Node<T> node = root;
		while (j >= 0) {
			if (path[j] == 0)
				node = node.getLeft();
			else if (path[j] == 1)
				node = node.getRight();
			j--;
		}
		return node;
	}

	public T poll() {
		synchronized (lock) {
			T obj = null;
			if (size > 0) {
				obj = root.getContent();
				Node<T> last = getNode(size);// 移动尾节点数据到堆头部
				if (root != last) {
					Node<T> lastParent = last.getParent();
					// An even position is a left child and an odd one a right child. After the
					// exchange the detached last node holds the old root content and is dropped.
					if (size % 2 == 0)
						lastParent.setLeft(null);
					else
						lastParent.setRight(null);
					exchange(last, root);
				} else {// 移除最后一个元素删除根
					root = null;
				}
				// When the only node was removed, root is null and adjustDown returns at once.
				adjustDown(root);
				size--;
			}
			return obj;
		}
	}
	

	public T peek() {
		synchronized (lock) {
			return root == null ? null : root.getContent();
		}
	}
	
	public void add(T obj){
		if (obj == null)
			throw new NullPointerException("不支持添加空对象");
		synchronized (lock) {
			size++;
			Node<T> node = new Node<T>();
			node.setContent(obj);
			if (size > 1) {
				// For example, the 6th element hangs under node 3 as its left child, and the 7th
				// as its right child.
				Node<T> nextParent = getNode(size / 2);// 获取叶子结点的双亲
				if (size % 2 == 0)
					nextParent.setLeft(node);
				else
					nextParent.setRight(node);// 设置为双亲的右叶子
				node.setParent(nextParent);
			} else
				root = node;// 添加根
			adjustUp(node);
		}
	}

	/**
	 * 查找数据为dest的节点，如果存在多个，则返回第一个，无则返回null
	 */
	private Node<T> find(Node<T> start, T dest) {
		// Preorder search by equals, so the worst case walks the whole tree.
		if (start == null || dest == null)
			return null;
		if (start.getContent().equals(dest))
			return start;
		Node<T> res = null;
		// 先左后右搜索
		res = find(start.getLeft(), dest);
		if (res == null)
			res = find(start.getRight(), dest);
		return res;
	}

	/* 因为添加是在尾部添加数字，在移除元素时，也是移除尾部元素替换当前元素，降低对数组移动的影响 */
	public boolean remove(T obj){
		if (obj == null)
			throw new NullPointerException("不支持移除空对象");

		synchronized (lock) {
			Node<T> dest = find(root, obj);
			if (dest == null)
				return false;
			// The last node is detached before its content is copied over dest, which keeps the
			// tree complete.
			Node<T> last = getNode(size);// 获取最后一个节点与直接父节点的关系
			Node<T> lastParent = last.getParent();
			if (lastParent != null) {
				if (lastParent.getLeft() == last)
					lastParent.setLeft(null);
				else
					lastParent.setRight(null);
			}

			// 复制尾数据到删除的节点中
			dest.setContent(last.getContent());
		
			size--;
			if (size == 0) {// 移除了唯一的元素，删除根
				root = null;
				return true;
			}
			if (dest.getParent() != null && compare(dest, dest.getParent()) > 0) {// 当前节点新数据比父节点大，向上调整节点
				adjustUp(dest);
			} else {
				adjustDown(dest);
			}
			return true;
		}
	}

	@SuppressWarnings("unchecked")
	public T[] toArray(T[] a) {
		synchronized (lock) {
			T[] array = null;
			if (a.length != size)
				array = (T[])Array.newInstance(a.getClass().getComponentType(),size);
			else
				array = a;
			// max is the least power of two not below size/2. For size 5 it is 2, and slots 1 and
			// 2 spread their children into slots 2 to 5, which gives level order.
			int max = 1;
			while (max < size / 2)
				max *= 2;
			Node<T>[] temp = new Node[(max + 1) * 2];
			temp[1] = root;
			for (int index = 1; index <= max; index++) {
				Node<T> node = temp[index];
				if (node != null) {
					Node<T> left = node.getLeft();
					Node<T> right = node.getRight();
					temp[index * 2] = left;
					temp[index * 2 + 1] = right;
				}
			}

			for (int i = 0; i < size; i++) {
				Node<T> node = temp[i + 1];
				if (node != null)
					array[i] = node.getContent();
			}
			return array;
		}
	}

	public int size() {
		synchronized (lock) {
			return this.size;
		}
	}

	public void clear() {
		synchronized (lock) {
			this.root = null;
			this.size = 0;
		}
	}

}
