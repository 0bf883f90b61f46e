package cn.jallara.exec.concurrent;

/**
 * Each worker thread holds its own instance, so calls on one instance never overlap.
 */
public interface RequestProcessor<T extends Request>
{
    /**
     * 处理请求对象
     * 
     * @param request 执行对象
     */
    public void processRequest(T request);
}
