/*
 * Null-safe equality, plus lookups of id-carrying delegates in handler lists. Each find returns
 * the first action in list order that implements the matching delegate interface with an equal id,
 * where a null id matches a null id. It returns null when none matches, and plain actions without
 * an id never match.
 */
package fm.liveswitch;

import java.util.List;

public class Global
{
	public static boolean equals(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}

	public static IAction0 findIActionDelegate0WithId(List<IAction0> list, String id)
	{
		for (IAction0 action : list)
		{
			if (action instanceof IActionDelegate0 && equals(((IActionDelegate0)action).getId(), id))
			{
				return action;
			}
		}
		return null;
	}

	public static <T> IAction1<T> findIActionDelegate1WithId(List<IAction1<T>> list, String id)
	{
		for (IAction1<T> action : list)
		{
			if (action instanceof IActionDelegate1 && equals(((IActionDelegate1<T>)action).getId(), id))
			{
				return action;
			}
		}
		return null;
	}

	public static <T1, T2> IAction2<T1, T2> findIActionDelegate2WithId(List<IAction2<T1, T2>> list, String id)
	{
		for (IAction2<T1, T2> action : list)
		{
			if (action instanceof IActionDelegate2 && equals(((IActionDelegate2<T1, T2>)action).getId(), id))
			{
				return action;
			}
		}
		return null;
	}
}
