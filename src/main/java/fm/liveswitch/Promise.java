/*
 * A promise that is settled from outside: resolve and reject both pass to settle and return its
 * boolean result.
 */
package fm.liveswitch;

public class Promise<T> extends PromiseBase<T>
{
	public boolean resolve(T result)
	{
		return settle(true, result, null);
	}

	public boolean reject(Exception exception)
	{
		return settle(false, null, exception);
	}
}
