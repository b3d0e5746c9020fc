/*
 * Manages one connection's media over a shared WebSocket media-server link. The constructor
 * asynchronously obtains a WssServiceConnection. processConnectionToWmsAvailable then registers
 * signalling, state and failure handlers with its demuxer and sends the opening signalling frame.
 * The server's stream-info reply assigns audio and video stream ids, and the connection starts
 * streaming over the WebSocket. Media-parameter changes are serialized under __lock, so only one
 * is outstanding at a time and each server response releases the next. stop() sets the volatile
 * __stopping flag, removes handlers, rejects any outstanding or queued change requests and
 * relinquishes the shared link.
 */
package fm.liveswitch;

import java.util.ArrayList;

abstract class WssManagerBase<TConnection extends WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel>, TStream extends StreamBase, TAudioStream extends IAudioStream, TVideoStream extends IVideoStream, TDataStream extends IDataStream<TDataChannel>, TDataChannel extends IDataChannel<TDataChannel>> {
	

	
	private static ILog __log = Log.getLogger(WssManager.class);

	/**
	 * Audio and video stream ids and bitrates are set by streamLocalMedia; streamRemoteMedia
	 * overwrites the ids, so change requests target whichever ids were set last.
	 */
	protected int __audioBitrate;
	protected int __audioStreamId;
	/**
	 * Change requests waiting for the current one to be answered, in submission order; drained and
	 * rejected by stop().
	 */
	private ManagedConcurrentQueue<RequestPromisePair<WssChangeMediaParametersRequest>> __cachedChangeMediaParametersRequests;
	WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> __connection;
	/**
	 * The single change request already sent and awaiting a server response; null when none is
	 * outstanding, which lets the next dispatch go out immediately.
	 */
	private RequestPromisePair<WssChangeMediaParametersRequest> __currentChangeMediaParametersRequest;
	
	private WssDemuxer __demuxer;
	protected WssLocalMediaStreamer __localMediaStreamer;
	
	/**
	 * Guards the change-request state and the setup and teardown of handlers, the service
	 * connection and the streamers.
	 */
	private Object __lock = new Object();
	protected WssPacketizer __packetizer;
	protected WssRemoteMediaStreamer __remoteMediaStreamer;
	/**
	 * Passed to relinquish so the shared service connection knows which user is releasing it; also
	 * part of the failure handler's getId string.
	 */
	private String __requestingConnectionId;
	private WssServiceConnection __serviceConnection;
	/**
	 * Volatile because it is read outside __lock as a fast early exit; the code re-checks it
	 * inside the lock before changing state.
	 */
	private volatile boolean __stopping;
	protected int __videoBitrate;
	protected int __videoStreamId;
	/**
	 * Static, so it is shared by every manager and only the most recently reported server version
	 * is kept.
	 */
	private static String _wmsVersion;

	/**
	 * Invoked by the demuxer for this connection's id; ignored once stop() has cleared
	 * __connection.
	 */
	public void connectionStateUpdate(ConnectionState connectionState) {
		WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> webSocketConnection = __connection;
		if (webSocketConnection != null) {
			// A Failing report gets an explicit error, set before the state, so the error is
			// already present when the state changes.
			if (Global.equals(connectionState, ConnectionState.Failing)) {
				webSocketConnection.setError(new Error(ErrorCode.WebSocketMediaServerToMediaServerError, "Media server reported stream failure."));
			}

			webSocketConnection.setState(connectionState);
		}
	}

	protected abstract WssLocalMediaStreamer createWssLocalMediaStreamer(LocalMedia localMediaForAudio, LocalMedia localMediaForVideo);

	protected abstract WssRemoteMediaStreamer createWssRemoteMediaStreamer(RemoteMedia remoteMedia, WssDemuxer demuxer, int audioStreamId, int videoStreamId);

