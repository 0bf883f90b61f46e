package cn.jallara.exp;

/**
 * 异常处理接口
 *
 */
public interface ExceptionHandler
{
    /**
     * 处理异常
     * @param e
     */
    void handleException(Throwable e);
}
