/*
 * A function that takes one argument and returns a result.
 */
package fm.liveswitch;

public interface IFunction1<T, R>
{
	R invoke(T arg);
}
