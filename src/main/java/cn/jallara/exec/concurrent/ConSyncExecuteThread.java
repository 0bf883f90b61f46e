/*
 * A worker owning one thread and a private request queue: run takes requests in order, passes each
 * to its own RequestProcessor, and after every request calls ConSyncExecuteService.collectRequest
 * so the service can release the key and return the worker to the pool. submitRequest only works
 * after startup, and getFreeTime feeds the pool's idle-timeout trimming.
 */
package cn.jallara.exec.concurrent;

import cn.jallara.data.IBlockingQueue;
import cn.jallara.log.Logger;

class ConSyncExecuteThread implements Runnable
{
    /**
     * Shared counter used only to number worker names, starting at ExecuteThread<1>.
     */
    private static int executeThreadCount = 0;

    private Logger logger = Logger.getLogger(ConSyncExecuteThread.class);

    private IBlockingQueue<Request> requestQueue = new IBlockingQueue<Request>();

    /**
     * Set at construction and after each request, so the idle time of a new worker counts from its
     * creation.
     */
    private long lastExecuteTime = System.currentTimeMillis();

    private String name;

    private ConSyncExecuteService executeService;

    private RequestProcessor<Request> requestProcessor;

    private Thread runner;

    private boolean isRunning;

    public ConSyncExecuteThread(ConSyncExecuteService executeService,
            RequestProcessor<Request> requestProcessor)
    {
        this.name = "ExecuteThread<" + ++executeThreadCount + ">";
        this.executeService = executeService;
        this.requestProcessor = requestProcessor;
    }

    public String getName()
    {
        return name;
    }

    public RequestProcessor<Request> getProcessor()
    {
        return requestProcessor;
    }

    /**
     * Zero while requests are queued; otherwise milliseconds since the last request finished.
     */
    public long getFreeTime()
    {
        return requestQueue.size() > 0 ? 0
                : System.currentTimeMillis() - lastExecuteTime;
    }

    public int getQueueSize()
    {
        return requestQueue.size();
    }

    public synchronized void startup()
    {
        if (isRunning)
        {
            return;
        }

        isRunning = true;
        runner = new Thread(this, name);
        runner.setDaemon(true);
        runner.start();
    }

    public synchronized void shutdown()
    {
        if (!isRunning)
        {
            return;
        }

        isRunning = false;
        if (runner != null)
        {
            runner.interrupt();
            try
            {
                // Waits up to 30 seconds for the thread to stop; a processor that ignores
                // interruption can keep it running past this.
                runner.join(30 * 1000L);
            }
            catch (Exception e)
            {
                logger.warn("等待执行线程[" + name + "]停止时发生异常：" + e.getMessage());
            }
            runner = null;
        }
    }

    public void run()
    {
        while (isRunning)
        {
            Request request = null;
            // pollRequest turns any exception from takeFirst into null, which ends the inner loop
            // so the outer loop re-reads isRunning.
            while (isRunning && ((request = pollRequest()) != null))
            {
                try
                {
                    requestProcessor.processRequest(request);
                }
                catch (Throwable e)
                {
                    logger.error("执行线程[" + name + "]处理对象出现异常", e);
                }
                finally
                {
                    // Runs even when the processor throws, so the service can unmap the key and
                    // reclaim this worker.
                    executeService.collectRequest(this, request);
                }
                lastExecuteTime = System.currentTimeMillis();
            }
        }
    }

    public void submitRequest(Request request)
    {
        // Requests are refused once the worker has been shut down.
        if (!isRunning)
        {
            throw new IllegalStateException(name
                    + " is stopped,can not submit object");
        }

        if (!pushRequest(request))
        {
            // Nothing queued will release the key and this thread, so release them here.
            logger.warn("执行线程[" + name + "]添加请求失败：" + request);
            executeService.collectRequest(this, request);
        }
    }

    private boolean pushRequest(Request request)
    {
        try
        {
            requestQueue.putLast(request);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    private Request pollRequest()
    {
        try
        {
            return requestQueue.takeFirst();
        }
        catch (Exception e)
        {
            return null;
        }
    }

    public String toString()
    {
        return this.name;
    }
}
