/*
 * Builds a list by appending at the tail and lets callers walk it one entity at a time or copy it
 * into an array. add, getFirst and toArray lock the list; getNext only follows a link.
 */
package valvadex.util;

/** A singly linked list walked with entity cursors: getFirst(), then getNext(e) until null. */
public class LinkedList<T> {
	private LinkedListEntity<T> first;
	private LinkedListEntity<T> last;
	private int size;

	public synchronized void add(T value) {
		LinkedListEntity<T> e = new LinkedListEntity<T>(value);
		// An empty list has no last entity, so the new one becomes both first and last.
		if (last == null)
			first = e;
		else
			last.next = e;
		last = e;
		size++;
	}

	public synchronized LinkedListEntity<T> getFirst() {
		return first;
	}

	public LinkedListEntity<T> getNext(LinkedListEntity<T> e) {
		return e.next;
	}

	public synchronized T[] toArray(T[] arr) {
		// Grows the array to exactly size when it is too short; a longer array keeps its slots
		// after the last element untouched.
		if (arr.length < size)
			arr = java.util.Arrays.copyOf(arr, size);
		int i = 0;
		for (LinkedListEntity<T> e = first; e != null; e = e.next) {
			arr[i++] = e.value;
		}
		return arr;
	}

	public static class LinkedListEntity<T> {
		public T value;
		LinkedListEntity<T> next;

		LinkedListEntity(T value) {
			this.value = value;
		}
	}
}
