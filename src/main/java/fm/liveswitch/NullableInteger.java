/*
 * An int that may be absent, with a null boxed value marking absence.
 */
package fm.liveswitch;

public class NullableInteger
{
	private Integer __value;

	public boolean getHasValue()
	{
		return __value != null;
	}

	public int getValue()
	{
		// Unboxing throws a NullPointerException when there is no value, so check getHasValue
		// first.
		return __value;
	}

	public NullableInteger()
	{
	}

	public NullableInteger(int value)
	{
		__value = value;
	}
}
