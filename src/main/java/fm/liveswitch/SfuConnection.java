/*
 * Runs one SFU connection on one of two paths, chosen at construction. On the WebSocket path, the
 * gateway is asked for a WebSocket Media Server, and a WssWebSocketConnection is built from its
 * URL and token. On the WebRTC path, a Connection is built and negotiated by sending an offer
 * message through the send function and applying the answer. update, close and getState each read
 * the connection fields once and then act on whichever path exists. Disabling a stream saves its
 * direction in a map, so enabling it later restores that direction.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

/**
 * A connection to an SFU. Its media goes over WebRTC, or over a WebSocket to the WebSocket Media
 * Server that the gateway assigns.
 */
public abstract class SfuConnection
{
	/**
	 * Passed unchanged to the RenegotiationManager.
	 */
	private Object __sharedLock;
	/**
	 * A UUID without dashes, so 32 hex characters. It serves as the requesting connection id and
	 * as the WebSocket connection's id.
	 */
	private String _id = Utility.generateId();
	private String _applicationId;
	private String _channelId;
	private String _userId;
	private String _deviceId;
	private String _clientId;
	private String _mediaId;
	private String _tag;
	private String _layoutZone;
	private NullableInteger _layoutPriority = new NullableInteger();
	/**
	 * Handed to the WebSocket service request when connecting.
	 */
	private int _noWebSocketMediaServerTimeout = 30000;
	/**
	 * Sends a message to the gateway and gives a future of its reply. It carries both the offers
	 * and the WebSocket service request.
	 */
	private IFunction1<Message, Future<Message>> __send;
	private AudioStream __audioStream;
	private VideoStream __videoStream;
	private DataStream __dataStream;
	private boolean __useWebSocketsForMedia;
	/**
	 * Set only on the WebSocket path. Readers copy it to a local so a null check and the use that
	 * follows see the same object.
	 */
	private volatile WssWebSocketConnection __webSocketConnection;
	private volatile Connection __connection;
	/**
	 * Exists only after a WebRTC connect. update and close test it to pick the WebRTC branch.
	 */
	private RenegotiationManager __renegotiationManager;
	/**
	 * Maps a disabled stream to the direction it had before it was disabled.
	 */
	private ConcurrentHashMap<MediaStream<?>, StreamDirection> __enabledDirections = new ConcurrentHashMap<MediaStream<?>, StreamDirection>();
	/**
	 * Handlers are raised over a snapshot, so adding or removing one during a raise does not
	 * disturb the loop.
	 */
	private CopyOnWriteArrayList<IAction1<NoWebSocketMediaServersAvailableEventArgs>> __onNoWebSocketMediaServersAvailable = new CopyOnWriteArrayList<IAction1<NoWebSocketMediaServersAvailableEventArgs>>();

	protected abstract Message doCreateOfferMessage(SessionDescription offer);

	protected abstract Message doCreateUseWebSocketServiceMessage();

	/**
	 * Gets whether this connection may request the local direction (an SDP word).
	 */
	protected abstract boolean isMediaDirectionAllowed(String direction);

	public String getId() { return _id; }
	public String getApplicationId() { return _applicationId; }
	public String getChannelId() { return _channelId; }
	public String getUserId() { return _userId; }
	public String getDeviceId() { return _deviceId; }
	public String getClientId() { return _clientId; }
	public String getMediaId() { return _mediaId; }
	public String getTag() { return _tag; }
	public void setTag(String value) { _tag = value; }
	public String getLayoutZone() { return _layoutZone; }
	public void setLayoutZone(String value) { _layoutZone = value; }
	public NullableInteger getLayoutPriority() { return _layoutPriority; }
	public void setLayoutPriority(NullableInteger value) { _layoutPriority = value; }
	public boolean getHasAudio() { return __audioStream != null; }
	public boolean getHasVideo() { return __videoStream != null; }

	/**
	 * Gets or sets how many milliseconds the gateway is asked again while it has no WebSocket Media Server.
	 */
	public int getNoWebSocketMediaServerTimeout() { return _noWebSocketMediaServerTimeout; }
	public void setNoWebSocketMediaServerTimeout(int value) { _noWebSocketMediaServerTimeout = value; }

	public void addOnNoWebSocketMediaServersAvailable(IAction1<NoWebSocketMediaServersAvailableEventArgs> value)
	{
		if (value != null)
		{
			__onNoWebSocketMediaServersAvailable.add(value);
		}
	}

