/*
 * Carries the per-connection references that actions need: the handler that owns the connection
 * and the task manager. ConsoleClientHandler fills both in its constructor, and actions read them
 * through Command.getContext().
 */
package cn.jallara.task.console;

import cn.jallara.task.TaskManager;

public class CommandContext {

	private ConsoleClientHandler handler = null;
	private TaskManager taskManager = null;

	public ConsoleClientHandler getHandler() {
		return handler;
	}

	public void setHandler(ConsoleClientHandler handler) {
		this.handler = handler;
	}

	public TaskManager getTaskManager() {
		return taskManager;
	}

	public void setTaskManager(TaskManager taskManager) {
		this.taskManager = taskManager;
	}


}
