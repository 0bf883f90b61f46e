/*
 * Queues submitted items and hands each to process on a pooled thread. The isWorking flag, guarded
 * by the queue's lock, lets at most one worker drain the queue at a time, so items are processed
 * one after another in submission order.
 */
package cn.jallara.exec;

import cn.jallara.log.Logger;

import java.util.LinkedList;
import java.util.Queue;

/**
 * 一个用于缓存异步数据的处理器,可用于对会话消息执行异步处理等情况
 * 
 * @param <T>
 *            需要缓存处理的消息的类型
 */
public abstract class CachedProcessor<T> {
	private Logger log = Logger.getLogger(getClass()); // 日志功能

	private Processor processor = new Processor(); // 异步处理器
	private Queue<T> cachedQueue = new LinkedList<T>(); // 缓存消息队列
	private boolean isWorking; // 当前是否有工作线程正在处理异步数据

	/**
	 * 实现该方法来处理异步缓存过来的数据
	 * 
	 * @param object
	 *            需要被处理的数据
	 */
	public abstract void process(T object);

	/**
	 * 提交一个对象到异步缓存处理队列中,为空时不做处理
	 * 
	 * @param object
	 *            被提交到处理队列中的数据
	 */
	public void submit(T object) {
		if (object == null) {
			return;
		}
		synchronized (cachedQueue) {
			cachedQueue.add(object);
			// A running worker will reach the new item, so no second worker is started.
			if (isWorking) {
				return;
			}
			isWorking = true;
			ExecutorPool.execute(processor);
		}
	}

	/** 返回缓存队列的数据量 */
	public int getCacheSize() {
		return cachedQueue.size();
	}

	/**
	 * 清除所有缓存队列中的数据
	 * <p>
	 * <strong>注意:</strong>操作可能会影响到正在处理的任务.
	 */
	public void clearCache() {
		synchronized (cachedQueue) {
			cachedQueue.clear();
		}
	}

	// 异步处理器
	private class Processor implements Runnable {
		@Override
		public void run() {
			while (true) {
				T object = null;
				synchronized (cachedQueue) {
					object = cachedQueue.poll();
					if (object == null) {
						// The flag is cleared under the lock that submit uses, so any item added
						// afterwards finds it false and starts a new worker; no item is left
						// waiting.
						isWorking = false;
						break;
					}
				}// end of synchronized
				// A thrown error is logged, and the loop goes on with the next item.
				try {
					process(object);
				} catch (Throwable e) {
					log.error("", e);
				}
			}
		}
	}// end of Processor
}
