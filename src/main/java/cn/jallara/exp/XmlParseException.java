/*
 * Unchecked exception for XML parsing failures, always built with message and cause.
 */
package cn.jallara.exp;

/**
 * Xml解析异常
 */
public class XmlParseException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public XmlParseException(String message, Throwable cause) {
		super(message, cause);
	}
}
