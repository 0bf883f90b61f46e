/*
 * Base for senders that push byte arrays to a host and port, with subclasses supplying connect,
 * disconnect, write and connection check. send and close are synchronized on the instance, so
 * sends never interleave. With the cache on, every payload is queued and the queue is flushed
 * oldest first, so a failed payload stays at the head and goes out before newer ones on a later
 * call.
 */
package cn.jallara.io.tools;

import cn.jallara.log.Logger;

import java.util.LinkedList;

/**
 * 连接器：向指定的主机和端口发送数据，未连接时自动建立连接。<br>
 * 启用缓存时，发送失败的数据会被保留，在重新连接后先于新数据发送。
 */
public abstract class Connector
{
    protected String host;
    protected int port;
    protected Logger log = Logger.getLogger(getClass());
    private boolean enableCache;
    private LinkedList<byte[]> cache = new LinkedList<byte[]>();

    public Connector(String host, int port)
    {
        this(host, port, false);
    }

    public Connector(String host, int port, boolean enableCache)
    {
        this.host = host;
        this.port = port;
        this.enableCache = enableCache;
    }

    protected abstract boolean openConnection();

    protected abstract void closeConnection();

    protected abstract boolean sendData(byte[] bytes);

    public abstract boolean isConnected();

    /**
     * 发送数据
     * @param bytes 数据
     * @return 数据（及缓存的数据）全部发出返回true；否则返回false
     */
    public synchronized boolean send(byte[] bytes)
    {
        if (!enableCache)
        {
            return openConnection() && sendData(bytes) && isConnected();
        }
        cache.add(bytes);
        while (!cache.isEmpty() && openConnection())
        {
            // Checking the link after each write keeps a payload queued if writing it dropped the
            // connection.
            if (!sendData(cache.getFirst()) || !isConnected())
            {
                return false;
            }
            cache.removeFirst();
        }
        return cache.isEmpty();
    }

    /**
     * 关闭连接
     */
    public synchronized void close()
    {
        closeConnection();
    }
}
