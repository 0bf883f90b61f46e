package cn.jallara.exec;

import java.util.concurrent.TimeUnit;

/**
 * 同步方法执行器,用于封装一个需要同步阻塞执行的任务,并且多长时间后超时退出
 * <p>
 * 该工作库不是用于执行复杂得多任务控制功能
 * 
 */
public final class SyncExecutor {

	private SyncExecutor() {
	}

	/**
	 * 执行指定的同步方法
	 * <p>
	 * 当执行指定时间没有结果将会抛出一个TimeOutException.
	 * <p>
	 * <strong>强烈建议:</strong> 在参数{@code command}中实现可被外部中断的逻辑.
	 * 
	 * @param command
	 *            需要执行的同步方法
	 * @param timeout
	 *            执行同步方法的超时等待时长,时间单位为毫秒.不大于0时表示超长等待
	 * @throws TimeoutException
	 *             当执行同步方法超时时抛出该异常
	 * @throws ExecuteException
	 *             当任务执行的过程仅抛出异常时,抛出该异常时
	 */
	public static void execute(Runnable command, long timeout) throws TimeoutException, ExecuteException {
		if (command == null) {
			throw new NullPointerException("command can not be null");
		}
		if (timeout <= 0) {
			// A non-positive timeout becomes Integer.MAX_VALUE ms, about 24.8 days.
			timeout = Integer.MAX_VALUE;
		}
		Executor executor = new Executor(command);
		// Each call starts a fresh thread rather than using ExecutorPool.
		executor.start();

		// The remaining time drops by 50 per poll whether or not the task finished, so timeouts
		// round up to 50 ms steps. For example, 120 gives 70, 20, -30, and the throw comes after
		// about 150 ms.
		long timeRemaining = timeout;
		while (!executor.isDone()) {
			if (timeRemaining <= 0) {
				// 中断执行的同步方法
				executor.interrupt();
				// The worker is only interrupted, not joined. It may keep running if it ignores
				// interrupts, and the exception carries its thread.
				throw new TimeoutException(executor, command, timeout);
			}
			try {
				Thread.sleep(50);
				timeRemaining -= 50;
			} catch (InterruptedException e) {
				// When the caller is interrupted, the worker is interrupted and waiting stops. The
				// caller keeps its interrupt status and gets an ExecuteException, as the command
				// did not finish.
				executor.interrupt();
				Thread.currentThread().interrupt();
				throw new ExecuteException("interrupted while waiting for command", e);
			}
		}

		// 判断执行过程中是否产生异常
		if (executor.getException() != null) {
			// Task failures are rethrown wrapped in the unchecked ExecuteException.
			throw new ExecuteException("an exception occurs when execute command", executor.getException());
		}
	}

	/**
	 * 执行指定的同步方法
	 * <p>
	 * 当执行指定时间没有结果将会抛出一个TimeOutException.
	 * <p>
	 * <strong>强烈建议:</strong> 在参数{@code command}中实现可被外部中断的逻辑.
	 * 
	 * @param command
	 *            需要执行的同步方法
	 * @param timeout
	 *            执行同步方法的超时等待时长,时间单位由{@code unit}指定.不大于0时表示超长等待
	 * @param unit
	 *            {@code timeout}参数的时间单位
	 * @throws TimeoutException
	 *             当执行同步方法超时时抛出该异常
	 * @throws ExecuteException
	 *             当任务执行的过程仅抛出异常时,抛出该异常时
	 */
	public static void execute(Runnable command, long timeout, TimeUnit unit) throws TimeoutException, ExecuteException {
		// Conversion truncates, so a positive timeout under 1 ms, such as 500 MICROSECONDS, is
		// raised to 1 ms rather than becoming 0, which would mean unlimited.
		execute(command, timeout > 0 ? Math.max(1, TimeUnit.MILLISECONDS.convert(timeout, unit)) : timeout);
	}

	/**
	 * 执行指定的同步方法
	 * <p>
	 * 超时异常不会向上抛出.
	 * <p>
	 * 
	 * @param command
	 *            需要执行的同步方法
	 * @throws ExecuteException
	 *             当任务执行的过程仅抛出异常时,抛出该异常时
	 */
	public static void execute(Runnable command) throws ExecuteException {
		try {
			// With an Integer.MAX_VALUE timeout, a timeout is not expected, and it is ignored if
			// it occurs.
			execute(command, Integer.MAX_VALUE);
		} catch (TimeoutException e) {
			// 忽略超时
		}
	}

	/** 执行线程 */
	static class Executor extends Thread {
		// Volatile, as the worker writes them and the calling thread polls them.
		private volatile boolean isDone = false;
		private Runnable command = null;
		private volatile Throwable exception = null;

		public Executor(Runnable command) {
			this.command = command;
		}

		@Override
		public void run() {
			try {
				command.run();
			} catch (Throwable e) {
				exception = e;
			} finally {
				// isDone is set in finally, so it becomes true even when the command throws.
				isDone = true;
			}
		}

		public boolean isDone() {
			return isDone;
		}

		public Throwable getException() {
			return exception;
		}
	}

	/** 超时异常 */
	public static class TimeoutException extends Exception {
		private static final long serialVersionUID = 3978917308617939828L;

		private Thread executor = null;
		private Runnable command = null;
		private long timeout = -1;

		protected TimeoutException(Thread executor, Runnable command, long timeout) {
			super("execute timeout in " + timeout + "ms");
			this.executor = executor;
			this.command = command;
			this.timeout = timeout;
		}

		public Thread getExecuteThread() {
			return executor;
		}

		public Runnable getCommand() {
			return command;
		}

		public long getTimeout() {
			return timeout;
		}
	}

	/** 在执行的过程中抛出异常的异常 */
	public static class ExecuteException extends RuntimeException {
		private static final long serialVersionUID = 5357264398282147816L;

		public ExecuteException() {
			super();
		}

		public ExecuteException(String message) {
			super(message);
		}

		public ExecuteException(String message, Throwable cause) {
			super(message, cause);
		}

		public ExecuteException(Throwable cause) {
			super(cause);
		}
	}
}
