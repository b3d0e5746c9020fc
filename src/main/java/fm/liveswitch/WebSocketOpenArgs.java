/*
 * Collects what WebSocket.open needs: handshake headers, a connect timeout in milliseconds and
 * four callbacks. open reads the headers and timeout once and runs the success or failure callback
 * when the handshake ends. The socket keeps this object to run the receive callback for each whole
 * message, and the stream failure callback when the connection ends without close having been
 * called. Any callback left null is skipped.
 */
package fm.liveswitch;

public class WebSocketOpenArgs
{
	private IAction1<WebSocketOpenSuccessArgs> _onSuccess;
	private IAction1<WebSocketOpenFailureArgs> _onFailure;
	private IAction1<WebSocketStreamFailureArgs> _onStreamFailure;
	private IAction1<WebSocketReceiveArgs> _onReceive;
	private ManagedConcurrentDictionary<String, String> _headers;
	private int _streamTimeout;
	private Object _sender;

	public IAction1<WebSocketOpenSuccessArgs> getOnSuccess() { return _onSuccess; }
	public void setOnSuccess(IAction1<WebSocketOpenSuccessArgs> value) { _onSuccess = value; }
	public IAction1<WebSocketOpenFailureArgs> getOnFailure() { return _onFailure; }
	public void setOnFailure(IAction1<WebSocketOpenFailureArgs> value) { _onFailure = value; }
	public IAction1<WebSocketStreamFailureArgs> getOnStreamFailure() { return _onStreamFailure; }
	public void setOnStreamFailure(IAction1<WebSocketStreamFailureArgs> value) { _onStreamFailure = value; }
	public IAction1<WebSocketReceiveArgs> getOnReceive() { return _onReceive; }
	public void setOnReceive(IAction1<WebSocketReceiveArgs> value) { _onReceive = value; }

	/**
	 * Gets or sets the headers sent with the handshake.
	 */
	public ManagedConcurrentDictionary<String, String> getHeaders() { return _headers; }
	/**
	 * Read once when open builds the handshake; a key whose value is null is left out.
	 */
	public void setHeaders(ManagedConcurrentDictionary<String, String> value) { _headers = value; }

	/**
	 * Gets or sets the milliseconds the open may take; zero waits without limit.
	 */
	public int getStreamTimeout() { return _streamTimeout; }
	/**
	 * Only a value above zero sets a connect timeout, so a negative value acts like zero.
	 */
	public void setStreamTimeout(int value) { _streamTimeout = value; }
	public Object getSender() { return _sender; }
	public void setSender(Object value) { _sender = value; }
}
