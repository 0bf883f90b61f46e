/*
 * Static, process-wide front for two pools. The scheduled pool, with one core thread by default,
 * runs delayed and periodic tasks. The cached pool runs tasks at once, and CachedProcessor and
 * DelayProcessor use it for their workers. Each schedule call records its future in a table keyed
 * by the task object, which cancelSchedule, remove and isScheduled consult. shutdown and
 * shutdownNow stop both pools together.
 */
package cn.jallara.exec;

import java.util.Collection;
import java.util.Hashtable;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.TimeoutException;

/**
 * <p>
 * 一个执行任务容器
 * <p>
 * 该类是一个全局静态工具类,可根据需要自行设置调度线程池的线程数量
 * 
 */
public final class ExecutorPool {
	// 任务调度池
	private static ScheduledThreadPoolExecutor scheduleExecutor = (ScheduledThreadPoolExecutor) Executors
			.newScheduledThreadPool(1);
	// 所有已经被调度执行的任务信息
	private static Hashtable<Object, ScheduledFuture<?>> scheduleFutureMap = new Hashtable<>();

	// 提交执行的任务
	private static ThreadPoolExecutor executor = (ThreadPoolExecutor) Executors.newCachedThreadPool();

	/**
	 * The class has only static members and cannot be instantiated.
	 */
	private ExecutorPool() {
	}

	/**
	 * 设置任务调度线程池中的线程数量
	 * 
	 * @param poolSize
	 *            需要设置线程池中的线程数量
	 * @see ScheduledThreadPoolExecutor#setCorePoolSize(int)
	 */
	public static void setSchedulePoolSize(int poolSize) {
		// Zero, negative and unchanged sizes are ignored; setSchedulePoolSize(0) leaves the pool
		// at its current size.
		if (poolSize > 0 && poolSize != scheduleExecutor.getCorePoolSize()) {
			scheduleExecutor.setCorePoolSize(poolSize);
		}
	}

	/**
	 * 返回任务调度线程池中的线程数量
	 * 
	 * @return 任务调度线程池中的线程数量
	 * @see ScheduledThreadPoolExecutor#getCorePoolSize()
	 */
	public static int getSchedulePoolSize() {
		return scheduleExecutor.getCorePoolSize();
	}

	/**
	 * @see ScheduledThreadPoolExecutor#schedule(Runnable, long, TimeUnit)
	 */
	public static ScheduledFuture<?> schedule(Runnable command, long delay, TimeUnit unit) {
		ScheduledFuture<?> future = scheduleExecutor.schedule(command, delay, unit);
		// Scheduling the same command twice keeps only the latest future in the table, so
		// cancelSchedule then cancels only that latest one.
		scheduleFutureMap.put(command, future);
		return future;
	}

	/**
	 * @see ScheduledThreadPoolExecutor#schedule(Callable, long, TimeUnit)
	 */
	public static <V> ScheduledFuture<V> schedule(Callable<V> callable, long delay, TimeUnit unit) {
		ScheduledFuture<V> future = scheduleExecutor.schedule(callable, delay, unit);
		scheduleFutureMap.put(callable, future);
		return future;
	}

	/**
	 * @see ScheduledThreadPoolExecutor#scheduleAtFixedRate(Runnable, long, long,
	 *      TimeUnit)
	 */
	public static ScheduledFuture<?> scheduleAtFixedRate(Runnable command, long initialDelay, long period,
			TimeUnit unit) {
		ScheduledFuture<?> future = scheduleExecutor.scheduleAtFixedRate(command, initialDelay, period, unit);
		scheduleFutureMap.put(command, future);
		return future;
	}

	/**
	 * @see ScheduledThreadPoolExecutor#scheduleWithFixedDelay(Runnable, long, long,
	 *      TimeUnit)
	 */
	public static ScheduledFuture<?> scheduleWithFixedDelay(Runnable command, long initialDelay, long delay,
			TimeUnit unit) {
		ScheduledFuture<?> future = scheduleExecutor.scheduleWithFixedDelay(command, initialDelay, delay, unit);
		scheduleFutureMap.put(command, future);
		return future;
	}

	// ================================提交执行的任务============================

