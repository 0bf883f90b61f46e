/*
 * Serves one console connection. Each received line is trimmed, parsed and dispatched through
 * ActionControl, and any non-null reply is written back with a trailing newline. One
 * CommandContext per connection links the actions to this handler and to the task manager
 * singleton.
 */
package cn.jallara.task.console;

import cn.jallara.ics.ServerContext;
import cn.jallara.ics.SocketHandler;
import cn.jallara.ics.TcpServer;
import cn.jallara.task.TaskManager;

import java.net.Socket;
import java.util.regex.Pattern;

public class ConsoleClientHandler extends SocketHandler {

	private CommandParser parser = new CommandParser();
	private CommandContext context = new CommandContext();

	public ConsoleClientHandler(Socket socket, ServerContext<TcpServer> ctx) throws Exception {
		super(socket, ctx);
		// One typed line is one command
		setDelimiter(Pattern.compile("\\r?\\n"));
		context.setHandler(this);
		context.setTaskManager(TaskManager.getInstance());
	}

	@Override
	public void receiveMessage(String line) {
		String msg = processCommand(line);
		// A null reply sends nothing; this covers blank lines, actions that return null, and
		// errors without a message.
		if (msg != null) sendMessage(msg + "\n");
	}

	public String processCommand(String line) {
		line = line.trim();
		if (line.length() == 0) {
			return null;
		}
		Command cmd = parser.parseCommand(line.trim());

		// A line that does not start with a word character gets a format-error reply instead of
		// being dispatched.
		if (cmd == null) return "命令格式错误，命令：" + line;

		// Actions reach the task manager and this handler only through this context, so it must be
		// attached before dispatch.
		cmd.setContext(context);

		try {
			return ActionControl.processCommand(cmd);
		}
		catch (Throwable e) {
			// Turns ActionControl's unknown-command exception into the reply text.
			return e.getMessage();
		}
	}
}
