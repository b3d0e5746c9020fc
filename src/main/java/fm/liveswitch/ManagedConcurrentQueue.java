/*
 * Wraps a ConcurrentLinkedQueue, which refuses null items, so tryDequeue's false means the queue
 * was empty.
 */
package fm.liveswitch;

import java.util.concurrent.ConcurrentLinkedQueue;

/**
 * A thread-safe first-in, first-out queue.
 */
public class ManagedConcurrentQueue<T>
{
	private ConcurrentLinkedQueue<T> __queue = new ConcurrentLinkedQueue<T>();

	public void enqueue(T item)
	{
		__queue.add(item);
	}

	public boolean tryDequeue(Holder<T> item)
	{
		T value = __queue.poll();
		item.setValue(value);
		return value != null;
	}

	public int getCount()
	{
		return __queue.size();
	}
}
