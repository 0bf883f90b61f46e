/*
 * Holds SMTP connection settings and turns them into a JavaMail session setup: getProperties
 * supplies host, port and whether to authenticate, and getAuthenticator supplies the matching
 * password authenticator. Both test the same thing, a non-null user, so authentication is
 * requested exactly when an authenticator is returned.
 */
package cn.jallara.email;

import java.util.Properties;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * 邮件发送账户，包括SMTP服务器地址、端口、用户名及密码
 */
public class Account {
	private String host; // SMTP服务器地址
	private int port = 25; // SMTP服务器端口
	private String user; // 登录用户名
	private String password; // 登录密码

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

	public String getUser() {
		return user;
	}

	public void setUser(String user) {
		this.user = user;
	}

	public String getPassword() {
		return password;
	}

	public void setPassword(String password) {
		this.password = password;
	}

	/** 返回邮件会话的属性，设置了用户名时需要身份验证 */
	public Properties getProperties() {
		Properties props = new Properties();
		props.put("mail.smtp.host", host);
		// Properties.getProperty only returns String values, so the port is stored as text rather
		// than as an Integer.
		props.put("mail.smtp.port", String.valueOf(port));
		props.put("mail.smtp.auth", String.valueOf(user != null));
		return props;
	}

	/** 返回身份验证器，没有设置用户名时返回null */
	public Authenticator getAuthenticator() {
		if (user == null) {
			return null;
		}
		return new Authenticator() {
			@Override
			protected PasswordAuthentication getPasswordAuthentication() {
				// Reads the fields when the session asks, so setter calls made later change the
				// credentials used.
				return new PasswordAuthentication(user, password);
			}
		};
	}
}
