/*
 * Base for command executors: CommandManager creates each one through its no-argument constructor,
 * calls onCreate, and calls destroy on removal; IClientHandler calls executeCommand.
 */
package cn.jallara.ics;

import org.apache.log4j.Logger;

public abstract class CommandExecutor {
    protected Logger logger = Logger.getLogger(getClass());
    
    /**
     * 获取日志记录器
     * @return
     */
    public Logger getLogger() {
        return logger;
    }
    
    /**
     * 创建完毕后会回调该方法，当需要加载资源时，可重写此方法
     */
    public void onCreate() {}
    
    /**
     * 执行交易命令
     * @param command
     * @return
     */
    public abstract Result executeCommand(Command command) throws Exception;
    
    /**
     * 释放时会回调该方法，重写该方法释放资源
     */
    public void destroy() {}
}
