/*
 * Reads task definitions from the shared Configuration and turns each into a TaskContext with a
 * computed period and first start time. It then loads the named class from jar files under the
 * task library path and schedules it through ExecutorPool. One instance keeps live tasks in
 * taskPool, keyed by task id. loadTasks reconciles that pool with the configured list: it unloads
 * ids that are no longer configured and loads new ones. Status changes made here go through
 * changeTaskStatus under the task's own lock, while requests against a running or waiting task are
 * stored as its next status and reported by exception.
 */
package cn.jallara.task;

import cn.jallara.cfg.PropertyMap;
import cn.jallara.exec.ExecutorPool;
import cn.jallara.file.FileUtil;
import cn.jallara.util.DateUtil;
import cn.jallara.validate.Assert;
import cn.jallara.validate.Validate;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.log4j.Logger;

public class TaskManager {
	private static final String TASK_PROP_NAME = "name";
	private static final String TASK_PROP_CLASS = "class";
	private static final String TASK_PROP_PERIOD = "period";
	private static final String TASK_PROP_WEEKDAY = "weekday";
	private static final String TASK_PROP_HOUR = "hour";
	private static final String TASK_PROP_MINUTE = "minute";
	private static final String TASK_PROP_LOGFILE = "logfile";
	private static final String TASK_PROP_DEPENDS = "depends";

	private static Logger log = Logger.getLogger(TaskManager.class);

	/**
	 * Created eagerly; the constructor is private, so getInstance is the only way to reach it.
	 */
	private static TaskManager manager = new TaskManager();

	private Configuration config = Configuration.getInstance();

	/**
	 * Hashtable synchronizes each call; changeTaskStatus changes it while holding only the task's
	 * lock, not the manager's.
	 */
	private Map<String, Task> taskPool = new Hashtable<String, Task>();

	private TaskManager() {
	}

	public static synchronized TaskManager getInstance() {
		return manager;
	}

	/**
	 * Static and independent of the instance; it forwards the size to ExecutorPool and logs it.
	 */
	public static void setExecutorPoolSize(int size) {
		ExecutorPool.setSchedulePoolSize(size);
		log.info("任务执行并发数：" + size);
	}

	/**
	 * Throws TaskException for a missing path or one that is not a directory.
	 */
	private void checkTaskLibPath(String path) {
		File file = new File(path);
		if (!file.exists()) {
			throw new TaskException("任务类库路径不存在，TaskLibPath = " + file.getAbsolutePath());
		}
		if (!file.isDirectory()) {
			throw new TaskException("非法的类库路径，目标必须为文件夹，TaskLibPath = " + file.getAbsolutePath());
		}
	}

	/**
	 * Builds a loader over every file ending in .jar (any case) that FileUtil.getAllFiles returns
	 * for the library path, and files whose URL conversion fails are logged and skipped. The
	 * loader delegates first to the system class loader, and each load call creates a new one.
	 */
	private ClassLoader createClassLoader() {
		List<File> files = FileUtil.getAllFiles(config.getTaskLibPath());
		List<URL> urls = new ArrayList<URL>();
		for (File file : files) {
			if (file.isFile()) {
				String fileName = file.getName().toLowerCase();
				if (fileName.endsWith(".jar")) {
					try {
						urls.add(file.toURI().toURL());
					} catch (Exception e) {
						log.warn("将File转换为URL失败", e);
					}
				}
			}
		}
		return new URLClassLoader(urls.toArray(new URL[0]));
	}

