/*
 * Handles exit and quit by shutting down the current connection's handler. It returns null, so no
 * reply is sent.
 */
package cn.jallara.task.console.action.console;

import cn.jallara.task.console.Command;
import cn.jallara.task.console.action.Action;

public class ExitAction extends Action {

	@Override
	public String doAction(Command cmd) {
		cmd.getContext().getHandler().shutdown();
		return null;
	}

	@Override
	public String showHelp() {
		return commandName + " 退出控制台";
	}

}
