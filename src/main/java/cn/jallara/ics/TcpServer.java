/*
 * Listens for TCP connections, plain or over SSL, on a background thread and starts one
 * SocketHandler per accepted socket. The constructor checks the handler class and links itself to
 * the context, and start binds the socket and launches the accept loop. stop clears the running
 * flag and closes the socket, which makes accept throw and lets run shut down the live handlers.
 * Handlers add and remove themselves from the tracked set as their own threads start and end.
 */
package cn.jallara.ics;

import cn.jallara.io.IOUtil;
import cn.jallara.log.Logger;
import cn.jallara.ssl.SSLHelper;

import java.lang.reflect.Constructor;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLServerSocketFactory;

/**
 * TCP Socket服务端，该类是基类，负责统一件监听连接，具体连接创建时，
 * 需要有handlerClass的构造方法，需要有一个Socket和ServerContext的参数。
 * 
 */
public class TcpServer implements Runnable {
	private Set<SocketHandler> handlers = new HashSet<SocketHandler>();
	/**
	 * Cached array of handlers, built on demand by getSocketHandlers and reset to null on every
	 * change of the set.
	 */
	private SocketHandler[] handlersCopy = null;
	private Logger log = Logger.getLogger(TcpServer.class);
	private boolean isRun = false;
	private Thread runner = null;
	private ServerContext<TcpServer> serverContext;

	public TcpServer(int port, Class<?> handlerClass) {
		this(new ServerContext<TcpServer>(port, handlerClass));
	}

	public TcpServer(ServerContext<TcpServer> context) {
		// Checked here so a wrong handler class fails at construction rather than on the first
		// connection.
		if (!SocketHandler.class.isAssignableFrom(context.getHandlerClass())) {
			throw new IllegalArgumentException("HandlerClass["
					+ context.getHandlerClass() + "]需要从SocketHandler["
					+ SocketHandler.class.getName() + "]继承");
		}

		if (context.getServerName() == null) {
			context.setServerName(this.getClass().getSimpleName());
		}

		context.setServer(this);
		serverContext = context;
	}

	private void initServerSocket() throws Exception {
		ServerSocket server = null;
		if (serverContext.isEnableSSL()) {
			SSLContext ctx = SSLHelper.initSSLContext(
					serverContext.getSSLKeyFile(), serverContext.getSSLPassword());
			SSLServerSocketFactory f = ctx.getServerSocketFactory();
			server = f.createServerSocket();
		} else {
			server = new ServerSocket();
		}
		String bindIps[] = serverContext.getBindIps();
		int serverPort = serverContext.getServerPort();
		// Each listed IP is bound with the same port. With no IPs, the socket listens on all local
		// addresses. A socket that fails to bind is closed.
		try {
			if (bindIps != null && bindIps.length > 0) {
				for (String ip : bindIps) {
					server.bind(new InetSocketAddress(ip, serverContext
							.getServerPort()));
				}
			} else {
				server.bind(new InetSocketAddress(serverPort));
			}
		} catch (Exception e) {
			IOUtil.close(server);
			throw e;
		}
		serverContext.setServerSocket(server);
		log.info("启动ServerSocket[" + serverContext.getServerName() + "]"
				+ ((bindIps == null || bindIps.length < 1) ? ""
						: (", 绑定IP地址:" + Arrays.toString(bindIps))) + ", 监听端口:"
				+ serverPort);
	}

	public ServerContext<TcpServer> getServerContext() {
		return serverContext;
	}

	public boolean isRun() {
		return isRun;
	}

	public synchronized void start() {
		start(false);
	}

	public synchronized void start(boolean isDaemon) {
		// Starting a running server does nothing. If binding fails, the error is only logged and
		// isRun stays false, so start may be called again.
		if (isRun) {
			return;
		}

		try {
			initServerSocket();
		} catch (Exception e) {
			log.error("初始化服务器出现异常", e);
			return;
		}

		isRun = true;
		runner = new Thread(this, serverContext.getServerName());
		runner.setDaemon(isDaemon);
		runner.start();
	}

	public synchronized void stop() {
		isRun = false;
		if (runner != null) {
			runner.interrupt();
			runner = null;
		}
		ServerSocket server = serverContext.getServerSocket();
		// Closing the socket makes a blocked accept throw, which ends the loop in run.
		if (server != null) {
			IOUtil.close(server);
		}
	}

	@SuppressWarnings("rawtypes")
	private void handleSocket(Socket socket) {
		try {
			Class clazz = serverContext.getHandlerClass();
			// The handler class needs a public constructor taking exactly (Socket, ServerContext).
			// If it is missing or throws, the socket is closed and the server keeps accepting.
			Constructor c = clazz.getConstructor(new Class[] { Socket.class,
					ServerContext.class });
			SocketHandler handler = (SocketHandler) c
					.newInstance(new Object[] { socket, serverContext });
			handler.startup();
		} catch (Exception e) {
			log.error("创建SocketHandler异常，异常信息：" + e.getMessage(), e);
			IOUtil.close(socket);
		}
	}

	/**
	 * 维护socketHandler的列表
	 * 
	 * @param handler
	 */
	protected void addSocketHandler(SocketHandler handler) {
		synchronized (handlers) {
			handlers.add(handler);
			this.handlersCopy = null;
		}
	}

	protected void removeSocketHandler(SocketHandler handler) {
		synchronized (handlers) {
			handlers.remove(handler);
			this.handlersCopy = null;
		}
	}

	protected void destorySocketHandlers() {
		synchronized (handlers) {
			// Only asks each handler to stop; the set entries go away when each handler's run
			// reaches its finally and calls removeSocketHandler.
			for (SocketHandler handler : handlers) {
				handler.shutdown();
			}
			this.handlersCopy = null;
		}
	}

	/**
	 * 获得所有当前连接的句柄，注意数组中句柄的状态可能是已经断开
	 * 
	 * @return
	 */
	public SocketHandler[] getSocketHandlers() {
		synchronized (handlers) {
			// All callers share the same array until the set changes, so writing into it changes
			// what others see.
			if (this.handlersCopy == null) {
				this.handlersCopy = handlers.toArray(new SocketHandler[handlers
						.size()]);
			}
			return this.handlersCopy;
		}
	}

	@Override
	public void run() {
		ServerSocket server = serverContext.getServerSocket();
		try {
			while (isRun) {
				try {
					// Any exception from accept, including the one caused by stop closing the
					// socket, ends the loop; the finally closes the socket and stops all handlers.
					Socket socket = server.accept();
					this.handleSocket(socket);
				} catch (Exception e) {
					break;
				}
			}
		} catch (Throwable e) {
			log.error("服务器异常退出", e);
		} finally {
			IOUtil.close(server);
			this.destorySocketHandlers();
			log.info("停止ServerSocket[" + serverContext.getServerName() + "]完成");
		}
	}
}
