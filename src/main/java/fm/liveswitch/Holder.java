package fm.liveswitch;

/**
 * An out-parameter of the try- methods.
 */
public class Holder<T>
{
	private T _value;

	public T getValue()
	{
		return _value;
	}

	public void setValue(T value)
	{
		_value = value;
	}

	public Holder(T value)
	{
		setValue(value);
	}
}
