package cn.jallara.exec;

import cn.jallara.log.Logger;

/**
 * 执行线程。 执行线程启动后，将执行指定的任务，执行完毕后，执行线程将会终止。
 * 
 */
public abstract class ExecuteThread implements Runnable {
	private Logger log = Logger.getLogger(ExecuteThread.class);
	private boolean isRunning = false; // 执行状态
	private Thread thread = null; // 执行线程
	private String name = null;
	private Runner runner = null;
	private boolean isDaemon = true; // 设置线程是否是后台守护线程

	public ExecuteThread() {
		this("ExecuteThread");
	}

	public ExecuteThread(String name) {
		this.name = name;
		// The runner wraps this object, so the thread runs the subclass's run().
		this.runner = new Runner(this);
	}

	/** 启动执行线程 */
	public synchronized void startup() {
		if (this.isRunning) {
			return;
		}
		isRunning = true;
		if (name == null) {
			this.thread = new Thread(this.runner);
		} else {
			// The name and daemon flag are read only here; changing them after startup does not
			// affect the running thread.
			this.thread = new Thread(this.runner, name);
		}
		this.thread.setDaemon(isDaemon); // 设置是否为后台守护线程
		this.thread.start(); // 开始执行
	}

	/** 关闭执行线程 */
	public synchronized void shutdown() {
		if (!this.isRunning) {
			return;
		}
		isRunning = false;
		if (thread != null) {
			thread.interrupt(); // 设置线程停止
			thread = null; // 释放线程
		}
	}

	/** 判断该执行线程是否是开启执行的状态 */
	public boolean isRunning() {
		return this.isRunning;
	}

	/**
	 * 判断当前执行线程是否为后台守护线程
	 * 
	 * @return {@code true}表示当前线程是后台守护线程，否则不是
	 */
	public boolean isDaemon() {
		return isDaemon;
	}

	/**
	 * 设置当前线程是否作为后台守护线程
	 * 
	 * @param isDaemon
	 *            {@code true}表示当前线程是后台守护线程，否则不是
	 */
	public void setDaemon(boolean isDaemon) {
		this.isDaemon = isDaemon;
	}

	/**
	 * 返回描述当前执行线程的名字
	 * 
	 * @return 返回描述当前执行线程的名字
	 */
	public String getName() {
		return name;
	}

	/**
	 * 设置描述当前执行线程的名字
	 * 
	 * @param name
	 *            需要设置的描述当前执行线程的名字
	 */
	public void setName(String name) {
		this.name = name;
	}

	// 执行器,执行结束后关闭执行线程
	private class Runner implements Runnable {
		private Runnable runnable = null;

		public Runner(Runnable runnable) {
			this.runnable = runnable;
		}

		@Override
		public void run() {
			try {
				runnable.run();
			} catch (Throwable e) {
				log.error("执行发生异常", e);
			} finally {
				// Shutdown runs in finally, so isRunning returns to false after run returns or
				// throws, and startup can be called again. A runner that a shutdown and a new
				// startup have already replaced leaves the new thread alone.
				synchronized (ExecuteThread.this) {
					if (thread == Thread.currentThread()) ExecuteThread.this.shutdown();
				}
			}
		}
	}
}
