/*
 * Holds worker threads up to the service's maximum: getExecuteThread hands out an idle worker,
 * else creates one, else blocks until collectExecuteThread returns a worker and signals. Returned
 * workers wait in idleThreadQueue, while threadPool counts every live worker, idle or busy. A
 * monitor run every 20 seconds shuts down workers idle longer than maxFreeSeconds as long as the
 * pool is larger than minThreadSize.
 */
package cn.jallara.exec.concurrent;

import cn.jallara.exec.CircularExecutor;
import cn.jallara.log.Logger;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

class ExecuteThreadPool
{
    private Logger logger = Logger.getLogger(ExecuteThreadPool.class);

    private Set<ConSyncExecuteThread> threadPool = Collections.synchronizedSet(new HashSet<ConSyncExecuteThread>());

    private ThreadQueue idleThreadQueue = new ThreadQueue();

    /**
     * Fair lock whose condition lets a waiting getExecuteThread sleep until a worker comes back.
     */
    private ReentrantLock getThreadLock = new ReentrantLock(true);

    private Condition hasFreeThread = getThreadLock.newCondition();

    private ThreadPoolMonitor poolMonitor = new ThreadPoolMonitor();

    private ConSyncExecuteService executeService;

    public ExecuteThreadPool(ConSyncExecuteService executeService)
    {
        this.executeService = executeService;
        this.poolMonitor.setCircularGap(20L, TimeUnit.SECONDS);
    }

    public int getThreadPoolSize()
    {
        return threadPool.size();
    }

    public int getIdleThreadCount()
    {
        return idleThreadQueue.getSize();
    }

    public boolean isRunning()
    {
        return poolMonitor.isRunning();
    }

    public synchronized void startup()
    {
        poolMonitor.startup();
    }

    public synchronized void shutdown()
    {
        poolMonitor.shutdown();
        // Each worker shutdown may wait up to 30 seconds for its thread to stop.
        for (ConSyncExecuteThread thread : threadPool)
        {
            thread.shutdown();
        }
        threadPool.clear();
        idleThreadQueue.clearAll();
    }

    private ConSyncExecuteThread getThreadFromPool()
    {
        // Idle workers are reused before any new one is created.
        ConSyncExecuteThread thread = idleThreadQueue.removeThread();
        if (thread != null)
        {
            return thread;
        }

        // With max 10, 10 workers and none idle, null is returned and the caller waits.
        if (threadPool.size() >= executeService.getMaxThreadSize())
        {
            return null;
        }

        try
        {
            thread = newExecuteThread();
            thread.startup();
            threadPool.add(thread);
        }
        catch (Exception e)
        {
            // A creation failure is logged, not thrown; if newExecuteThread threw, null is
            // returned and the caller waits.
            logger.error("创建执行线程失败", e);
        }

        return thread;
    }

    private void threadBackToPool(ConSyncExecuteThread thread)
    {
        idleThreadQueue.addThread(thread);
    }

    public synchronized ConSyncExecuteThread getExecuteThread()
            throws Exception
    {
        if (!poolMonitor.isRunning())
        {
            throw new IllegalStateException("执行线程池当前处理关闭状态，无法提供服务");
        }

        getThreadLock.lockInterruptibly();
        ConSyncExecuteThread thread = null;
        try
        {
            // await releases getThreadLock, letting collectExecuteThread add a worker and signal;
            // after each wake the loop tries getThreadFromPool again.
            while ((thread = getThreadFromPool()) == null)
            {
                hasFreeThread.await();
            }
            return thread;
        }
        finally
        {
            getThreadLock.unlock();
        }
    }

    /**
     * Called from collectRequest under the service lock; signal wakes one waiting
     * getExecuteThread.
     */
    public void collectExecuteThread(ConSyncExecuteThread thread)
    {
        getThreadLock.lock();
        try
        {
            threadBackToPool(thread);
            hasFreeThread.signal();
        }
        finally
        {
            getThreadLock.unlock();
        }
    }

    private ConSyncExecuteThread removeTimeoutThread()
    {
        // No trimming at or below the minimum size.
        if (threadPool.size() <= executeService.getMinThreadSize())
        {
            return null;
        }

        // Seconds become milliseconds: 60 gives 60000, so a worker idle 61 seconds is removed.
        ConSyncExecuteThread thread = idleThreadQueue.removeTimeout(executeService.getMaxFreeSeconds() * 1000);
        if (thread != null)
        {
            threadPool.remove(thread);
        }
        return thread;
    }

    private ConSyncExecuteThread newExecuteThread() throws Exception
    {
        RequestProcessor<?> requestProcessor = null;
        try
        {
            // Each worker gets a new processor instance from the class's no-argument constructor.
            requestProcessor = (RequestProcessor<?>) executeService.getRequestProcessorClass().newInstance();
        }
        catch (Exception e)
        {
            throw new Exception("创建Request处理器失败", e);
        }
        return new ConSyncExecuteThread(executeService,
                (RequestProcessor<Request>) requestProcessor);
    }

    private class ThreadPoolMonitor extends CircularExecutor
    {
        public void run()
        {
            ConSyncExecuteThread thread = null;
            // Removes workers one at a time until the pool reaches the minimum or the front idle
            // worker has not yet timed out.
            while ((thread = removeTimeoutThread()) != null)
            {
                logger.debug("移除超时的线程：" + thread);
                thread.shutdown();
            }
            logger.debug("当前线程池大小：" + threadPool.size() + "，空闲线程数："
                    + idleThreadQueue.getSize());
        }
    }
}
