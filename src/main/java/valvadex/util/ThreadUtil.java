/*
 * Thread helpers: a sleep wrapper, class names without their package, a fixed-size pool of named
 * threads, and MapValue snapshots of live threads. The snapshots are read afresh from the JVM's
 * ThreadMXBean on each call.
 */
package valvadex.util;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import valvadex.lang.value.ListValue;
import valvadex.lang.value.MapValue;

public class ThreadUtil {
	public static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
		}
	}

	/** The class name without its package. */
	public static String getName(Class<?> c) {
		String name = c.getName();
		// lastIndexOf returns -1 for a class with no package, so +1 keeps the whole name; a nested
		// class keeps its Outer$Inner form.
		return name.substring(name.lastIndexOf('.') + 1);
	}

	public static String getName(Thread t) {
		return getName(t.getClass());
	}

	/** A fixed pool of count threads named name-N, over an unbounded queue. */
	public static ThreadPoolExecutor createExecutor(final String name, int count, long keepAliveMs,
			final boolean daemon) {
		ThreadFactory factory = new ThreadFactory() {
			private final AtomicInteger seq = new AtomicInteger();

			public Thread newThread(Runnable r) {
				// Threads are numbered from 1 in creation order, e.g. worker-1, worker-2; the
				// counter belongs to this factory, so each new pool starts again at 1.
				Thread t = new Thread(r, name + "-" + seq.incrementAndGet());
				t.setDaemon(daemon);
				return t;
			}
		};
		// Core and maximum are both count and the queue is unbounded, so extra tasks wait in the
		// queue instead of adding threads.
		return new ThreadPoolExecutor(count, count, keepAliveMs, TimeUnit.MILLISECONDS,
				new LinkedBlockingQueue<Runnable>(), factory);
	}

	/** Parallel lists id, name, stat and cpu (ms), one row per live thread. */
	public static MapValue getThreadList() {
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		MapValue m = new MapValue();
		ListValue id = m.newList("id");
		ListValue name = m.newList("name");
		ListValue stat = m.newList("stat");
		ListValue cpu = m.newList("cpu");
		// getThreadInfo gives null for a thread that ended after its id was listed; skipping it
		// keeps the four lists the same length, one row per thread.
		for (ThreadInfo info : mx.getThreadInfo(mx.getAllThreadIds())) {
			if (info == null)
				continue;
			id.add(info.getThreadId());
			name.add(info.getThreadName());
			stat.add(info.getThreadState().toString());
			// CPU time comes in nanoseconds and is cut to whole milliseconds; an unsupported or
			// disabled measurement yields -1, which integer division turns into 0.
			cpu.add(mx.getThreadCpuTime(info.getThreadId()) / 1000000L);
		}
		return m;
	}

	/** Details and stack trace of one thread; empty when it is gone. */
	public static MapValue getThreadDetail(long threadId) {
		ThreadMXBean mx = ManagementFactory.getThreadMXBean();
		MapValue m = new MapValue();
		// Integer.MAX_VALUE as the depth asks for the full stack.
		ThreadInfo info = mx.getThreadInfo(threadId, Integer.MAX_VALUE);
		if (info == null)
			return m;
		m.put("Thread Id", info.getThreadId());
		m.put("Thread Name", info.getThreadName());
		m.put("State", info.getThreadState().toString());
		m.put("Thread CPU Time", mx.getThreadCpuTime(threadId) / 1000000L);
		m.put("Blocked Count", info.getBlockedCount());
		m.put("Waited Count", info.getWaitedCount());
		m.put("Lock Name", info.getLockName());
		m.put("Lock Owner Id", info.getLockOwnerId());
		m.put("Lock Owner Name", info.getLockOwnerName());
		StringBuilder sb = new StringBuilder();
		for (StackTraceElement e : info.getStackTrace()) {
			sb.append(e).append('\n');
		}
		m.put("Stack Trace", sb.toString());
		return m;
	}
}
