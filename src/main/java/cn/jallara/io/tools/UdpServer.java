/*
 * Listens for UDP datagrams on one port and prints each as text with the sender's address and
 * port. start loops forever, receiving into a buffer of the configured size and logging receive
 * errors without stopping. main takes the port and an optional buffer size.
 */
package cn.jallara.io.tools;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.SocketException;

/**
 * UDP协议服务端:提供接受UDP包的功能
 */
public class UdpServer
{
    private DatagramSocket server = null;
    /**
     * Datagrams longer than this many bytes are cut short on receive.
     */
    private int bufSize = 2048;

    public UdpServer(int port, int bufSize) throws SocketException
    {
        this.bufSize = bufSize;
        server = new DatagramSocket(port);
    }

    public UdpServer(int port) throws SocketException
    {
        this(port, 2048);
    }

    public void start()
    {
        while (true)
        {
            try
            {
                // A new buffer for each receive, so no bytes from an earlier datagram remain.
                byte[] buf = new byte[bufSize];
                DatagramPacket packet = new DatagramPacket(buf, bufSize);
                server.receive(packet);
                // Decodes only the bytes received, using the platform's default charset.
                String msg = new String(buf, 0, packet.getLength());
                String from = packet.getAddress().getHostAddress();
                int port = packet.getPort();

                System.out.println("FROM[" + from + ":" + port + "] - " + msg);
            }
            catch (IOException e)
            {
                e.printStackTrace();
            }
        }
    }

    public static void main(String[] args) throws SocketException
    {
        // args[0] is the port; when args[1] is missing or not a number, the buffer size stays
        // 2048.
        int port = Integer.valueOf(args[0]);
        int bufSize = 2048;
        try
        {
            bufSize = Integer.valueOf(args[1]);
        }
        catch (Exception e)
        {
            bufSize = 2048;
        }
        UdpServer server = new UdpServer(port, bufSize);
        server.start();
    }
}
