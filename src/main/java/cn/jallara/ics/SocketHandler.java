/*
 * Serves one accepted connection on its own thread. TcpServer builds each subclass through its
 * (Socket, ServerContext) constructor, which wraps the socket streams in the context charset. run
 * registers with the server, splits the input into messages for receiveMessage, and when reading
 * ends deregisters and closes the socket.
 */
package cn.jallara.ics;

import cn.jallara.exec.ExecuteThread;
import cn.jallara.io.IOUtil;
import cn.jallara.log.Logger;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.util.Scanner;
import java.util.regex.Pattern;

/**
 * Socket处理器，要求子类有一个Socket和ServerContext的构造方法
 * 
 */
public abstract class SocketHandler extends ExecuteThread {
	protected Logger logger = Logger.getLogger(SocketHandler.class);
	protected Socket socket;
	protected Reader reader;
	protected Writer writer;
	private Pattern delimiter;
	protected String host;
	protected int port;

	private ServerContext<TcpServer> serverContext;

	public SocketHandler(Socket socket, ServerContext<TcpServer> serverContext)
			throws Exception {
		try {
			this.serverContext = serverContext;
			// The server must already be in the context, since run calls addSocketHandler on it;
			// the TcpServer constructor puts it there.
			this.setServer(serverContext.getServer());
			this.initSocket(socket);
		} catch (Exception e) {
			// Closes whatever streams were opened before the failure, then rethrows so TcpServer
			// logs it and closes the socket.
			closeSocket();
			throw e;
		}
	}

	private void initSocket(Socket socket) throws IOException {
		this.socket = socket;
		this.host = socket.getInetAddress().getHostAddress();
		this.port = socket.getPort();
		this.reader = new InputStreamReader(socket.getInputStream(),
				serverContext.getCharset());
		this.writer = new OutputStreamWriter(socket.getOutputStream(),
				serverContext.getCharset());
	}

	protected void destroy() {
		closeSocket();
		shutdown();
	}

	private void closeSocket() {
		IOUtil.close(socket);
		IOUtil.close(reader);
		IOUtil.close(writer);
	}

	protected ServerContext<TcpServer> getServerContext() {
		return serverContext;
	}

	protected void setServer(TcpServer server) {
		this.server = server;
	}

	protected TcpServer getServer() {
		return this.server;
	}

	protected Pattern getDelimiter() {
		return delimiter;
	}

	protected void setDelimiter(Pattern delimiter) {
		this.delimiter = delimiter;
	}

	private TcpServer server;

	@Override
	public void run() {
		try {
			if (socket == null) {
				return;
			}
			this.server.addSocketHandler(this);
			logger.info("接收客户端连接：" + this);
			String msg = null;
			// Without a delimiter the Scanner splits on whitespace, so input "a b\n" yields the
			// messages "a" and "b".
			Scanner scanner = new Scanner(reader);
			if (delimiter != null) {
				scanner.useDelimiter(delimiter);
			}
			// Reading ends when the thread is stopped or when next throws at end of input or on a
			// closed stream; that exception is swallowed by the outer catch.
			while (isRunning() && (msg = scanner.next()) != null) {
				try {
					this.receiveMessage(msg);
				} catch (Throwable e) {
					logger.error("处理数据异常，信息：" + msg, e);
				}
			}
		} catch (Throwable e) {
			// 不输出任何异常
		} finally {
			this.server.removeSocketHandler(this);
			logger.info("关闭客户端连接：" + this);
			destroy();
		}
	}

	/**
	 * 接收到消息的处理方法
	 * 
	 * @param msg
	 *            消息内容
	 */
	public abstract void receiveMessage(String msg);

	/**
	 * 发送消息到客户端
	 * 
	 * @param msg
	 *            消息内容
	 */
	public void sendMessage(String msg) {
		try {
			// No delimiter is appended. A write failure closes the connection and stops the thread
			// instead of throwing.
			this.writer.write(msg);
			this.writer.flush();
		} catch (Throwable e) {
			logger.error("发送数据异常，异常信息：" + e.getMessage() + "，发送信息：" + msg);
			closeSocket();
			shutdown();
		}
	}

	@Override
	public String toString() {
		return "SocketHandler[" + host + ":" + port + "]";
	}
}
