package fm.liveswitch;

/**
 * Calls back once with its state after the time given to start.
 */
public class TimeoutTimer
{
	private IAction1<Object> __callback;
	private Object __state;

	public TimeoutTimer(IAction1<Object> callback, Object state)
	{
		__callback = callback;
		__state = state;
	}

	public void start(int timeout)
	{
		ManagedThread.delay(timeout).then(o -> __callback.invoke(__state));
	}
}
