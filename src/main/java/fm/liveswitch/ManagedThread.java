package fm.liveswitch;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

/**
 * Runs actions on pool threads, now or after a delay.
 */
public class ManagedThread
{
	private static ScheduledExecutorService __pool = Executors.newScheduledThreadPool(4, runnable ->
	{
		Thread thread = new Thread(runnable, "ManagedThread");
		thread.setDaemon(true);
		return thread;
	});

	public static void dispatch(IAction0 action)
	{
		__pool.execute(() -> action.invoke());
	}

	public static Future<Object> delay(long milliseconds)
	{
		Promise<Object> promise = new Promise<Object>();
		__pool.schedule(() -> promise.resolve(null), milliseconds, TimeUnit.MILLISECONDS);
		return promise;
	}
}
