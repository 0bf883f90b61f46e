/*
 * Unchecked exception for task errors, built with a message and optionally a cause.
 */
package cn.jallara.task;

/**
 * 任务异常
 */
public class TaskException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public TaskException(String message) {
		super(message);
	}

	public TaskException(String message, Throwable cause) {
		super(message, cause);
	}
}
