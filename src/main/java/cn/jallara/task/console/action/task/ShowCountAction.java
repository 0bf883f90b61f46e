/*
 * Handles the count command by choosing one statistics report from the task manager. It picks a
 * single task with -t, waiting tasks with -w or running tasks with -r, and otherwise passes null
 * as the status.
 */
package cn.jallara.task.console.action.task;

import cn.jallara.task.TaskManager;
import cn.jallara.task.TaskStatus;
import cn.jallara.task.console.Command;
import cn.jallara.task.console.action.Action;
import cn.jallara.validate.Assert;

public class ShowCountAction extends Action {

	public static final String OPT_TASKID = "t";
	public static final String OPT_TASK_WAIT = "w";
	public static final String OPT_TASK_RUN = "r";


	@Override
	public String doAction(Command cmd) {


		TaskManager mgr = cmd.getContext().getTaskManager();

		// Only the first option present in this order applies: "count -r -w" reports waiting
		// tasks, and "count -t 3 -r" reports task 3 only.
		if (cmd.containsOption(OPT_TASKID)) {
			String value = cmd.getOptionValue(OPT_TASKID);
			// Checks the id, since a bare "count -t" reaches here with a null value.
			Assert.hasText(value, "[-" + OPT_TASKID + "] 缺少参数，需要任务编号");
			return mgr.showTaskStatistics(value);
		}
		else if (cmd.containsOption(OPT_TASK_WAIT)) {
			return mgr.showAllTaskStatistics(TaskStatus.WAITING);
		}
		else if (cmd.containsOption(OPT_TASK_RUN)) {
			return mgr.showAllTaskStatistics(TaskStatus.RUNNING);
		}

		// With none of the three options, even with unrelated ones such as "-x", the manager gets
		// a null status filter.
		return mgr.showAllTaskStatistics(null);
	}

	@Override
	public String showHelp() {
		StringBuilder buf = new StringBuilder();
		buf.append("使用" + commandName + "命令对当前任务的执行情况进行统计").append("\r\n");
		buf.append("命令格式：" + commandName + " [-" + OPT_TASKID + " 任务ID] [-" + OPT_TASK_WAIT + "] [-" + OPT_TASK_RUN + "]").append("\r\n");
		buf.append("  -" + OPT_TASKID + "\t指定的任务").append("\r\n");
		buf.append("  -" + OPT_TASK_WAIT + "\t正在等待的任务").append("\r\n");
		buf.append("  -" + OPT_TASK_RUN + "\t正在执行的任务").append("\r\n");
		return buf.toString();

	}

}
