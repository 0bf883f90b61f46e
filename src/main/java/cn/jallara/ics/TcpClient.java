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
import java.nio.charset.Charset;
import java.util.Scanner;
import java.util.regex.Pattern;

import javax.net.SocketFactory;

/**
 * TCP客户端
 * 
 */
public abstract class TcpClient {
	protected Logger logger = Logger.getLogger(getClass());
	private Charset charset = Charset.defaultCharset();

	private SocketFactory socketFactory;

	private Socket socket;
	private Reader reader;
	private Writer writer;
	private MessageReader messageReader;
	private Pattern delimiter;
	private String host;
	private int port;

	/**
	 * No connection is made here. openConnection or the first sendMessage opens it.
	 */
	public TcpClient(String host, int port) {
		this.host = host;
		this.port = port;
		this.messageReader = new MessageReader();
	}

	public SocketFactory getSocketFactory() {
		return socketFactory;
	}

	public void setSocketFactory(SocketFactory socketFactory) {
		this.socketFactory = socketFactory;
	}

	public Charset getCharset() {
		return charset;
	}

	/**
	 * 设置客户端字符集，默认为默认字符集
	 * 
	 * @param charset
	 */
	public void setCharset(Charset charset) {
		if (charset == null) {
			charset = Charset.defaultCharset();
		}
		this.charset = charset;
	}

	public Pattern getDelimiter() {
		return delimiter;
	}

	/**
	 * 设置消息分隔符，通常需要设置，如果是单行命令，通常设置为Pattern.compile("\n");
	 * 
	 * @param delimiter
	 */
	public void setDelimiter(Pattern delimiter) {
		this.delimiter = delimiter;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	/**
	 * 打开到服务端的连接，如果连接已经存在，直接返回成功，同时启动接收消息线程
	 * 
	 * @return 是否打开成功
	 */
	public synchronized boolean openConnection() {
		// If already connected, this returns at once, so a repeated call never opens a second
		// socket or reader thread.
		if (isConnected()) {
			return true;
		}

		try {
			// The default factory is stored in the field, so later reconnects use it as well.
			if (socketFactory == null) {
				socketFactory = SocketFactory.getDefault();
			}
			this.socket = socketFactory.createSocket(host, port);
			this.reader = new InputStreamReader(this.socket.getInputStream(),
					charset);
			this.writer = new OutputStreamWriter(this.socket.getOutputStream(),
					charset);
			// The reader thread starts only after both streams exist, because it scans reader. Each
			// connection gets its own reader, so the end of an earlier one cannot stop this one.
			this.messageReader = new MessageReader();
			this.messageReader.startup();
			return true;
		} catch (Exception e) {
			logger.error("连接到" + this + "失败：" + e.getMessage());
			// Whatever was opened is released, and false is returned instead of throwing.
			closeConnection();
			return false;
		}
	}

	/**
	 * 是否已经成功连接到服务端
	 * 
	 * @return
	 */
	public boolean isConnected() {
		// Socket.isConnected stays true after a successful connect even if the peer closes. This
		// turns false only once closeConnection clears the socket field.
		return this.socket != null && this.socket.isConnected();
	}

	/**
	 * 关闭到服务端的连接
	 */
	public synchronized void closeConnection() {
		// A null socket means the connection is already closed, so repeated calls, including the
		// reader thread's, do nothing.
		if (this.socket != null) {
			IOUtil.close(socket);
			IOUtil.close(writer);
			IOUtil.close(reader);
			this.socket = null;
			this.writer = null;
			this.reader = null;
			// Stops the reader of this connection; openConnection starts a new one.
			this.messageReader.shutdown();
			logger.info("关闭到" + this + "的连接");
		}
	}

	/**
	 * Reads messages of the current connection. When reading stops for any reason, it closes the
	 * connection and then calls receiveMessage(null) once, unless a newer connection has already
	 * replaced it.
	 */
	private class MessageReader extends ExecuteThread {

		@Override
		public void run() {
			try {
				String msg = null;
				Scanner scanner = new Scanner(reader);
				if (delimiter != null) {
					scanner.useDelimiter(delimiter);
				}
				while (isRunning() && (msg = scanner.next()) != null) {
					try {
						// Exceptions from the subclass are swallowed, so one bad message does not
						// end the connection.
						receiveMessage(msg);
					} catch (Throwable e) {
						// ignore
					}
				}
			} catch (Throwable e) {
				// ignore
			} finally {
				// Under the client's lock, so a reopen waits for the notice; a reader whose connection
				// a newer one has replaced leaves that one open and tells nothing.
				synchronized (TcpClient.this) {
					if (messageReader == this) {
						closeConnection();
						try {
							// null tells the subclass that the link is gone. It is sent after
							// closeConnection, so the subclass then sees isConnected as false.
							receiveMessage(null);
						} catch (Throwable e) {
						}
					}
				}
			}
		}

	}

	/**
	 * 接收到消息的处理方法，如果msg=null，表示连接已经中断
	 * 
	 * @param msg
	 *            消息内容
	 */
	public abstract void receiveMessage(String msg);

	/**
	 * 检测连接是否有效，如果无效，尝试打开链接
	 * 
	 * @return
	 */
	private boolean checkAndConnect() {
		// May open a new connection as a side effect.
		return this.isConnected() || this.openConnection();
	}

	/**
	 * 发送消息到服务端，如果连接不可用，尝试打开连接并启动接收消息的线程。
	 * 
	 * @param msg
	 *            消息内容
	 * @return 是否发送成功
	 */
	public boolean sendMessage(String msg) {
		if (checkAndConnect()) {
			try {
				this.writer.write(msg);
				this.writer.flush();
				return true;
			} catch (IOException e) {
				logger.error("发送信息IO异常：" + e.getMessage());
				closeConnection();
			} catch (Exception e) {
				logger.error("发送信息异常：" + e.getMessage());
			}
		}
		return false;
	}

	@Override
	public String toString() {
		return "[" + host + ":" + port + "]";
	}
}
