/*
 * Holds submitted items until their due time, then passes each to process on a pooled thread.
 * Items sit in a min-heap ordered by due time. One worker at a time, flagged by isWorking under
 * the heap's lock, peeks the earliest item, waits on the heap until it is due, polls it and
 * processes it outside the lock. submit, remove and clearQueue notify the heap so that a waiting
 * worker re-reads the head.
 */
package cn.jallara.exec;

import cn.jallara.data.ArrayMinHeap;
import cn.jallara.data.Heap;
import cn.jallara.log.Logger;

import java.lang.reflect.Array;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * 一个用于延迟执行异步任务的基类.
 * 
 * @param <T>
 *            需要被延迟执行的异步任务/消息等
 */
public abstract class DelayProcessor<T> {
	private Logger logger = Logger.getLogger(getClass()); // 日志工具

	private Processor processor = new Processor(); // 异步处理器
	private Heap<DelayItem> delayQueue = new ArrayMinHeap<>(); // 延迟队列
	private boolean isWorking; // 当前是否有工作线程正在处理异步数据

	/**
	 * 实现该方法来处理异步缓存过来的数据
	 * 
	 * @param object
	 *            需要被处理的数据
	 */
	public abstract void process(T object);

	/**
	 * 提交一个对象到异步缓存处理队列中
	 * 
	 * @param object
	 *            被提交到处理队列中的数据
	 * @param delay
	 *            当前对象需要延迟执行的时间
	 * @param timeUnit
	 *            延迟时间的时间单位
	 */
	public void submit(T object, long delay, TimeUnit timeUnit) {
		if (object == null) {
			return;
		}
		synchronized (delayQueue) {
			delayQueue.add(new DelayItem(object, delay, timeUnit));
			// Wakes a worker that is waiting on a later item. Example: the worker waits 10 s for
			// A; submitting B with a 1 s delay wakes it, it re-peeks, finds B and waits only 1 s.
			delayQueue.notify();
			if (isWorking) {
				return;
			}
			isWorking = true;
			ExecutorPool.execute(processor);
		}
	}

	/**
	 * 移除指定的对象
	 * 
	 * @param object
	 *            需要移除的对象
	 * @return {@code true}表示移除成功,否则失败或者不存在
	 */
	public boolean remove(T object) {
		if (object == null) {
			return true;
		}
		boolean result = false;
		synchronized (delayQueue) {
			// The probe item matches by object alone, because DelayItem equality ignores the due
			// time.
			result = delayQueue.remove(new DelayItem(object, 0, TimeUnit.MILLISECONDS));
			if (result) {
				delayQueue.notify();
			}
		}
		return result;
	}

	/** 返回当前等待执行的数据列表 */
	@SuppressWarnings("unchecked")
	public List<T> getQueueData() {
		DelayItem[] items = null;
		synchronized (delayQueue) {
			// 内部类不能直接创建泛型数组
			items = delayQueue.toArray((DelayItem[]) Array.newInstance(DelayItem.class, delayQueue.size()));
		}
		if (items == null) {
			return new ArrayList<>(0);
		}
		List<T> dataList = new ArrayList<>(items.length);
		for (DelayItem item : items) {
			dataList.add(item.getObject());
		}
		return dataList;
	}

	/** 返回延迟队列中当前缓存的所有数量,包含已经过期但是没有执行的对象 */
	public int getQueueSize() {
		return delayQueue.size();
	}

	/** 清空当前待执行的延迟队列 */
	public void clearQueue() {
		synchronized (delayQueue) {
			delayQueue.clear();
			delayQueue.notify();
		}
	}

	// 异步处理器
	private class Processor implements Runnable {

		@Override
		public void run() {
			loop: while (isWorking) {
				T object = null;
				synchronized (delayQueue) {
					DelayItem item = delayQueue.peek();
					if (item == null) { // 队列中没有等待的数据
						isWorking = false;
						return;
					}
					long delay = item.getDelay(TimeUnit.MILLISECONDS);
					// A positive delay means the head is not due yet. The wait returns early on
					// notify or at the due time, and the loop then re-peeks because the head may
					// have changed.
					if (delay > 0) { // 需要等待下个数据
						try {
							delayQueue.wait(delay);
						} catch (InterruptedException e) {
							// An interrupt, e.g. from the pool's shutdownNow, ends this processor;
							// the next submit starts a new one.
							isWorking = false;
							Thread.currentThread().interrupt();
							return;
						}
						continue loop;
					}
					// The item is polled under the same lock it was peeked under, so it is the one
					// just found due.
					delayQueue.poll();
					object = item.getObject();
				}// end of synchronized
				if (object != null) {
					try {
						process(object);
					} catch (Throwable e) {
						logger.error("", e);
					}
				}
			}
		}
	}// end of Processor

	// 延迟缓存对象
	private class DelayItem implements Comparable<DelayItem> {
		private long execTime;
		private T object;

		public DelayItem(T object, long delay, TimeUnit timeUnit) {
			this.object = object;
			// Due time is in epoch milliseconds: a delay of 2 SECONDS at now 1000 gives 3000. A
			// zero or negative delay makes the item due at once.
			this.execTime = System.currentTimeMillis() + timeUnit.toMillis(delay);
		}

		public T getObject() {
			return object;
		}

		@Override
		public int compareTo(DelayItem o) {
			// An earlier due time sorts first, so the heap's head is always the next item to run.
			long d = this.execTime - o.execTime;
			if (d > 0) {
				return 1;
			} else if (d == 0) {
				return 0;
			} else {
				return -1;
			}
		}

		public long getDelay(TimeUnit timeUnit) {
			long delay = this.execTime - System.currentTimeMillis();
			return timeUnit.convert(delay, TimeUnit.MILLISECONDS);
		}

		@Override
		public int hashCode() {
			// Hash and equality use the owning processor and the object but not execTime, so two
			// submissions of an equal object compare equal.
			final int prime = 31;
			int result = 1;
			result = prime * result + getOuterType().hashCode();
			result = prime * result + ((object == null) ? 0 : object.hashCode());
			return result;
		}

		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (obj == null) {
				return false;
			}
			if (getClass() != obj.getClass()) {
				return false;
			}
			DelayItem other = (DelayItem) obj;
			if (!getOuterType().equals(other.getOuterType())) {
				return false;
			}
			if (object == null) {
				if (other.object != null) {
					return false;
				}
			} else if (!object.equals(other.object)) {
				return false;
			}
			return true;
		}

		private DelayProcessor getOuterType() {
			return DelayProcessor.this;
		}
	}
}
