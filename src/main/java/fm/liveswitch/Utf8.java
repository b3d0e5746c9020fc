/*
 * Encodes strings to UTF-8 bytes and decodes a data buffer's bytes as UTF-8.
 */
package fm.liveswitch;

import java.nio.charset.StandardCharsets;

public class Utf8
{
	public static byte[] encode(String value)
	{
		return value.getBytes(StandardCharsets.UTF_8);
	}

	public static String decode(DataBuffer buffer)
	{
		// Malformed byte sequences become replacement characters rather than throwing.
		return new String(buffer.toBytes(), StandardCharsets.UTF_8);
	}
}
