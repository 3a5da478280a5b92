package valvadex.util;

import java.util.ArrayDeque;

/** Two bounded FIFO lanes sharing one get(); lane 1 is served before lane 2. */
public class RequestDoubleQueue<V> {
	private final ArrayDeque<V> queue1 = new ArrayDeque<V>();
	private final ArrayDeque<V> queue2 = new ArrayDeque<V>();
	private int capacity1;
	private int capacity2;

	public RequestDoubleQueue(int capacity1, int capacity2) {
		setCapacity(capacity1, capacity2);
	}

	public synchronized boolean put1(V v) {
		return add(queue1, capacity1, v);
	}

	public synchronized boolean put2(V v) {
		return add(queue2, capacity2, v);
	}

	private boolean add(ArrayDeque<V> q, int capacity, V v) {
		// A full lane refuses the item instead of blocking.
		if (q.size() >= capacity)
			return false;
		q.add(v);
		// notifyAll wakes every waiting getter, not only one.
		notifyAll();
		return true;
	}

	/** Waits until either lane has an item. */
	public synchronized V get() {
		while (queue1.isEmpty() && queue2.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		// Lane 1 always wins, so a steady lane 1 can keep lane 2 items waiting.
		return queue1.isEmpty() ? queue2.poll() : queue1.poll();
	}

	/** Changes both bounds; items already queued are kept. */
	public synchronized void setCapacity(int capacity1, int capacity2) {
		this.capacity1 = capacity1;
		this.capacity2 = capacity2;
	}
}
