/*
 * Runs TcpBroadcast.main as a relay that listens on one port and copies everything a client sends
 * to each ip:port destination given on the command line. The test plays the client and both
 * destinations and checks that the bytes reach both of them unchanged. It then waits for the idle
 * timeout to close the client's link and a destination's link.
 */
package cn.jallara.io.tools;

import static org.junit.Assert.*;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

public class TcpBroadcastTest {

	private static ServerSocket listener() throws Exception {
		ServerSocket s = new ServerSocket();
		s.bind(new InetSocketAddress("127.0.0.1", 0));
		s.setSoTimeout(5000);
		return s;
	}

	@Test(timeout = 20000)
	public void copiesToEveryDestinationAndDropsIdleClient() throws Exception {
		ServerSocket a = listener(), b = listener();
		ServerSocket free = new ServerSocket(0);
		final int port = free.getLocalPort();
		free.close();
		// junk matches no destination form and is skipped, and timeout=1 sets the idle limit in
		// seconds.
		final String[] args = { String.valueOf(port), "127.0.0.1:" + a.getLocalPort(), "junk",
				"127.0.0.1:" + b.getLocalPort(), "timeout=1" };
		Thread relay = new Thread() {
			public void run() {
				// main blocks while it serves, so it runs on a daemon thread that cannot keep the
				// JVM alive.
				TcpBroadcast.main(args);
			}
		};
		relay.setDaemon(true);
		relay.start();

		Socket client = null;
		// Retries for up to about 5 seconds while the relay starts listening.
		for (int i = 0; client == null && i < 50; i++) {
			try {
				client = new Socket("127.0.0.1", port);
			} catch (Exception e) {
				Thread.sleep(100);
			}
		}
		assertNotNull("relay did not start", client);
		// Each destination receives one connection from the relay.
		Socket da = a.accept(), db = b.accept();
		OutputStream out = client.getOutputStream();
		out.write("line one\n第二行 two\n".getBytes("UTF-8"));
		out.flush();
		for (Socket d : new Socket[] { da, db }) {
			d.setSoTimeout(5000);
			BufferedReader r = new BufferedReader(new InputStreamReader(d.getInputStream(), "UTF-8"));
			assertEquals("line one", r.readLine());
			assertEquals("第二行 two", r.readLine());
		}

		// timeout=1 means one idle second closes the client and its destinations
		long start = System.currentTimeMillis();
		client.setSoTimeout(8000);
		assertEquals(-1, client.getInputStream().read());
		// At least 700 ms must pass, which allows for idle time that had already elapsed before
		// start.
		assertTrue(System.currentTimeMillis() - start >= 700);
		assertEquals(-1, da.getInputStream().read());
		client.close();
		da.close();
		db.close();
		a.close();
		b.close();
	}

	@Test(timeout = 5000)
	public void noDestinationReturns() {
		// only ip:port arguments count as destinations, so this must not start listening
		TcpBroadcast.main(new String[] { "0", "localhost:80", "timeout=1" });
	}
}