	/**
	 * Returns a promise that resolves when the server answers this request. For example, with
	 * three calls in a row the first is sent at once and the other two are queued; each response
	 * sends the next.
	 */
	protected Promise<Object> dispatchChangeMediaParametersRequest(WssChangeMediaParametersRequest changeRequest) {
		Promise<Object> fulfillmentPromise = new Promise<Object>();
		RequestPromisePair<WssChangeMediaParametersRequest> item = new RequestPromisePair<WssChangeMediaParametersRequest>(changeRequest, fulfillmentPromise);

		synchronized (__lock) {
			// Only when nothing is outstanding is the request sent now; it becomes current even if
			// dispatchEncodedPacket drops it for lack of a connection.
			if (__currentChangeMediaParametersRequest == null) {
				__currentChangeMediaParametersRequest = item;
				if (__log.getIsDebugEnabled()) {
					__log.debug(StringExtensions.format("Dispatching change request for streamId {0}", IntegerExtensions.toString(changeRequest.getStreamId())));
				}

				dispatchEncodedPacket(changeRequest);
			}
			else {
				__cachedChangeMediaParametersRequests.enqueue(item);
			}
		}

		return fulfillmentPromise;
	}

	/**
	 * Packets are silently dropped when no service connection exists, that is, before the link is
	 * available or after stop().
	 */
	protected void dispatchEncodedPacket(WssPacket packet) {
		WssServiceConnection connection = __serviceConnection;

		if (connection != null) {
			connection.sendBinaryData(packet.getBuffer().toBytes());
		}
	}

	/**
	 * The response content is not examined: any response on either registered stream id resolves
	 * whichever request is current.
	 */
	private void handleWssChangeMediaParametersResponse(WssChangeMediaParametersResponse changeResponse) {
		synchronized (__lock) {
			if (__currentChangeMediaParametersRequest != null) {
				__currentChangeMediaParametersRequest.getFulfillmentPromise().resolve(null);

				// Current is cleared before dequeuing; if the queue is empty, dequeued is false
				// and nothing further is sent.
				__currentChangeMediaParametersRequest = null;
				Holder<RequestPromisePair<WssChangeMediaParametersRequest>> holder = new Holder<RequestPromisePair<WssChangeMediaParametersRequest>>(__currentChangeMediaParametersRequest);
				boolean dequeued = __cachedChangeMediaParametersRequests.tryDequeue(holder);
				__currentChangeMediaParametersRequest = holder.getValue();

				if (dequeued) {
					if (__log.getIsDebugEnabled()) {
						__log.debug(StringExtensions.format("Dispatching next change reqeust for streamId {0}", IntegerExtensions.toString(__currentChangeMediaParametersRequest.getRequest().getStreamId())));
					}

					dispatchEncodedPacket(__currentChangeMediaParametersRequest.getRequest());
				}
			}
			else {
				__log.warn(StringExtensions.format("A response was received for a WssChangeMediaParamtersRequest with no active request"));
			}
		}
	}

