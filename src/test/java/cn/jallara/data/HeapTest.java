/*
 * JUnit tests for the heap classes and IBlockingQueue: linked and array-based min and max heaps
 * must poll ten inputs, including a repeated 3, in sorted order, removal must keep heap order, and
 * the queue must work from both ends and fail a pending take after destroy.
 */
package cn.jallara.data;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.atomic.AtomicReference;
import java.util.concurrent.locks.ReentrantLock;

import org.junit.Test;

public class HeapTest {
	private static final Integer[] INPUT = { 5, 3, 9, 1, 7, 3, 8, 2, 6, 4 };

	/**
	 * Adds all of INPUT, then polls until empty, so the result is the heap's full output order.
	 */
	private static List<Integer> drain(Heap<Integer> heap) {
		for (Integer i : INPUT) heap.add(i);
		List<Integer> out = new ArrayList<Integer>();
		while (heap.size() > 0) out.add(heap.poll());
		return out;
	}

	@Test
	public void heapsPollInOrder() {
		List<Integer> asc = Arrays.asList(1, 2, 3, 3, 4, 5, 6, 7, 8, 9);
		List<Integer> desc = Arrays.asList(9, 8, 7, 6, 5, 4, 3, 3, 2, 1);
		assertEquals(asc, drain(new MinHeap<Integer>()));
		assertEquals(desc, drain(new MaxHeap<Integer>()));
		assertEquals(asc, drain(new ArrayMinHeap<Integer>(2)));
		assertEquals(desc, drain(new ArrayMaxHeap<Integer>()));
	}

	@Test
	public void removeKeepsHeapOrder() {
		List<Heap<Integer>> heaps = new ArrayList<Heap<Integer>>();
		heaps.add(new MinHeap<Integer>());
		heaps.add(new ArrayMinHeap<Integer>());
		for (Heap<Integer> heap : heaps) {
			for (Integer i : INPUT) heap.add(i);
			// Removing 1, the current minimum, exercises removal at the top; afterwards peek must
			// show the next smallest, 2.
			assertTrue(heap.remove(1));
			assertTrue(heap.remove(7));
			assertEquals(8, heap.size());
			assertEquals(Integer.valueOf(2), heap.peek());
			List<Integer> out = new ArrayList<Integer>();
			while (heap.size() > 0) out.add(heap.poll());
			assertEquals(Arrays.asList(2, 3, 3, 4, 5, 6, 8, 9), out);
			// Polling an empty heap returns null instead of throwing.
			assertNull(heap.poll());
		}
	}

	@Test
	public void dequeTakesFromBothEnds() throws Exception {
		// Filled as a, b, c, so the producer's fourth put has to wait.
		final IBlockingQueue<String> queue = new IBlockingQueue<String>(3);
		queue.putLast("b");
		queue.putFirst("a");
		queue.putLast("c");
		Thread producer = new Thread() {
			public void run() {
				try {
					queue.putLast("d"); // blocks until there is room
				} catch (InterruptedException e) {
				}
			}
		};
		producer.start();
		// Taking a frees a slot and lets the producer append d, giving b, c, d.
		assertEquals("a", queue.takeFirst());
		producer.join(5000);
		assertEquals("d", queue.takeLast());
		assertEquals("c", queue.pollLast());
		assertEquals("b", queue.peekFirst());
		assertEquals(1, queue.size());
	}

	/** A take overtaken by destroy before it gets the lock fails instead of waiting for ever. */
	@Test
	public void takeOvertakenByDestroyFails() throws Exception {
		final IBlockingQueue<String> queue = new IBlockingQueue<String>();
		// Reflection reaches the queue's private lock so the test can hold it and control when the
		// taker runs.
		Field field = IBlockingQueue.class.getDeclaredField("lock");
		field.setAccessible(true);
		ReentrantLock lock = (ReentrantLock) field.get(queue);
		final AtomicReference<Object> result = new AtomicReference<Object>();
		Thread taker = new Thread() {
			public void run() {
				try {
					result.set(queue.takeFirst());
				} catch (Exception e) {
					result.set(e);
				}
			}
		};
		taker.setDaemon(true);
		lock.lock();
		taker.start();
		while (!lock.hasQueuedThreads()) Thread.sleep(5);
		queue.destroy();
		lock.unlock();
		taker.join(2000);
		assertTrue("take: " + result.get(), result.get() instanceof IllegalStateException);
	}
}
