/*
 * Timing-based tests for the exec package: the shared ExecutorPool, CircularExecutor,
 * CachedProcessor, DelayProcessor, SyncExecutor, ExecuteThread and ConSyncExecuteService. waitFor
 * polls a counter until it reaches a target or time runs out and never fails itself, so each test
 * asserts the outcome afterwards. The static maps and counters from ORDER to DONE are written by
 * the OrderProcessor instances the service creates and read by conSyncPerKeyOrder. They are never
 * reset, so that test relies on running once per JVM.
 */
package cn.jallara.exec;

import static org.junit.Assert.*;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.locks.LockSupport;

import org.junit.Test;

import cn.jallara.exec.concurrent.ConSyncExecuteService;
import cn.jallara.exec.concurrent.Request;
import cn.jallara.exec.concurrent.RequestProcessor;

public class ExecutorsTest {

	/**
	 * Sleeps 5 ms between checks and returns quietly on timeout, leaving the verdict to the
	 * caller's assertions.
	 */
	private static void waitFor(AtomicInteger count, int n, long maxMillis) throws InterruptedException {
		long end = System.currentTimeMillis() + maxMillis;
		while (count.get() < n && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
	}

	/** Job 6 as a caller runs it: the shared pool, a circular executor and a cached processor. */
	@Test
	public void executorsAsCallerUsesThem() throws Exception {
		ExecutorPool.setSchedulePoolSize(2);
		// The getter only has to reach at least 2, so a pool that is already larger passes.
		assertTrue(ExecutorPool.getSchedulePoolSize() >= 2);

		final AtomicInteger ticks = new AtomicInteger();
		Runnable tick = new Runnable() {
			public void run() {
				ticks.incrementAndGet();
			}
		};
		ExecutorPool.scheduleAtFixedRate(tick, 0, 20, TimeUnit.MILLISECONDS);
		assertTrue(ExecutorPool.isScheduled(tick));
		waitFor(ticks, 3, 3000);
		ExecutorPool.cancelSchedule(tick);
		assertFalse(ExecutorPool.isScheduled(tick));
		// The 30 ms wait lets a tick already in progress finish; the count then has to stay flat
		// for the next 100 ms.
		Thread.sleep(30);
		int atCancel = ticks.get();
		Thread.sleep(100);
		assertEquals(atCancel, ticks.get());

		// A delayed Callable returns a future whose value is its result, here "later".
		assertEquals("later", ExecutorPool.schedule(new Callable<String>() {
			public String call() {
				return "later";
			}
		}, 10, TimeUnit.MILLISECONDS).get(3, TimeUnit.SECONDS));
		assertEquals(Integer.valueOf(7), ExecutorPool.submit(new Callable<Integer>() {
			public Integer call() {
				return 7;
			}
		}).get(3, TimeUnit.SECONDS));
		final CountDownLatch ran = new CountDownLatch(1);
		ExecutorPool.execute(new Runnable() {
			public void run() {
				ran.countDown();
			}
		});
		assertTrue(ran.await(3, TimeUnit.SECONDS));

		final AtomicInteger runs = new AtomicInteger();
		// Every pass throws, yet each still counts toward the maximum of 3; after the third pass
		// the executor stops by itself, so isRunning must turn false within the 3-second wait.
		CircularExecutor circular = new CircularExecutor(new Runnable() {
			public void run() {
				runs.incrementAndGet();
				throw new RuntimeException("a failing pass still counts");
			}
		}, "circular-test", 10, TimeUnit.MILLISECONDS);
		circular.setMaxExecuteCount(3);
		circular.startup();
		long end = System.currentTimeMillis() + 3000;
		while (circular.isRunning() && System.currentTimeMillis() < end) {
			Thread.sleep(5);
		}
		assertFalse(circular.isRunning());
		assertEquals(3, runs.get());
		assertEquals(3, circular.getExecuteCount());

		final List<Integer> seen = Collections.synchronizedList(new ArrayList<Integer>());
		final AtomicInteger processed = new AtomicInteger();
		// Items are handled one by one in submit order; item 2 throws, and the later items must
		// still be processed.
		CachedProcessor<Integer> cached = new CachedProcessor<Integer>() {
			public void process(Integer item) {
				seen.add(item);
				processed.incrementAndGet();
				if (item == 2) {
					throw new RuntimeException("one failing item");
				}
			}
		};
		for (int i = 0; i < 6; i++) {
			cached.submit(i);
		}
		// The null submit is expected to leave no trace in seen, which must hold exactly 0 to 5.
		cached.submit(null);
		waitFor(processed, 6, 3000);
		assertEquals(Arrays.asList(0, 1, 2, 3, 4, 5), seen);
		assertEquals(0, cached.getCacheSize());
	}

	/** Items come out in delay order, not submit order, and a removed item never comes out. */
	@Test
	public void delayProcessorOrder() throws Exception {
		final List<String> out = Collections.synchronizedList(new ArrayList<String>());
		final AtomicInteger count = new AtomicInteger();
		DelayProcessor<String> delay = new DelayProcessor<String>() {
			public void process(String item) {
				out.add(item);
				count.incrementAndGet();
			}
		};
		long start = System.currentTimeMillis();
		// Delays of 240, 80, 120 and 160 ms are submitted out of order. With x removed, output
		// follows delay order: a, b, c.
		delay.submit("c", 240, TimeUnit.MILLISECONDS);
		delay.submit("a", 80, TimeUnit.MILLISECONDS);
		delay.submit("x", 120, TimeUnit.MILLISECONDS);
		delay.submit("b", 160, TimeUnit.MILLISECONDS);
		assertEquals(4, delay.getQueueData().size());
		assertTrue(delay.getQueueData().containsAll(Arrays.asList("a", "b", "c", "x")));
		assertTrue(delay.remove("x"));
		assertFalse(delay.remove("nope"));
		waitFor(count, 3, 3000);
		long took = System.currentTimeMillis() - start;
		assertEquals(Arrays.asList("a", "b", "c"), out);
		// c's 240 ms delay sets a floor, with 10 ms of slack for timing.
		assertTrue("last item came after " + took + " ms", took >= 230);
		// The extra 50 ms confirms the removed item x never comes out later.
		Thread.sleep(50);
		assertEquals(3, out.size());
		assertEquals(0, delay.getQueueSize());
	}

	/** An overrun gives TimeoutException near the timeout and interrupts the command; a throw gives ExecuteException. */
	@Test
	public void syncExecutorPaths() throws Exception {
		final CountDownLatch interrupted = new CountDownLatch(1);
		long start = System.currentTimeMillis();
		try {
			// The command sleeps 5 s against a 150 ms limit, so the caller must get
			// TimeoutException between 140 and 2000 ms, and the worker must be interrupted.
			SyncExecutor.execute(new Runnable() {
				public void run() {
					try {
						Thread.sleep(5000);
					} catch (InterruptedException e) {
						interrupted.countDown();
					}
				}
			}, 150);
			fail("no timeout");
		} catch (SyncExecutor.TimeoutException e) {
			long took = System.currentTimeMillis() - start;
			assertTrue("timed out after " + took + " ms", took >= 140 && took < 2000);
			assertEquals(150, e.getTimeout());
		}
		assertTrue(interrupted.await(2, TimeUnit.SECONDS));

		// A throw inside the command reaches the caller wrapped in ExecuteException with the very
		// same cause instance.
		final IllegalArgumentException cause = new IllegalArgumentException("bad");
		try {
			SyncExecutor.execute(new Runnable() {
				public void run() {
					throw cause;
				}
			}, 1000);
			fail("no ExecuteException");
		} catch (SyncExecutor.ExecuteException e) {
			assertSame(cause, e.getCause());
		}

		final AtomicInteger done = new AtomicInteger();
		// The TimeUnit overload also blocks until the command ends, so the counter is already 1 on
		// return.
		SyncExecutor.execute(new Runnable() {
			public void run() {
				done.incrementAndGet();
			}
		}, 1, TimeUnit.SECONDS);
		assertEquals(1, done.get());
	}

	/** A caller interrupted while waiting is not told the command finished, and stays interrupted. */
	@Test
	public void syncExecutorInterruptedCaller() {
		// The caller's interrupt flag is set before the call. The call must end with
		// ExecuteException, not a normal return or a timeout. Thread.interrupted in finally both
		// checks the flag and clears it for later tests.
		Thread.currentThread().interrupt();
		try {
			SyncExecutor.execute(new Runnable() {
				public void run() {
					LockSupport.parkNanos(5000000000L); // ends early on the worker's interrupt
				}
			}, 10000);
			fail("returned as if the command finished");
		} catch (SyncExecutor.ExecuteException expected) {
		} catch (SyncExecutor.TimeoutException e) {
			fail("timed out");
		} finally {
			assertTrue("interrupt status lost", Thread.interrupted());
		}
	}

	/** The end of a run that shutdown and startup have replaced leaves the new run going. */
	@Test
	public void executeThreadRestartedBeforeOldRunEnds() throws Exception {
		// The first run parks on oldGate and the second on newGate. The thread is shut down and
		// started again while the first run is still blocked; releasing oldGate ends that run, and
		// isRunning must still be true. newGate is released last so the second run can end.
		final Semaphore oldGate = new Semaphore(0), newGate = new Semaphore(0);
		final AtomicInteger runs = new AtomicInteger();
		final Thread[] first = new Thread[1];
		ExecuteThread et = new ExecuteThread("restart-test") {
			public void run() {
				if (runs.incrementAndGet() == 1) {
					first[0] = Thread.currentThread();
					oldGate.acquireUninterruptibly();
				} else {
					newGate.acquireUninterruptibly();
				}
			}
		};
		et.startup();
		waitFor(runs, 1, 3000);
		et.shutdown();
		et.startup();
		waitFor(runs, 2, 3000);
		oldGate.release();
		first[0].join(3000);
		assertTrue(et.isRunning());
		newGate.release();
	}

	/**
	 * The key is returned as the request key, so requests sharing a key are expected to run one at
	 * a time and in submit order.
	 */
	public static class KeyRequest extends Request {
		private final String key;
		private final int seq;

		public KeyRequest(String key, int seq) {
			this.key = key;
			this.seq = seq;
		}

		protected Object getRequestKey() {
			return key;
		}
	}

	static final Map<String, List<Integer>> ORDER = new HashMap<String, List<Integer>>();
	static final Map<String, Integer> BUSY = new HashMap<String, Integer>();
	static final AtomicInteger ACTIVE = new AtomicInteger();
	static final AtomicInteger MAX_ACTIVE = new AtomicInteger();
	static final AtomicInteger OVERLAPS = new AtomicInteger();
	static final AtomicInteger DONE = new AtomicInteger();

	/**
	 * Records an overlap if its key is already busy and tracks the peak number of requests running
	 * at once. It then sleeps 15 ms so requests can overlap, and appends the sequence number to
	 * its key's list in completion order. Sequence 4 throws after being recorded, to show a
	 * failure does not stall its key.
	 */
	public static class OrderProcessor implements RequestProcessor<KeyRequest> {
		public void processRequest(KeyRequest r) {
			synchronized (ORDER) {
				if (BUSY.containsKey(r.key)) {
					OVERLAPS.incrementAndGet();
				}
				BUSY.put(r.key, r.seq);
				MAX_ACTIVE.set(Math.max(MAX_ACTIVE.get(), ACTIVE.incrementAndGet()));
			}
			try {
				Thread.sleep(15);
			} catch (InterruptedException e) {
			}
			synchronized (ORDER) {
				ACTIVE.decrementAndGet();
				BUSY.remove(r.key);
				List<Integer> list = ORDER.get(r.key);
				if (list == null) {
					list = new ArrayList<Integer>();
					ORDER.put(r.key, list);
				}
				list.add(r.seq);
			}
			DONE.incrementAndGet();
			if (r.seq == 4) {
				throw new RuntimeException("a failing request must not stall its key");
			}
		}
	}

	/** Twenty requests over three keys: each key in order and never overlapping, keys in parallel, pool at most max. */
	@Test
	public void conSyncPerKeyOrder() throws Exception {
		// Built with the bounds 1 and 2; submitting before startup must throw
		// IllegalStateException.
		ConSyncExecuteService service = new ConSyncExecuteService(1, 2, OrderProcessor.class);
		try {
			service.submitRequest(new KeyRequest("k0", -1));
			fail("accepted before startup");
		} catch (IllegalStateException expected) {
		}
		service.startup();
		try {
			String[] keys = { "k0", "k1", "k2" };
			Map<String, List<Integer>> expected = new HashMap<String, List<Integer>>();
			// i % 3 spreads the 20 requests so that k0 gets 0, 3, ..., 18 and k1 gets 1, 4, ...,
			// 19 (seven each), and k2 gets 2, 5, ..., 17 (six). Each key's list must come back in
			// that ascending order.
			for (int i = 0; i < 20; i++) {
				String key = keys[i % 3];
				if (!expected.containsKey(key)) {
					expected.put(key, new ArrayList<Integer>());
				}
				expected.get(key).add(i);
				assertTrue(service.submitRequest(new KeyRequest(key, i)));
			}
			waitFor(DONE, 20, 5000);
			synchronized (ORDER) {
				assertEquals(expected, ORDER);
			}
			assertEquals("one key ran twice at once", 0, OVERLAPS.get());
			// Three keys compete but the pool tops out at two threads, so exactly two requests ran
			// at once at the peak.
			assertEquals("keys in parallel up to the max of 2", 2, MAX_ACTIVE.get());
			assertEquals(2, service.getThreadPoolSize());
			long end = System.currentTimeMillis() + 2000;
			// Waits for the service to go idle, after which both pool threads must count as idle.
			while (service.isWorking() && System.currentTimeMillis() < end) {
				Thread.sleep(5);
			}
			assertFalse(service.isWorking());
			assertEquals(2, service.getIdleThreadCount());
		} finally {
			service.shutdown();
		}
	}
}
