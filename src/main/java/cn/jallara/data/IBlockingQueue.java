/*
 * Bounded double-ended queue guarded by one ReentrantLock with two conditions. Put methods wait on
 * notFull while the list is at capacity, then signal notEmpty. Take methods wait on notEmpty, then
 * signal notFull. poll and peek never wait for data. destroy empties the list and wakes every
 * waiter, which then gives up instead of completing, and reset makes the queue usable again.
 * Throughout, type -1 selects the head and 0 the tail.
 */
package cn.jallara.data;

import java.util.LinkedList;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

/**
 * 阻塞队列，线程安全 <br>
 * 基于ReentrantLock实现的双端Queue <br>
 * 该队列数量达到容量后，添加操作将被阻塞；队列为空时，take取值操作将被阻塞 <br>
 * 使用 {@link #destroy()} 方法使队列失效，同时会唤醒阻塞的线程，这些线程直接返回 <br>
 */
public class IBlockingQueue<T>{

	private LinkedList<T> datas = new LinkedList<T>();
	private int capacity;
	private Lock lock = new ReentrantLock();
	private Condition notFull = lock.newCondition();
	private Condition notEmpty = lock.newCondition();
	/**
	 * Read before locking in put, take and poll, and again under the lock in put and take, since a
	 * destroy may come in between; changed only while holding the lock.
	 */
	private boolean isDestroyed = false;
	
	public IBlockingQueue() {
		// With this capacity, puts wait only if the list reaches Integer.MAX_VALUE elements.
		this(Integer.MAX_VALUE);
	}

	public IBlockingQueue(int capacity) {
		if (capacity <= 0)
			throw new IllegalArgumentException(capacity + " > 0");
		this.capacity = capacity;
	}

	/**
	 * 首部追加
	 */
	public void putFirst(T obj) throws InterruptedException {
		_put(-1, obj);
	}
	
	/**
	 * 尾部追加
	 */
	public void putLast(T obj) throws InterruptedException {
		_put(0, obj);
	}

	/**
	 * -1首部追加，0尾部追加
	 * 
	 * @throws InterruptedException 
	 */
	private void _put(int type, T obj) throws InterruptedException {
		if (isDestroyed)
			throw new IllegalStateException(this + " been destroyed");
		
		lock.lockInterruptibly();
		try {
			if (isDestroyed)
				throw new IllegalStateException(this + " been destroyed");
			// A loop rather than an if, so a wakeup while the queue is still full waits again.
			while (datas.size() >= capacity) {
				notFull.await();
				// A put woken by destroy returns normally without adding obj.
				if (isDestroyed)// 当队列无效且被唤醒时，直接返回
					return;
			}
			if (type == 0)
				datas.addLast(obj);
			else
				datas.addFirst(obj);
			// Waking one taker is enough, since one element was added.
			notEmpty.signal();
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 首部取值
	 * 
	 * @throws InterruptedException
	 */
	public T takeFirst() throws InterruptedException {
		return _take(-1);
	}
	/**
	 * 尾部取值
	 * 
	 * @throws InterruptedException
	 */
	public T takeLast() throws InterruptedException {
		return _take(0);
	}

	/**
	 * 队列取值，-1首部取值，0尾部取值
	 * 
	 * @throws InterruptedException
	 */
	private T _take(int type) throws InterruptedException {
		if (isDestroyed)
			throw new IllegalStateException(this + " been destroyed");
		
		lock.lockInterruptibly();
		try {
			if (isDestroyed)
				throw new IllegalStateException(this + " been destroyed");
			while (datas.size() == 0) {
				notEmpty.await();
				// A taker woken by destroy returns null, the same result poll gives on an empty
				// queue.
				if (isDestroyed)// 当队列无效且被唤醒时，直接返回null
					return null;
			}
			T obj = null;
			if (type == 0) {
				obj = datas.pollLast();
			} else {
				obj = datas.pollFirst();
			}
			notFull.signal();
			return obj;
		} finally {
			lock.unlock();
		}
	}

	/**
	 * 首部取值
	 */
	public T pollFirst() {
		return _poll(-1);
	}

	/**
	 * 尾部取值
	 */
	public T pollLast() {
		return _poll(0);
	}

	/**
	 * 取值操作，如果无值，或获取锁时被中断，返回null
	 */
	private T _poll(int type) {
		if (isDestroyed)
			throw new IllegalStateException(this + " been destroyed");

		try {
			lock.lockInterruptibly();
		} catch (InterruptedException e) {// 捕获中断异常，不由程序进一步处理
			return null;
		}
		try {
			T obj = null;
			if (type == 0) {
				obj = datas.pollLast();
			} else {
				obj = datas.pollFirst();
			}
			// notFull is signalled only when something was actually removed.
			if (obj != null) {
				notFull.signal();
			}
			return obj;
		} finally {
			lock.unlock();
		}
	}


	/**
	 * 首部取值，但不移除元素 <br>
	 * 取值不会阻塞，如果无值为返回null，如果获取不到锁将阻塞
	 */
	public T peekFirst() {
		return _peek(-1);
	}

	/**
	 * 尾部取值，但不移除元素 <br>
	 * 取值不会阻塞，如果无值为返回null，如果获取不到锁将阻塞
	 */
	public T peekLast() {
		return _peek(0);
	}

	private T _peek(int type) {
		// peek does not check isDestroyed; after destroy the list is empty, so it returns null.
		lock.lock();
		try {
			return type == 0 ? datas.peekLast() : datas.peekFirst();
		} finally {
			lock.unlock();
		}
	}

	public int size() {
		lock.lock();
		try {
			return datas.size();
		} finally {
			lock.unlock();
		}
	}

	public int getCapacity() {
		return capacity;
	}

	/**
	 * 容量增大后将唤醒所有阻塞的添加操作
	 */
	public void setCapacity(int capacity) {
		lock.lock();// 不使用lockInterruptibly，遇到中断继续操作，修改大小是必须操作的
		try {
			int old = this.capacity;
			this.capacity = capacity;
			// Shrinking wakes nobody. Existing items stay, and puts wait until the size drops
			// below the new capacity.
			if (capacity > old)
				notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public void clear() {
		lock.lock();// 不使用lockInterruptibly
		try {
			datas.clear();
			// Clearing frees space, so all waiting puts are woken to check again.
			notFull.signalAll();
		} finally {
			lock.unlock();
		}
	}
	
	/**
	 * 重置队列为可用状态 <br>
	 * 未销毁时先销毁，清空所有数据并唤醒阻塞的线程
	 */
	public void reset(){
		lock.lock();// 不使用lockInterruptibly
		try{
			if(!isDestroyed){
				// destroy takes the lock again, which works because ReentrantLock is reentrant.
				destroy();
			}
			isDestroyed = false;
		}finally{
			lock.unlock();
		}
	}

	/**
	 * 销毁，清空所有数据，唤醒所有阻塞的线程 <br>
	 * 销毁后添加或取值操作将抛出异常 {@link IllegalStateException}
	 * 如果要使用，则使用{@link #reset()},由此达到可重用的目的
	 * 
	 */
	public void destroy() {
		lock.lock();// 不使用lockInterruptibly
		try {
			isDestroyed = true;
			datas.clear();
			notFull.signalAll();
			// Both conditions are woken so that blocked puts and takes all see the flag and leave.
			notEmpty.signalAll();
		} finally {
			lock.unlock();
		}
	}

	public boolean isDestroyed(){
		return isDestroyed;
	}
}