	public void removeOnNoWebSocketMediaServersAvailable(IAction1<NoWebSocketMediaServersAvailableEventArgs> value)
	{
		// A delegate is matched by its id, so a new delegate object with the same id removes the
		// registered one.
		__onNoWebSocketMediaServersAvailable.remove(value instanceof IActionDelegate1 ? Global.findIActionDelegate1WithId(__onNoWebSocketMediaServersAvailable, ((IActionDelegate1<NoWebSocketMediaServersAvailableEventArgs>)value).getId()) : value);
	}

	/**
	 * Gets the connection's audio and video streams with their local directions.
	 */
	public ConnectionInfo getInfo()
	{
		ConnectionInfo info = new ConnectionInfo();
		if (__audioStream != null)
		{
			// Only the direction is filled in, so each stream info keeps an unassigned WebSocket
			// id and no send formats.
			info.setAudioStream(new MediaStreamInfo(StreamDirectionHelper.directionToString(__audioStream.getLocalDirection())));
		}
		if (__videoStream != null)
		{
			info.setVideoStream(new MediaStreamInfo(StreamDirectionHelper.directionToString(__videoStream.getLocalDirection())));
		}
		return info;
	}

	public ConnectionState getState()
	{
		WssWebSocketConnection webSocketConnection = __webSocketConnection;
		Connection connection = __connection;
		// The WebSocket connection wins if both exist. Before connect, neither exists and the
		// state is New.
		return webSocketConnection != null ? webSocketConnection.getState() : (connection != null ? connection.getState() : ConnectionState.New);
	}

	private Stream[] getStreams()
	{
		ArrayList<Stream> streams = new ArrayList<Stream>();
		// Streams are listed as audio, video, data, and null ones are skipped.
		for (Stream stream : new Stream[] { __audioStream, __videoStream, __dataStream })
		{
			if (stream != null)
			{
				streams.add(stream);
			}
		}
		return streams.toArray(new Stream[0]);
	}

	/**
	 * Gets the local direction a stream asks for: inactive when disabled, else its local direction
	 * (the one it had before it was disabled, if it was).
	 */
	private StreamDirection getRequestedDirection(MediaStream<?> stream, boolean disabled)
	{
		StreamDirection enabledDirection = __enabledDirections.get(stream);
		if (disabled)
		{
			return StreamDirection.Inactive;
		}
		// An Inactive stream with a saved direction asks for the saved one. For example, video at
		// SendReceive that is disabled is saved as SendReceive and set to Inactive; when enabled,
		// it asks for SendReceive again. An Inactive stream with nothing saved stays Inactive.
		return stream.getLocalDirection() == StreamDirection.Inactive && enabledDirection != null ? enabledDirection : stream.getLocalDirection();
	}

	private boolean isDirectionAllowed(MediaStream<?> stream, boolean disabled)
	{
		// A missing stream counts as allowed, so a connection without video passes the video
		// check.
		return stream == null || isMediaDirectionAllowed(StreamDirectionHelper.directionToString(getRequestedDirection(stream, disabled)));
	}

	private void applyConfig(MediaStream<?> stream, boolean muted, boolean disabled)
	{
		if (stream != null)
		{
			stream.setInputMuted(muted);
			// The direction is saved before it is overwritten with Inactive, or it would be lost.
			// An already Inactive stream is not saved, so a second disable keeps the first saved
			// direction.
			if (disabled && stream.getLocalDirection() != StreamDirection.Inactive)
			{
				__enabledDirections.put(stream, stream.getLocalDirection());
			}
			stream.setLocalDirection(getRequestedDirection(stream, disabled));
		}
	}

	private void applyConfig(ConnectionConfig config)
	{
		applyConfig(__audioStream, config.getLocalAudioMuted(), config.getLocalAudioDisabled());
		applyConfig(__videoStream, config.getLocalVideoMuted(), config.getLocalVideoDisabled());
	}

	/**
	 * Connects; the future resolves once the connection is Connected.
	 */
	public Future<Object> connect()
	{
		Promise<Object> promise = new Promise<Object>();
		// Checked with disabled false, so a stream that is Inactive only because it was disabled
		// is judged by its saved direction.
		if (!isDirectionAllowed(__audioStream, false) || !isDirectionAllowed(__videoStream, false))
		{
			promise.reject(new Exception("A requested local stream direction is not allowed on this connection."));
		}
		else if (__useWebSocketsForMedia)
		{
			connectWebSocket(promise);
		}
		else
		{
			connectWebRtc(promise);
		}
		return promise;
	}

