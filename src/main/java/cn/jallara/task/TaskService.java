package cn.jallara.task;

import cn.jallara.cfg.Config;
import cn.jallara.task.console.TaskConsole;

/**
 * Starts the task scheduler service: java cn.jallara.task.TaskService &lt;config file&gt;
 */
public class TaskService {
	public static void main(String[] args) {
		Config.loadConfig(args[0], true);
		TaskManager.getInstance().loadTasks();
		TaskConsole.getInstance().startConsole();
	}
}
