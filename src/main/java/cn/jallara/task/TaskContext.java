/*
 * Holds one task's settings (id, name, class, period, log file, parameters, dependency ids) and
 * the run statistics that Task updates after each run. Dependencies are stored as ids and resolved
 * through the owning TaskManager on each getDependTasks call. A dependency whose task is not yet
 * loaded is therefore skipped until the manager returns it. None of the fields or methods are
 * synchronized.
 */
package cn.jallara.task;

import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

public class TaskContext {
	/**
	 * getParameters returns this live map, and setParameters replaces the reference.
	 */
	private Map<String, String> parameters = new HashMap<String, String>();
	private TaskManager taskManager = null;
	private Task task = null;

	private String taskId;
	private String taskName;
	private String className;
	private long period;
	private String logFile;
	/**
	 * Ids in a HashSet, so adding the same id twice keeps a single entry.
	 */
	private Set<String> dependTasks = new HashSet<String>();

	/**
	 * Task adds one run and its elapsed milliseconds after each run; for example, 3 runs totalling
	 * 900 ms give a mean of 300 ms.
	 */
	private int totalCount = 0;
	private long totalTime = 0;
	private Date firstStartDate = null;
	private Date lastStartDate = null;
	private Date lastFinishDate = null;
	private Date createDate = null;

	/**
	 * The manager is needed both for resolving dependencies and for Task.run's status changes.
	 */
	protected TaskContext(TaskManager mgr) {
		this.taskManager = mgr;
	}

	public String getParameter(String key) {
		return getParameter(key, null);
	}

	public String getParameter(String key, String def) {
		String value = parameters.get(key);
		// A missing key or a null value yields def; for example, an absent "retry" with def "3"
		// returns "3".
		if (value == null) {
			value = def;
		}
		return value;
	}

	public Task getTask() {
		return task;
	}

	public void setTask(Task task) {
		this.task = task;
	}

	public Map<String, String> getParameters() {
		return parameters;
	}

	public void setParameters(Map<String, String> parameters) {
		this.parameters = parameters;
	}

	public String getTaskId() {
		return taskId;
	}

	public void setTaskId(String taskId) {
		this.taskId = taskId;
	}

	public String getTaskName() {
		return taskName;
	}

	public void setTaskName(String taskName) {
		this.taskName = taskName;
	}

	public String getClassName() {
		return className;
	}

	public void setClassName(String className) {
		this.className = className;
	}

	public long getPeriod() {
		return period;
	}

	public void setPeriod(long period) {
		this.period = period;
	}

	public String getLogFile() {
		return logFile;
	}

	public void setLogFile(String logFile) {
		this.logFile = logFile;
	}

	public Date getCreateDate() {
		return createDate;
	}

	public void setCreateDate(Date createDate) {
		this.createDate = createDate;
	}

	public Date getFirstStartDate() {
		return firstStartDate;
	}

	public void setFirstStartDate(Date firstStartDate) {
		this.firstStartDate = firstStartDate;
	}

	/**
	 * Before any start, returns firstStartDate. Otherwise steps from lastStartDate by period to
	 * the first time not before now. E.g. last 10000, period 3000, now 15500 gives 16000. With no
	 * period, returns lastStartDate.
	 */
	public Date getNextExecuteDate() {
		if (lastStartDate == null) {
			return firstStartDate;
		}
		long time = lastStartDate.getTime();
		long current = System.currentTimeMillis();
		// If lastStartDate is already at or after now, the loop stops on the first check and that
		// time is returned unchanged. A new Date is built, so callers never share the stored one.
		for (; period > 0; time += period) {
			if (time >= current) {
				break;
			}
		}
		return new Date(time);
	}

	public int getTotalCount() {
		return totalCount;
	}

	public void setTotalCount(int totalCount) {
		this.totalCount = totalCount;
	}

	public long getTotalTime() {
		return totalTime;
	}

	public void setTotalTime(long totalTime) {
		this.totalTime = totalTime;
	}

	public Date getLastStartDate() {
		return lastStartDate;
	}

	public void setLastStartDate(Date lastStartDate) {
		this.lastStartDate = lastStartDate;
	}

	public Date getLastFinishDate() {
		return lastFinishDate;
	}

	public void setLastFinishDate(Date lastFinishDate) {
		this.lastFinishDate = lastFinishDate;
	}

	/**
	 * Builds a fresh set on each call. Ids the manager cannot resolve are dropped, so Task.run
	 * waits only on loaded tasks.
	 */
	public Set<Task> getDependTasks() {
		Set<Task> tasks = new HashSet<Task>();
		for (String key : dependTasks) {
			Task task = taskManager.getTask(key);
			if (task != null) {
				tasks.add(task);
			}
		}
		return tasks;
	}

	public void clearDependTask() {
		// After this call, getDependTasks returns an empty set and Task.run skips the WAITING
		// phase.
		dependTasks.clear();
	}

	public void addDependTask(String taskId) {
		dependTasks.add(taskId);
	}

	protected TaskManager getTaskManager() {
		return taskManager;
	}
}
