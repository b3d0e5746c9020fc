/*
 * A function that takes no argument and returns a result.
 */
package fm.liveswitch;

public interface IFunction0<R>
{
	R invoke();
}
