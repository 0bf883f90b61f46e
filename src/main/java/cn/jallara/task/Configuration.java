/*
 * Reads the task scheduler's settings from the shared Config, once in the constructor and again on
 * each change notification. It keeps the console port, task library path and task id set for other
 * code to read. The executor pool size is not stored here: it is checked and then passed straight
 * to TaskManager. configChanged reloads the settings before asking TaskManager to reload tasks, so
 * loadTasks sees the new task list.
 */
package cn.jallara.task;

import cn.jallara.cfg.Config;
import cn.jallara.cfg.ConfigListener;
import cn.jallara.cfg.PropertyMap;
import cn.jallara.log.Logger;

import java.util.Set;

/**
 * Process-wide singleton created at class load. It registers itself so that every config change
 * reruns doConfig and brings the loaded tasks in line with task_list.
 */
public class Configuration implements ConfigListener {
	private static final String DEFAULT_TASK_LIB_PATH = "./tasks/";
	private static final int DEFAULT_TASK_CONSOLE_PORT = 12001;

	private static final String PROP_EXECUTOR_POOL_SIZE = "executor_pool_size";
	private static final String PROP_TASK_CONSOLE_PORT = "task_console_port";
	private static final String PROP_TASK_LIB_PATH = "task_lib_path";
	private static final String PROP_TASK_LIST = "task_list";

	private static Configuration instance = new Configuration();

	private Logger log = Logger.getLogger(Configuration.class);
	private Config config = Config.getInstance();

	private Set<String> taskList = null;
	private String taskLibPath = DEFAULT_TASK_LIB_PATH;
	private int consolePort = DEFAULT_TASK_CONSOLE_PORT;

	/**
	 * The listener is registered first, then doConfig runs once, so the getters hold values before
	 * any change event arrives.
	 */
	protected Configuration() {
		config.addConfigListener(this);
		doConfig();
	}

	private void doConfig() {
		this.consolePort = config.getInteger(PROP_TASK_CONSOLE_PORT, DEFAULT_TASK_CONSOLE_PORT);
		this.taskLibPath = config.getString(PROP_TASK_LIB_PATH, DEFAULT_TASK_LIB_PATH);
		// Only task_list is passed through getConfigKey. Its value is split on ASCII or full-width
		// commas and semicolons, with any whitespace around them; for example "a, b；c" gives {a,
		// b, c}.
		this.taskList = config.getSet(config.getConfigKey(PROP_TASK_LIST), "\\s*[,，；;]\\s*");
		int executorPoolSize = config.getInteger(PROP_EXECUTOR_POOL_SIZE, 2);
		// Zero or a negative size throws before TaskManager is touched. During the static creation
		// of instance, this would fail class initialisation.
		if (executorPoolSize <= 0) {
			throw new TaskException("[executor_pool_size]配置异常：" + executorPoolSize + ">" + 0);
		}
		TaskManager.setExecutorPoolSize(executorPoolSize);
	}

	public static Configuration getInstance() {
		return instance;
	}

	public PropertyMap getTaskProperty(String taskId) {
		return config.getPropertyMap(taskId);
	}

	public Set<String> getTaskList() {
		return taskList;
	}

	public String getTaskLibPath() {
		return taskLibPath;
	}

	public int getConsolePort() {
		return consolePort;
	}

	@Override
	public void configChanged() {
		log.debug("配置文件发生变化，正在重新加载");
		doConfig();
		TaskManager.getInstance().loadTasks();
		log.debug("配置文件重新加载完成");
	}
}
