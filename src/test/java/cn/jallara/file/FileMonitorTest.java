/*
 * Checks FileMonitor, which polls watched files on a static check interval and reports changes to
 * registered FileListener objects as FileEvent types. The monitor's state outlives each test, so
 * setUp lowers the shared interval to 50 ms and tearDown restores it and unregisters the file. The
 * asserted sequence shows type 0 after the file reappears, 2 when its time moves forward, 3 when
 * it moves back and 1 after deletion.
 */
package cn.jallara.file;

import static org.junit.Assert.*;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class FileMonitorTest {
	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	private int oldInterval;
	private File file;

	private static class Recorder implements FileListener {
		/**
		 * Synchronized because the monitor's thread adds events while the test thread reads the
		 * size.
		 */
		final List<Integer> types = Collections.synchronizedList(new ArrayList<Integer>());

		public void fileChanged(FileEvent e) {
			types.add(e.getType());
		}
	}

	@Before
	public void setUp() throws Exception {
		oldInterval = FileMonitor.getCheckInterval();
		FileMonitor.setCheckInterval(50);
		file = tmp.newFile("watched.txt");
	}

	@After
	public void tearDown() {
		FileMonitor.removeFile(file);
		FileMonitor.setCheckInterval(oldInterval);
	}

	private static void await(Recorder r, int n) throws InterruptedException {
		// Polls every 20 ms for up to about 2 seconds until n events are recorded; it does not
		// fail on timeout.
		for (int i = 0; i < 100 && r.types.size() < n; i++) Thread.sleep(20);
	}

	@Test
	public void createModifySetBackDelete() throws Exception {
		// Set 100 seconds in the past, so t + 50000 and t + 20000 both stay in the past, and the
		// second time is earlier than the first.
		long t = System.currentTimeMillis() - 100000;
		file.setLastModified(t);
		Recorder a = new Recorder();
		Recorder b = new Recorder();
		FileMonitor.addFile(file, a);
		FileMonitor.addFile(file, b);
		assertTrue(FileMonitor.isListenFile(file));
		assertTrue(file.delete());
		await(a, 1);
		// Drops the event from the first deletion so that both lists start at the re-creation.
		a.types.clear();
		b.types.clear();

		assertTrue(file.createNewFile());
		file.setLastModified(t);
		await(a, 1);
		file.setLastModified(t + 50000);
		await(a, 2);
		file.setLastModified(t + 20000);
		await(a, 3);
		// b is dropped before the deletion, so its list ends without type 1.
		FileMonitor.removeFileListener(file, b);
		assertTrue(file.delete());
		await(a, 4);
		assertEquals(Arrays.asList(0, 2, 3, 1), a.types);
		assertEquals(Arrays.asList(0, 2, 3), b.types);
	}

	@Test
	public void removedFilesAndListenersGetNothing() throws Exception {
		Recorder a = new Recorder();
		FileMonitor.addFile(file, a);
		// Removing every listener keeps the file watched, yet the change below must reach no one.
		FileMonitor.removeFileListener(file);
		assertTrue(FileMonitor.isListenFile(file));
		file.setLastModified(System.currentTimeMillis() + 10000);
		Thread.sleep(200);
		FileMonitor.addFile(file, a);
		FileMonitor.removeFile(file);
		assertFalse(FileMonitor.isListenFile(file));
		file.setLastModified(System.currentTimeMillis() + 20000);
		Thread.sleep(200);
		assertEquals(Collections.emptyList(), a.types);
		try {
			FileMonitor.addFile(new File(tmp.getRoot(), "missing"), a);
			fail("missing file accepted");
		} catch (IllegalArgumentException e) {
			// expected
		}
	}
}
