/*
 * Generates ids from random UUIDs, as 32 hex characters without dashes.
 */
package fm.liveswitch;

import java.util.UUID;

public class Utility
{
	public static String generateId()
	{
		return UUID.randomUUID().toString().replace("-", "");
	}
}
