/*
 * Unchecked, so executors can throw it from any depth; IClientHandler turns its message into a
 * failed Result.
 */
package cn.jallara.ics;

/**
 * 中断消息，CommandExecutor的executeCommand方法抛出该异常时，中断执行并返回该异常的描述信息，不记录错误日志
 */
public class InterruptMessage extends RuntimeException {
    private static final long serialVersionUID = 8275821153794088626L;

    public InterruptMessage(String message) {
        super(message);
    }
}
