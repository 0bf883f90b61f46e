/*
 * Runs requests on a bounded pool of worker threads so that requests sharing a key are handled one
 * after another, in submission order, on a single worker, while requests with different keys can
 * run in parallel. submitRequest only appends to a shared queue, and a daemon dispatcher thread
 * takes each request and either hands it to the worker already mapped to its key or borrows a
 * worker from ExecuteThreadPool and records the mapping. After each request the worker calls
 * collectRequest, which drops the mapping and returns the worker to the pool once that worker's
 * own queue is empty. startup must run before submitRequest, which otherwise throws.
 */
package cn.jallara.exec.concurrent;

import cn.jallara.data.IBlockingQueue;
import cn.jallara.log.Logger;

import java.util.Hashtable;

public class ConSyncExecuteService
{

    private Logger logger = Logger.getLogger(ConSyncExecuteService.class);

    /**
     * 线程ID维护Map
     */
    private Hashtable<Object, ConSyncExecuteThread> requestThreadMap = new Hashtable<Object, ConSyncExecuteThread>();

    /**
     * Request 请求队列
     */
    private IBlockingQueue<Request> requestCacheQueue = new IBlockingQueue<Request>();

    /**
     * 请求分发器
     */
    private RequestDispatcher dispatcher;

    /**
     * 线程池管理器
     */
    private ExecuteThreadPool threadPool;

    /**
     * 请求处理器
     */
    private Class<?> requestProcessorClass;

    /**
     * 线程池最小大小
     */
    private int minThreadSize = 1;

    /**
     * 线程池最大大小
     */
    private int maxThreadSize = 10;

    /**
     * 线程最大空闲时间，超过此时间且线程池大小大于<code>minThreadSize</code>，则空闲线程将被移除
     */
    private int maxFreeSeconds = 60;

    /**
     * 操作线程池锁
     */
    private Object lock;

    /**
     * 初始化服务
     * 
     * @param minThreadSize 核心线程池大小
     * @param maxThreadSize 最大线程池大小
     * @param requestProcessorClass Request请求处理器
     */
    public ConSyncExecuteService(int minThreadSize, int maxThreadSize,
            Class<?> requestProcessorClass)
    {
        this.lock = new Object();
        this.threadPool = new ExecuteThreadPool(this);
        this.dispatcher = new RequestDispatcher();

        // minThreadSize is not bounded by maxThreadSize here; min is the floor the monitor trims
        // idle workers down to, max is the cap on creating them.
        setMinThreadSize(minThreadSize);
        setMaxThreadSize(maxThreadSize);
        setRequestProcessorClass(requestProcessorClass);
    }

    public ConSyncExecuteService(Class<?> requestProcessorClass)
    {
        // Defaults: trimming stops at 5 workers and at most 10 are created.
        this(5, 10, requestProcessorClass);
    }

    /**
     * 启动异步处理服务
     */
    public synchronized void startup()
    {
        // The pool starts before the dispatcher, and submitRequest accepts requests only once both
        // report running.
        threadPool.startup();
        dispatcher.startup();
    }

    /**
     * 关闭异步处理服务
     */
    public synchronized void shutdown()
    {
        threadPool.shutdown();
        dispatcher.shutdown();
    }

    /**
     * 获取核心线程池大小
     * 
     * @return 核心线程池大小
     */
    public int getMinThreadSize()
    {
        return minThreadSize;
    }

    /**
     * 设置核心线程池大小
     * 
     * @param minThreadSize 核心线程池大小
     */
    public void setMinThreadSize(int minThreadSize)
    {
        this.minThreadSize = minThreadSize;
    }

    /**
     * 获取最大线程池大小
     * 
     * @return 最大线程池大小
     */
    public int getMaxThreadSize()
    {
        return maxThreadSize;
    }

    /**
     * 设置线程池最大大小
     * 
     * @param maxThreadSize 线程池最大值
     */
    public void setMaxThreadSize(int maxThreadSize)
    {
        // Zero or negative is rejected, so the pool can always hold at least one worker.
        if (maxThreadSize <= 0)
        {
            throw new IllegalArgumentException("线程池大小不能小于0");
        }
        this.maxThreadSize = maxThreadSize;
    }

    /**
     * 获取线程最大空闲时间，超过此时间且线程池大小大于<code>minThreadSize</code>，则空闲线程将被移除
     * 
     * @return 线程最大空闲时间
     */
    public int getMaxFreeSeconds()
    {
        return maxFreeSeconds;
    }

    /**
     * 设置线程最大空闲时间，超过此时间且线程池大小大于<code>minThreadSize</code>，则空闲线程将被移除
     * 
     * @param seconds 线程最大空闲时间
     */
    public void setMaxFreeSeconds(int seconds)
    {
        this.maxFreeSeconds = seconds;
    }

    /**
     * 获取线程池当前线程个数
     * 
     * @return 线程池当前线程个数
     */
    public int getThreadPoolSize()
    {
        return threadPool.getThreadPoolSize();
    }

    /**
     * 获取线程池当前空闲线程个数
     * 
     * @return 线程池当前空闲线程个数
     */
    public int getIdleThreadCount()
    {
        return threadPool.getIdleThreadCount();
    }

    /**
     * 获取任务队列容量
     * 
     * @return 任务队列容量
     */
    public int getQueueCapacity()
    {
        return requestCacheQueue.getCapacity();
    }

