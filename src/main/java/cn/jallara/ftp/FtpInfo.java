/*
 * Connection settings for an FTP server: host, port and login are fixed by the constructor, while
 * the transfer mode and an HTTP proxy are set afterwards. setHttpProxy stores the proxy address
 * whatever useHttpProxy says; that flag is a separate switch that callers read to decide whether
 * the proxy applies.
 */
package cn.jallara.ftp;

/**
 * FTP服务器连接信息
 */
public class FtpInfo {
	private String host;
	private int port;
	private String user;
	private String password;
	/** 连接模式：0=主动模式，其它=被动模式 */
	private int model;
	private boolean useHttpProxy;
	private String httpProxyHost;
	private int httpProxyPort;
	private String httpProxyUser;
	private String httpProxyPasssword;

	/**
	 * Values are stored as given, with no checks on null host or port range.
	 */
	public FtpInfo(String host, int port, String user, String password) {
		this.host = host;
		this.port = port;
		this.user = user;
		this.password = password;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getUser() {
		return user;
	}

	public String getPassword() {
		return password;
	}

	public int getModel() {
		return model;
	}

	public void setModel(int model) {
		this.model = model;
	}

	public boolean isUseHttpProxy() {
		return useHttpProxy;
	}

	public void setUseHttpProxy(boolean useHttpProxy) {
		this.useHttpProxy = useHttpProxy;
	}

	public void setHttpProxy(String host, int port) {
		this.httpProxyHost = host;
		this.httpProxyPort = port;
	}

	public String getHttpProxyHost() {
		return httpProxyHost;
	}

	public int getHttpProxyPort() {
		return httpProxyPort;
	}

	public String getHttpProxyUser() {
		return httpProxyUser;
	}

	public String getHttpProxyPasssword() {
		return httpProxyPasssword;
	}
}