	private void connectWebSocket(final Promise<Object> promise)
	{
		final WssServiceOpenArgs args = new WssServiceOpenArgs();
		args.setGatewayRequestMessage(doCreateUseWebSocketServiceMessage());
		args.setSendToGateway(__send);
		args.setRequestingConnectionId(getId());
		args.setNoWebSocketMediaServerTimeout(getNoWebSocketMediaServerTimeout());
		// Passes the no-server event through to this connection's handlers.
		args.setRaiseNoWebSocketMediaServersAvailable(e ->
		{
			for (IAction1<NoWebSocketMediaServersAvailableEventArgs> action : __onNoWebSocketMediaServersAvailable)
			{
				action.invoke(e);
			}
		});
		// The gateway's reply carries the WebSocket Media Server's URL and access token. A failed
		// request rejects the connect promise.
		WssServiceConnection.sendUseWebSocketService(args).then(message ->
		{
			args.setWmsUrl(message.getWebSocketUrl());
			args.setWmsAccessToken(message.getWebSocketAccessToken());
			args.setWmsRequestMessage(message);
			// Remote media comes from the video stream, falling back to the audio stream.
			RemoteMedia remoteMedia = __videoStream != null ? __videoStream.getRemoteMedia() : (__audioStream != null ? __audioStream.getRemoteMedia() : null);
			WssWebSocketConnection connection = new WssWebSocketConnection(getId(), __audioStream == null ? null : __audioStream.getLocalMedia(), __videoStream == null ? null : __videoStream.getLocalMedia(), remoteMedia, getStreams());
			// The handler is added before addToWebSocketConnection starts the connection, so a
			// state change raised during that call still settles the promise.
			connection.addOnStateChange(c ->
			{
				if (c.getState() == ConnectionState.Connected)
				{
					promise.resolve(null);
				}
				else if (c.getState() == ConnectionState.Failed || c.getState() == ConnectionState.Closed)
				{
					// Without an error the reason is the state, for example "The connection ended
					// Closed."
					promise.reject(new Exception(c.getError() == null ? StringExtensions.concat("The connection ended ", c.getState().toString(), ".") : c.getError().getDescription()));
				}
			});
			// Stored before the connection starts, so getState, update and close already use the
			// WebSocket path while it connects.
			__webSocketConnection = connection;
			connection.addToWebSocketConnection(args);
		}, ex -> promise.reject(ex));
	}

	private void connectWebRtc(Promise<Object> promise)
	{
		final Connection connection = new Connection(getStreams());
		// Stored before negotiating because negotiate reads the field.
		__connection = connection;
		// The manager runs a renegotiation only while the connection is Connected and its
		// signalling is Stable.
		__renegotiationManager = new RenegotiationManager(__sharedLock, connection, () -> connection.getState() == ConnectionState.Connected && connection.getSignallingState() == SignallingState.Stable);
		// The handler has a fixed id so it can be identified among delegates.
		__renegotiationManager.addOnReadyToRenegotiate(new IActionDelegate2<Promise<Object>, ConnectionConfig>()
		{
			public String getId()
			{
				return "fm.liveswitch.SfuConnection.renegotiate";
			}

			public void invoke(Promise<Object> fulfillmentPromise, ConnectionConfig config)
			{
				renegotiate(fulfillmentPromise, config);
			}
		});
		negotiate(promise);
	}

	/**
	 * Sends an offer to the gateway and applies its answer.
	 */
	private void negotiate(final Promise<Object> promise)
	{
		final Connection connection = __connection;
		// The steps run in order: create the offer, set it as the local description, send the
		// subclass's offer message, then apply the answer. A send failure rejects the promise.
		connection.createOffer().then(offer -> connection.setLocalDescription(offer).then(o -> __send.invoke(doCreateOfferMessage(offer)).then(answer ->
		{
			// A missing reply or payload rejects the promise, because there is no answer to apply.
			if (answer == null || answer.getPayload() == null)
			{
				promise.reject(new Exception("The gateway sent no answer to the offer."));
				return;
			}
			connection.setRemoteDescription(SessionDescription.fromJson(answer.getPayload())).then(d -> promise.resolve(null), ex -> promise.reject(ex));
		}, ex -> promise.reject(ex))));
	}

