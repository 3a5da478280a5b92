package valvadex.util;

import java.util.ArrayDeque;

/** A bounded FIFO queue: put refuses when full, get waits for an item. */
public class RequestQueue<V> {
	private final ArrayDeque<V> queue = new ArrayDeque<V>();
	private int capacity;

	public RequestQueue(int capacity) {
		this.capacity = capacity;
	}

	/** Adds the item unless the queue is full; never blocks. */
	public synchronized boolean put(V v) {
		if (queue.size() >= capacity)
			return false;
		queue.add(v);
		notifyAll();
		return true;
	}

	/** Waits until an item is there. */
	public synchronized V get() {
		// A loop, not an if, because another getter may take the item first after notifyAll.
		while (queue.isEmpty()) {
			try {
				wait();
			} catch (InterruptedException e) {
			}
		}
		return queue.poll();
	}

	/** Waits up to timeout ms; null when the queue stays empty. */
	public synchronized V get(long timeout) {
		long end = System.currentTimeMillis() + timeout;
		long left;
		// The remaining wait is recomputed from the deadline, since wait() can return early.
		while (queue.isEmpty() && (left = end - System.currentTimeMillis()) > 0) {
			try {
				wait(left);
			} catch (InterruptedException e) {
				// An interrupt ends the wait, returning whatever is queued, possibly null.
				break;
			}
		}
		return queue.poll();
	}

	public synchronized int size() {
		return queue.size();
	}

	public synchronized int getCapacity() {
		return capacity;
	}

	/** Changes the bound; items already queued are kept, even past a smaller bound. */
	public synchronized void setCapacity(int capacity) {
		this.capacity = capacity;
	}
}
