/*
 * Starts a local HTTP server that serves two random byte arrays, a 404 for any other path and one
 * path that stalls mid-body, then checks that FileDownload fetches files in the background into a
 * target directory. Each addDownloadFile call returns a DownloadContext whose status the tests
 * poll. The assertions expect status 2 for a finished download and 3 for a failed one. setUp must
 * run first so that base holds the server's real port. tearDown releases the stalled handler
 * before it stops the server.
 */
package cn.jallara.file;

import static org.junit.Assert.*;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.Random;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileDownloadTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private HttpServer server;
	private String base;
	/**
	 * Fixed seeds in setUp make the contents the same in every run, and the two sizes differ, so a
	 * mix-up between a.bin and b.bin shows in the size checks.
	 */
	private final byte[] a = new byte[300000];
	private final byte[] b = new byte[450000];
	/**
	 * Holds the stall handler until tearDown counts it down, or for at most 30 seconds.
	 */
	private final CountDownLatch release = new CountDownLatch(1);

	@Before
	public void setUp() throws Exception {
		new Random(1).nextBytes(a);
		new Random(2).nextBytes(b);
		// Port 0 lets the system pick a free port, and base is built from the bound address
		// afterwards.
		server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		server.createContext("/", new HttpHandler() {
			public void handle(HttpExchange ex) throws IOException {
				String p = ex.getRequestURI().getPath();
				if (p.equals("/files/stall.bin")) {
					// sends part of the body, then nothing until the test ends
					ex.sendResponseHeaders(200, a.length);
					// The content length promises 300000 bytes but only 1000 are written, so the
					// client is left waiting on an incomplete body.
					ex.getResponseBody().write(a, 0, 1000);
					ex.getResponseBody().flush();
					try {
						release.await(30, TimeUnit.SECONDS);
					} catch (InterruptedException e) {
					}
					ex.close();
					return;
				}
				byte[] data = p.equals("/files/a.bin") ? a : p.equals("/files/b.bin") ? b : null;
				if (data == null) {
					// A length of -1 sends the 404 with no body.
					ex.sendResponseHeaders(404, -1);
				} else {
					ex.sendResponseHeaders(200, data.length);
					OutputStream out = ex.getResponseBody();
					out.write(data);
					out.close();
				}
				ex.close();
			}
		});
		server.start();
		base = "http://127.0.0.1:" + server.getAddress().getPort() + "/files/";
	}

	@After
	public void tearDown() {
		release.countDown();
		server.stop(0);
	}

	/**
	 * Polls every 50 ms, up to 200 times (about 10 seconds), until every context reports status 2
	 * or higher. On timeout it returns silently and leaves the failure to the assertions.
	 */
	private static void await(DownloadContext... ctxs) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			boolean done = true;
			for (DownloadContext c : ctxs) done &= c.getStatus() >= 2;
			if (done) return;
			Thread.sleep(50);
		}
	}

	@Test
	public void downloadsWithProgressAndFailsOnMissingPath() throws Exception {
		File dir = new File(tmp.getRoot(), "dl");
		DownloadContext c1 = FileDownload.addDownloadFile(base + "a.bin", dir);
		DownloadContext c2 = FileDownload.addDownloadFile(base + "b.bin", "saved.bin", dir);
		DownloadContext c3 = FileDownload.addDownloadFile(base + "missing.bin", dir);
		await(c1, c2, c3);
		assertEquals(2, c1.getStatus());
		assertEquals(a.length, c1.getSize());
		assertEquals(c1.getSize(), c1.getCurrentSize());
		assertArrayEquals(a, Files.readAllBytes(new File(dir, "a.bin").toPath()));
		assertEquals(2, c2.getStatus());
		assertEquals(b.length, c2.getCurrentSize());
		assertArrayEquals(b, Files.readAllBytes(new File(dir, "saved.bin").toPath()));
		assertEquals(3, c3.getStatus());
	}

	@Test
	public void fileNameFromUrl() throws Exception {
		File dir = new File(tmp.getRoot(), "names");
		DownloadContext ctx = FileDownload.addDownloadFile(base + "a.bin", dir);
		// The name is taken from the URL's last path segment and is already set before the
		// download finishes.
		assertEquals("a.bin", ctx.getFileName());
		assertNull("no separator", FileDownload.addDownloadFile("a.bin", dir));
		assertNull("separator only at the start", FileDownload.addDownloadFile("/a.bin", dir));
		assertNull("malformed url", FileDownload.addDownloadFile("nosuch://h/a.bin", dir));
		assertTrue(dir.isDirectory());
		await(ctx);
		assertEquals(2, ctx.getStatus());
	}

	@Test
	public void stalledServerEndsInFailure() throws Exception {
		DownloadContext ctx = FileDownload.addDownloadFile(base + "stall.bin", new File(tmp.getRoot(), "stall"));
		// Waits up to about 15 seconds, well before the handler's 30-second release, so status 3
		// here means the downloader gave up on its own.
		for (int i = 0; i < 300 && ctx.getStatus() < 2; i++) Thread.sleep(50);
		assertEquals(3, ctx.getStatus());
	}
}