	/**
	 * Validates one task's properties and derives its schedule: today at hour:minute:00, moved to
	 * the configured weekday if one is set, then pushed forward by whole periods until it is not
	 * in the past. Throws TaskException for missing config, a missing class or out-of-range
	 * values.
	 */
	private TaskContext createTaskContext(String taskId) {
		PropertyMap cfgs = config.getTaskProperty(taskId);
		if (cfgs == null) {
			throw new TaskException("任务[" + taskId + "]缺少配置信息");
		}

		String className = cfgs.getString(TASK_PROP_CLASS);
		if (Validate.isBlank(className)) {
			throw new TaskException("必须配置任务执行的类，并且必须从[" + Task.class.getName() + "]继承，例如" + TASK_PROP_CLASS
					+ "=cn.jallara.MyTask");
		}

		String taskName = cfgs.getString(TASK_PROP_NAME);
		if (Validate.isBlank(taskName)) {
			// An unnamed task is shown under its class name.
			taskName = className;
		}

		Calendar calendar = Calendar.getInstance();
		int year = calendar.get(Calendar.YEAR);
		int month = calendar.get(Calendar.MONTH);
		int date = calendar.get(Calendar.DATE);

		int hour = cfgs.getInteger(TASK_PROP_HOUR, 0);
		if (hour < 0 || hour > 23) {
			throw new TaskException("hour的取值必须在0-23之间，例如hour=0");
		}
		int minute = cfgs.getInteger(TASK_PROP_MINUTE, 0);
		if (minute < 0 || minute > 59) {
			throw new TaskException("minute的取值必须在0-59之间，例如minute=0");
		}
		int second = 0;

		// period is a number with an optional unit (w, d, h, m, s); seconds when no unit is given
		Pattern pattern = Pattern.compile("(\\d+)\\s*([wWdDhHmMsS])?");
		// Only the first number-and-unit match counts; "90m" gives 90 × 60000 = 5,400,000 ms. A
		// missing property defaults to "24h", and a value with no digits keeps the one-day
		// default.
		Matcher matcher = pattern.matcher(cfgs.getString(TASK_PROP_PERIOD, "24h"));

		long period = TimeUnit.DAYS.toMillis(1);
		if (matcher.find()) {
			period = Integer.valueOf(matcher.group(1));
			String unit = matcher.group(2);
			if (unit == null) {
				unit = "s";
			} else {
				unit = unit.toLowerCase();
			}
			if ("w".equals(unit)) {
				period *= (7 * TimeUnit.DAYS.toMillis(1));
			} else if ("d".equals(unit)) {
				period *= TimeUnit.DAYS.toMillis(1);
			} else if ("h".equals(unit)) {
				period *= TimeUnit.HOURS.toMillis(1);
			} else if ("m".equals(unit)) {
				period *= TimeUnit.MINUTES.toMillis(1);
			} else if ("s".equals(unit)) {
				period *= TimeUnit.SECONDS.toMillis(1);
			} else {
				throw new TaskException("无效的时间间隔单位[" + unit + "]，允许的单位为(秒：s，分：m，时：h，天：d，周：w)");
			}
		}

		// A value such as "0h" reaches here with period 0.
		if (period <= 0) {
			throw new TaskException(TASK_PROP_PERIOD + "的取值必须是正整数，单位为分钟，例如间隔一天时间" + TASK_PROP_PERIOD + "=1440");
		}

		// Values of 0 or below keep today as the start day; only 1 to 7 shift the date.
		int weekday = cfgs.getInteger(TASK_PROP_WEEKDAY);
		if (weekday > 7) {
			throw new TaskException(TASK_PROP_WEEKDAY + "的取值必须在1-7之间，分别表示(周一  至  周日)，例如" + TASK_PROP_WEEKDAY + "=7");
		} else if (weekday > 0) {
			// convert Calendar's Sunday-first numbering to Monday=1 .. Sunday=7
			int dayOfWeek = calendar.get(Calendar.DAY_OF_WEEK) - 1;

			// Example: on a Wednesday dayOfWeek is 3, so weekday=1 adds (1-3+7)%7 = 5 days,
			// landing on Monday, while weekday=3 adds 0 and keeps today.
			if (dayOfWeek == 0) {
				dayOfWeek = 7;
			}
			// move forward to the next matching weekday
			date += (weekday - dayOfWeek + 7) % 7;
		}

		// Calendar is lenient by default, so a date past the end of the month rolls into the next
		// month.
		calendar.set(year, month, date, hour, minute, second);
		calendar.set(Calendar.MILLISECOND, 0);

		long current = System.currentTimeMillis();
		long delay = calendar.getTimeInMillis() - current;

		// if the start time has already passed, skip ahead by whole periods
		while (delay < 0) {
			// Example: a 02:00 start seen at 09:30 with a 6h period gives a delay of -7.5h, then
			// -1.5h, then 4.5h, so the first run is at 13:30.
			delay += period;
		}

		String dependTaskList = cfgs.getString(TASK_PROP_DEPENDS, "");
		// Splits on ASCII or full-width commas and semicolons with surrounding spaces; an empty
		// property yields one empty string, which is still passed to addDependTask.
		String[] dependTasks = dependTaskList.split("\\s*[,，；;]\\s*");

		String logFile = cfgs.getString(TASK_PROP_LOGFILE);
		if (Validate.isBlank(logFile)) {
			// A blank log file is stored as null.
			logFile = null;
		}

		TaskContext ctx = new TaskContext(this);
		// Parameters hold the whole property map, including the keys already read above.
		Map<String, String> params = cfgs.toMap();
		ctx.setParameters(params);
		ctx.setTaskId(taskId);
		ctx.setTaskName(taskName);
		ctx.setClassName(className);
		ctx.setPeriod(period);
		ctx.setLogFile(logFile);
		ctx.setCreateDate(new Date());
		// The first start is the configured time pushed forward by whole periods.
		ctx.setFirstStartDate(new Date(delay + current));

		for (String id : dependTasks) {
			ctx.addDependTask(id);
		}

		return ctx;
	}

