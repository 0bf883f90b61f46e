package cn.jallara.exec;

import java.util.concurrent.TimeUnit;

/**
 * 一个定时执行器
 * <p>
 * 该定时执行器以固定的时间间隔重复执行指定的任务.
 */
public class CircularExecutor implements Runnable {
	private Runner runner = new Runner(); // 执行线程
	private boolean isRunning = false; // 执行状态
	private Thread thread = null; // 执行线程

	private Runnable runnable = null; // 需要执行的任务
	private String name = null; // 任务的简短描述
	private long circularGap = -1; // 循环间隔
	private int maxExecuteCount = 0; // 最大执行次数
	private int executeCount = 0; // 当前执行次数

	/**
	 * 构造一个循环执行器
	 * <p>
	 * 该构造器会使用该循环器的{@link #run()}方法
	 */
	public CircularExecutor() {
		this(null);
	}

	/**
	 * 构造一个循环执行器
	 * <p>
	 * 该构造器构造的执行器需要自行设定循环间隔.
	 * 
	 * @param runnable
	 *            需要循环执行的任务
	 */
	public CircularExecutor(Runnable runnable) {
		this(runnable, null);
	}

	/**
	 * 构造一个循环执行器
	 * <p>
	 * 该构造器构造的执行器需要自行设定循环间隔.
	 * 
	 * @param runnable
	 *            需要执行的任务
	 * @param name
	 *            定时任务的描述，可以为空，默认为null
	 */
	public CircularExecutor(Runnable runnable, String name) {
		this(runnable, name, -1L, null);
	}

	/**
	 * 构造一个定时执行器
	 * 
	 * @param runnable
	 *            需要重复执行的任务
	 * @param circularGap
	 *            任务执行的时间间隔
	 * @param timeUnit
	 *            时间间隔的单位
	 */
	public CircularExecutor(Runnable runnable, long circularGap, TimeUnit timeUnit) {
		this(runnable, null, circularGap, timeUnit);
	}

	/**
	 * 构造一个定时执行器
	 * 
	 * @param runnable
	 *            需要重复执行的任务
	 * @param name
	 *            定时任务的描述，可以为空，默认为null
	 * @param circularGap
	 *            任务执行的时间间隔
	 * @param timeUnit
	 *            时间间隔的单位
	 */
	public CircularExecutor(Runnable runnable, String name, long circularGap, TimeUnit timeUnit) {
		if (runnable == null) {
			// With no task given, the executor runs its own run(), which sets the limit to 1, so
			// the thread stops after one pass.
			runnable = this;
		}
		this.runnable = runnable;
		this.name = name;
		this.setCircularGap(circularGap, timeUnit);
	}

	/**
	 * 返回执行方法中的循环间隔
	 * 
	 * @return 执行方法中的循环间隔
	 */
	public long getCircularGap() {
		return circularGap;
	}

	/**
	 * 设置执行方法中的循环间隔
	 * <p>
	 * {@code circularGap}不大于0时,两次执行之间不等待.
	 * 
	 * @param circularGap
	 *            循环间隔,不大于0则不等待
	 * @param timeUnit
	 *            循环间隔的时间单位,为空时按毫秒处理
	 */
	public void setCircularGap(long circularGap, TimeUnit timeUnit) {
		if (timeUnit == null) {
			this.circularGap = circularGap;
		} else {
			// The gap is stored in milliseconds: 2 SECONDS becomes 2000. Conversion truncates, so
			// 1500 MICROSECONDS becomes 1. A null unit means the value is already in milliseconds.
			this.circularGap = TimeUnit.MILLISECONDS.convert(circularGap, timeUnit);
		}
	}

	/**
	 * 返回最大执行次数
	 * <p>
	 * 当该循环器已经执行的次数达到该次数时,会退出,并调用{@link #shutdown()}方法.
	 * <p>
	 * 等于0时,不做任何控制
	 * 
	 * @return 最大执行次数,负数时,始终执行
	 */
	public int getMaxExecuteCount() {
		return maxExecuteCount;
	}

	/**
	 * 设置最大执行次数,负数为始终执行
	 * <p>
	 * 当该循环器已经执行的次数达到该次数时,会退出,并调用{@link #shutdown()}方法
	 * <p>
	 * 等于0时,不做任何控制
	 * 
	 * @param maxExecuteCount
	 *            需要设置成的最大执行次数
	 */
	public void setMaxExecuteCount(int maxExecuteCount) {
		this.maxExecuteCount = maxExecuteCount;
	}

	/**
	 * 返回当前已经执行的次数
	 * 
	 * @return 当前已经执行的次数
	 */
	public int getExecuteCount() {
		return executeCount;
	}

	/** 开启定时执行器,若该执行器已经开始,则不进行任何处理 */
	public synchronized void startup() {
		if (this.isRunning) {
			return;
		}
		// The flag is set before the thread starts; otherwise the Runner loop would exit at once.
		isRunning = true;
		if (name == null) {
			this.thread = new Thread(this.runner);
		} else {
			this.thread = new Thread(this.runner, name);
		}
		// The thread is a daemon, so it does not keep the JVM alive.
		this.thread.setDaemon(true); // 设置成后台守护线程
		this.thread.start(); // 开始执行
	}

	/** 关闭定时执行器,若该执行器已经关闭,则不进行任何处理 */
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

	/** 判断该定时执行器是否是开启执行的状态 */
	public boolean isRunning() {
		return this.isRunning;
	}

	// 未指定任务时的默认执行方法,只执行一次
	@Override
	public void run() {
		this.maxExecuteCount = 1;
	}

	// 执行的循环器
	private class Runner implements Runnable {

		@Override
		public void run() {
			// A runner that a shutdown and a new startup have replaced stops here.
			while (isRunning && thread == Thread.currentThread()) {
				// 执行任务
				try {
					// Task exceptions are swallowed so the loop continues. A failed pass still
					// counts toward executeCount.
					runnable.run();
				} catch (Throwable e) {
				}
				// 判断是否退出
				executeCount++;
				// A limit of zero or less means no limit.
				if (maxExecuteCount > 0) { // 达到执行次数
					if (executeCount == maxExecuteCount) {
						// This calls shutdown from the runner thread itself. It clears isRunning
						// and interrupts this thread, and break leaves at once.
						shutdown();
						break;
					}
				}

				// 循环间隔大于0时等待
				if (circularGap > 0 && isRunning) {
					try {
						Thread.sleep(circularGap);
					} catch (InterruptedException e) {
					}
				}
			} // end of while(...)
		}
	}
}