	private void processConnectionToWmsAvailable(WssServiceConnection conn, Message message) {
		WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> webSocketConnection = __connection;

		// Bail out without touching state if the connection went away or stop() began while the
		// link was being obtained, giving the link back via relinquish.
		if (webSocketConnection == null || webSocketConnection.isTerminatingOrTerminated() || __stopping) {
			conn.relinquish(__requestingConnectionId);

			return;
		}

		// The frame bytes are built before taking the lock, so only field updates and handler
		// registration happen under it.
		WssSignallingMessage signallingMessage = new WssSignallingMessage(message);
		byte[] frameBuffer = signallingMessage.getInternalBuffer().toBytes();

		synchronized(__lock) {
			// __stopping is re-checked under the lock because stop() may have set it after the
			// unlocked check above.
			if (!__stopping) {
				if (webSocketConnection != null) {
					__serviceConnection = conn;
					__demuxer = __serviceConnection.getDemuxer();

					if (__demuxer != null) {
						// Handlers are keyed by the connection id; stop() removes them with the
						// same ids and identical getId strings.
						__demuxer.addOnSignallingMessage(webSocketConnection.getId(), new IActionDelegate1<Message>() {
							public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.processSignallingMessage"; }
							public void invoke(Message signallingMessage) { processSignallingMessage(signallingMessage); }
						});

						__demuxer.addOnConnectionStateUpdate(webSocketConnection.getId(), new IActionDelegate1<ConnectionState>() {
							public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.connectionStateUpdate"; }
							public void invoke(ConnectionState connectionState) { connectionStateUpdate(connectionState); }
						});

						__packetizer = new WssPacketizer();

						// The getId includes __requestingConnectionId, matching the delegate that
						// stop() passes to removeOnStreamingFailure.
						conn.addOnStreamingFailure(new IActionDelegate1<Exception>() {
							public String getId() { return StringExtensions.concat("fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.processWebSocketFailure.", __requestingConnectionId); }
							public void invoke(Exception ex) { processWebSocketFailure(ex); }
						});
					}
				}
			}
		}

		// Sent after the handlers are registered, so the demuxer already routes this connection's
		// signalling reply when the server answers.
		conn.sendBinaryData(frameBuffer);
	}

	/**
	 * Only stream-info messages are handled; any other type is logged as an error and otherwise
	 * ignored.
	 */
	private void processSignallingMessage(Message signallingMessage) {
		if (Global.equals(signallingMessage.getType(), MessageType.getWebSocketMediaStreamInfo())) {
			// Logs only when the reported API version differs from the last one seen by any
			// manager.
			if (_wmsVersion == null || !Global.equals(_wmsVersion, signallingMessage.getApiVersion())) {
				_wmsVersion = signallingMessage.getApiVersion();
				__log.info(StringExtensions.concat("Websocket Media Server version is ", _wmsVersion, "."));
			}

			ConnectionInfo info = ConnectionInfo.fromJson(signallingMessage.getPayload());

			// A missing audio or video stream in the payload is treated as unassigned rather than
			// rejected.
			int audioWebSocketStreamId = (info.getAudioStream() != null ? info.getAudioStream().getWebSocketStreamId() : WssStreamAssignment.getUnassigned());
			int videoWebSocketStreamId = (info.getVideoStream() != null ? info.getVideoStream().getWebSocketStreamId() : WssStreamAssignment.getUnassigned());

			// Terminal rejection of either stream fails the whole connection, even if the other
			// stream was assigned.
			if (audioWebSocketStreamId == WssStreamAssignment.getTerminallyRejected() || videoWebSocketStreamId == WssStreamAssignment.getTerminallyRejected()) {
				rejectConnection();
			}
			else {
				if (!__stopping) {
					synchronized (__lock) {
						if (!__stopping) {
							WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> webSocketConnection = __connection;

							if (webSocketConnection != null) {
								WssDemuxer demuxer = __demuxer;

								// Change responses are registered per stream id, so a response on
								// either the audio or the video stream reaches
								// handleWssChangeMediaParametersResponse.
								demuxer.addOnMediaChangeResponse(IntegerExtensions.toString(audioWebSocketStreamId), new IActionDelegate1<WssChangeMediaParametersResponse>() {
									public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleWssChangeMediaParametersResponse"; }
									public void invoke(WssChangeMediaParametersResponse changeResponse) { handleWssChangeMediaParametersResponse(changeResponse); }
								});

								demuxer.addOnMediaChangeResponse(IntegerExtensions.toString(videoWebSocketStreamId), new IActionDelegate1<WssChangeMediaParametersResponse>() {
									public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleWssChangeMediaParametersResponse"; }
									public void invoke(WssChangeMediaParametersResponse changeResponse) { handleWssChangeMediaParametersResponse(changeResponse); }
								});

								// Done last, after the response handlers exist, so answers to
								// early change requests are not missed.
								webSocketConnection.streamOverWebSocket(audioWebSocketStreamId, videoWebSocketStreamId);
							}
						}
					}
				}
			}
		}
		else {
			__log.error(StringExtensions.concat("Unrecognized signalling message ", signallingMessage.getType(), "."));
		}
	}

