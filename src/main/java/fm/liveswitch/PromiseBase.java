/*
 * Adds a combinator to Future that joins several promises into one.
 */
package fm.liveswitch;

import java.util.concurrent.atomic.AtomicInteger;

public abstract class PromiseBase<T> extends Future<T>
{
	/**
	 * Resolves when all the promises resolve, rejects when one rejects.
	 */
	public static Future<Object> all(Promise<?>[] promises)
	{
		Promise<Object> promise = new Promise<Object>();
		// The counter starts at the number of promises, and the promise that brings it to zero
		// resolves the result.
		AtomicInteger remaining = new AtomicInteger(promises.length);
		if (promises.length == 0)
		{
			// With no promises, no callback would ever fire, so the result resolves at once.
			promise.resolve(null);
		}
		for (Promise<?> item : promises)
		{
			item.then(o ->
			{
				if (remaining.decrementAndGet() == 0)
				{
					promise.resolve(null);
				}
			}, ex -> promise.reject(ex));
		}
		return promise;
	}
}
