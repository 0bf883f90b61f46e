/*
 * Single-method callback contract that receives a Throwable to handle.
 */
package cn.jallara.db.hdle;

/**
 * 数据库操作异常处理接口
 */
public interface ExceptionHandler {
    void handleException(Throwable e);
}
