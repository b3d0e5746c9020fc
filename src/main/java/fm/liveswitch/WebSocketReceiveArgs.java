package fm.liveswitch;

/**
 * A received message: text, or binary when the binary message is not null.
 */
public class WebSocketReceiveArgs
{
	private String _textMessage;
	private byte[] _binaryMessage;

	public String getTextMessage() { return _textMessage; }
	public byte[] getBinaryMessage() { return _binaryMessage; }

	public WebSocketReceiveArgs(String textMessage, byte[] binaryMessage)
	{
		_textMessage = textMessage;
		_binaryMessage = binaryMessage;
	}
}
