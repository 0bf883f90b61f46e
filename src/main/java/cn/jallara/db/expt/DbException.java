/*
 * Unchecked exception that always carries both a message and an underlying cause.
 */
package cn.jallara.db.expt;

/**
 * 数据库操作异常
 */
public class DbException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DbException(String message, Throwable cause) {
		super(message, cause);
	}
}
