/*
 * Abstract base for scheduled jobs: subclasses supply initTask, runTask and destroyTask, and this
 * class wraps them with status tracking, dependency waiting, timing and logging. Each run records
 * its statistics in the TaskContext. init must come before run, because it creates the logger that
 * run uses. Status changes during a run go through the context's TaskManager. The waiter monitor
 * is held across the whole dependency wait and runTask, which is what lets other tasks block on
 * this one.
 */
package cn.jallara.task;

import cn.jallara.util.LogUtil;

import java.util.Date;
import java.util.Set;

import org.apache.log4j.Logger;

public abstract class Task implements Runnable {
	protected Logger log = null;
	protected TaskContext context = null;
	private TaskStatus taskStatus = TaskStatus.READY;
	/**
	 * A status requested during a run; finally applies it in place of READY. It is cleared at the
	 * start and end of each run.
	 */
	private TaskStatus nextStatus = null;
	private Object waiter = new Object();

	public String getTaskId() {
		return context.getTaskId();
	}

	public String getTaskName() {
		return context.getTaskName();
	}

	public Date getCreateDate() {
		return context.getCreateDate();
	}

	public Date getNextExecuteDate() {
		return context.getNextExecuteDate();
	}

	public long getPeriod() {
		return context.getPeriod();
	}

	public TaskStatus getTaskStatus() {
		synchronized (this) {
			return taskStatus;
		}
	}

	protected void setTaskStatus(TaskStatus taskStatus) {
		synchronized (this) {
			this.taskStatus = taskStatus;
		}
	}

	protected TaskStatus getNextStatus() {
		synchronized (this) {
			return nextStatus;
		}
	}

	protected void setNextStatus(TaskStatus nextStatus) {
		synchronized (this) {
			this.nextStatus = nextStatus;
		}
	}

	public TaskContext getContext() {
		return context;
	}

	protected void setContext(TaskContext context) {
		this.context = context;
	}

	/**
	 * The empty synchronized block only acquires and releases waiter, so it returns once the
	 * owning task leaves its locked section. If that task is not running, it returns at once.
	 */
	public void waitMe() {
		synchronized (waiter) {
		}
	}

	@Override
	public void run() {
		// A suspended task returns without any status change. Any other status except READY is
		// forced to DESTROYED through the manager.
		if (getTaskStatus() == TaskStatus.SUSPENDED) {
			log.warn("任务[" + this + "]状态正在被挂起，解挂后执行");
			return;
		} else if (getTaskStatus() != TaskStatus.READY) {
			context.getTaskManager().changeTaskStatus(this, TaskStatus.DESTROYED);
			log.error("任务[" + this.getTaskId() + "]状态[" + taskStatus + "]异常，当前允许的状态为[" + TaskStatus.READY + "]，强制终止");
			return;
		}
		log.info("任务 <" + context.getTaskName() + "> 启动");
		try {
			context.setLastStartDate(new Date());
			// Drops any request left over from outside a run, so only requests made during this
			// run take effect.
			setNextStatus(null); 
			synchronized (waiter) {
				Set<Task> dependTasks = context.getDependTasks();
				if (dependTasks.size() > 0) {
					context.getTaskManager().changeTaskStatus(this, TaskStatus.WAITING);
					log.info("DependTaskListSize：" + dependTasks.size());
					int index = 0;
					int size = dependTasks.size();
					for (Task dependTask : dependTasks) {
						// Only dependencies that are RUNNING or WAITING are waited on; ready or
						// suspended ones are passed over but still counted in index.
						if (dependTask.getTaskStatus() == TaskStatus.RUNNING
								|| dependTask.getTaskStatus() == TaskStatus.WAITING) {
							log.info("等待[" + dependTask + "]执行完成，当前已完成：" + index + "/" + size);
							dependTask.waitMe();
						}
						index++;
					}
					log.debug("所有依赖的任务都已经完成");
				}
				// 执行任务
				context.getTaskManager().changeTaskStatus(this, TaskStatus.RUNNING);
				this.runTask();
			}
		} catch (Throwable e) {
			log.error("任务[" + context.getTaskName() + "]运行过程中出现异常", e);
		} finally {
			if (getNextStatus() != null) {
				context.getTaskManager().changeTaskStatus(this, getNextStatus());
				setNextStatus(null);
			} else {
				context.getTaskManager().changeTaskStatus(this, TaskStatus.READY);
			}
			context.setLastFinishDate(new Date());
			context.setTotalCount(context.getTotalCount() + 1);
			// Example: a start at 1000 and a finish at 4500 give 3500 ms. With a period of 3000,
			// this logs the overrun warning.
			long usedTime = context.getLastFinishDate().getTime() - context.getLastStartDate().getTime();
			if (usedTime > context.getPeriod()) {
				log.warn("任务执行耗时大于执行周期，请重新合理安排任务：" + usedTime + " > " + context.getPeriod() + " 毫秒");
			}
			context.setTotalTime(context.getTotalTime() + usedTime);
			log.info("任务<" + context.getTaskName() + "> 结束，执行耗时：" + usedTime + " 毫秒\r\n");
		}
	}

	/**
	 * The status is set without the lock. A task with a log file gets its own logger; otherwise it
	 * gets the class logger. Errors from initTask are logged, not propagated.
	 */
	public void init() {
		taskStatus = TaskStatus.READY;
		if (context.getLogFile() != null) {
			log = LogUtil.createLogger(this.getClass(), context.getLogFile());
		} else {
			log = Logger.getLogger(this.getClass());
		}
		try {
			initTask(context);
		} catch (Throwable e) {
			log.error("任务[" + context.getTaskName() + "]初始化过程出现异常", e);
		}
	}

	/**
	 * DESTROYED is set before destroyTask runs, and the logger is released afterwards.
	 */
	public void destroy() {
		this.taskStatus = TaskStatus.DESTROYED;
		try {
			destroyTask();
		} catch (Throwable e) {
			log.error("任务[" + context.getTaskName() + "]卸载过程出现异常", e);
		}
		if (log != null) {
			LogUtil.destroyLogger(log);
		}
	}

	public abstract void runTask();

	public abstract void initTask(TaskContext context);

	public abstract void destroyTask();

	public String toString() {
		// Falls back to the id when no name is set.
		return context.getTaskName() == null ? "Task-[" + context.getTaskId() + "]" : context.getTaskName();
	}
}