	/**
	 * Reached both from a failed WssServiceConnection.getInstance and from streaming failures on
	 * the link; fails the connection with the exception wrapped in an error.
	 */
	private void processWebSocketFailure(Exception ex) {
		Error error = new Error(ErrorCode.WebSocketMediaClientFailure, ex);

		__log.error("Exception while using WebSocket connection in WssManager", ex);

		WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> webSocketConnection = __connection;
		if (webSocketConnection != null) {
			webSocketConnection.fail(error);
		}
	}

	private void rejectConnection() {
		WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> webSocketConnection = __connection;

		if (webSocketConnection != null) {
			// The error is set first, then the state is moved through Failing to Failed, so the
			// connection passes through both states in order.
			webSocketConnection.setError(new Error(ErrorCode.WebSocketMediaServerRejectedConnectionTerminally, "WebSocket Media Server rejected Connection due to a capacity policy."));
			webSocketConnection.setState(ConnectionState.Failing);
			webSocketConnection.setState(ConnectionState.Failed);
		}
	}

	protected abstract void requestKeyFrame();

	/**
	 * Asks the server for a key frame on the given stream; dropped if the link is not yet, or no
	 * longer, available.
	 */
	public void requestRemoteKeyFrame(int streamId) {
		WssKeyFrameRequest request = new WssKeyFrameRequest(streamId);
		WssServiceConnection connection = __serviceConnection;

		if (connection != null) {
			connection.sendBinaryData(request.getBuffer().toBytes());
		}
	}

	/**
	 * Tells the server this connection's streams are closed; sent only when both the link and a
	 * connection id exist.
	 */
	private void sendCloseConnectionStateUpdate() {
		WssServiceConnection connection = __serviceConnection;

		if (connection != null) {
			WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> webSocketConnection = __connection;

			if (webSocketConnection != null) {
				String idValue = webSocketConnection.getId();
	
				if (idValue != null) {
					WssConnectionStateUpdate update = new WssConnectionStateUpdate(idValue, ConnectionState.Closed);

					connection.sendBinaryData(update.getBuffer().toBytes());
				}
			}
		}
	}

