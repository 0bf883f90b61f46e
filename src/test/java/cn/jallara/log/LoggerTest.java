/*
 * Checks which logging back end the Logger facade picks and how LogUtil builds per-file log4j
 * loggers. The adapter factory keeps its choice in the private static field logType, so
 * resetFactory zeroes it by reflection after every change to log4j configuration, and tearDown
 * resets both. The first test configures a log4j file appender and expects Log4jAdapter. The
 * second test clears log4j and expects JDK14Adapter writing through a java.util.logging handler.
 */
package cn.jallara.log;

import static org.junit.Assert.*;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;
import java.util.logging.Handler;
import java.util.logging.LogRecord;

import org.apache.log4j.LogManager;
import org.apache.log4j.PropertyConfigurator;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import cn.jallara.util.LogUtil;

public class LoggerTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	// The factory remembers the first back end it found; clear it so each case probes anew.
	private static void resetFactory() throws Exception {
		// The field is private and static, so setInt takes null as its target.
		Field f = Class.forName("cn.jallara.log.adapter.LoggerFactory").getDeclaredField("logType");
		f.setAccessible(true);
		f.setInt(null, 0);
	}

	@After
	public void tearDown() throws Exception {
		LogManager.resetConfiguration();
		resetFactory();
	}

	private static String read(File f) throws Exception {
		// A missing file reads as an empty string, so assertions report content instead of
		// throwing.
		return f.exists() ? new String(Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	@Test
	public void log4jBackendAndPerFileLoggers() throws Exception {
		File root = new File(tmp.getRoot(), "root.log");
		File own = new File(tmp.getRoot(), "own.log");
		LogManager.resetConfiguration();
		Properties p = new Properties();
		p.setProperty("log4j.rootLogger", "DEBUG, F");
		p.setProperty("log4j.appender.F", "org.apache.log4j.FileAppender");
		p.setProperty("log4j.appender.F.File", root.getPath());
		p.setProperty("log4j.appender.F.layout", "org.apache.log4j.PatternLayout");
		p.setProperty("log4j.appender.F.layout.ConversionPattern", "%p %c %m%n");
		PropertyConfigurator.configure(p);
		// Reset after configuring log4j so the next getLogger probes with log4j set up.
		resetFactory();

		Logger log = Logger.getLogger(LoggerTest.class);
		assertEquals("Log4jAdapter", log.getClass().getSimpleName());
		// With a WARN threshold, info is dropped while warn and fatal reach the root file.
		log.setLevel(Logger.WARN);
		log.info("info-dropped");
		log.warn("warn-kept");
		log.fatal("fatal-kept");
		String text = read(root);
		assertTrue(text, text.contains("WARN cn.jallara.log.LoggerTest warn-kept") && text.contains("FATAL"));
		assertFalse(text.contains("info-dropped"));

		// The reported root logger path is the directory holding the root appender's file.
		assertEquals(tmp.getRoot().getPath(), LogUtil.getRootLoggerFilePath());
		org.apache.log4j.Logger fileLog = LogUtil.createLogger(LoggerTest.class, own.getPath());
		// The same path in upper case returns the same logger, so paths are matched without regard
		// to case.
		assertSame(fileLog, LogUtil.createLogger(LoggerTest.class, own.getPath().toUpperCase()));
		assertNotNull(LogUtil.getAppender(LoggerTest.class.getName()));
		fileLog.info("to-own-file");
		// After destroyLogger the logger's messages no longer reach own.log but still reach the
		// root file, so own.log holds exactly one line.
		LogUtil.destroyLogger(fileLog);
		fileLog.info("after-destroy");
		assertEquals("INFO cn.jallara.log.LoggerTest to-own-file", read(own).trim());
		assertTrue(read(root).contains("after-destroy"));
	}

	@Test
	public void jdkAndSimpleBackends() throws Exception {
		LogManager.resetConfiguration();
		resetFactory();
		final List<String> records = new ArrayList<String>();
		java.util.logging.Logger jul = java.util.logging.Logger.getLogger("jallara.jul.test");
		// Without parent handlers, records reach only the list handler below.
		jul.setUseParentHandlers(false);
		jul.setLevel(java.util.logging.Level.ALL);
		jul.addHandler(new Handler() {
			public void publish(LogRecord r) { records.add(r.getLevel() + " " + r.getMessage()); }
			public void flush() {}
			public void close() {}
		});
		Logger log = Logger.getLogger("jallara.jul.test");
		assertEquals("JDK14Adapter", log.getClass().getSimpleName());
		log.setLevel(Logger.DEBUG);
		log.debug("d");
		log.error(null);
		// DEBUG maps to FINE and ERROR to SEVERE; the null message appears as an empty string.
		assertEquals("[FINE d, SEVERE ]", records.toString());

		// A name that java.util.logging has not seen yet gets its own JDK logger too.
		Logger other = Logger.getLogger("jallara.unregistered.name");
		assertEquals("JDK14Adapter", other.getClass().getSimpleName());
		// A name java.util.logging has not seen before gets the facade's default level.
		assertEquals(Logger.getDefaultLevel(), other.getLevel());
	}
}
