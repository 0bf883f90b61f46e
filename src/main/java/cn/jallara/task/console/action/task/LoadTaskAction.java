/*
 * Handles the load command: given -t with a task id, it asks the task manager to load that task
 * and replies with the task's status.
 */
package cn.jallara.task.console.action.task;

import cn.jallara.task.TaskManager;
import cn.jallara.task.console.Command;
import cn.jallara.task.console.action.Action;
import cn.jallara.validate.Assert;

public class LoadTaskAction extends Action {

	public static final String OPT_TASKID = "t";


	@Override
	public String doAction(Command cmd) {

		// Without -t nothing is loaded and null is returned, so the client gets no reply.
		if (cmd.containsOption(OPT_TASKID)) {
			String taskId = cmd.getOptionValue(OPT_TASKID);
			// Checks the id, since a bare "load -t" reaches here with a null value.
			Assert.hasText(taskId, "[-" + OPT_TASKID + "] 缺少参数，需要任务编号");
			TaskManager mgr = cmd.getContext().getTaskManager();
			mgr.loadTask(taskId);
			return mgr.showTaskStatus(taskId);
		}

		return null;
	}

	@Override
	public String showHelp() {
		StringBuilder buf = new StringBuilder();
		buf.append("使用" + commandName + "命令加载新的任务").append("\r\n");
		buf.append("命令格式：" + commandName + " [-" + OPT_TASKID + " 任务ID]").append("\r\n");
		return buf.toString();
	}

}
