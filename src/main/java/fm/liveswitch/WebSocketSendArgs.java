package fm.liveswitch;

/**
 * A message to send: text, or binary when a binary message is set.
 */
public class WebSocketSendArgs
{
	private String _textMessage;
	private byte[] _binaryMessage;

	public String getTextMessage() { return _textMessage; }
	public void setTextMessage(String value) { _textMessage = value; }
	public byte[] getBinaryMessage() { return _binaryMessage; }
	public void setBinaryMessage(byte[] value) { _binaryMessage = value; }
}
