/*
 * Sends byte arrays as single UDP datagrams to one host and port, for the Connector base class
 * that supplies host, port and log. openConnection resolves the host and opens an unbound socket,
 * and closeConnection clears both, so the next open resolves the host again.
 */
package cn.jallara.io.tools;

import cn.jallara.io.IOUtil;

import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;

/**
 * UDP连接器:基于UDP向指定的目的端口发包，简单的实时数据通讯
 */
public class UdpConnector extends Connector
{
    private DatagramSocket socket = null;
    private InetAddress inetAddress;
    private boolean isConnected = false;

    public UdpConnector(String host, int port)
    {
        super(host, port);
    }

    public UdpConnector(String host, int port, boolean enableCache)
    {
        super(host, port, enableCache);
    }

    protected void closeConnection()
    {
        isConnected = false;
        IOUtil.close(socket);
        socket = null;
        inetAddress = null;
    }

    public boolean isConnected()
    {
        return isConnected;
    }

    /**
     * An open connection is reused; otherwise resolves the host and opens an unbound socket,
     * undoing both on failure.
     */
    protected boolean openConnection()
    {
        if (isConnected)
        {
            return true;
        }

        try
        {
            inetAddress = InetAddress.getByName(host);
            socket = new DatagramSocket();
            isConnected = true;
            return true;
        }
        catch (Exception e)
        {
            log.error("create DatagramSocket failed: " + e.getMessage());
            closeConnection();
            return false;
        }
    }

    /**
     * Each call sends the whole array as one datagram. Null input returns false without closing. A
     * send failure closes the connection so the next openConnection starts over.
     */
    protected boolean sendData(byte[] bytes)
    {
        if (bytes == null)
        {
            return false;
        }

        try
        {
            DatagramPacket packet = new DatagramPacket(bytes, bytes.length,
                    inetAddress, port);
            socket.send(packet);
            return true;
        }
        catch (Exception e)
        {
            log.error("send data failed: " + e.getMessage());
            closeConnection();
            return false;
        }
    }
}
