/*
 * Starts an IServer on loopback with two command executors registered by name and talks to it
 * through IClient, once over plain TCP and once over SSL. A raw TcpClient is also used to
 * reconnect repeatedly. Commands, results and notices travel as one formatted message per line.
 * The busy check expects a command sent while another one is still running to be refused rather
 * than queued. tearDown destroys the client before it stops the server.
 */
package cn.jallara.ics;

import static org.junit.Assert.*;

import java.net.ServerSocket;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Test;

public class IServerClientTest {
	public static class Echo extends CommandExecutor {
		public Result executeCommand(Command cmd) throws Exception {
			// An optional sleep parameter, 0 by default, keeps the executor busy for the
			// busy-refusal check.
			long sleep = cmd.getLong("sleep", 0L);
			if (sleep > 0) Thread.sleep(sleep);
			Map<String, Object> values = new HashMap<String, Object>();
			values.put("echo", cmd.getString("text"));
			return new Result(true, "ok", values);
		}
	}

	public static class Boom extends CommandExecutor {
		public Result executeCommand(Command cmd) throws Exception {
			// The exception message is expected back as the result's remark.
			throw new IllegalStateException("出错了 boom");
		}
	}

	private IServer server;
	private IClient client;

	@After
	public void tearDown() {
		if (client != null) client.destroy();
		if (server != null) server.stop();
	}

	/**
	 * Picks a free port by binding and releasing it, then binds the server to loopback only.
	 * Executor classes are registered by fully qualified name under their command names.
	 */
	private int startServer(boolean ssl) throws Exception {
		ServerSocket s = new ServerSocket(0);
		int port = s.getLocalPort();
		s.close();
		server = new IServer("ics-test", port);
		server.getServerContext().setBindIps(new String[] { "127.0.0.1" });
		server.getServerContext().setEnableSSL(ssl);
		Properties prop = new Properties();
		prop.put("echo", Echo.class.getName());
		prop.put("boom", Boom.class.getName());
		server.initCommandManager(prop);
		server.start(true);
		assertTrue(server.isRun());
		return port;
	}

	private static Command cmd(String name, Object... kv) {
		Map<String, Object> values = new HashMap<String, Object>();
		// The arguments alternate between key and value; an odd count would index past the end.
		for (int i = 0; i < kv.length; i += 2) values.put((String) kv[i], kv[i + 1]);
		return new Command(name, values);
	}

	/**
	 * Returns true so that it can pause inside the retry loop's condition.
	 */
	private static boolean sleep(long ms) throws InterruptedException {
		Thread.sleep(ms);
		return true;
	}

	/** Runs the caller's round: echo, failure, unknown, busy, then a notice pushed from the server. */
	private void exercise(IClient client) throws Exception {
		final LinkedBlockingQueue<Notice> notices = new LinkedBlockingQueue<Notice>();
		client.setNoticeHandler(new NoticeHandler() {
			public void handleNotice(Notice notice) {
				notices.add(notice);
			}
		});
		String text = "hello world 你好 世界";
		// The command is written Echo but registered as echo, so the lookup must ignore case.
		Result r = client.executeCommand(cmd("Echo", "text", text), 5000);
		assertNotNull("no result", r);
		assertTrue(r.getResult());
		assertEquals(text, r.getString("echo"));

		r = client.executeCommand(cmd("boom"), 5000);
		assertFalse(r.getResult());
		assertEquals("出错了 boom", r.getRemark());

		r = client.executeCommand(cmd("nope"), 5000);
		assertFalse(r.getResult());
		assertEquals("未知命令", r.getRemark());

		// sent right after the slow one: refused, not queued or run over it
		assertTrue(client.sendCommand(cmd("echo", "text", "slow", "sleep", 800)));
		r = client.executeCommand(cmd("echo", "text", "second"), 5000);
		assertFalse(r.getResult());
		assertTrue(r.getRemark(), r.getRemark().startsWith("当前正在执行"));
		// Retries every 100 ms for up to 5 seconds while the returned echo is not after, so
		// refusals and any late answer to the slow command are skipped.
		long end = System.currentTimeMillis() + 5000;
		do {
			r = client.executeCommand(cmd("echo", "text", "after"), 5000);
		} while (!"after".equals(r.getString("echo")) && System.currentTimeMillis() < end && sleep(100));
		assertEquals("after", r.getString("echo"));

		Map<String, Object> values = new HashMap<String, Object>();
		values.put("msg", "通知 notice");
		SocketHandler[] handlers = server.getSocketHandlers();
		assertEquals(1, handlers.length);
		// The server pushes the notice as one formatted line ending in a newline, like every other
		// message.
		handlers[0].sendMessage(MessageHelper.format(new Notice(3, values)) + "\n");
		Notice n = notices.poll(5, TimeUnit.SECONDS);
		assertNotNull("notice not handled", n);
		assertEquals(3, n.getNoticeType());
		assertEquals("通知 notice", n.getString("msg"));
	}

	@Test
	public void plainCommandsResultsAndNotice() throws Exception {
		int port = startServer(false);
		client = new IClient("127.0.0.1", port);
		assertFalse(client.isEnableSSL());
		exercise(client);
	}

	@Test(timeout = 30000)
	public void reopenRightAfterCloseKeepsTheNewConnection() throws Exception {
		int port = startServer(false);
		final LinkedBlockingQueue<String> lines = new LinkedBlockingQueue<String>();
		// receiveMessage gets null when the link closes. That is queued as closed, so it fails the
		// reply check below.
		TcpClient tcp = new TcpClient("127.0.0.1", port) {
			public void receiveMessage(String msg) {
				lines.add(msg == null ? "closed" : msg);
			}
		};
		tcp.setDelimiter(Pattern.compile("\r?\n"));
		String line = MessageHelper.format(cmd("echo", "text", "x")) + "\n";
		for (int i = 0; i < 10; i++) {
			// once reopened, the old reader neither closes the new link nor reports it closed
			tcp.closeConnection();
			assertTrue(tcp.openConnection());
			lines.clear();
			assertTrue(tcp.sendMessage(line));
			String got = lines.poll(5, TimeUnit.SECONDS);
			// A reply starting with { is a formatted message, not the closed marker.
			assertTrue(i + ": " + got, got != null && got.startsWith("{"));
		}
		tcp.closeConnection();
	}

	@Test
	public void sslWithDefaultKeyStore() throws Exception {
		int port = startServer(true);
		IClient plain = new IClient("127.0.0.1", port);
		try {
			// Against an SSL server, a plain client gets no result within 3 seconds.
			assertNull("plain client must not talk to an SSL server",
					plain.executeCommand(cmd("echo", "text", "x"), 3000));
		} finally {
			plain.destroy();
		}
		client = new IClient("127.0.0.1", port);
		// SSL is turned on before the first command and uses the default key store, so the same
		// round has to pass over TLS.
		client.enableSSL();
		assertTrue(client.isEnableSSL());
		exercise(client);
	}
}