	/**
	 * Each update flag selects whether its paired value is applied; unset flags leave that
	 * parameter out of the request. The outer promise resolves once every generated request is
	 * answered, or right away when none are needed.
	 */
	public void sendConnectionUpdate(Promise<Object> promise, boolean updateMuteLocalAudio, boolean muteLocalAudio, boolean updateDisableLocalAudio, boolean disableLocalAudio, boolean updateDisableRemoteAudio, boolean disableRemoteAudio, boolean updateMuteLocalVideo, boolean muteLocalVideo, boolean updateDisableLocalVideo, boolean disableLocalVideo, boolean updateDisableRemoteVideo, boolean disableRemoteVideo) {
		if (__log.getIsVerboseEnabled()) {
			__log.verbose(StringExtensions.format("Connection Update Audio: updateMuteLocalAudio {0}, muteLocalAudio {1}, updateDisableLocalAudio {2}, disableLocalAudio {3}, updateDisableRemoteAudio {4}, disableRemoteAudio {5}", BooleanExtensions.toString(updateMuteLocalAudio), BooleanExtensions.toString(muteLocalAudio), BooleanExtensions.toString(updateDisableLocalAudio), BooleanExtensions.toString(disableLocalAudio), BooleanExtensions.toString(updateDisableRemoteAudio), BooleanExtensions.toString(disableRemoteAudio)));

			__log.verbose(StringExtensions.format("Connection Update Video: updateMuteLocalVideo {0}, muteLocalVideo {1}, updateDisableLocalVideo {2}, disableLocalVideo {3}, updateDisableRemoteVideo {4}, disableRemoteVideo {5}", BooleanExtensions.toString(updateMuteLocalVideo), BooleanExtensions.toString(muteLocalVideo), BooleanExtensions.toString(updateDisableLocalVideo), BooleanExtensions.toString(disableLocalVideo), BooleanExtensions.toString(updateDisableRemoteVideo), BooleanExtensions.toString(disableRemoteVideo)));
		}

		ArrayList<WssChangeMediaParametersRequest> list = new ArrayList<WssChangeMediaParametersRequest>();

		// Local mute and disable changes for a stream share one request.
		if (__localMediaStreamer != null) {
			if (updateMuteLocalAudio || updateDisableLocalAudio) {
				WssChangeMediaParametersRequest request = new WssChangeMediaParametersRequest(__audioStreamId);
				if (updateMuteLocalAudio) {
					request.setMuteRequested(muteLocalAudio);
				}
				if (updateDisableLocalAudio) {
					request.setDisableRequested(disableLocalAudio);
				}
	
				list.add(request);
			}

			if (updateMuteLocalVideo || updateDisableLocalVideo) {
				WssChangeMediaParametersRequest request = new WssChangeMediaParametersRequest(__videoStreamId);
				if (updateMuteLocalVideo) {
					request.setMuteRequested(muteLocalVideo);
				}
				if (updateDisableLocalVideo) {
					request.setDisableRequested(disableLocalVideo);
				}
	
				list.add(request);
			}
		}

		// Remote media only supports disable requests.
		if (__remoteMediaStreamer != null) {
			if (updateDisableRemoteAudio) {
				WssChangeMediaParametersRequest request = new WssChangeMediaParametersRequest(__audioStreamId);
				request.setDisableRequested(disableRemoteAudio);
	
				list.add(request);
			}

			if (updateDisableRemoteVideo) {
				WssChangeMediaParametersRequest request = new WssChangeMediaParametersRequest(__videoStreamId);
				request.setDisableRequested(disableRemoteVideo);
	
				list.add(request);
			}
		}

		if (ArrayListExtensions.getCount(list) > 0) {
			ArrayList<Promise<Object>> promises = new ArrayList<Promise<Object>>();
	
			if (__log.getIsDebugEnabled()) {
				__log.debug(StringExtensions.format("Submitting {0} change media requests ", IntegerExtensions.toString(ArrayListExtensions.getCount(list))));
			}
	
			// All requests are dispatched together, but the first is sent while the rest queue
			// behind it. Two requests therefore take two server round trips before the outer
			// promise resolves.
			for (WssChangeMediaParametersRequest request : list) {
				Promise<Object> item = dispatchChangeMediaParametersRequest(request);
				promises.add(item);
			}
	
			// The first rejected request rejects the caller's promise with that exception.
			PromiseBase.all(promises.toArray(new Promise[0])).then(new IAction1<Object>() {
				public void invoke(Object result) {
					promise.resolve(null);
				}
			}, new IAction1<Exception>() {
				public void invoke(Exception ex) {
					promise.reject(ex);
				}
			});
		}
		else {
			promise.resolve(null);
		}
	}

