/*
 * Singleton that owns the TCP server for the console. It creates the server on the first start,
 * using the configured port and ConsoleClientHandler as the per-connection handler class.
 * startConsole and stopConsole are synchronized on the single instance.
 */
package cn.jallara.task.console;

import cn.jallara.ics.TcpServer;
import cn.jallara.task.Configuration;

import org.apache.log4j.Logger;

public class TaskConsole {

	private static TaskConsole console = new TaskConsole();

	private Configuration config = Configuration.getInstance();
	private Logger log = Logger.getLogger(TaskConsole.class);
	private TcpServer consoleServer;

	private TaskConsole() {
	}


	public static TaskConsole getInstance() {
		return console;
	}

	public int getConsolePort() {
		return this.config.getConsolePort();
	}

	public synchronized void startConsole() {
		if (this.consoleServer == null) {
			this.consoleServer = new TcpServer(this.config.getConsolePort(), ConsoleClientHandler.class);
		}
		else {
			// On later starts the existing server is reused, with the port re-read from
			// configuration, so a changed console port takes effect at the next start.
			this.consoleServer.getServerContext().setServerPort(config.getConsolePort());
		}
		// If the server is already running, the method returns without restarting, although the
		// port value has already been written to the server context.
		if (this.consoleServer.isRun()) {
			return;
		}
		log.info("正在启用控制台，控制台端口：" + config.getConsolePort());
		this.consoleServer.start();
	}

	public synchronized void stopConsole() {
		// Stopping when the server was never started, or is already stopped, does nothing.
		if (this.consoleServer != null && consoleServer.isRun()) {
			this.consoleServer.stop();
			log.info("控制台已经停止");
		}
	}
}
