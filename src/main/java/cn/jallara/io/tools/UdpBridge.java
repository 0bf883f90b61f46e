/*
 * Receives UDP datagrams on one port and forwards each to a destination chosen by the sender's IP
 * address, using the "dest_map" section of a config. start runs init, which reads the settings,
 * binds the sockets and registers a listener that reloads the mapping and buffer size when the
 * config changes. Then an acceptor thread receives packets into a queue, and a sender thread takes
 * them, looks up the sender's address and resends the same packet. It goes out either from a
 * socket bound to a configured local port or from an unbound default socket. Packets from unmapped
 * senders are dropped and logged.
 */
package cn.jallara.io.tools;

import cn.jallara.cfg.Config;
import cn.jallara.cfg.ConfigListener;
import cn.jallara.log.Logger;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketException;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;

import org.apache.log4j.PropertyConfigurator;

/**
 * 网络报文转发器: 基于UDP协议，将一组源的数据报文按照一定规则转发到某个目标。
 */
public class UdpBridge
{
    private Logger log = Logger.getLogger(UdpBridge.class);
    private Config config = null;
    private DatagramSocket acceptor = null;
    private DatagramSocket defaultSendor = null;
    private int listenPort;
    private boolean isRun = true;
    private int bufSize;
    /**
     * Sockets bound to a configured source port, keyed by that port and kept across reloads so a
     * port is bound only once.
     */
    private Map<Integer, DatagramSocket> sendorCache = new Hashtable<Integer, DatagramSocket>();
    // Empty until a mapping loads, so packets are then dropped as unmapped.
    private Map<String, Item> destMap = new HashMap<String, Item>();
    /**
     * Unbounded hand-off between the acceptor thread and the sender thread.
     */
    private BlockingQueue<DatagramPacket> dataQueue = new LinkedBlockingQueue<DatagramPacket>();

    public UdpBridge(Config config)
    {
        this.config = config;
    }

    /**
     * 转发目的地
     */
    private class Item
    {
        int port;
        InetSocketAddress dest;
        DatagramSocket sendor;

        public String toString()
        {
            return dest == null ? "" : dest.toString();
        }
    }

    /**
     * 初始化工作
     */
    private void init()
    {
        // Defaults: port 162 and 1024-byte buffers when the keys are absent.
        listenPort = config.getInteger("listen_port", 162);
        bufSize = config.getInteger("buf_size", 1024);
        initDestinations();

        try
        {
            acceptor = new DatagramSocket(listenPort);
            defaultSendor = new DatagramSocket();
        }
        catch (SocketException e)
        {
            log.error("Init socket failed, program will exit...");
            // Either socket failing to open ends the process with status 2.
            System.exit(2);
        }

        config.addConfigListener(new ConfigListener()
        {
            // Only destinations and buffer size are reloaded; a changed listen_port takes effect
            // only after restart.
            public void configChanged()
            {
                // 发生变化时，重新初始化转发目的地以及缓冲区大小
                log.info("reinit configurations from config file: "
                        + config.getConfigFile());
                initDestinations();
                bufSize = config.getInteger("buf_size", 1024);
            }
        });
    }

    /**
     * 初始化转发目的地
     */
    public void initDestinations()
    {
        Map<String, String> map = config.getMap("dest_map");
        if (map != null)
        {
            try
            {
                // Built aside and assigned only once complete, so the sender never sees a
                // half-built mapping. An exception, such as a value without a port, abandons the
                // reload and keeps the previous mapping.
                Map<String, Item> destMap = Collections
                        .synchronizedMap(new HashMap<String, Item>());
                Set<Integer> portTemp = new HashSet<Integer>();
                for (Map.Entry<String, String> entry : map.entrySet())
                {
                    String[] keys = entry.getKey().split("[:：\\s]+");
                    Item item = new Item();
                    // With any other number of key parts, the entry uses the default socket and
                    // its port stays 0.
                    if (keys.length == 2)
                    {
                        // keys[1] -> 指定对应目的地对应发送方的端口
                        item.port = Integer.valueOf(keys[1]);
                        portTemp.add(item.port);
                        // If binding fails, sendor stays null and the entry is still stored, so
                        // the sender logs and skips its packets.
                        DatagramSocket sendor = sendorCache.get(item.port);
                        if (sendor == null)
                        {
                            try
                            {
                                sendor = new DatagramSocket(item.port);
                                sendorCache.put(item.port, sendor);
                            }
                            catch (SocketException e)
                            {
                                log.error("failed to create sendor on port : "
                                        + item.port);
                            }
                        }
                        item.sendor = sendor;
                    }
                    else
                    {
                        // 未指定，则使用默认发送方
                        item.sendor = defaultSendor;
                    }
                    String[] values = entry.getValue()
                            .split("[:：\\s]+");
                    String ip = values[0];
                    int port = Integer.valueOf(values[1]);
                    InetSocketAddress dest = new InetSocketAddress(ip, port);
                    item.dest = dest;

                    // If two entries have the same source address, the later one replaces the
                    // earlier.
                    destMap.put(keys[0], item);
                }

                log.info("destinations mapping：" + "\n" + destMap);
                this.destMap = destMap;

                // 关闭发送方缓存中已经不用的socket
                Set<Integer> clearTemp = new HashSet<Integer>();
                // Ports are collected first and removed in a second loop, so the cache is not
                // changed while it is being iterated. Sockets for ports the new mapping no longer
                // uses are then closed.
                for (Map.Entry<Integer, DatagramSocket> entry : sendorCache
                        .entrySet())
                {
                    int port = entry.getKey();
                    if (portTemp.contains(port))
                    {
                        continue;
                    }
                    clearTemp.add(port);
                }

                for (Integer port : clearTemp)
                {
                    DatagramSocket sendor = sendorCache.remove(port);
                    if (sendor != null)
                    {
                        try
                        {
                            sendor.close();
                        }
                        catch (Exception e)
                        {
                        }
                    }
                }
            }
            catch (Exception e)
            {
                log.error(
                        "init destinations failed, please check config file!, exception: "
                                + e.getMessage());
            }
        }
    }

