package fm.liveswitch;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.TimeUnit;

import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * Waits for futures and conditions in tests.
 */
final class TestSupport
{
	static <T> CompletableFuture<T> toCompletable(Future<T> future)
	{
		CompletableFuture<T> result = new CompletableFuture<T>();
		future.then(value -> result.complete(value), ex -> result.completeExceptionally(ex == null ? new Exception("rejected with null") : ex));
		return result;
	}

	/** Waits up to 15 s for the future to resolve and returns its value; fails on rejection. */
	static <T> T await(Future<T> future) throws Exception
	{
		return toCompletable(future).get(15, TimeUnit.SECONDS);
	}

	/** Waits up to 15 s for the future to reject and returns the exception (null when rejected with null). */
	static Exception awaitRejection(Future<?> future) throws Exception
	{
		try
		{
			toCompletable(future).get(15, TimeUnit.SECONDS);
		}
		catch (ExecutionException ex)
		{
			return "rejected with null".equals(ex.getCause().getMessage()) ? null : (Exception)ex.getCause();
		}
		throw new AssertionError("The future resolved.");
	}

	/** Polls the condition for up to 15 s and fails when it never holds. */
	static void waitFor(IFunction0<Boolean> condition) throws InterruptedException
	{
		for (int i = 0; i < 300 && !condition.invoke(); i++)
		{
			Thread.sleep(50);
		}
		assertTrue(condition.invoke(), "condition not reached in time");
	}
}