	/**
	 * Returns a future that completes when the shared link is relinquished, or one already
	 * resolved if no link was ever obtained.
	 */
	public Future<WebSocketCloseCompleteArgs> stop() {
		// Set before taking the lock so concurrent unlocked checks in other methods bail out
		// early.
		__stopping = true;

		Future<WebSocketCloseCompleteArgs> future = null;
		// Fields are snapshotted so the teardown works on consistent references even if other
		// threads touch the fields meanwhile.
		WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> webSocketConnection = __connection;
		WssServiceConnection connection = __serviceConnection;
		WssLocalMediaStreamer localMediaStreamer = __localMediaStreamer;
		WssRemoteMediaStreamer remoteMediaStreamer = __remoteMediaStreamer;
		WssDemuxer demuxer = __demuxer;

		synchronized (__lock) {
			// A failure while stopping a streamer is logged and does not prevent the close update
			// or the relinquish below.
			try {
				if (connection != null) {
					connection.removeOnStreamingFailure(new IActionDelegate1<Exception>() {
						public String getId() { return StringExtensions.concat("fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.processWebSocketFailure.", __requestingConnectionId); }
						public void invoke(Exception ex) { processWebSocketFailure(ex); }
					});
				}

				if (localMediaStreamer != null) {
					localMediaStreamer.stop();
				}
				if (remoteMediaStreamer != null) {
					remoteMediaStreamer.stop();
				}
			}
			catch (Exception ex) {
				__log.error("Exception when stopping WssManager", ex);
			}

			try {
				// Sent before relinquish so the close update can still go out over the link.
				sendCloseConnectionStateUpdate();
			}
			catch (Exception ex) {
				__log.error("Exception when sending stream close update in WssManager", ex);
			}

			if (connection != null) {
				future = connection.relinquish(__requestingConnectionId);
			}
			else {
				Promise<WebSocketCloseCompleteArgs> promise = new Promise<WebSocketCloseCompleteArgs>();
				promise.resolve(new WebSocketCloseCompleteArgs());

				future = promise;
			}

			if (demuxer != null) {
				// Uses the same stream-id keys and getId strings that were used when these
				// handlers were registered.
				demuxer.removeOnKeyFrameRequestReceived(IntegerExtensions.toString(__videoStreamId), new IActionDelegate0() {
					public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.requestKeyFrame"; }
					public void invoke() { requestKeyFrame(); }
				});

				demuxer.removeOnMediaChangeResponse(IntegerExtensions.toString(__audioStreamId), new IActionDelegate1<WssChangeMediaParametersResponse>() {
					public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleWssChangeMediaParametersResponse"; }
					public void invoke(WssChangeMediaParametersResponse changeResponse) { handleWssChangeMediaParametersResponse(changeResponse); }
				});

				demuxer.removeOnMediaChangeResponse(IntegerExtensions.toString(__videoStreamId), new IActionDelegate1<WssChangeMediaParametersResponse>() {
					public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.handleWssChangeMediaParametersResponse"; }
					public void invoke(WssChangeMediaParametersResponse changeResponse) { handleWssChangeMediaParametersResponse(changeResponse); }
				});

				if (webSocketConnection != null) {
					demuxer.removeOnSignallingMessage(webSocketConnection.getId(), new IActionDelegate1<Message>() {
						public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.processSignallingMessage"; }
						public void invoke(Message signallingMessage) { processSignallingMessage(signallingMessage); }
					});

					demuxer.removeOnConnectionStateUpdate(webSocketConnection.getId(), new IActionDelegate1<ConnectionState>() {
						public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.connectionStateUpdate"; }
						public void invoke(ConnectionState connectionState) { connectionStateUpdate(connectionState); }
					});
				}
			}

			// The outstanding request is rejected with a null exception rather than left pending.
			if (__currentChangeMediaParametersRequest != null) {
				__currentChangeMediaParametersRequest.getFulfillmentPromise().reject(null);
				__currentChangeMediaParametersRequest = null;
			}

			// Drains every queued request, rejecting each with null, until tryDequeue reports the
			// queue empty.
			Holder<RequestPromisePair<WssChangeMediaParametersRequest>> holder = new Holder<RequestPromisePair<WssChangeMediaParametersRequest>>(__currentChangeMediaParametersRequest);
			boolean dequeued = __cachedChangeMediaParametersRequests.tryDequeue(holder);
			__currentChangeMediaParametersRequest = holder.getValue();

			while (dequeued) {
				__currentChangeMediaParametersRequest.getFulfillmentPromise().reject(null);
				__currentChangeMediaParametersRequest = null;

				holder = new Holder<RequestPromisePair<WssChangeMediaParametersRequest>>(__currentChangeMediaParametersRequest);
				dequeued = __cachedChangeMediaParametersRequests.tryDequeue(holder);
				__currentChangeMediaParametersRequest = holder.getValue();
			}

			// Clearing these makes later state updates, packet sends and key-frame requests
			// no-ops.
			__connection = null;
			__packetizer = null;
			__serviceConnection = null;
		}

		return future;
	}