    /**
     * 启动program
     */
    public void start()
    {
        init();
        Thread send = new Thread(new UdpSendor());
        Thread accept = new Thread(new UdpAcceptor());
        send.start();
        accept.start();
    }

    /**
     * 数据包接收器
     */
    class UdpAcceptor implements Runnable
    {
        @Override
        public void run()
        {
            while (isRun)
            {
                try
                {
                    // A new buffer for each packet, because the packet waits in the queue; reusing
                    // one buffer would overwrite packets not yet sent. Datagrams longer than
                    // bufSize are cut short.
                    byte[] buf = new byte[bufSize];
                    DatagramPacket packet = new DatagramPacket(buf, bufSize);
                    acceptor.receive(packet);
                    log.info("收到来自[" + packet.getSocketAddress()
                            + "]的信息，信息长度为：" + packet.getLength());
                    dataQueue.add(packet);
                }
                catch (Exception e)
                {
                    // Waits one second after an error so a lasting failure does not spin the loop.
                    log.error("receive packet failed, exception: "
                            + e.getMessage());
                    try
                    {
                        Thread.sleep(1000L);
                    }
                    catch (InterruptedException e1)
                    {
                    }
                }
            }
        }
    }

    /**
     * UDP报文转发代理
     */
    class UdpSendor implements Runnable
    {
        public void run()
        {
            while (isRun)
            {
                try
                {
                    {
                        DatagramPacket packet = null;
                        // take blocks until a packet arrives and never returns null, so this loop
                        // runs until an exception escapes it.
                        while ((packet = dataQueue.take()) != null)
                        {
                            String ip = packet.getAddress().getHostAddress();
                            Item item = destMap.get(ip);
                            if (item != null)
                            {
                                // Only the destination changes; the payload and length from
                                // receive go out unchanged.
                                packet.setSocketAddress(item.dest);
                                // A port above 0 means the mapping key named a local source port.
                                if (item.port > 0)
                                {
                                    DatagramSocket sendor = item.sendor;
                                    if (sendor == null)
                                    {
                                        log.error("can not send udp packet on port:"
                                                + item.port
                                                + " ,program will skip this");
                                        continue;
                                    }
                                    try
                                    {
                                        sendor.send(packet);
                                    }
                                    catch (IOException e)
                                    {
                                        log.error("send failed : from " + ip
                                                + " to " + item.dest + " ");
                                    }
                                    continue;
                                }
                                try
                                {
                                    // 端口未指定，使用默认发送方
                                    defaultSendor.send(packet);
                                }
                                catch (IOException e)
                                {
                                    log.error("send failed : from " + ip + " to "
                                            + item.dest + " ");
                                }
                                continue;
                            }
                            log.info("丢弃来自[" + packet.getSocketAddress()
                                    + "]的无目的数据包，数据包大小："
                                    + packet.getLength());
                        }
                    }
                }
                catch (Exception e)
                {
                    log.error("process datagram packet fail, exception: "
                            + e.getMessage());
                }

                try
                {
                    // After an escaped exception, pauses half a second before taking from the
                    // queue again.
                    Thread.sleep(500L);
                }
                catch (InterruptedException e)
                {
                }
            }
        }
    }

    /**
     * 程序启动入口
     */
    public static void main(String[] args)
    {
        // args[0] is the config file and args[1] the log4j properties file; with fewer than two,
        // prints a message and exits.
        if (args.length < 2)
        {
            System.err.println("启动参数缺少配置文件以及日志配置文件");
            System.exit(0);
        }
        String logFile = args[1];
        String configFile = args[0];
        PropertyConfigurator.configure(logFile);
        Config config = Config.loadConfig(configFile, "gb18030", true);
        UdpBridge bridge = new UdpBridge(config);
        bridge.start();
    }
}
