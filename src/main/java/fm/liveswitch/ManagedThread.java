/*
 * Two static single-thread executors run on daemon threads named ManagedThread, so neither keeps
 * the JVM alive. dispatch runs actions one at a time in submission order. delay resolves a promise
 * with null after the given milliseconds on a separate scheduler, so a long dispatched action does
 * not hold a timer back.
 */
package fm.liveswitch;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

/**
 * Runs actions on a pool thread, in the order they were dispatched, or resolves a future after a
 * delay.
 */
public class ManagedThread
{
	private static ThreadFactory __daemons = runnable ->
	{
		Thread thread = new Thread(runnable, "ManagedThread");
		thread.setDaemon(true);
		return thread;
	};
	private static ExecutorService __dispatcher = Executors.newSingleThreadExecutor(__daemons);
	private static ScheduledExecutorService __pool = Executors.newSingleThreadScheduledExecutor(__daemons);

	public static void dispatch(IAction0 action)
	{
		__dispatcher.execute(() -> action.invoke());
	}

	public static Future<Object> delay(long milliseconds)
	{
		Promise<Object> promise = new Promise<Object>();
		__pool.schedule(() -> promise.resolve(null), milliseconds, TimeUnit.MILLISECONDS);
		return promise;
	}
}