	/**
	 * Creates the local streamer and records stream ids and bitrates; a call after stop() has
	 * begun does nothing.
	 */
	public void streamLocalMedia(LocalMedia localMediaForAudio, LocalMedia localMediaForVideo, int audioStreamId, int videoStreamId, int audioBitrate, int videoBitrate) {
		if (!__stopping) {
			synchronized (__lock) {
				if (!__stopping) {
					__localMediaStreamer = createWssLocalMediaStreamer(localMediaForAudio, localMediaForVideo);
					__audioStreamId = audioStreamId;
					__videoStreamId = videoStreamId;
					__audioBitrate = audioBitrate;
					__videoBitrate = videoBitrate;

					// Key-frame requests from the server are only hooked when video can be sent
					// and the demuxer exists, which needs processConnectionToWmsAvailable to have
					// run first.
					if (__localMediaStreamer.canStreamVideo()) {
						WssDemuxer demuxer = __demuxer;

						if (demuxer != null) {
							demuxer.addOnKeyFrameRequestReceived(IntegerExtensions.toString(__videoStreamId), new IActionDelegate0() {
								public String getId() { return "fm.liveswitch.WssManagerBase<TConnection,TStream,TAudioStream,TVideoStream,TDataStream,TDataChannel>.requestKeyFrame"; }
								public void invoke() { requestKeyFrame(); }
							});
						}
					}
				}
			}
		}
	}

	/**
	 * The remote streamer is only created and started once the demuxer exists; called earlier, it
	 * records the stream ids but streams nothing.
	 */
	public void streamRemoteMedia(RemoteMedia remoteMedia, int audioStreamId, int videoStreamId) {
		if (!__stopping) {
			synchronized (__lock) {
				if (!__stopping) {
					__audioStreamId = audioStreamId;
					__videoStreamId = videoStreamId;

					WssDemuxer demuxer = __demuxer;
					if (demuxer != null) {
						__remoteMediaStreamer = createWssRemoteMediaStreamer(remoteMedia, demuxer, audioStreamId, videoStreamId);
						__remoteMediaStreamer.start();
					}
				}
			}
		}
	}

	public WssManagerBase(final WssServiceOpenArgs openArgs, WssWebSocketConnectionBase<TConnection, TStream, TAudioStream, TVideoStream, TDataStream, TDataChannel> connection) {
		// The queue is created before the asynchronous link request so that callbacks never see it
		// unset.
		__cachedChangeMediaParametersRequests = new ManagedConcurrentQueue<RequestPromisePair<WssChangeMediaParametersRequest>>();
		__connection = connection;

		final Message message = openArgs.getWmsRequestMessage();
		// Stored before getInstance so the callbacks and the failure-handler id see the requesting
		// id.
		__requestingConnectionId = openArgs.getRequestingConnectionId();

		WssServiceConnection.getInstance(message.getApplicationId(), message.getUserId(), message.getDeviceId(), message.getClientId(), openArgs).then(new IAction1<WssServiceConnection>() {
			public void invoke(final WssServiceConnection conn) {
				// Processing is moved onto a managed thread instead of running in the promise
				// callback that delivered the link.
				ManagedThread.dispatch(new IAction0() {
					public void invoke() {
						processConnectionToWmsAvailable(conn, message);
					}
				});
			}
		}).fail(new IAction1<Exception>() {
			// Failure to obtain the link fails the connection through the same path as a streaming
			// failure.
			public void invoke(Exception ex) {
				processWebSocketFailure(ex);
			}
		});
	}
}
