package fm.liveswitch;

class WssServiceOpenArgs {
	/**
	 *  Gets or sets the gateway request message.
	 */
	private Message _gatewayRequestMessage;

	public Message getGatewayRequestMessage() {
		return _gatewayRequestMessage;
	}

	public void setGatewayRequestMessage(Message value) {
		_gatewayRequestMessage = value;
	}

	/**
	 *  Gets or sets the timeout to wait for a Web Socket media server.
	 */
	private int _noWebSocketMediaServerTimeout;

	public int getNoWebSocketMediaServerTimeout() {
		return _noWebSocketMediaServerTimeout;
	}

	public void setNoWebSocketMediaServerTimeout(int value) {
		_noWebSocketMediaServerTimeout = value;
	}

	private Promise<Message> _promise;

	public Promise<Message> getPromise() {
		return _promise;
	}

	public void setPromise(Promise<Message> value) {
		_promise = value;
	}

	/**
	 *  Gets or sets the raise no web socket media servers available.
	 */
	private IAction1<NoWebSocketMediaServersAvailableEventArgs> _raiseNoWebSocketMediaServersAvailable;

	public IAction1<NoWebSocketMediaServersAvailableEventArgs> getRaiseNoWebSocketMediaServersAvailable() {
		return _raiseNoWebSocketMediaServersAvailable;
	}

	public void setRaiseNoWebSocketMediaServersAvailable(IAction1<NoWebSocketMediaServersAvailableEventArgs> value) {
		_raiseNoWebSocketMediaServersAvailable = value;
	}

	/**
	 *  Gets or sets the requesting connection ID.
	 */
	private String _requestingConnectionId;

	public String getRequestingConnectionId() {
		return _requestingConnectionId;
	}

	public void setRequestingConnectionId(String value) {
		_requestingConnectionId = value;
	}

	private IFunction1<Message, Future<Message>> _sendToGateway;

	public IFunction1<Message, Future<Message>> getSendToGateway() {
		return _sendToGateway;
	}

	/**
	 *  Gets or sets the function to send a message to the gateway.
	 */
	public void setSendToGateway(IFunction1<Message, Future<Message>> value) {
		_sendToGateway = value;
	}

	/**
	 *  Gets or sets the WMS access token.
	 */
	private String _wmsAccessToken;

	public String getWmsAccessToken() {
		return _wmsAccessToken;
	}

	public void setWmsAccessToken(String value) {
		_wmsAccessToken = value;
	}

	/**
	 *  Gets or sets the WMS request message.
	 */
	private Message _wmsRequestMessage;

	public Message getWmsRequestMessage() {
		return _wmsRequestMessage;
	}

	public void setWmsRequestMessage(Message value) {
		_wmsRequestMessage = value;
	}

	/**
	 *  Gets or sets the WMS URL.
	 */
	private String _wmsUrl;

	public String getWmsUrl() {
		return _wmsUrl;
	}

	public void setWmsUrl(String value) {
		_wmsUrl = value;
	}

	public WssServiceOpenArgs() {
	}
}
