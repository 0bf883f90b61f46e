/*
 * Sends byte arrays to a host over one TCP socket, for the Connector base class that supplies
 * host, port and log. openConnection opens the socket once and starts a daemon thread that reads
 * and discards incoming bytes only to notice when the peer closes. When that read ends, or a write
 * fails, closeConnection clears the socket, the streams and isConnected, so the next
 * openConnection builds a new connection. The monitor and the sending side share these fields, and
 * the monitor changes them while holding a lock on this connector.
 */
package cn.jallara.io.tools;

import cn.jallara.io.IOUtil;

import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class TcpConnector extends Connector
{
    private Socket socket = null;
    private boolean isConnected = false;
    private InputStream in = null;
    private OutputStream out = null;
    /**
     * A single monitor serves every connection; its start does nothing while a watcher thread is
     * already running.
     */
    private InputMonitor monitor = new InputMonitor();

    public TcpConnector(String host, int port)
    {
        super(host, port);
    }

    public TcpConnector(String host, int port, boolean enableCache)
    {
        super(host, port, enableCache);
    }

    /**
     * Also stops the monitor, and nulls the fields so a later openConnection starts from scratch.
     */
    protected void closeConnection()
    {
        isConnected = false;

        if (socket != null)
        {
            IOUtil.close(socket);
            socket = null;
        }

        if (out != null)
        {
            IOUtil.close(out);
            out = null;
        }

        if (in != null)
        {
            IOUtil.close(in);
            in = null;
        }
        monitor.stop();
    }

    protected boolean openConnection()
    {
        // An open connection is reused rather than replaced.
        if (isConnected)
        {
            return true;
        }

        try
        {
            socket = new Socket(host, port);
            in = socket.getInputStream();
            out = socket.getOutputStream();
            isConnected = true;
            monitor.start();
            return true;
        }
        catch (Exception e)
        {
            log.error("can not connect to host: [" + host + ":" + port
                    + "], cause: " + e.getMessage());
            // Closes whatever was opened before the failure, so the next call retries cleanly.
            closeConnection();
            return false;
        }
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    /**
     * On any failure, including a null stream when never opened, closes the connection and returns
     * false so the next openConnection reconnects.
     */
    protected boolean sendData(byte[] bytes)
    {
        try
        {
            out.write(bytes);
            out.flush();
            return true;
        }
        catch (Exception e)
        {
            closeConnection();
            return false;
        }
    }

    private class InputMonitor implements Runnable
    {
        private boolean isRun = false;
        private Thread runner = null;

        public void run()
        {
            // The stream of the connection this thread watches; once a reconnect has replaced it,
            // the new connection is left alone.
            InputStream input = in;
            try
            {
                // Incoming data is discarded; the loop ends at end of stream or when a read
                // throws, for example after closeConnection closes the stream.
                while (input.read() != -1)
                {
                }
            }
            catch (Exception e)
            {

            }
            finally
            {
                synchronized (TcpConnector.this)
                {
                    // If closeConnection already ran, in is null or a newer stream, so nothing is
                    // closed twice.
                    if (input == in)
                    {
                        isConnected = false;
                        closeConnection();
                        // Reset so the next openConnection can start a new watcher thread.
                        isRun = false;
                    }
                }
            }
        }

        public void start()
        {
            if (isRun)
            {
                return;
            }
            isRun = true;
            runner = new Thread(this);
            runner.setDaemon(true);
            runner.start();
        }

        /**
         * The interrupt alone does not end a blocking socket read; the watcher ends when the
         * connection's stream is closed.
         */
        public void stop()
        {
            if (!isRun)
            {
                return;
            }

            isRun = false;
            if (runner != null)
            {
                runner.interrupt();
            }
        }
    }
}
