/*
 * Tests the connector classes against plain Java sockets on loopback. TcpConnector sends
 * newline-terminated UTF-8 lines and connects when it sends; it can optionally keep what it could
 * not send until a later send succeeds. UdpConnector sends datagrams to UdpServer, whose printed
 * output is captured. Every accept and read has a 5-second timeout, so a lost connection fails the
 * test instead of hanging it.
 */
package cn.jallara.io.tools;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class ConnectorTest {

	private static ServerSocket listen(int port) throws Exception {
		ServerSocket s = new ServerSocket();
		// Address reuse lets the same port be bound again right after the first listener closes.
		s.setReuseAddress(true);
		s.bind(new InetSocketAddress("127.0.0.1", port));
		s.setSoTimeout(5000);
		return s;
	}

	private static BufferedReader reader(Socket s) throws Exception {
		s.setSoTimeout(5000);
		return new BufferedReader(new InputStreamReader(s.getInputStream(), "UTF-8"));
	}

	private static byte[] b(String s) throws Exception {
		return (s + "\n").getBytes("UTF-8");
	}

	@Test(timeout = 20000)
	public void tcpCacheKeepsUnsentDataUntilReconnect() throws Exception {
		ServerSocket ss = listen(0);
		int port = ss.getLocalPort();
		// The third argument turns on the cache of unsent data; plain has no cache.
		TcpConnector cached = new TcpConnector("127.0.0.1", port, true);
		TcpConnector plain = new TcpConnector("127.0.0.1", port);
		assertTrue(cached.send(b("a 一")));
		// The connection is made by the first send, so accept follows it.
		Socket s1 = ss.accept();
		assertEquals("a 一", reader(s1).readLine());
		assertTrue(plain.send(b("p1")));
		Socket s2 = ss.accept();
		assertEquals("p1", reader(s2).readLine());

		// listener goes away: both connectors notice the closed link
		s1.close();
		s2.close();
		ss.close();
		// Polls for up to 5 seconds until both connectors see the closed link.
		for (int i = 0; i < 50 && (cached.isConnected() || plain.isConnected()); i++) Thread.sleep(100);
		assertFalse(cached.isConnected());
		assertFalse(plain.isConnected());
		assertFalse(cached.send(b("b")));
		assertFalse(cached.send(b("c")));
		assertFalse(plain.send(b("p2")));

		ss = listen(port);
		assertTrue(cached.send(b("d")));
		BufferedReader r = reader(ss.accept());
		// The cached lines arrive first and in order, before the line that triggered the
		// reconnect.
		assertEquals("b", r.readLine());
		assertEquals("c", r.readLine());
		assertEquals("d", r.readLine());
		assertTrue(plain.send(b("p3")));
		assertEquals("without cache p2 is gone", "p3", reader(ss.accept()).readLine());
		cached.close();
		plain.close();
		ss.close();
	}

	@Test(timeout = 20000)
	public void tcpReconnectRightAfterCloseStaysConnected() throws Exception {
		ServerSocket ss = listen(0);
		TcpConnector c = new TcpConnector("127.0.0.1", ss.getLocalPort());
		// The peers stay open until the end, so a closed far side cannot explain a lost
		// connection.
		Socket[] peers = new Socket[10];
		for (int i = 0; i < peers.length; i++) {
			// the old monitor must not close the new connection
			c.close();
			// send reopens the connection that close has just dropped.
			assertTrue(c.send(b("n" + i)));
			assertEquals("n" + i, reader(peers[i] = ss.accept()).readLine());
			Thread.sleep(100);
			// The 100 ms pause gives the old connection's monitor time to act on the new link
			// before the check.
			assertTrue("run " + i, c.isConnected());
		}
		c.close();
		for (Socket p : peers) p.close();
		ss.close();
	}

	@Test(timeout = 20000)
	public void udpConnectorToUdpServer() throws Exception {
		DatagramSocket free = new DatagramSocket(0);
		final int port = free.getLocalPort();
		free.close();
		PrintStream old = System.out;
		ByteArrayOutputStream captured = new ByteArrayOutputStream();
		// UdpServer reports each datagram on System.out, so the output is captured here and
		// restored in finally.
		System.setOut(new PrintStream(captured, true));
		try {
			Thread server = new Thread() {
				public void run() {
					try {
						UdpServer.main(new String[] { String.valueOf(port), "5" });
					} catch (Exception e) {
					}
				}
			};
			server.setDaemon(true);
			server.start();
			UdpConnector connector = new UdpConnector("127.0.0.1", port);
			// Keeps sending every 100 ms until something is printed, since datagrams sent before
			// the server binds are lost.
			for (int i = 0; i < 50 && captured.size() == 0; i++) {
				assertTrue(connector.send("hello world".getBytes("UTF-8")));
				Thread.sleep(100);
			}
			connector.close();
		} finally {
			System.setOut(old);
		}
		String out = captured.toString();
		// bufSize 5 cuts the datagram to its first five bytes
		assertTrue(out, out.startsWith("FROM[127.0.0.1:"));
		assertTrue(out, out.contains("] - hello" + System.getProperty("line.separator")));
	}
}