	private void renegotiate(final Promise<Object> promise, ConnectionConfig config)
	{
		// The config is applied before negotiating, so the new offer carries the new directions.
		applyConfig(config);
		Promise<Object> negotiated = new Promise<Object>();
		negotiated.then(o ->
		{
			// The manager is marked complete on success and on failure, so a failed negotiation
			// still frees it for the next renegotiation.
			__renegotiationManager.markRenegotiationComplete();
			promise.resolve(null);
		}, ex ->
		{
			__renegotiationManager.markRenegotiationComplete();
			promise.reject(ex);
		});
		negotiate(negotiated);
	}

	/**
	 * Applies the mute and disable settings; a disabled stream's direction becomes inactive.
	 */
	public Future<Object> update(final ConnectionConfig config)
	{
		final Promise<Object> promise = new Promise<Object>();
		// The connection is read once so the branch tests below and the call they lead to use the
		// same object.
		WssWebSocketConnection webSocketConnection = __webSocketConnection;
		// Over WebSockets the streamer sets the streams' directions to their capabilities, and an update changes only mute and disable.
		if (webSocketConnection == null && (!isDirectionAllowed(__audioStream, config.getLocalAudioDisabled()) || !isDirectionAllowed(__videoStream, config.getLocalVideoDisabled())))
		{
			promise.reject(new Exception("A requested local stream direction is not allowed on this connection."));
		}
		else if (webSocketConnection != null)
		{
			Promise<Object> updated = new Promise<Object>();
			// On the WebSocket path the config is applied to the streams only after the WebSocket
			// connection accepts the update.
			updated.then(o ->
			{
				applyConfig(config);
				promise.resolve(null);
			}, ex -> promise.reject(ex));
			webSocketConnection.updateWebSocketConnection(config, updated);
		}
		else if (__renegotiationManager != null)
		{
			// On the WebRTC path the manager calls renegotiate when it is ready, which applies the
			// config and then negotiates.
			__renegotiationManager.push(promise, config);
		}
		else
		{
			// Reached before connect, or on the WebSocket path before the server reply has created
			// the connection.
			promise.reject(new Exception("The connection is not connected."));
		}
		return promise;
	}

	/**
	 * Closes the connection; the future resolves once it is closed.
	 */
	public Future<Object> close()
	{
		final Promise<Object> promise = new Promise<Object>();
		WssWebSocketConnection webSocketConnection = __webSocketConnection;
		if (webSocketConnection != null)
		{
			// The handler is added before close, so a state change raised during close resolves
			// the promise. Failed also counts as closed.
			webSocketConnection.addOnStateChange(c ->
			{
				if (c.getState() == ConnectionState.Closed || c.getState() == ConnectionState.Failed)
				{
					promise.resolve(null);
				}
			});
			webSocketConnection.close();
			// Covers a connection that was already Closed or Failed, since no later state change
			// would resolve the promise then.
			if (webSocketConnection.getState() == ConnectionState.Closed || webSocketConnection.getState() == ConnectionState.Failed)
			{
				promise.resolve(null);
			}
			return promise;
		}
		if (__renegotiationManager != null)
		{
			// The manager is destroyed before the connection closes. The promise then resolves at
			// once, without waiting for a state change.
			__renegotiationManager.destroy();
			__connection.close();
		}
		// Without either connection, close resolves at once.
		promise.resolve(null);
		return promise;
	}

	/**
	 * Any of the three streams may be null; getHasAudio, getHasVideo and getStreams reflect which
	 * ones were given.
	 */
	SfuConnection(Object sharedLock, String applicationId, String channelId, String userId, String deviceId, String clientId, IFunction1<Message, Future<Message>> send, AudioStream audioStream, VideoStream videoStream, DataStream dataStream, String mediaId, boolean useWebSocketsForMedia)
	{
		__sharedLock = sharedLock;
		_applicationId = applicationId;
		_channelId = channelId;
		_userId = userId;
		_deviceId = deviceId;
		_clientId = clientId;
		__send = send;
		__audioStream = audioStream;
		__videoStream = videoStream;
		__dataStream = dataStream;
		_mediaId = mediaId;
		__useWebSocketsForMedia = useWebSocketsForMedia;
	}
}
