/*
 * Holds the settings and shared state of one TcpServer: port, optional bind addresses, name,
 * handler class, SSL key and password, charset and free-form string parameters. The TcpServer
 * constructor fills in a missing name and registers itself through setServer. Starting the server
 * reads the port, addresses and SSL settings and stores the bound ServerSocket here. Each
 * SocketHandler takes the server and charset from it when constructed.
 */
package cn.jallara.ics;

import java.net.ServerSocket;
import java.nio.charset.Charset;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Tcp服务器相关属性
 * 
 */
public class ServerContext<T extends TcpServer> {
	private static final String DEFAULT_SSL_KEY_FILE = "cn/jallara/ssl/gogant-ssl.cer";
	private static final char[] DEFAULT_SSL_PASSWORD = "123456".toCharArray();

	/**
	 * A ConcurrentHashMap, so parameters can be read and written from handler threads; it rejects
	 * null keys and values.
	 */
	private Map<String, String> serverParam = new ConcurrentHashMap<String, String>();
	private ServerSocket serverSocket;
	private Class<?> handlerClass;
	private int serverPort;
	/**
	 * Null or empty means the server binds to all local addresses.
	 */
	private String bindIps[];
	private String serverName;
	private boolean isEnableSSL;
	private String sslKeyFile = DEFAULT_SSL_KEY_FILE;
	/**
	 * Used when SSL is enabled and setSSLInfo has not been called; setSSLInfo stores the caller's
	 * array itself.
	 */
	private char sslPassword[] = DEFAULT_SSL_PASSWORD;
	private Charset charset = Charset.defaultCharset();

	protected void setServer(T server) {
		this.server = server;
	}

	protected T getServer() {
		return this.server;
	}

	private T server;

	public ServerContext() {
	}

	public ServerContext(int port, Class<?> handlerClass) {
		this.serverPort = port;
		this.handlerClass = handlerClass;
	}

	public Set<String> getParamKeys() {
		// Returns a copy, so later puts do not change a set the caller is iterating.
		return new HashSet<String>(serverParam.keySet());
	}

	public void putParam(String name, String value) {
		serverParam.put(name, value);
	}

	public String getParam(String name, String deft) {
		String value = serverParam.get(name);
		// Null here only means the key is absent, since the map holds no null values.
		if (value == null) {
			return deft;
		}
		return value;
	}

	public String getParam(String name) {
		return getParam(name, null);
	}

	public int getServerPort() {
		return serverPort;
	}

	public String[] getBindIps() {
		return bindIps;
	}

	public String getServerName() {
		return serverName;
	}

	public boolean isEnableSSL() {
		return isEnableSSL;
	}

	public void setEnableSSL(boolean isEnableSSL) {
		this.isEnableSSL = isEnableSSL;
	}

	/**
	 * 如果目标端有服务器身份认证要求，需要通过此方法配置证书和密码，证书必须为用户证书。用户证书生产命令：
	 * 
	 * <pre>
	 * keytool -genkey -keystore keystore -alias ystore -keyalg RSA -storepass ystore -keypass ystore
	 * </pre>
	 * 
	 * @param keyFile
	 *            证书文件路径，如果是classpath下的资源可以写成classpath:cn/jallara/test/ssl/xxx.cer，注意：证书必须为用户证书
	 * @param password
	 *            证书密码
	 */
	public void setSSLInfo(String keyFile, char[] password) {
		this.sslKeyFile = keyFile;
		this.sslPassword = password;
	}

	public String getSSLKeyFile() {
		return sslKeyFile;
	}

	public char[] getSSLPassword() {
		return sslPassword;
	}

	public ServerSocket getServerSocket() {
		return serverSocket;
	}

	protected void setServerSocket(ServerSocket serverSocket) {
		this.serverSocket = serverSocket;
	}

	public Class<?> getHandlerClass() {
		return handlerClass;
	}

	public void setHandlerClass(Class<?> handlerClass) {
		this.handlerClass = handlerClass;
	}

	public void setServerPort(int serverPort) {
		this.serverPort = serverPort;
	}

	public void setBindIps(String[] bindIps) {
		this.bindIps = bindIps;
	}

	public void setServerName(String serverName) {
		this.serverName = serverName;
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
		// Null resets to the platform default, so getCharset never returns null.
		if (charset == null) {
			charset = Charset.defaultCharset();
		}
		this.charset = charset;
	}
}
