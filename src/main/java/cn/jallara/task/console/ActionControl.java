/*
 * Keeps one static registry that maps command names to Action handlers and sends each parsed
 * Command to its handler. The static block binds the built-in commands when the class loads.
 * processCommand looks up the handler by upper-cased name and answers a "?" option with the
 * handler's help. Otherwise it runs doAction and turns any thrown error into its message text. The
 * registry is a plain HashMap that all callers share, with no locking.
 */
package cn.jallara.task.console;

import cn.jallara.task.console.action.Action;
import cn.jallara.task.console.action.console.ExitAction;
import cn.jallara.task.console.action.task.LoadTaskAction;
import cn.jallara.task.console.action.task.ShowCountAction;
import cn.jallara.task.console.action.task.ShowStatusAction;
import cn.jallara.task.console.action.task.SuspendAction;
import cn.jallara.task.console.action.task.UnloadTaskAction;
import cn.jallara.task.console.action.task.UnsuspendAction;
import cn.jallara.validate.Assert;

import java.util.HashMap;
import java.util.Map;

public class ActionControl {

	// Keys are stored upper-cased so command lookup is case-insensitive
	private static Map<String, Action> actionMap = new HashMap<String, Action>();

	public static final String SHOW_STATUS = "status";
	public static final String SHOW_COUNT = "count";
	public static final String LOAD_TASK = "load";
	public static final String UNLOAD_TASK = "unload";
	public static final String SUSPEND_TASK = "suspend";
	public static final String UNSUSPEND_TASK = "unsuspend";
	public static final String EXIT_CONSOLE = "exit";
	public static final String QUIT_CONSOLE = "quit";

	static {
		bindAction(SHOW_STATUS, new ShowStatusAction());
		bindAction(SHOW_COUNT, new ShowCountAction());
		bindAction(LOAD_TASK, new LoadTaskAction());
		bindAction(UNLOAD_TASK, new UnloadTaskAction());
		// exit and quit each get their own ExitAction instance because bindAction sets the command
		// name on the action. One shared instance would keep only the last name for its help text.
		bindAction(EXIT_CONSOLE, new ExitAction());
		bindAction(QUIT_CONSOLE, new ExitAction());
		bindAction(SUSPEND_TASK, new SuspendAction());
		bindAction(UNSUSPEND_TASK, new UnsuspendAction());
	}

	public static void bindAction(String cmd, Action action) {

		Assert.hasText(cmd, "命令不能为空");
		Assert.notNull(action, "Action不能为空");
		// The name shown in the action's help is set here, and this happens before the duplicate
		// check below.
		action.setCommandName(cmd);

		// The duplicate check compares upper-cased keys, so binding "Load" after "load" is
		// rejected.
		if (actionMap.containsKey(cmd.toUpperCase())) {
			throw new IllegalArgumentException("不能将Action重复绑定到一个命令上，命令 [" + cmd + "]");
		}

		actionMap.put(cmd.toUpperCase(), action);
	}

	public static void unbindAction(String cmd) {
		Assert.hasText(cmd, "命令不能为空");
		actionMap.remove(cmd.toUpperCase());
	}

	public static Action getAction(String cmd) {
		Assert.hasText(cmd, "命令不能为空");
		return actionMap.get(cmd.toUpperCase());
	}

	public static String processCommand(Command cmd) {
		Action action = getAction(cmd.getName());
		// An unknown name is thrown rather than returned; ConsoleClientHandler catches it and
		// sends the message as the reply.
		if (action == null) {
			throw new IllegalArgumentException("未知的Action命令：" + cmd.getName());
		}

		// A "-?" anywhere in the line shows help instead of running the action, even alongside
		// other options: "load -t 5 -?" returns only the help text.
		if (cmd.containsOption("?")) {
			return action.showHelp();
		}

		try {
			return action.doAction(cmd);
		}
		catch (Throwable e) {
			// Any failure becomes the reply text, including a failed argument check inside an
			// action. A throwable with no message yields null, and the handler then sends nothing.
			return e.getMessage();
		}

	}

}
