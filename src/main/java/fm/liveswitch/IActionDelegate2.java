package fm.liveswitch;

/**
 * An action with an id: a handler is removed by id, so a new delegate with the same id removes the registered one.
 */
public interface IActionDelegate2<T1, T2> extends IAction2<T1, T2>
{
	String getId();
}