	/**
	 * Loads the class through the given loader, checks that it extends Task, creates it with its
	 * no-argument constructor and links task and context both ways. Any load or instantiation
	 * failure, errors included, becomes a TaskException.
	 */
	private Task createTask(ClassLoader loader, TaskContext ctx) {
		Class<?> clazz = null;
		try {
			clazz = loader.loadClass(ctx.getClassName());
		} catch (Throwable e) {
			throw new TaskException("加载[" + ctx.getTaskName() + "]对应的类失败，ClassName=" + ctx.getClassName() + "，异常信息："
					+ "[" + e.getClass().getSimpleName() + ":" + e.getMessage() + "]");
		}

		if (!Task.class.isAssignableFrom(clazz)) {
			throw new TaskException("任务[" + ctx.getTaskName() + "]对应的Class[" + ctx.getClassName() + "]必须要从["
					+ Task.class.getSimpleName() + "]继承");
		}

		Object object = null;
		try {
			object = clazz.newInstance();
		} catch (Throwable e) {
			throw new TaskException("加载任务[" + ctx.getTaskName() + "]失败，ClassName=" + ctx.getClassName(), e);
		}

		Task task = (Task) object;
		task.setContext(ctx);
		ctx.setTask(task);
		return task;
	}

	/**
	 * Builds a context for each non-empty configured id; a null or empty list yields an empty map.
	 * A TaskException from one task stops the whole load.
	 */
	private Map<String, TaskContext> loadTaskContext() {
		Set<String> taskList = config.getTaskList();

		Map<String, TaskContext> contexts = new HashMap<String, TaskContext>();
		if (taskList == null || taskList.size() == 0) {
			return contexts;
		}

		TaskContext context;
		for (String taskId : taskList) {
			if (taskId.length() == 0) {
				continue;
			}
			context = createTaskContext(taskId);
			if (context == null) {
				continue;
			}
			contexts.put(taskId, context);
		}
		return contexts;
	}

	/**
	 * Reconciles taskPool with the configuration. With no configured task it returns before
	 * unloading anything, so existing tasks stay. Otherwise pooled ids missing from the config are
	 * unloaded, and failures such as a running task are only logged. New ids are then created, all
	 * of them are initialized, and only after that are they set READY, which pools and schedules
	 * them. A create or init failure stops the rest, and earlier tasks in the batch stay
	 * unscheduled.
	 */
	public synchronized void loadTasks() {
		log.debug("开始加载任务");
		this.checkTaskLibPath(config.getTaskLibPath());

		Map<String, TaskContext> contexts = loadTaskContext();
		log.debug("任务列表配置的有效任务数为：" + contexts.size());
		if (contexts.size() == 0) {
			return;
		}

		// The ids are collected first because unloading removes entries from taskPool, which would
		// break iteration over its key set.
		Set<String> unloadTasks = new HashSet<String>();
		for (String taskId : taskPool.keySet()) {
			if (contexts.containsKey(taskId)) {
				continue;
			}
			unloadTasks.add(taskId);
		}
		log.debug("需要卸载的任务数为：" + unloadTasks.size());
		for (String taskId : unloadTasks) {
			try {
				this.unloadTask(taskId);
			} catch (Exception e) {
				log.error("卸载任务失败", e);
			}
		}

		Set<String> loadTasks = new HashSet<String>();
		for (Map.Entry<String, TaskContext> entry : contexts.entrySet()) {
			String taskId = entry.getKey();
			if (taskPool.containsKey(taskId)) {
				continue;
			}
			loadTasks.add(taskId);
		}

		log.debug("需要加载的任务数为：" + loadTasks.size());
		if (loadTasks.size() == 0) {
			return;
		}

		List<Task> taskList = new ArrayList<Task>();
		// One loader is shared by every task in this batch.
		ClassLoader loader = createClassLoader();
		log.debug("开始加载任务");
		Task task;
		for (String taskId : loadTasks) {
			task = this.createTask(loader, contexts.get(taskId));
			taskList.add(task);
		}

		log.debug("将加载的任务初始化，并加入到任务池中");
		for (Task tk : taskList) {
			tk.init();
		}

		log.debug("将任务初始化完毕的任务安排执行");
		for (Task tk : taskList) {
			log.info(showTaskStatus(tk));
			changeTaskStatus(tk, TaskStatus.READY);
		}
		log.debug("任务加载完成");
	}

