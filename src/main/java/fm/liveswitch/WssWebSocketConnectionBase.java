package fm.liveswitch;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Represents a WebSockets connection.
 */
abstract class WssWebSocketConnectionBase<TConnection extends WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel>, TStream extends StreamBase, 
	TAudioStream extends IAudioStream, TVideoStream extends IVideoStream, TDataStream extends IDataStream<TDataChannel>, TDataChannel extends IDataChannel<TDataChannel>> extends Dynamic implements IConnection<TConnection, TStream, TAudioStream, TVideoStream, TDataStream> {
	private ConnectionState __state;
	protected ArrayList<TAudioStream> __audioStreams;
	protected ArrayList<TVideoStream> __videoStreams;
	protected ArrayList<TDataStream> __dataStreams;
	private boolean __terminating;
	private WssManager __manager;

	/**
	 * Adds an <a href="http://tools.ietf.org/html/rfc5245" target="_blank" title="Latest Standards Track on rfc5245">ICE</a>
	 * server to the connection. Note that, for this connection, this
	 * method will throw an exception because this connection is not supported.
	 * @param iceServer The ICE server configuration.
	 */
	public void addIceServer(IceServer iceServer)
	{
		// Every WebRTC-only member of this class throws unconditionally, wrapping a plain
		// Exception in a RuntimeException. getMediaProtocol always reports WebSockets for this
		// class.
		throw new RuntimeException(new Exception("AddIceServer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Adds a set of <a href="http://tools.ietf.org/html/rfc5245" target="_blank" title="Latest Standards Track on rfc5245">ICE</a>
	 * servers to the connection. Note that, for this connection, this
	 * method will throw an exception because this connection is not supported.
	 * @param iceServers The ICE server configurations.
	 */
	public void addIceServers(IceServer[] iceServers)
	{
		throw new RuntimeException(new Exception("AddIceServers is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	private IAction2<String, String> _onExternalIdChange = null;

	/**
	 * Occurs when an external identifier property changes.
	 */
	public void addOnExternalIdChange(IAction2<String, String> value)
	{
		// A null handler is ignored and does not create the dispatcher.
		if (value != null)
		{
			if (_onExternalIdChange == null)
			{
				// The dispatcher is created with the first handler and cleared when the list
				// empties, so raising code only needs a null check. It iterates over a copy of the
				// list, so a handler may attach or detach handlers while it runs. Such changes
				// take effect from the next raise.
				_onExternalIdChange = new IAction2<String, String>()
				{
					public void invoke(String oldValue, String newValue)
					{
						ArrayList<IAction2<String, String>> invocations = new ArrayList<IAction2<String, String>>(__onExternalIdChange);
						for (IAction2<String, String> delegate : invocations)
						{
							delegate.invoke(oldValue, newValue);
						}
					}
				};
			}

			try
			{
				// Handlers are not deduplicated. Adding the same handler twice makes it run twice
				// per raise, and each remove takes out only one occurrence.
				__onExternalIdChange.add(value);
			}
			catch (Exception exIgnore)
			{
				Log.error("Could not attach event listener.", exIgnore);
			}
		}
	}

	private List<IAction2<String, String>> __onExternalIdChange = new ArrayList<IAction2<String, String>>();

	private IAction1<TConnection> _onGatheringStateChange = null;

	/**
	 * Occurs when the gathering state for this connection changes.
	 */
	public void addOnGatheringStateChange(IAction1<TConnection> value)
	{
		if (value != null)
		{
			if (_onGatheringStateChange == null)
			{
				_onGatheringStateChange = new IAction1<TConnection>()
				{
					public void invoke(TConnection connection)
					{
						ArrayList<IAction1<TConnection>> invocations = new ArrayList<IAction1<TConnection>>(__onGatheringStateChange);
						for (IAction1<TConnection> delegate : invocations)
						{
							delegate.invoke(connection);
						}
					}
				};
			}

			try
			{
				__onGatheringStateChange.add(value);
			}
			catch (Exception exIgnore)
			{
				Log.error("Could not attach event listener.", exIgnore);
			}
		}
	}

	private List<IAction1<TConnection>> __onGatheringStateChange = new ArrayList<IAction1<TConnection>>();

	private IAction1<TConnection> _onIceConnectionStateChange = null;

	/**
	 * Occurs when the ICE connection state for this connection changes.
	 */
	public void addOnIceConnectionStateChange(IAction1<TConnection> value)
	{
		if (value != null)
		{
			if (_onIceConnectionStateChange == null)
			{
				_onIceConnectionStateChange = new IAction1<TConnection>()
				{
					public void invoke(TConnection connection)
					{
						ArrayList<IAction1<TConnection>> invocations = new ArrayList<IAction1<TConnection>>(__onIceConnectionStateChange);
						for (IAction1<TConnection> delegate : invocations)
						{
							delegate.invoke(connection);
						}
					}
				};
			}

			try
			{
				__onIceConnectionStateChange.add(value);
			}
			catch (Exception exIgnore)
			{
				Log.error("Could not attach event listener.", exIgnore);
			}
		}
	}

	private List<IAction1<TConnection>> __onIceConnectionStateChange = new ArrayList<IAction1<TConnection>>();

	private IAction2<TConnection, Candidate> _onLocalCandidate = null;

	/**
	 * Occurs when a "local" ICE candidate is offered for this connection.
	 */
	public void addOnLocalCandidate(IAction2<TConnection, Candidate> value)
	{
		if (value != null)
		{
			if (_onLocalCandidate == null)
			{
				_onLocalCandidate = new IAction2<TConnection, Candidate>()
				{
					public void invoke(TConnection connection, Candidate candidate)
					{
						ArrayList<IAction2<TConnection, Candidate>> invocations = new ArrayList<IAction2<TConnection, Candidate>>(__onLocalCandidate);
						for (IAction2<TConnection, Candidate> delegate : invocations)
						{
							delegate.invoke(connection, candidate);
						}
					}
				};
			}

			try
			{
				__onLocalCandidate.add(value);
			}
			catch (Exception exIgnore)
			{
				Log.error("Could not attach event listener.", exIgnore);
			}
		}
	}

	private List<IAction2<TConnection, Candidate>> __onLocalCandidate = new ArrayList<IAction2<TConnection, Candidate>>();

	private IAction2<TConnection, SessionDescription> _onLocalDescription = null;

	/**
	 * Occurs when a "local" session description becomes available for this connection.
	 */
	public void addOnLocalDescription(IAction2<TConnection, SessionDescription> value)
	{
		if (value != null)
		{
			if (_onLocalDescription == null)
			{
				_onLocalDescription = new IAction2<TConnection, SessionDescription>()
				{
					public void invoke(TConnection connection, SessionDescription description)
					{
						ArrayList<IAction2<TConnection, SessionDescription>> invocations = new ArrayList<IAction2<TConnection, SessionDescription>>(__onLocalDescription);
						for (IAction2<TConnection, SessionDescription> delegate : invocations)
						{
							delegate.invoke(connection, description);
						}
					}
				};
			}

			try
			{
				__onLocalDescription.add(value);
			}
			catch (Exception exIgnore)
			{
				Log.error("Could not attach event listener.", exIgnore);
			}
		}
	}

	private List<IAction2<TConnection, SessionDescription>> __onLocalDescription = new ArrayList<IAction2<TConnection, SessionDescription>>();

	private IAction2<TConnection, Candidate> _onRemoteCandidate = null;

	/**
	 * Occurs when a "remote" ICE candidate is offered for this connection.
	 */
	public void addOnRemoteCandidate(IAction2<TConnection, Candidate> value)
	{
		if (value != null)
		{
			if (_onRemoteCandidate == null)
			{
				_onRemoteCandidate = new IAction2<TConnection, Candidate>()
				{
					public void invoke(TConnection connection, Candidate candidate)
					{
						ArrayList<IAction2<TConnection, Candidate>> invocations = new ArrayList<IAction2<TConnection, Candidate>>(__onRemoteCandidate);
						for (IAction2<TConnection, Candidate> delegate : invocations)
						{
							delegate.invoke(connection, candidate);
						}
					}
				};
			}

			try
			{
				__onRemoteCandidate.add(value);
			}
			catch (Exception exIgnore)
			{
				Log.error("Could not attach event listener.", exIgnore);
			}
		}
	}

	private List<IAction2<TConnection, Candidate>> __onRemoteCandidate = new ArrayList<IAction2<TConnection, Candidate>>();

	private IAction2<TConnection, SessionDescription> _onRemoteDescription = null;

	/**
	 * Occurs when a "remote" session description become available for this connection.
	 */
	public void addOnRemoteDescription(IAction2<TConnection, SessionDescription> value)
	{
		if (value != null)
		{
			if (_onRemoteDescription == null)
			{
				_onRemoteDescription = new IAction2<TConnection, SessionDescription>()
				{
					public void invoke(TConnection connection, SessionDescription description)
					{
						ArrayList<IAction2<TConnection, SessionDescription>> invocations = new ArrayList<IAction2<TConnection, SessionDescription>>(__onRemoteDescription);
						for (IAction2<TConnection, SessionDescription> delegate : invocations)
						{
							delegate.invoke(connection, description);
						}
					}
				};
			}

			try
			{
				__onRemoteDescription.add(value);
			}
			catch (Exception exIgnore)
			{
				Log.error("Could not attach event listener.", exIgnore);
			}
		}
	}

	private List<IAction2<TConnection, SessionDescription>> __onRemoteDescription = new ArrayList<IAction2<TConnection, SessionDescription>>();

	private IAction1<TConnection> _onSignallingStateChange = null;

	/**
	 * Occurs when the signaling state for this connection changes.
	 */
	public void addOnSignallingStateChange(IAction1<TConnection> value)
	{
		if (value != null)
		{
			if (_onSignallingStateChange == null)
			{
				_onSignallingStateChange = new IAction1<TConnection>()
				{
					public void invoke(TConnection connection)
					{
						ArrayList<IAction1<TConnection>> invocations = new ArrayList<IAction1<TConnection>>(__onSignallingStateChange);
						for (IAction1<TConnection> delegate : invocations)
						{
							delegate.invoke(connection);
						}
					}
				};
			}

			try
			{
				__onSignallingStateChange.add(value);
			}
			catch (Exception exIgnore)
			{
				Log.error("Could not attach event listener.", exIgnore);
			}
		}
	}

	private List<IAction1<TConnection>> __onSignallingStateChange = new ArrayList<IAction1<TConnection>>();

	private IAction1<TConnection> _onStateChange = null;

	/**
	 * Occurs when the state for this connection changes.
	 */
	public void addOnStateChange(IAction1<TConnection> value)
	{
		if (value != null)
		{
			if (_onStateChange == null)
			{
				// This dispatcher is the one raiseStateChange invokes on every accepted state
				// transition.
				_onStateChange = new IAction1<TConnection>()
				{
					public void invoke(TConnection connection)
					{
						ArrayList<IAction1<TConnection>> invocations = new ArrayList<IAction1<TConnection>>(__onStateChange);
						for (IAction1<TConnection> delegate : invocations)
						{
							delegate.invoke(connection);
						}
					}
				};
			}

			try
			{
				__onStateChange.add(value);
			}
			catch (Exception exIgnore)
			{
				Log.error("Could not attach event listener.", exIgnore);
			}
		}
	}

	private List<IAction1<TConnection>> __onStateChange = new ArrayList<IAction1<TConnection>>();

	/**
	 * Adds a "remote" ICE candicate to the connection. Note that, for this connection, this method
	 * will throw an exception because this connection is not supported.
	 * @param remoteCandidate The remote candidate.
	 * @return The remote candidate.
	 */
	public Future<Candidate> addRemoteCandidate(Candidate remoteCandidate)
	{
		throw new RuntimeException(new Exception("AddRemoteCandidate is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Streams are sorted by getType alone. The casts are unchecked and assume a stream reporting
	 * Application, Audio or Video also implements the matching stream interface.
	 */
	private void addStreamInternal(TStream stream)
	{
		
		if (Global.equals(stream.getType(), StreamType.Application))
		{
			__dataStreams.add((TDataStream)stream);
		}
		else if (Global.equals(stream.getType(), StreamType.Audio))
		{
			__audioStreams.add((TAudioStream)stream);
		}
		else if (Global.equals(stream.getType(), StreamType.Video))
		{
			__videoStreams.add((TVideoStream)stream);
		}
		else
		{
			// Any other type throws. Because this runs from the constructor, construction fails,
			// and streams earlier in the array have already been flagged and added.
			throw new RuntimeException(new Exception("Unsupported stream type."));
		}
	}
	private void addStreamsInternal(TStream[] streams)
	{
		for (TStream stream : streams)
		{
			
			// The WSS media flag is set before sorting, so a stream rejected by addStreamInternal
			// is still left flagged. A null streams array throws NullPointerException at the loop.
			stream.setUseWssForMedia(true);
			addStreamInternal(stream);
		}
	}

	public synchronized void addToWebSocketConnection(WssServiceOpenArgs args)
	{
		__log.debug(this.getId(), StringExtensions.concat("Creating WssManager and opening the WebSocket for connection ", this.getId(), "."));

		// The state moves to Connecting before the manager exists, so state handlers run while
		// __manager is still null. streamOverWebSocket is synchronized with this method, so a WMS
		// answer handled early waits for the manager; updateWebSocketConnection has to come after it.
		this.setState(ConnectionState.Connecting);

		__manager = this.createWssManager(args);
	}

	/**
	 * Closes the connection.
	 * @return A value indicating whether or not the connection was closed.
	 */
	public boolean close()
	{
		return this.terminate(ConnectionState.Closing, ConnectionState.Closed);
	}

	/**
	 * Creates an answer. Note that, for this connection, this
	 * method will throw an exception because this connection is not supported.
	 * @return The answer.
	 */
	public Future<SessionDescription> createAnswer()
	{
		throw new RuntimeException(new Exception("CreateAnswer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Creates an offer. Note that, for this
	 * connection, this method will throw an exception because this connection is not supported.
	 * @return The offer.
	 */
	public Future<SessionDescription> createOffer()
	{
		throw new RuntimeException(new Exception("CreateOffer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	protected abstract WssManager createWssManager(WssServiceOpenArgs args);

	/**
	 * Fails the connection with the specified error.
	 * @param error The error.
	 */
	public void fail(Error error)
	{
		// The error is stored before terminate runs. It is replaced even when terminate returns
		// false because the connection is already closing or failing, so getError can name a
		// failure that did not set the state.
		this.setError(error);
		this.terminate(ConnectionState.Failing, ConnectionState.Failed);
	}

	/**
	 * Gets the audio stream for this connection.
	 * @return The audio stream.
	 */
	public TAudioStream getAudioStream()
	{
		// Only the first stream is returned. Null covers both a null array and an empty one, and
		// getHasAudio relies on that.
		TAudioStream[] audioStreams = this.getAudioStreams();
		if (audioStreams != null && ArrayExtensions.getLength(audioStreams) > 0)
		{
			return audioStreams[0];
		}

		return null;
	}

	/**
	 * Gets an array of audio streams that belong to this connection.
	 * @return The audio streams.
	 */
	public abstract TAudioStream[] getAudioStreams();

	/**
	 * Gets the bundle policy for this connection. Note that, for this connection, this method
	 * will throw an exception because this connection is not supported.
	 * @return The bundle policy.
	 */
	public BundlePolicy getBundlePolicy()
	{
		throw new RuntimeException(new Exception("BundlePolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Gets the RTCP canonical name for this connection. Note that, for this connection, this method
	 * will throw an exception because this connection is not supported.
	 * @return The RTCP canonical name.
	 */
	public String getCanonicalName()
	{
		throw new RuntimeException(new Exception("CanonicalName is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Gets the data stream for this connection.
	 * @return The data stream.
	 */
	public TDataStream getDataStream()
	{
		// As with audio, only the first data stream is returned, and getHasData depends on the
		// null result for none.
		TDataStream[] dataStreams = this.getDataStreams();
		if (dataStreams != null && ArrayExtensions.getLength(dataStreams) > 0)
		{
			return dataStreams[0];
		}

		return null;
	}

	/**
	 * Gets an array of data streams that belong to this connection.
	 * @return The data streams.
	 */
	public abstract TDataStream[] getDataStreams();

	private int _deadStreamTimeout;

	/**
	 * Gets the dead stream timeout.
	 * @return The dead stream timeout.
	 */
	public int getDeadStreamTimeout()
	{
		return _deadStreamTimeout;
	}

	private Error _error;

	/**
	 * Gets the error associated with this connection.
	 * @return The error.
	 */
	public Error getError()
	{
		return _error;
	}

	public String getExternalId()
	{
		throw new RuntimeException(new Exception("ExternalId is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public IceGatheringState getGatheringState()
	{
		throw new RuntimeException(new Exception("GatheringState is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Gets a value indicating whether the connection has an audio stream.
	 * @return True if the connection has an audio stream, false otherwise.
	 */
	public boolean getHasAudio()
	{
		if (this.getAudioStream() != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets a value indicating whether the connection has a data stream.
	 * @return True if the connection has a data stream, false otherwise.
	 */
	public boolean getHasData()
	{
		if (this.getDataStream() != null)
		{
			return true;
		}
		return false;
	}

	/**
	 * Gets a value indicating whether the connection has a video stream.
	 * @return True if the connection has a video stream, false otherwise.
	 */
	public boolean getHasVideo()
	{
		if (this.getVideoStream() != null)
		{
			return true;
		}
		return false;
	}

	public IceConnectionState getIceConnectionState()
	{
		throw new RuntimeException(new Exception("IceConnectionState is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public IceGatherPolicy getIceGatherPolicy()
	{
		throw new RuntimeException(new Exception("IceGatherPolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public IceServer getIceServer()
	{
		throw new RuntimeException(new Exception("IceServer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public IceServer[] getIceServers()
	{
		throw new RuntimeException(new Exception("IceServers is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Gets the unique identifier for this connection.
	 */
	private String __id;
	public String getId()
	{
		return this.__id;
	}

	private boolean _legacyTimeout;

	/**
	 * Gets a value indicating whether to use the legacy timeout treatment.
	 * @return True if the legacy treatment is required, false otherwise.
	 */
	public boolean getLegacyTimeout()
	{
		return _legacyTimeout;
	}

	public SessionDescription getLocalDescription()
	{
		throw new RuntimeException(new Exception("LocalDescription is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Gets the transport that this connection is going to operate over.
	 * @return The transport type.
	 */
	public MediaProtocol getMediaProtocol()
	{
		return MediaProtocol.WebSockets;
	}

	public SessionDescription getRemoteDescription()
	{
		throw new RuntimeException(new Exception("RemoteDescription is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public SignallingState getSignallingState()
	{
		throw new RuntimeException(new Exception("SignallingState is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Gets the state of the connection.
	 * @return The state of the connection.
	 */
	public ConnectionState getState()
	{
		return __state;
	}

	/**
	 * Gets statistics for this connection.
	 * @return A future result for the statistics.
	 */
	public Future<ConnectionStats> getStats()
	{
		// The promise is resolved before it is returned, with only the id and timestamp set; no
		// per-stream statistics are gathered here.
		Promise<ConnectionStats> promise = new Promise<ConnectionStats>();
		Date timestamp = DateExtensions.getUtcNow();

		ConnectionStats result = new ConnectionStats();
		result.setId(this.getId());
		result.setTimestamp(timestamp);

		promise.resolve(result);
		return promise;
	}

	/**
	 * Gets the set of streams configured for this connection.
	 * @return The set of streams.
	 */
	public abstract TStream[] getStreams();

	public String getTieBreaker()
	{
		throw new RuntimeException(new Exception("TieBreaker is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	private int _timeout;

	/**
	 * Gets the timeout for timeout events (e.g., connect, setRemoteDescription). To disable the timeout handler, set it to zero.
	 * @return The timeout. By default, this value is "30000".
	 */
	public int getTimeout()
	{
		return _timeout;
	}

	public TrickleIcePolicy getTrickleIcePolicy()
	{
		throw new RuntimeException(new Exception("TrickleIcePolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Gets the video stream for this connection.
	 * @return The video stream.
	 */
	public TVideoStream getVideoStream()
	{
		// As with audio, only the first video stream is returned, and getHasVideo depends on the
		// null result for none.
		TVideoStream[] videoStreams = this.getVideoStreams();
		if (videoStreams != null && ArrayExtensions.getLength(videoStreams) > 0)
		{
			return videoStreams[0];
		}

		return null;
	}

	/**
	 * Gets an array of video streams that belong to this connection.
	 * @return The video streams.
	 */
	public abstract TVideoStream[] getVideoStreams();

	private void initializeProperties(String id, LocalMedia audioLocalMedia, LocalMedia videoLocalMedia, RemoteMedia remoteMedia, TStream[] streams)
	{
		// Local media that the WssManager streams audio from.
		__localMediaForAudio = audioLocalMedia;

		// Local media that the WssManager streams video from.
		__localMediaForVideo = videoLocalMedia;

		// Remote media that the WssManager streams received audio and video to.
		__remoteMedia = remoteMedia;

		// Mark the streams for WSS media and sort them by type.
		this.addStreamsInternal(streams);

		// These defaults are applied once, from the constructors: legacy timeout on, timeout 30000
		// and dead stream timeout 1. The setters can change them afterwards.
		this.setLegacyTimeout(true);
		this.setTimeout(30000);
		this.setDeadStreamTimeout(1);

		// Only a null id is replaced by a generated one; any other value is kept as given.
		if (id == null)
		{
			id = Utility.generateId();
		}
		this.__id = id;
	}

	private static ILog __log = Log.getLogger(WssWebSocketConnection.class);

	protected abstract boolean isCapableOfReceiving();

	protected abstract boolean isCapableOfSending();

	/**
	 * This reads the state, not __terminating. It reports true whenever one of the four terminal
	 * or pre-terminal states was set, including through a direct setState call.
	 */
	protected boolean isTerminatingOrTerminated()
	{
		return Global.equals(__state, ConnectionState.Closed) || Global.equals(__state, ConnectionState.Closing) || Global.equals(__state, ConnectionState.Failed) || Global.equals(__state, ConnectionState.Failing);
	}

	LocalMedia __localMediaForAudio;

	LocalMedia __localMediaForVideo;

	RemoteMedia __remoteMedia;

	// Invokes the state change handlers with this connection.
	private void raiseStateChange()
	{
		if (_onStateChange != null)
		{
			// The unchecked cast relies on the concrete subclass being TConnection itself, as the
			// self-referential type bound requires.
			_onStateChange.invoke((TConnection)this);
		}
	}

	/**
	 * Removes an <a href="http://tools.ietf.org/html/rfc5245" target="_blank" title="Latest Standards Track on rfc5245">ICE</a>
	 * server from the connection. Note that, for this connection, this
	 * method will throw an exception because this connection is not supported.
	 * @param iceServer The ICE server configuration.
	 */
	public void removeIceServer(IceServer iceServer)
	{
		throw new RuntimeException(new Exception("RemoveIceServer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Removes a set of <a href="http://tools.ietf.org/html/rfc5245" target="_blank" title="Latest Standards Track on rfc5245">ICE</a>
	 * servers from the connection. Note that, for this connection, this
	 * method will throw an exception because this connection is not supported.
	 * @param iceServers The ICE server configurations.
	 */
	public void removeIceServers(IceServer[] iceServers)
	{
		throw new RuntimeException(new Exception("RemoveIceServers is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void removeOnExternalIdChange(IAction2<String, String> value)
	{
		// A delegate wrapper is matched to the registered handler by its id, so a newly built
		// wrapper with the same id detaches the original. Any other value is removed only if it
		// equals a registered handler.
		if (value instanceof IActionDelegate2)
		{
			IAction2<String, String> match = Global.findIActionDelegate2WithId(__onExternalIdChange, ((IActionDelegate2)value).getId());

			if (match != null)
			{
				value = match;
			}
		}

		// Removing a handler that was never added, including null, is a no-op.
		try
		{
			__onExternalIdChange.remove(value);
		}
		catch (Exception exIgnore)
		{
		}

		// The emptiness check runs even when nothing was removed. Once the list is empty the
		// dispatcher is dropped, and the next add creates a new one.
		if (__onExternalIdChange.size() == 0)
		{
			_onExternalIdChange = null;
		}
	}

	public void removeOnGatheringStateChange(IAction1<TConnection> value)
	{
		if (value instanceof IActionDelegate1)
		{
			IAction1<TConnection> match = Global.findIActionDelegate1WithId(__onGatheringStateChange, ((IActionDelegate1)value).getId());

			if (match != null)
			{
				value = match;
			}
		}

		try
		{
			__onGatheringStateChange.remove(value);
		}
		catch (Exception exIgnore)
		{
		}

		if (__onGatheringStateChange.size() == 0)
		{
			_onGatheringStateChange = null;
		}
	}

	public void removeOnIceConnectionStateChange(IAction1<TConnection> value)
	{
		if (value instanceof IActionDelegate1)
		{
			IAction1<TConnection> match = Global.findIActionDelegate1WithId(__onIceConnectionStateChange, ((IActionDelegate1)value).getId());

			if (match != null)
			{
				value = match;
			}
		}

		try
		{
			__onIceConnectionStateChange.remove(value);
		}
		catch (Exception exIgnore)
		{
		}

		if (__onIceConnectionStateChange.size() == 0)
		{
			_onIceConnectionStateChange = null;
		}
	}

	public void removeOnLocalCandidate(IAction2<TConnection, Candidate> value)
	{
		if (value instanceof IActionDelegate2)
		{
			IAction2<TConnection, Candidate> match = Global.findIActionDelegate2WithId(__onLocalCandidate, ((IActionDelegate2)value).getId());

			if (match != null)
			{
				value = match;
			}
		}

		try
		{
			__onLocalCandidate.remove(value);
		}
		catch (Exception exIgnore)
		{
		}

		if (__onLocalCandidate.size() == 0)
		{
			_onLocalCandidate = null;
		}
	}

	public void removeOnLocalDescription(IAction2<TConnection, SessionDescription> value)
	{
		if (value instanceof IActionDelegate2)
		{
			IAction2<TConnection, SessionDescription> match = Global.findIActionDelegate2WithId(__onLocalDescription, ((IActionDelegate2)value).getId());

			if (match != null)
			{
				value = match;
			}
		}

		try
		{
			__onLocalDescription.remove(value);
		}
		catch (Exception exIgnore)
		{
		}

		if (__onLocalDescription.size() == 0)
		{
			_onLocalDescription = null;
		}
	}

	public void removeOnRemoteCandidate(IAction2<TConnection, Candidate> value)
	{
		if (value instanceof IActionDelegate2)
		{
			IAction2<TConnection, Candidate> match = Global.findIActionDelegate2WithId(__onRemoteCandidate, ((IActionDelegate2)value).getId());

			if (match != null)
			{
				value = match;
			}
		}

		try
		{
			__onRemoteCandidate.remove(value);
		}
		catch (Exception exIgnore)
		{
		}

		if (__onRemoteCandidate.size() == 0)
		{
			_onRemoteCandidate = null;
		}
	}

	public void removeOnRemoteDescription(IAction2<TConnection, SessionDescription> value)
	{
		if (value instanceof IActionDelegate2)
		{
			IAction2<TConnection, SessionDescription> match = Global.findIActionDelegate2WithId(__onRemoteDescription, ((IActionDelegate2)value).getId());

			if (match != null)
			{
				value = match;
			}
		}

		try
		{
			__onRemoteDescription.remove(value);
		}
		catch (Exception exIgnore)
		{
		}

		if (__onRemoteDescription.size() == 0)
		{
			_onRemoteDescription = null;
		}
	}

	public void removeOnSignallingStateChange(IAction1<TConnection> value)
	{
		if (value instanceof IActionDelegate1)
		{
			IAction1<TConnection> match = Global.findIActionDelegate1WithId(__onSignallingStateChange, ((IActionDelegate1)value).getId());

			if (match != null)
			{
				value = match;
			}
		}

		try
		{
			__onSignallingStateChange.remove(value);
		}
		catch (Exception exIgnore)
		{
		}

		if (__onSignallingStateChange.size() == 0)
		{
			_onSignallingStateChange = null;
		}
	}

	public void removeOnStateChange(IAction1<TConnection> value)
	{
		if (value instanceof IActionDelegate1)
		{
			IAction1<TConnection> match = Global.findIActionDelegate1WithId(__onStateChange, ((IActionDelegate1)value).getId());

			if (match != null)
			{
				value = match;
			}
		}

		try
		{
			__onStateChange.remove(value);
		}
		catch (Exception exIgnore)
		{
		}

		if (__onStateChange.size() == 0)
		{
			_onStateChange = null;
		}
	}

	/**
	 * Sets the bundle policy for this connection. Note that, for this connection, this method
	 * will throw an exception because this connection is not supported.
	 */
	public void setBundlePolicy(BundlePolicy value)
	{
		throw new RuntimeException(new Exception("BundlePolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Sets the dead stream timeout.
	 */
	public void setDeadStreamTimeout(int value)
	{
		_deadStreamTimeout = value;
	}

	/**
	 * Sets the error associated with this connection.
	 */
	public void setError(Error value)
	{
		_error = value;
	}

	public void setExternalId(String value)
	{
		throw new RuntimeException(new Exception("ExternalId is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setIceGatherPolicy(IceGatherPolicy value)
	{
		throw new RuntimeException(new Exception("IceGatherPolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setIceServer(IceServer value)
	{
		throw new RuntimeException(new Exception("IceServer is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public void setIceServers(IceServer[] value)
	{
		throw new RuntimeException(new Exception("IceServers is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Sets the unique identifier for this connection.
	 */
	protected void setId(String value)
	{
		this.__id = value;
	}

	/**
	 * Sets a value indicating whether to use the legacy timeout treatment.
	 */
	public void setLegacyTimeout(boolean value)
	{
		_legacyTimeout = value;
	}

	/**
	 * Sets the local description for this connection. Note that, for this connection, this method
	 * will throw an exception because this connection is not supported.
	 * @param localDescription The local description.
	 * @return The local description.
	 */
	public Future<SessionDescription> setLocalDescription(SessionDescription localDescription)
	{
		throw new RuntimeException(new Exception("SetLocalDescription is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Sets the "remote" description for the connection. Note that, for this connection, this method
	 * will throw an exception because this connection is not supported.
	 * @param remoteDescription The remote description.
	 * @return The remote description.
	 */
	public Future<SessionDescription> setRemoteDescription(SessionDescription remoteDescription)
	{
		throw new RuntimeException(new Exception("SetRemoteDescription is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Once closing or failing has begun, the other path is refused. Closing is ignored after
	 * Failing, Failed or Closed, and Failing is ignored after Closing, Failed or Closed. Setting
	 * the current state again raises no event, so handlers see each state at most once in a row.
	 */
	public void setState(ConnectionState value)
	{
		boolean raiseEvent = true;
		if (Global.equals(__state, value))
		{
			raiseEvent = false;
		}

		// State being closing.
		if (Global.equals(value, ConnectionState.Closing))
		{
			// If the current state is Failing, Failed, or Closed, then ignore this state transition.
			if (Global.equals(__state, ConnectionState.Failing) || Global.equals(__state, ConnectionState.Failed) || Global.equals(__state, ConnectionState.Closed))
			{
				raiseEvent = false;
			}
		}
		// State being failing.
		else if (Global.equals(value, ConnectionState.Failing))
		{
			// If the current state is Closing, Failed, or Closed, then ignore this state transition.
			if (Global.equals(__state, ConnectionState.Closing) || Global.equals(__state, ConnectionState.Failed) || Global.equals(__state, ConnectionState.Closed))
			{
				raiseEvent = false;
			}
		}
		// State being closed.
		else if (Global.equals(value, ConnectionState.Closed))
		{
			// If the current state is Failed, then ignore this state transition.
			if (Global.equals(__state, ConnectionState.Failed))
			{
				raiseEvent = false;
			}
			// If the current state is Failing then ignore this state transition and set the state to Failed.
			else if (Global.equals(__state, ConnectionState.Failing))
			{
				// A Closed request while Failing completes the failure instead. The state becomes
				// Failed and a single event is raised for Failed, never for Closed.
				raiseEvent = false;
				__state = ConnectionState.Failed;
				raiseStateChange();
			}
			// If the current state is not Closing, just log a message.
			else if (!Global.equals(__state, ConnectionState.Closing))
			{
				// The out-of-order transition still happens and still raises an event, because
				// raiseEvent stays true; the warning is the only trace. __state is never null
				// here, since both constructors start it at New.
				__log.warn(this.getId(), StringExtensions.concat("Transitioning to Closed state when not in Closing State. Current state: ", __state.toString()));
			}
		}
		// State being failed.
		else if (Global.equals(value, ConnectionState.Failed))
		{
			// If the current state is Closed, then ignore this state transition.
			if (Global.equals(__state, ConnectionState.Closed))
			{
				raiseEvent = false;
			}
			// If the current state is Closing then ignore this state transition and set the state to Closed.
			else if (Global.equals(__state, ConnectionState.Closing))
			{
				// This mirrors the Closed case. A Failed request while Closing ends the connection
				// as Closed, and one event is raised for Closed.
				raiseEvent = false;
				__state = ConnectionState.Closed;
				raiseStateChange();
			}
			// If the current state is not Failing, just log a message.
			else if (!Global.equals(__state, ConnectionState.Failing))
			{
				__log.warn(this.getId(), StringExtensions.concat("Transitioning to Failed state when not in Failing State. Current state: ", __state.toString()));
			}
		}

		// Update state and raise event if necessary.
		if (raiseEvent)
		{
			__state = value;
			raiseStateChange();
		}

	}

	public void setTieBreaker(String value)
	{
		throw new RuntimeException(new Exception("TieBreaker is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	/**
	 * Sets the timeout for timeout events (e.g., connect, setRemoteDescription). To disable the timeout handler, set it to zero.
	 */
	public void setTimeout(int value)
	{
		_timeout = value;
	}

	public void setTrickleIcePolicy(TrickleIcePolicy value)
	{
		throw new RuntimeException(new Exception("TrickleIcePolicy is not supported for WSS Media Connections. Only use on WebRTC connections."));
	}

	public synchronized void streamOverWebSocket(int audioWebSocketStreamId, int videoWebSocketStreamId)
	{

		__log.debug(this.getId(), StringExtensions.concat(new String[] {
			"Begin streaming over WSS media connection with audioWebSocketStreamId ", 
			IntegerExtensions.toString(audioWebSocketStreamId), 
			" and videoWebSocketStreamId ", 
			IntegerExtensions.toString(videoWebSocketStreamId), 
			"."}));

		// Sending and receiving are decided independently. A connection capable of both starts
		// local and remote media on the same pair of stream ids.
		if (this.isCapableOfSending())
		{
			// Setup default bandwidth values for audio and video.
			int audioBandwidth = 64 * 1000;
			int videoBandwidth = 691000;

			// Only the first audio stream and the first video stream are consulted, through
			// getAudioStream and getVideoStream.
			TAudioStream audioStream = this.getAudioStream();
			if (audioStream != null)
			{
				// Get the audio stream bandwidth, if specified.
				int maxSendBitrate = audioStream.getMaxSendBitrate();
				if (maxSendBitrate > 0)
				{
					// getMaxSendBitrate is multiplied by 1000; for example, 512 becomes 512000. A
					// value above 2147483 exceeds int range when multiplied.
					audioBandwidth = maxSendBitrate * 1000;
				}
			}

			TVideoStream videoStream = this.getVideoStream();
			if (videoStream != null)
			{
				// Get the video stream bandwidth, if specified.
				int maxSendBitrate = videoStream.getMaxSendBitrate();
				if (maxSendBitrate > 0)
				{
					videoBandwidth = maxSendBitrate * 1000;
				}
			}

			__manager.streamLocalMedia(__localMediaForAudio, __localMediaForVideo, audioWebSocketStreamId, videoWebSocketStreamId, audioBandwidth, videoBandwidth);
		}

		if (this.isCapableOfReceiving())
		{
			__manager.streamRemoteMedia(__remoteMedia, audioWebSocketStreamId, videoWebSocketStreamId);
		}

	}

	/*
	 * Moves the connection to the interim state, then to the final state
	 * once the manager (if any) has stopped.
	 */
	private boolean terminate(final ConnectionState interimState, final ConnectionState finalState)
	{
		// Abort if already terminating or terminated.
		if (__terminating)
		{
			// A second close or fail returns false and changes no state. The first call therefore
			// decides whether the connection ends Closed or Failed.
			return false;
		}

		// Otherwise. Set terminating flag.
		__terminating = true;

		// The flag is set before the first state change, so a state handler that calls close or
		// fail from inside this call gets false and cannot start a second termination. The flag is
		// never cleared, so a connection terminates once for its lifetime.
		this.setState(interimState);

		// Without a manager, because addToWebSocketConnection never ran, the final state is set
		// before terminate returns. With a manager it is set only in the stop callback, and until
		// then getState reports the interim Closing or Failing state.
		if (__manager != null)
		{
			// Move to the final state once the manager has stopped.
			__manager.stop().then(new IAction1<WebSocketCloseCompleteArgs>()
			{
				public void invoke(WebSocketCloseCompleteArgs args)
				{
					// finalState is Closed or Failed. If the state moved in the meantime, setState
					// applies its usual rules to this late transition.
					WssWebSocketConnectionBase.this.setState(finalState);
				}
			});
		}
		else
		{
			this.setState(finalState);
		}

		return true;
	}

	/**
	 * Invokes each attached event handler that this connection never raises, with null arguments.
	 */
	private void unnecessaryInvocations()
	{
		{
			if (_onIceConnectionStateChange != null)
			{
				_onIceConnectionStateChange.invoke(null);
			}

			if (_onGatheringStateChange != null)
			{
				_onGatheringStateChange.invoke(null);
			}

			if (_onExternalIdChange != null)
			{
				_onExternalIdChange.invoke(null, null);
			}

			if (_onLocalDescription != null)
			{
				_onLocalDescription.invoke(null, null);
			}

			if (_onRemoteDescription != null)
			{
				_onRemoteDescription.invoke(null, null);
			}

			if (_onLocalCandidate != null)
			{
				_onLocalCandidate.invoke(null, null);
			}

			if (_onRemoteCandidate != null)
			{
				_onRemoteCandidate.invoke(null, null);
			}

			if (_onSignallingStateChange != null)
			{
				_onSignallingStateChange.invoke(null);
			}

		}
	}

	/**
	 * Compares the mute and disable state of the audio and video streams with the given config
	 * and sends the resulting changes through the manager.
	 */
	public void updateWebSocketConnection(ConnectionConfig config, Promise<Object> promise)
	{
		// Assume not updated to start with.
		boolean updateMuteLocalAudio = false;
		// Each update flag tells the manager whether to apply its paired value. A value matters
		// only when its flag is true, so a setting that already matches the config is sent as
		// false and false.
		boolean muteLocalAudio = false;
		boolean updateDisableLocalAudio = false;
		boolean disableLocalAudio = false;
		boolean updateDisableRemoteAudio = false;
		boolean disableRemoteAudio = false;

		// Only configure audio if there is an audio stream.
		if (this.getAudioStream() != null)
		{
			// Handle local audio, if capable of sending.
			if (this.isCapableOfSending())
			{
				// Get mute state.
				boolean muted = this.getAudioStream().getInputMuted();
				boolean muteDesired = config.getLocalAudioMuted();
				if (!Global.equals(muted, muteDesired))
				{
					// Retain value of muted state and that we need to update mute state.
					updateMuteLocalAudio = true;
					muteLocalAudio = muteDesired;
				}

				// Get direction being set, and the new direction that is desired.
				boolean disabled = Global.equals(this.getAudioStream().getDirection(), StreamDirection.Inactive);
				// Local "disabled" is read as the stream direction being Inactive; any other
				// direction counts as enabled.
				boolean disableDesired = config.getLocalAudioDisabled();
				if (!Global.equals(disabled, disableDesired))
				{
					// Retain disable state.
					updateDisableLocalAudio = true;
					disableLocalAudio = disableDesired;
				}
			}

			// Handle remote audio, if capable of receiving.
			if (this.isCapableOfReceiving())
			{
				// Remote "disabled" is read as the remote side not sending.
				boolean disabled = !this.getAudioStream().getRemoteSend();
				boolean disableDesired = config.getRemoteAudioDisabled();
				if (!Global.equals(disabled, disableDesired))
				{
					// Retain disable state.
					updateDisableRemoteAudio = true;
					disableRemoteAudio = disableDesired;
				}
			}
		}

		// Assume not updated to start with.
		boolean updateMuteLocalVideo = false;
		boolean muteLocalVideo = false;
		boolean updateDisableLocalVideo = false;
		boolean disableLocalVideo = false;
		boolean updateDisableRemoteVideo = false;
		boolean disableRemoteVideo = false;

		// Only configure video if there is a video stream.
		if (this.getVideoStream() != null)
		{
			// Handle local video, if capable of sending.
			if (this.isCapableOfSending())
			{
				// Get mute state.
				boolean muted = this.getVideoStream().getInputMuted();
				boolean muteDesired = config.getLocalVideoMuted();
				if (!Global.equals(muted, muteDesired))
				{
					// Retain value of muted state and that we need to update mute state.
					updateMuteLocalVideo = true;
					muteLocalVideo = muteDesired;
				}

				// Get direction being set, and the new direction that is desired.
				boolean disabled = Global.equals(this.getVideoStream().getDirection(), StreamDirection.Inactive);
				boolean disableDesired = config.getLocalVideoDisabled();
				if (!Global.equals(disabled, disableDesired))
				{
					// Retain disable state.
					updateDisableLocalVideo = true;
					disableLocalVideo = disableDesired;
				}
			}

			// Handle remote video, if capable of receiving.
			if (this.isCapableOfReceiving())
			{
				boolean disabled = !this.getVideoStream().getRemoteSend();
				boolean disableDesired = config.getRemoteVideoDisabled();
				if (!Global.equals(disabled, disableDesired))
				{
					// Retain disable state.
					updateDisableRemoteVideo = true;
					disableRemoteVideo = disableDesired;
				}
			}
		}

		// The update is sent even when no flag is set. This method never resolves promise itself;
		// the manager receives it along with the flags.
		__manager.sendConnectionUpdate(promise, updateMuteLocalAudio, muteLocalAudio, updateDisableLocalAudio, disableLocalAudio, updateDisableRemoteAudio, disableRemoteAudio, updateMuteLocalVideo, muteLocalVideo, updateDisableLocalVideo, disableLocalVideo, updateDisableRemoteVideo, disableRemoteVideo);

	}

	public WssWebSocketConnectionBase(String id, LocalMedia audioLocalMedia, LocalMedia videoLocalMedia, RemoteMedia remoteMedia, TStream[] streams)
	{
		// The three lists must exist before initializeProperties, which sorts the streams into
		// them. The state starts at New, so the first setState to Connecting counts as a change
		// and raises an event.
		this.__audioStreams = new ArrayList<TAudioStream>();
		this.__videoStreams = new ArrayList<TVideoStream>();
		this.__dataStreams = new ArrayList<TDataStream>();
		this.__state = ConnectionState.New;
		this.__terminating = false;
		this.initializeProperties(id, audioLocalMedia, videoLocalMedia, remoteMedia, streams);
	}

	public WssWebSocketConnectionBase(LocalMedia audioLocalMedia, LocalMedia videoLocalMedia, RemoteMedia remoteMedia, TStream[] streams)
	{
		this.__audioStreams = new ArrayList<TAudioStream>();
		this.__videoStreams = new ArrayList<TVideoStream>();
		this.__dataStreams = new ArrayList<TDataStream>();
		this.__state = ConnectionState.New;
		this.__terminating = false;
		this.initializeProperties(null, audioLocalMedia, videoLocalMedia, remoteMedia, streams);
	}
}
