package cn.jallara.task.console.action;

import cn.jallara.task.console.Command;

/**
 * 控制台命令的处理动作
 */
public abstract class Action {
	protected String commandName;

	public void setCommandName(String commandName) {
		this.commandName = commandName;
	}

	/**
	 * 执行命令
	 * @param cmd 命令
	 * @return String 返回给控制台的信息
	 */
	public abstract String doAction(Command cmd);

	/**
	 * 显示命令帮助信息
	 * @return String 帮助信息
	 */
	public abstract String showHelp();
}
