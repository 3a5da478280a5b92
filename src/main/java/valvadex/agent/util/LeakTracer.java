/*
 * Collects `LeakableObject`s ten per tracer. When a tracer is garbage-collected, `finalize` hands
 * the error of each object still registered to `AsyncRunner`; objects already closed have cleared
 * their slot.
 */
package valvadex.agent.util;

public class LeakTracer {
	private static final int MAX_BUCKET = 10;
	private int pos = 0;
	public LeakableObject[] bucket = new LeakableObject[MAX_BUCKET];

	@Override
	protected void finalize() throws Throwable {
		for (int i = 0; i < MAX_BUCKET; i++) {
			if (this.bucket[i] != null) {
				AsyncRunner.getInstance().add(this.bucket[i].error);
			}
		}
	}

	private static LeakTracer trace = new LeakTracer();

	/**
	 * After the tenth add a fresh tracer takes over. The full one stays reachable only through its
	 * objects' `parent` fields, so it is finalized once they are all unreachable.
	 */
	public static synchronized void add(LeakableObject obj) {
		trace.bucket[trace.pos] = obj;
		obj.parent = trace;
		obj.pidx = trace.pos;
		trace.pos++;
		if (trace.pos >= MAX_BUCKET) {
			trace = new LeakTracer();
		}
	}
}
