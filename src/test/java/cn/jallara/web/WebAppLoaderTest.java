/*
 * Runs a WebAppLoader subclass as a listener inside an embedded Jetty context and checks its
 * lifecycle. onStartup must see itself as the singleton and read context init parameters. On stop,
 * onShutdown must run before the shutdown hooks, which run in registration order. Neither a
 * throwing hook nor a throwing onShutdown may stop the remaining hooks, and afterwards the
 * singleton and servlet context are cleared.
 */
package cn.jallara.web;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.jetty.server.Server;
import org.eclipse.jetty.server.ServerConnector;
import org.eclipse.jetty.servlet.ServletContextHandler;
import org.junit.Test;

public class WebAppLoaderTest {

	/**
	 * Records each lifecycle step as a string so the tests can assert the exact order. The first
	 * hook throws, and the tests require the second hook to run anyway.
	 */
	static class App extends WebAppLoader {
		final List<String> events = Collections.synchronizedList(new ArrayList<String>());
		final boolean failOnShutdown;

		App(boolean failOnShutdown) {
			this.failOnShutdown = failOnShutdown;
		}

		@Override
		public void onStartup() {
			events.add("start " + (getInstance() == this) + " " + getInitParameter("appName") + " "
					+ getInitParameter("missing", "dflt"));
			addShutdownHook(new Runnable() {
				public void run() {
					events.add("hook");
					throw new IllegalStateException("failing hook");
				}
			});
			addShutdownHook(new Runnable() {
				public void run() {
					events.add("hook");
				}
			});
		}

		@Override
		public void onShutdown() {
			events.add("shutdown");
			if (failOnShutdown) {
				throw new IllegalStateException("failing onShutdown");
			}
		}
	}

	private static void runInJetty(App app) throws Exception {
		Server server = new Server();
		ServerConnector connector = new ServerConnector(server);
		connector.setHost("127.0.0.1");
		// Port 0 lets the OS pick a free port, so concurrent runs do not clash.
		connector.setPort(0);
		server.addConnector(connector);
		ServletContextHandler ctx = new ServletContextHandler();
		ctx.setContextPath("/app");
		ctx.setInitParameter("appName", "demo");
		ctx.addEventListener(app);
		server.setHandler(ctx);
		server.start();
		try {
			assertTrue(connector.getLocalPort() > 0);
			assertSame(app, WebAppLoader.getInstance());
		} finally {
			// Exceptions from stop are ignored here, because the tests judge the outcome from the
			// recorded events instead.
			try {
				server.stop();
			} catch (Exception e) {
				// Jetty may pass on what a listener threw while stopping
			}
		}
	}

	@Test
	public void lifeCycleInJetty() throws Exception {
		App app = new App(false);
		runInJetty(app);
		assertEquals("[start true demo dflt, shutdown, hook, hook]", app.events.toString());
		assertNull(WebAppLoader.getInstance());
		assertNull(app.getServletContext());
	}

	@Test
	public void failingOnShutdownStillRunsHooks() throws Exception {
		App app = new App(true);
		runInJetty(app);
		assertEquals("[start true demo dflt, shutdown, hook, hook]", app.events.toString());
		assertNull(WebAppLoader.getInstance());
	}
}