	/**
	 * @see ScheduledThreadPoolExecutor#awaitTermination(long, TimeUnit)
	 */
	public static boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
		// Waits on the cached pool first and then on the scheduler, each with the full timeout, so
		// the call can take up to twice the timeout. If the first wait returns false, && skips the
		// second.
		boolean bool = (executor == null ? true : executor.awaitTermination(timeout, unit));
		bool = bool && scheduleExecutor.awaitTermination(timeout, unit);
		return bool;
	}

	/**
	 * @see ThreadPoolExecutor#invokeAll(java.util.Collection)
	 */
	public static <T> List<Future<T>> invokeAll(Collection<Callable<T>> tasks) throws InterruptedException {
		// Bulk invocation runs on the cached pool, which starts a new thread for a task when no
		// thread is idle.
		return executor.invokeAll(tasks);
	}

	/**
	 * @see ThreadPoolExecutor#invokeAll(java.util.Collection, long, java.util.concurrent.TimeUnit)
	 */
	public static <T> List<Future<T>> invokeAll(Collection<Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException {
		return executor.invokeAll(tasks, timeout, unit);
	}

	/**
	 * @see ThreadPoolExecutor#invokeAny(java.util.Collection)
	 */
	public static <T> T invokeAny(Collection<Callable<T>> tasks) throws InterruptedException, ExecutionException {
		return executor.invokeAny(tasks);
	}

	/**
	 * @see ThreadPoolExecutor#invokeAny(java.util.Collection, long,
	 *      java.util.concurrent.TimeUnit)
	 */
	public static <T> T invokeAny(Collection<Callable<T>> tasks, long timeout, TimeUnit unit)
			throws InterruptedException, ExecutionException, TimeoutException {
		return executor.invokeAny(tasks, timeout, unit);
	}

	/**
	 * @see ScheduledThreadPoolExecutor#prestartAllCoreThreads()
	 */
	public static int prestartAllCoreThreads() {
		// Prestarting applies only to the scheduler; the cached pool creates its threads on
		// demand.
		return scheduleExecutor.prestartAllCoreThreads();
	}

	/**
	 * @see ScheduledThreadPoolExecutor#prestartCoreThread()
	 */
	public static boolean prestartCoreThread() {
		return scheduleExecutor.prestartCoreThread();
	}

	/**
	 * @see ScheduledThreadPoolExecutor#shutdown()
	 */
	public static void shutdown() {
		// Afterwards execute, submit and schedule throw RejectedExecutionException, which also
		// stops CachedProcessor and DelayProcessor from starting new workers.
		scheduleExecutor.shutdown();
		executor.shutdown();
	}

	/**
	 * @see ScheduledThreadPoolExecutor#shutdownNow()
	 */
	public static List<Runnable> shutdownNow() {
		List<Runnable> list = scheduleExecutor.shutdownNow();
		// The returned list holds tasks that never started, from the scheduler first and then from
		// the cached pool. Running tasks are interrupted.
		list.addAll(executor.shutdownNow());
		return list;
	}

	/**
	 * @see ThreadPoolExecutor#submit(java.util.concurrent.Callable)
	 */
	public static <T> Future<T> submit(Callable<T> task) {
		return executor.submit(task);
	}

	/**
	 * @see ThreadPoolExecutor#submit(java.lang.Runnable)
	 */
	public static Future<?> submit(Runnable task) {
		return executor.submit(task);
	}

	/**
	 * @see ThreadPoolExecutor#submit(java.lang.Runnable, Object)
	 */
	public static <T> Future<T> submit(Runnable task, T result) {
		return executor.submit(task, result);
	}

	/**
	 * @see ThreadPoolExecutor#execute(java.lang.Runnable)
	 */
	public static void execute(Runnable command) {
		// Returns no future, so an exception thrown by the command is not captured for the caller.
		executor.execute(command);
	}

	// ================================移除任务=================================

	/**
	 * 移除任务,可为任意类型的任务
	 * 
	 * @see ScheduledThreadPoolExecutor#remove(Runnable)
	 */
	public static void remove(Runnable command) {
		// The cached pool hands tasks straight to threads, so removing from it usually finds
		// nothing. When nothing is removed there, the command is treated as a scheduled one.
		if (!executor.remove(command)) {
			// 尝试从调度队列中移除,并取消该任务的执行
			scheduleExecutor.remove(command);
			cancelSchedule(command);
		}
	}

	/** 取消指定的调度任务 */
	public static void cancelSchedule(Runnable command) {
		ScheduledFuture<?> future = scheduleFutureMap.remove(command);
		if (future != null) {
			// cancel(false) lets an execution already in progress finish but prevents later runs.
			// The table entry is removed whether or not a future was found.
			future.cancel(false);
		}
	}

	/** 取消指定的调度任务 */
	public static void cancelSchedule(Callable<?> callable) {
		ScheduledFuture<?> future = scheduleFutureMap.remove(callable);
		if (future != null) {
			future.cancel(false);
		}
	}

	/**
	 * 判断是否指定的任务被调度过
	 * 
	 * @param runner
	 *            被调度过的任务
	 * @return {@code true}表示该任务被调度过,否则没有
	 */
	public static boolean isScheduled(Object runner) {
		// Answers from the table only. It is true from scheduling until cancelSchedule or remove
		// takes the entry out, even after a one-shot task has finished.
		return scheduleFutureMap.containsKey(runner);
	}
}
