/*
 * Returns a list's size through a static helper.
 */
package fm.liveswitch;

import java.util.List;

public class ArrayListExtensions
{
	public static int getCount(List<?> list)
	{
		return list.size();
	}
}
