/*
 * A callback that takes no argument and returns nothing.
 */
package fm.liveswitch;

public interface IAction0
{
	void invoke();
}
