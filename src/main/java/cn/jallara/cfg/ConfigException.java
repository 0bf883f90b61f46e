/*
 * Unchecked exception for configuration errors, carrying a message and optionally its underlying
 * cause.
 */
package cn.jallara.cfg;

/**
 * 配置异常
 */
public class ConfigException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ConfigException(String message) {
		super(message);
	}

	public ConfigException(String message, Throwable cause) {
		super(message, cause);
	}
}
