/*
 * A callback that takes two arguments and returns nothing.
 */
package fm.liveswitch;

public interface IAction2<T1, T2>
{
	void invoke(T1 arg1, T2 arg2);
}
