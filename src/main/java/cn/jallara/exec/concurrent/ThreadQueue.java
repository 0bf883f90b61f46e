/*
 * Idle-worker list: workers are handed out from the end most recently added, while timeout checks
 * look at the front, the one added earliest, so reuse favors recent workers and older ones age
 * out.
 */
package cn.jallara.exec.concurrent;

import java.util.LinkedList;

class ThreadQueue
{
    private LinkedList<ConSyncExecuteThread> queue = new LinkedList<ConSyncExecuteThread>();

    public int getSize()
    {
        return queue.size();
    }

    public synchronized void addThread(ConSyncExecuteThread thread)
    {
        queue.addLast(thread);
    }

    public synchronized ConSyncExecuteThread removeThread()
    {
        if (queue.size() == 0)
        {
            return null;
        }
        // Last in, first out.
        return queue.removeLast();
    }

    public synchronized ConSyncExecuteThread removeTimeout(long timeout)
    {
        if (queue.size() == 0)
        {
            return null;
        }
        ConSyncExecuteThread thread = queue.getFirst();
        // Only the front is checked, so one call removes at most one worker.
        if (thread.getFreeTime() > timeout)
        {
            queue.removeFirst();
            return thread;
        }

        return null;
    }

    public synchronized void clearAll()
    {
        queue.clear();
    }
}
