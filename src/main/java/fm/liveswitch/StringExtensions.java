package fm.liveswitch;

public class StringExtensions
{
	/**
	 * Replaces each {0}, {1}, ... in the format with the argument at that index.
	 */
	public static String format(String format, Object... args)
	{
		String result = format;
		for (int i = 0; i < args.length; i++)
		{
			result = result.replace("{" + i + "}", String.valueOf(args[i]));
		}
		return result;
	}

	public static String concat(String... values)
	{
		StringBuilder builder = new StringBuilder();
		for (String value : values)
		{
			if (value != null)
			{
				builder.append(value);
			}
		}
		return builder.toString();
	}
}
