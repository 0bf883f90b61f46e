/*
 * JUnit tests of the shared Config: loading text, XML and map sources into one key space, the text
 * format's syntax and errors, refusing duplicate keys across sources, the case rule, and reloading
 * watched files through FileMonitor. Every load returns the same instance, so setUp and tearDown
 * destroy it, and reload tests speed up polling and wait with deadlines.
 */
package cn.jallara.cfg;

import static org.junit.Assert.*;

import cn.jallara.file.FileMonitor;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class ConfigTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private int oldInterval;

	/**
	 * A 50 ms polling interval keeps reload tests quick; the old value is saved so tearDown can
	 * restore it along with the default case rule.
	 */
	@Before
	public void setUp() {
		oldInterval = FileMonitor.getCheckInterval();
		FileMonitor.setCheckInterval(50);
		Config.destroy();
	}

	@After
	public void tearDown() {
		Config.setIgnoreCase(true);
		Config.destroy();
		FileMonitor.setCheckInterval(oldInterval);
	}

	/**
	 * Overwrites the file in the temp folder with text in the given charset, which lets tests
	 * rewrite a loaded file in place.
	 */
	private File write(String name, String text, String charset) throws Exception {
		File f = new File(tmp.getRoot(), name);
		OutputStream out = new FileOutputStream(f);
		out.write(text.getBytes(charset));
		out.close();
		return f;
	}

	/**
	 * Polls every 50 ms for at most 100 rounds, about 5 s; the boolean lets the caller assert with
	 * a message.
	 */
	private static boolean waitFor(AtomicInteger n, int value) throws InterruptedException {
		for (int i = 0; i < 100 && n.get() < value; i++) Thread.sleep(50);
		return n.get() >= value;
	}

	@Test
	public void loadsTextXmlAndMapThenReloadsChangedFile() throws Exception {
		File txt = write("app.conf", "# c\nName = 测试\nPort = 8080\nDebug = TRUE\nhosts = a,b\n"
				+ "[db]\nurl = jdbc:x\npool = {\n max = 10\n}\nactions = {\naddA\naddB\n}\n", "GB18030");
		File xml = write("other.xml", "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
				+ "<root><Server host=\"h1\"><Port>99</Port></Server><item>1</item><item>2</item></root>", "utf-8");
		// Backdating by a minute makes the later rewrite, stamped with the current time, a visible
		// change even on coarse file-system timestamps.
		txt.setLastModified(System.currentTimeMillis() - 60000);
		Config cfg = Config.loadConfig(txt.getPath(), true);
		// The same instance comes back, and this file is read with its named encoding.
		assertSame(cfg, Config.loadConfig(xml.getPath(), "utf-8"));
		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("FromMap", "m");
		Config.loadConfig(map);

		// Keys match regardless of case by default, and the GB18030 text decodes intact.
		assertEquals("测试", cfg.getString("NAME"));
		assertEquals(8080, cfg.getInteger("port"));
		assertTrue(cfg.getBoolean("debug"));
		assertEquals(new HashSet<String>(Arrays.asList("a", "b")), cfg.getSet("hosts", ","));
		assertEquals("jdbc:x", cfg.getValueByPath("db.url"));
		assertEquals(10, cfg.getInteger("db.pool.max"));
		assertEquals("10", cfg.getPropertyMap("db").getMap("pool").get("max"));
		assertEquals(new HashSet<Object>(Arrays.asList("addA", "addB")), new HashSet<Object>(cfg.getList("db.actions")));
		// XML child elements and attributes both become keys under their element, and repeated
		// elements become a list.
		assertEquals("99", cfg.getString("server.port"));
		assertEquals("h1", cfg.getString("Server.Host"));
		assertEquals(Arrays.asList("1", "2"), cfg.getList("item"));
		assertEquals("m", cfg.getString("frommap"));

		final AtomicInteger calls = new AtomicInteger();
		cfg.addConfigListener(new ConfigListener() {
			public void configChanged() {
				calls.incrementAndGet();
			}
		});
		write("app.conf", "Name = changed\nPort = 9090\n", "GB18030");
		txt.setLastModified(System.currentTimeMillis());
		assertTrue("listener not called after change", waitFor(calls, 1));
		assertEquals("changed", cfg.getString("name"));
		assertEquals(9090, cfg.getInteger("port"));
		// A reload replaces all of that file's keys, while keys from the XML file stay.
		assertNull("key dropped from the file must be gone", cfg.getString("hosts"));
		assertEquals("99", cfg.getString("server.port"));
	}

	@Test
	public void textFormatSectionsNestingListsAndErrors() throws Exception {
		TextConfigLoader loader = new TextConfigLoader();
		// Covers inline braces, a brace opening on the next line, nested blocks, a list of bare
		// items and two sections.
		String text = "top = 1\nk = {a = 1}\nn =\n{\n  in = {\n    deep = x\n  }\n}\n"
				+ "list = {\n two\n one\n two\n}\n[Sec]\nA = 2\n[other]\nb = 3\n";
		Map<String, Object> m = loader.loadConfig(new ByteArrayInputStream(text.getBytes("GB18030")), null);
		PropertyMap pm = new PropertyMap(m);
		assertEquals("1", pm.getString("top"));
		assertEquals("1", pm.getString("k.a"));
		assertEquals("x", pm.getString("n.in.deep"));
		assertEquals("file order and repeats kept", Arrays.asList("two", "one", "two"), pm.getList("list"));
		assertEquals("2", pm.getString("sec.a"));
		assertEquals("3", pm.getString("other.b"));
		assertNull("sections do not run into each other", pm.getString("sec.b"));
		// a path that does not exist gives null, not a root value of the same last name
		assertNull(pm.getString("nosuch.top"));
		assertNull(pm.getValueByPath("k.a.top"));

		// Each must be refused: a section inside a block, keys and bare items mixed in one block
		// either way round, a stray closing brace, and an empty key.
		String[] bad = { "[a]\nk = {\n[b]\n}\n", "x = {\na = 1\nitem\n}\n", "x = {\nitem\nb = 2\n}\n", "a = 1\n}\n", "= 1\n" };
		for (String b : bad) {
			try {
				new TextConfigLoader().loadConfig(new ByteArrayInputStream(b.getBytes("GB18030")));
				fail("accepted: " + b);
			} catch (ConfigException e) {
				// expected
			}
		}
	}

	@Test
	public void duplicateKeysAreRefusedAndLeaveConfigUnchanged() throws Exception {
		File a = write("a.conf", "port = 1\nname = a\n", "GB18030");
		File b = write("b.conf", "other = 2\nPORT = 3\n", "GB18030");
		Config cfg = Config.loadConfig(a.getPath());
		try {
			// PORT clashes with port under the default case rule, so the whole second file is
			// refused.
			Config.loadConfig(b.getPath());
			fail("duplicate key across files accepted");
		} catch (ConfigException e) {
			assertTrue(e.getMessage(), e.getMessage().contains("port"));
		}
		assertEquals(1, cfg.getInteger("port"));
		assertNull(cfg.getString("other"));
		// Nothing of b.conf is kept, not even its non-clashing key, and it is not recorded as a
		// config file.
		assertEquals(1, cfg.getConfigFiles().length);

		// loading the same file again is not a duplicate of itself
		write("a.conf", "port = 5\n", "GB18030");
		Config.loadConfig(a.getPath());
		assertEquals(5, cfg.getInteger("port"));
		// Reloading replaces the old contents, so name disappears.
		assertNull(cfg.getString("name"));

		Map<Object, Object> map = new HashMap<Object, Object>();
		map.put("Port", "9");
		try {
			// Map keys go through the same duplicate check as file keys.
			Config.loadConfig(map);
			fail("duplicate key from a map accepted");
		} catch (ConfigException e) {
			// expected
		}
		map.clear();
		map.put("fromMap", "x");
		Config.loadConfig(map);
		File c = write("c.conf", "FROMMAP = y\n", "GB18030");
		try {
			Config.loadConfig(c.getPath());
			fail("file key equal to a map key accepted");
		} catch (ConfigException e) {
			// expected
		}
		assertEquals("x", cfg.getString("frommap"));
	}

	@Test
	public void caseRuleAppliesToAllLoadsAndReloads() throws Exception {
		File f = write("case.conf", "MixedKey = v\n[Sec]\nInner = w\n", "GB18030");
		Config cfg = Config.loadConfig(f.getPath());
		assertEquals("v", cfg.getString("MIXEDKEY"));
		assertEquals("w", cfg.getString("sec.inner"));
		// After the switch, keys keep their original case and lookups must match exactly, section
		// names included.
		assertTrue(Config.setIgnoreCase(false));
		assertEquals("v", cfg.getString("MixedKey"));
		assertNull(cfg.getString("mixedkey"));
		assertEquals("w", cfg.getString("Sec.Inner"));
		assertNull(cfg.getString("sec.inner"));
		assertTrue(Config.setIgnoreCase(true));
		assertEquals("v", cfg.getString("mixedkey"));
	}

	@Test
	public void refusedCaseSwitchKeepsOldKeysAndRule() throws Exception {
		File x = write("x.conf", "Name = 1\n", "GB18030");
		File y = write("y.conf", "NAME = 2\n", "GB18030");
		assertTrue(Config.setIgnoreCase(false));
		Config cfg = Config.loadConfig(x.getPath());
		// Under case-sensitive rules Name and NAME are different keys, so both files load.
		Config.loadConfig(y.getPath());
		// whichever file reloads second clashes with the first under the new rule
		assertFalse(Config.setIgnoreCase(true));
		String name = cfg.getString("Name"), upper = cfg.getString("NAME");
		cfg.removeConfigFile(x.getPath());
		cfg.removeConfigFile(y.getPath());
		assertEquals("1", name);
		assertEquals("2", upper);
		// Removing each file takes its keys with it.
		assertEquals(0, cfg.getPropertyCount());
	}

	/** A load of a watched file while the monitor reloads another one finishes instead of deadlocking. */
	@Test
	public void loadDuringMonitorReloadDoesNotDeadlock() throws Exception {
		File a = write("a.conf", "a = 1\n", "GB18030"), b = write("b.conf", "b = 1\n", "GB18030");
		final File c = write("c.conf", "c = 1\n", "GB18030");
		Config cfg = Config.loadConfig(a.getPath(), true);
		Config.loadConfig(b.getPath(), true);
		final Thread loader = new Thread() {
			public void run() {
				Config.loadConfig(c.getPath(), true);
			}
		};
		// Daemon, so a deadlocked loader cannot keep the JVM running.
		loader.setDaemon(true);
		cfg.addConfigListener(new ConfigListener() {
			public void configChanged() {
				// the first reload's listener runs on the monitor, which then reloads the other file
				if (loader.getState() != Thread.State.NEW) return;
				loader.start();
				// Holds the monitor thread inside the callback until the loader is stuck on a lock
				// or 2 s pass, recreating the contention.
				long end = System.currentTimeMillis() + 2000;
				while (loader.getState() != Thread.State.BLOCKED && System.currentTimeMillis() < end) Thread.yield();
			}
		});
		// Stamping both files a minute ahead makes the monitor see both as modified.
		long now = System.currentTimeMillis() + 60000;
		write("a.conf", "a = 2\n", "GB18030").setLastModified(now);
		write("b.conf", "b = 2\n", "GB18030").setLastModified(now);
		for (int i = 0; i < 100 && loader.getState() == Thread.State.NEW; i++) Thread.sleep(50);
		loader.join(3000);
		assertFalse("load deadlocked with the monitor", loader.isAlive());
		assertEquals("1", cfg.getString("c"));
	}

	@Test
	public void reloadOnSetBackTimeAndRefusedReloadKeepsValues() throws Exception {
		File a = write("w.conf", "val = 1\n", "GB18030");
		File b = write("x.conf", "taken = 1\n", "GB18030");
		// Only w.conf is watched; x.conf supplies the key that the later reload collides with.
		Config cfg = Config.loadConfig(a.getPath(), true);
		Config.loadConfig(b.getPath());
		final AtomicInteger calls = new AtomicInteger();
		cfg.addConfigListener(new ConfigListener() {
			public void configChanged() {
				calls.incrementAndGet();
			}
		});
		// time set back: event type 3 also reloads (new text and older time arrive in one rename)
		File back = write("w.new", "val = 2\n", "GB18030");
		back.setLastModified(a.lastModified() - 60000);
		assertTrue(back.renameTo(a));
		assertTrue(waitFor(calls, 1));
		assertEquals(2, cfg.getInteger("val"));

		// a reload that hits another file's key is refused: old values kept, no listener call
		write("w.conf", "val = 3\ntaken = 2\n", "GB18030");
		a.setLastModified(System.currentTimeMillis() + 60000);
		// About ten polling rounds at 50 ms, enough for an accepted reload to have happened.
		Thread.sleep(500);
		assertEquals(1, calls.get());
		assertEquals(2, cfg.getInteger("val"));
		assertEquals(1, cfg.getInteger("taken"));

		Config.destroy();
		// destroy stops watching the file, checked by its canonical form, and empties the
		// properties.
		assertFalse(FileMonitor.isListenFile(a.getCanonicalFile()));
		assertEquals(0, cfg.getPropertyCount());
	}
}