	/**
	 * Loads a single task on demand with its own new class loader, initializes it and sets it
	 * READY, which pools and schedules it.
	 */
	public synchronized Task loadTask(String taskId) {
		Task task = this.getTask(taskId);
		Assert.isNull(task, "任务已经存在，请卸载后再重新加载");

		TaskContext ctx = createTaskContext(taskId);
		task = createTask(createClassLoader(), ctx);
		task.init();
		log.info(showTaskStatus(task));

		changeTaskStatus(task, TaskStatus.READY);
		return task;
	}

	/**
	 * A running or waiting task is not interrupted. The request is kept as its next status and the
	 * caller is told through the exception, with an estimate of last finish plus one period.
	 */
	protected void unloadTask(Task task) {
		// Uses the same lock as changeTaskStatus, so the status check and the change cannot
		// interleave with other status calls on this task.
		synchronized (task) {
			if (task.getTaskStatus() == TaskStatus.RUNNING || task.getTaskStatus() == TaskStatus.WAITING) {
				TaskStatus next = task.getNextStatus();
				if (next == null || next != TaskStatus.DESTROYED) {
					task.setNextStatus(TaskStatus.DESTROYED);
				}
				String msg = "任务[" + task.getTaskName() + "]正在执行中，卸载操作稍后被执行";
				// The estimate is added only after a run has finished; for example, a last finish
				// at 10:00 with a 1h period reports 11:00.
				if (task.getContext().getLastFinishDate() != null) {
					msg += "，预计将会在[" + DateUtil.format(new Date(task.getContext().getLastFinishDate().getTime()
							+ task.getPeriod())) + "]完成操作";
				}
				throw new TaskException(msg);
			}
			// An idle task is destroyed at once.
			changeTaskStatus(task, TaskStatus.DESTROYED);
		}
	}

	/**
	 * An unknown id throws TaskException through findTask.
	 */
	public void unloadTask(String taskId) {
		this.unloadTask(this.findTask(taskId));
	}

	public void suspendTask(String taskId) {
		this.suspendTask(this.findTask(taskId));
	}

	/**
	 * Follows the same pattern as unloadTask, but an idle task only has its schedule cancelled and
	 * stays in the pool.
	 */
	protected void suspendTask(Task task) {
		synchronized (task) {
			if (task.getTaskStatus() == TaskStatus.RUNNING || task.getTaskStatus() == TaskStatus.WAITING) {
				TaskStatus next = task.getNextStatus();
				if (next == null || next != TaskStatus.SUSPENDED) {
					task.setNextStatus(TaskStatus.SUSPENDED);
				}
				String msg = "任务[" + task.getTaskName() + "]正在执行中，操作稍后被执行";
				if (task.getContext().getLastFinishDate() != null) {
					msg += "，预计将会在[" + DateUtil.format(new Date(task.getContext().getLastFinishDate().getTime()
							+ task.getPeriod())) + "]完成操作";
				}
				throw new TaskException(msg);
			}
			changeTaskStatus(task, TaskStatus.SUSPENDED);
		}
	}

	public void unsuspendTask(String taskId) {
		this.unsuspendTask(this.findTask(taskId));
	}

	/**
	 * Either cancels a pending suspend, reporting this by exception with the status unchanged, or
	 * sets a suspended task to READY so it is scheduled again. Any other status is rejected.
	 */
	protected void unsuspendTask(Task task) {
		synchronized (task) {
			TaskStatus next = task.getNextStatus();
			if (next != null && next == TaskStatus.SUSPENDED) {
				task.setNextStatus(null);
				throw new TaskException("任务挂起操作被取消");
			}

			if (task.getTaskStatus() != TaskStatus.SUSPENDED) {
				throw new TaskException("当前任务处于[" + task.getTaskStatus() + "]状态，无法进行解挂操作");
			}
			changeTaskStatus(task, TaskStatus.READY);
		}
	}

