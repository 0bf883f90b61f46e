/*
 * Tests a UDP relay that forwards datagrams by source IP according to a reloadable config file.
 * The test writes a GB18030 config holding the listen port, buffer size and a dest_map, then
 * starts UdpBridge.main with it. It sends datagrams from a loopback socket and checks which socket
 * receives them. Each rewrite of the file carries a later modification time, and a ConfigListener
 * releases a semaphore permit on every reload. tearDown detaches the listener and the file from
 * the shared Config singleton so they do not outlive the test.
 */
package cn.jallara.io.tools;

import static org.junit.Assert.*;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.jallara.cfg.Config;
import cn.jallara.cfg.ConfigListener;

public class UdpBridgeTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private File conf;
	/**
	 * Starts with no permits, so tryAcquire can only succeed after configChanged has released one.
	 */
	private final Semaphore reloads = new Semaphore(0);
	private final ConfigListener counter = new ConfigListener() {
		public void configChanged() {
			reloads.release();
		}
	};

	@After
	public void tearDown() {
		Config.getInstance().removeConfigListener(counter);
		// conf stays null when the test fails before creating the file.
		if (conf != null) Config.getInstance().removeConfigFile(conf.getPath());
	}

	private static DatagramSocket udp() throws Exception {
		DatagramSocket s = new DatagramSocket(new InetSocketAddress("127.0.0.1", 0));
		// A 300 ms receive timeout lets relay resend instead of blocking on a lost or early
		// datagram.
		s.setSoTimeout(300);
		return s;
	}

	private void write(String text, int step) throws Exception {
		OutputStream out = new FileOutputStream(conf);
		out.write(text.getBytes("GB18030"));
		out.close();
		// Moves the modification time 2 s further ahead per step (step 1 gives now+2000 ms), so
		// successive writes never share a timestamp.
		conf.setLastModified(System.currentTimeMillis() + step * 2000L);
	}

	/** Sends until dest gets the datagram (the bridge may still be starting or reloading). */
	private static DatagramPacket relay(DatagramSocket from, int bridgePort, DatagramSocket dest, String text) throws Exception {
		byte[] data = text.getBytes("UTF-8");
		DatagramPacket in = new DatagramPacket(new byte[256], 256);
		// At most 25 sends with a 300 ms wait each, about 7.5 s in all; received datagrams with
		// other text, such as late copies of an earlier message, are skipped.
		for (int i = 0; i < 25; i++) {
			from.send(new DatagramPacket(data, data.length, InetAddress.getByName("127.0.0.1"), bridgePort));
			try {
				dest.receive(in);
				if (new String(in.getData(), 0, in.getLength(), "UTF-8").equals(text)) return in;
			} catch (java.net.SocketTimeoutException e) {
			}
		}
		fail("not relayed: " + text);
		return null;
	}

	@Test(timeout = 30000)
	public void forwardsBySourceIpAndReloadsMapping() throws Exception {
		DatagramSocket a = udp(), b = udp(), src = udp();
		// Binding port 0 and closing again yields a port that is free right now; this is done
		// twice, for the listen port and for the bridge's send port.
		DatagramSocket free = new DatagramSocket(0);
		int listen = free.getLocalPort();
		free.close();
		free = new DatagramSocket(0);
		int sendPort = free.getLocalPort();
		free.close();
		String head = "listen_port = " + listen + "\nbuf_size = 512\n";
		conf = tmp.newFile("bridge.conf");
		write(head + "dest_map = {\n 127.0.0.1 = 127.0.0.1:" + a.getLocalPort() + "\n}\n", 0);
		File log4j = tmp.newFile("log4j.properties");

		UdpBridge.main(new String[] { conf.getPath(), log4j.getPath() });
		Config.getInstance().addConfigListener(counter);
		relay(src, listen, a, "first 一");

		// "<ip>：<port>" (full-width colon) names the local send port
		write(head + "dest_map = {\n 127.0.0.1\uff1a" + sendPort + " = 127.0.0.1 " + b.getLocalPort() + "\n}\n", 1);
		DatagramPacket got = relay(src, listen, b, "second 二");
		// The datagram's source port is the send port named in the map key, which shows the bridge
		// sent from that local port.
		assertEquals(sendPort, got.getPort());

		// a destination without port is refused and the last mapping stays
		reloads.drainPermits();
		write(head + "dest_map = {\n 127.0.0.1 = 127.0.0.1\n}\n", 2);
		assertTrue(reloads.tryAcquire(10, TimeUnit.SECONDS));
		// Gives the bridge time to act on the reload before the next datagram is sent.
		Thread.sleep(300);
		relay(src, listen, b, "third 三");
	}
}
