/*
 * Settled state is guarded by the instance lock, while callbacks run outside it, so a callback may
 * call then or settle. An exception from a callback is logged and swallowed, so the remaining
 * callbacks still run. then and fail return this same future, so chaining never transforms the
 * result. Only subclasses settle it, through settle.
 */
package fm.liveswitch;

import java.util.ArrayList;

/**
 * A result that arrives later: callbacks attached before it settles run when it settles, callbacks
 * attached after it settled run at once.
 */
public abstract class Future<T>
{
	private static ILog __log = Log.getLogger(Future.class);

	private boolean __settled;
	private boolean __resolved;
	private T __result;
	private Exception __exception;
	private ArrayList<IAction1<T>> __resolveActions = new ArrayList<IAction1<T>>();
	private ArrayList<IAction1<Exception>> __rejectActions = new ArrayList<IAction1<Exception>>();

	public Future<T> then(IAction1<T> resolveAction)
	{
		return then(resolveAction, null);
	}

	public Future<T> then(IAction1<T> resolveAction, IAction1<Exception> rejectAction)
	{
		synchronized (this)
		{
			if (!__settled)
			{
				if (resolveAction != null)
				{
					__resolveActions.add(resolveAction);
				}
				if (rejectAction != null)
				{
					__rejectActions.add(rejectAction);
				}
				return this;
			}
		}
		// Once settled, only the callback matching the outcome runs, on the caller's thread; the
		// other is dropped.
		if (__resolved)
		{
			run(resolveAction, __result);
		}
		else
		{
			run(rejectAction, __exception);
		}
		return this;
	}

	public Future<T> fail(IAction1<Exception> rejectAction)
	{
		return then(null, rejectAction);
	}

	/**
	 * Settles this future once; later calls change nothing and return false.
	 */
	protected boolean settle(boolean resolved, T result, Exception exception)
	{
		synchronized (this)
		{
			if (__settled)
			{
				return false;
			}
			__settled = true;
			__resolved = resolved;
			__result = result;
			__exception = exception;
		}
		// The lock is released before this point, so a then call made after settled is true runs
		// its callback itself and is never added to these lists.
		if (resolved)
		{
			for (IAction1<T> action : __resolveActions)
			{
				run(action, result);
			}
		}
		else
		{
			for (IAction1<Exception> action : __rejectActions)
			{
				run(action, exception);
			}
		}
		// Cleared so the callbacks that ran are no longer held.
		__resolveActions.clear();
		__rejectActions.clear();
		return true;
	}

	private static <TArg> void run(IAction1<TArg> action, TArg arg)
	{
		if (action != null)
		{
			try
			{
				action.invoke(arg);
			}
			catch (Exception ex)
			{
				__log.error("Exception in a future's callback.", ex);
			}
		}
	}
}
