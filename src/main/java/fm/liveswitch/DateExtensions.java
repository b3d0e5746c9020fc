/*
 * Returns the current instant; a Date holds no time zone.
 */
package fm.liveswitch;

import java.util.Date;

public class DateExtensions
{
	public static Date getUtcNow()
	{
		return new Date();
	}
}
