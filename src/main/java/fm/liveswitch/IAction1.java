/*
 * A callback that takes one argument and returns nothing.
 */
package fm.liveswitch;

public interface IAction1<T>
{
	void invoke(T arg);
}