	/**
	 * Applies a status and its side effects under the task lock. DESTROYED removes the task from
	 * the pool, cancels its schedule and calls destroy, while SUSPENDED only cancels the schedule.
	 * READY pools the task and schedules it if it is not already scheduled, and any other status
	 * is only recorded.
	 */
	public void changeTaskStatus(Task task, TaskStatus status) {
		synchronized (task) {
			task.setTaskStatus(status);

			if (status == TaskStatus.DESTROYED) {
				taskPool.remove(task.getTaskId());
				ExecutorPool.cancelSchedule(task);
				task.destroy();
			} else if (status == TaskStatus.SUSPENDED) {
				ExecutorPool.cancelSchedule(task);
			} else if (status == TaskStatus.READY) {
				if (!taskPool.containsKey(task.getTaskId())) {
					taskPool.put(task.getTaskId(), task);
				}
				if (!ExecutorPool.isScheduled(task)) {
					// The initial delay is the task's next execute date minus now, and the fixed
					// rate is its period in milliseconds.
					ExecutorPool.scheduleAtFixedRate(task, task.getNextExecuteDate().getTime()
							- System.currentTimeMillis(), task.getPeriod(), TimeUnit.MILLISECONDS);
				}
			}
		}
	}

	/**
	 * Returns null for an unknown id, while findTask throws instead.
	 */
	public Task getTask(String taskId) {
		return taskPool.get(taskId);
	}

	private Task findTask(String taskId) {
		Task task = taskPool.get(taskId);
		if (task == null) {
			throw new TaskException("找不到任务[" + taskId + "]");
		}
		return task;
	}

	public List<Task> getTasks() {
		// Returns a copy, so callers cannot change the pool.
		return new ArrayList<Task>(taskPool.values());
	}

	public String showTaskStatus(String taskId) {
		return showTaskStatus(this.findTask(taskId));
	}

	public String showAllTaskStatus(TaskStatus status) {
		StringBuffer buf = new StringBuffer();
		// Keys are copied and sorted so output follows id order; a task removed after the copy
		// gives null and is skipped. A null status lists every task.
		String[] keys = taskPool.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		Task task;
		for (String key : keys) {
			task = taskPool.get(key);
			if (task == null) {
				continue;
			}
			if (status == null || status == task.getTaskStatus()) {
				buf.append(showTaskStatus(task)).append("\r\n");
			}
		}
		return buf.toString();
	}

	/**
	 * One tab-separated line holding the id, name, next execute date and status.
	 */
	public String showTaskStatus(Task task) {
		StringBuffer buf = new StringBuffer();
		buf.append(task.getTaskId()).append("\t");
		buf.append(task.getTaskName()).append("\t\t");
		buf.append(DateUtil.format(task.getNextExecuteDate())).append("\t");
		buf.append(task.getTaskStatus()).append("\t");
		return buf.toString();
	}

	public String showAllTaskStatistics(TaskStatus status) {
		StringBuffer buf = new StringBuffer();
		String[] keys = taskPool.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		Task task;
		for (String key : keys) {
			task = taskPool.get(key);
			if (task == null) {
				continue;
			}
			if (status == null || status == task.getTaskStatus()) {
				buf.append(showTaskStatistics(task)).append("\r\n");
			}
		}
		return buf.toString();
	}

	public String showTaskStatistics(String taskId) {
		return showTaskStatistics(this.findTask(taskId));
	}

	/**
	 * Last start and finish show "--" before any run, and total time is divided by 1000 and
	 * truncated, so 2500 prints as 2.
	 */
	public String showTaskStatistics(Task task) {
		TaskContext context = task.getContext();
		StringBuffer buf = new StringBuffer();
		buf.append(task.getTaskId()).append("\t");
		buf.append(task.getTaskName()).append("\t\t");

		buf.append(context.getLastStartDate() == null ? "--" : DateUtil.format(context.getLastStartDate()))
				.append("\t");
		buf.append(context.getLastFinishDate() == null ? "--" : DateUtil.format(context.getLastFinishDate()))
				.append("\t");
		buf.append(context.getTotalCount() + " 次").append("\t");
		buf.append(context.getTotalTime() / 1000 + " 秒").append("\t");
		return buf.toString();
	}

	public String getTaskLibPath() {
		return config.getTaskLibPath();
	}
}