    /**
     * 设置任务队列容量
     * 
     * @param capacity 任务队列容量
     */
    public void setQueueCapacity(int capacity)
    {
        requestCacheQueue.setCapacity(capacity);
    }

    /**
     * 获取任务队列大小
     * 
     * @return 获取任务队列大小
     */
    public int getQueueSize()
    {
        return requestCacheQueue.size();
    }

    /**
     * 获取请求处理类，此类应实现<code>RequestProcessor</code>接口
     * 
     * @return 请求处理类
     */
    protected Class<?> getRequestProcessorClass()
    {
        return requestProcessorClass;
    }

    /**
     * 设置处理器
     * 
     * @param requestProcessorClass 处理器
     */
    public void setRequestProcessorClass(Class<?> requestProcessorClass)
    {
        // Checked here so newExecuteThread can cast each new instance to RequestProcessor; the
        // class also needs a no-argument constructor for newInstance there.
        if (!RequestProcessor.class.isAssignableFrom(requestProcessorClass))
        {
            throw new IllegalArgumentException("["
                    + requestProcessorClass.getName() + "]必须实现["
                    + RequestProcessor.class.getName() + "]接口");
        }
        this.requestProcessorClass = requestProcessorClass;
    }

    /**
     * 提交请求到线程池，如果成功返回true，否则返回false
     * 
     * @param request 提交请求
     * @return 提交状态
     */
    public boolean submitRequest(Request request)
    {
        // Both parts must be running: the dispatcher drains the queue and the pool supplies
        // workers.
        if (!dispatcher.isRunning() || !threadPool.isRunning())
        {
            throw new IllegalStateException("AsyncExecuteService not startup");
        }

        try
        {
            // Only enqueues; any exception from putLast is reported as false instead of thrown.
            requestCacheQueue.putLast(request);
            return true;
        }
        catch (Exception e)
        {
            return false;
        }
    }

    public boolean isWorking()
    {
        // True while requests wait in the shared queue or any worker is out of the idle queue;
        // with 3 workers and 2 idle, one is busy and the result is true.
        return requestCacheQueue.size() > 0
                || (threadPool.getIdleThreadCount() < threadPool.getThreadPoolSize());
    }

    /**
     * Called only from the dispatcher thread, so requests reach workers in shared-queue order.
     */
    private void dispatchRequest(Request request)
    {
        Object requestKey = request.getRequestKey();
        synchronized (lock)
        {
            // A worker already mapped to this key takes the request on its own queue, which keeps
            // same-key requests in order on one thread.
            ConSyncExecuteThread thread = requestThreadMap.get(requestKey);
            if (thread != null)
            {
                thread.submitRequest(request);
                return;
            }
        }

        // The pool is asked for a worker outside lock, because getExecuteThread may block until
        // collectRequest, which needs lock, returns a worker; holding lock here would stall both.
        try
        {
            ConSyncExecuteThread thread = threadPool.getExecuteThread();
            synchronized (lock)
            {
                // Mapping and hand-off happen together under lock, so the worker's collectRequest
                // for this request always finds the mapping to remove.
                requestThreadMap.put(requestKey, thread);
                thread.submitRequest(request);
            }
        }
        catch (Exception e)
        {
            // The request is logged and dropped, not requeued.
            logger.error("获取处理线程失败！", e);
        }

    }

    /**
     * Called by a worker after each request, whether it succeeded or threw. Only when that
     * worker's queue is empty is the key unmapped and the worker returned; for key A with two
     * queued requests, the worker keeps A after the first and is released after the second.
     */
    protected void collectRequest(ConSyncExecuteThread thread, Request request)
    {
        synchronized (lock)
        {
            Object requestKey = request.getRequestKey();
            if (thread.getQueueSize() == 0)
            {
                requestThreadMap.remove(requestKey);
                threadPool.collectExecuteThread(thread);
            }
        }
    }

    /**
     * Single daemon thread that moves requests from requestCacheQueue to workers.
     */
    private class RequestDispatcher implements Runnable
    {
        private boolean isRunning = false;

        private Thread runner = null;

        public synchronized void startup()
        {
            if (isRunning)
            {
                return;
            }

            isRunning = true;
            runner = new Thread(this, "RequestDispatcher");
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
                runner = null;
            }
        }

        public boolean isRunning()
        {
            return isRunning;
        }

        public void run()
        {
            long maxTime = 0;
            // A dispatcher that a shutdown and a new startup have replaced stops here.
            while (isRunning && runner == Thread.currentThread())
            {
                try
                {
                    // Blocks until a request is queued; dispatchRequest may block further while no
                    // worker is free.
                    Request request = requestCacheQueue.takeFirst();
                    long time = System.currentTimeMillis();
                    dispatchRequest(request);
                    time = System.currentTimeMillis() - time;
                    // Tracks the longest single dispatch so far and prints it to standard error
                    // each time it grows.
                    if (time > maxTime)
                    {
                        maxTime = time;
                        System.err.println(maxTime);
                    }
                }
                catch (Exception e)
                {
                    // Any exception is logged, then the loop pauses one second before re-checking
                    // its condition.
                    logger.error("分发请求出现异常", e);
                    try
                    {
                        Thread.sleep(1000);
                    }
                    catch (InterruptedException e1)
                    {
                    }
                }
            }
        }
    }
}
