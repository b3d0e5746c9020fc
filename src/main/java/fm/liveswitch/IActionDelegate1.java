package fm.liveswitch;

/**
 * An action with an id: a handler is removed by id, so a new delegate with the same id removes the registered one.
 */
public interface IActionDelegate1<T> extends IAction1<T>
{
	String getId();
}
