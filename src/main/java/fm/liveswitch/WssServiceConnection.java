/*
 * Shares one WebSocket media connection among several requesting connections that use the same
 * application, user, device and client ids. getInstance either returns a connection already
 * registered for that key, queues the caller behind an open already in progress, or starts a new
 * open through openConnectionToWms. Success or failure of that open then resolves or rejects every
 * queued promise. Each requester is recorded in a per-key list, and relinquish removes it, closing
 * the socket only once the list is empty. Static dictionaries are guarded by one shared lock, new
 * opens are delayed until 5000 ms after the last failure, and sendUseWebSocketService separately
 * asks the gateway for the WebSocket service, retrying at a fixed backoff while a timeout window
 * is open.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.List;

class WssServiceConnection
{
    /**
     * Sent as the access_token header when the socket opens; see createHeaders.
     */
    private String __accessToken;

    /**
     * Callers that asked for a key while an open for that key was still in progress, keyed like
     * __connections; the lists are drained and removed by processResolveComplete or
     * processResolveFailed.
     */
    private static ManagedConcurrentDictionary<String, ArrayList<WssConnectionOpenAwaitArgs>> __awaitingConnections = new ManagedConcurrentDictionary<String, ArrayList<WssConnectionOpenAwaitArgs>>();
    /**
     * Opened connections by key; getInstance reuses an entry found here and disconnect removes it.
     */
    private static ManagedConcurrentDictionary<String, WssServiceConnection> __connections = new ManagedConcurrentDictionary<String, WssServiceConnection>();
    /**
     * Requesting connection ids per key, used as a reference count: an id is added per getInstance
     * result and removed per relinquish, and the socket is closed when the list empties. The same
     * id added twice is kept twice.
     */
    private static ManagedConcurrentDictionary<String, ArrayList<String>> __requestingConnectionIdsForWebSocketServiceId = new ManagedConcurrentDictionary<String, ArrayList<String>>();
    /**
     * Millisecond timestamp of the latest open or stream failure, shared by all keys; -1 before
     * any failure, which makes the throttle in openConnectionToWms yield no delay.
     */
    private static long __lastFailedConnectAttempt = -1;
    private static ILog __log = Log.getLogger(WssServiceConnection.class);
    /**
     * Milliseconds that must pass after __lastFailedConnectAttempt before a new socket open
     * starts.
     */
    private static int __minimumWmsConnectAttemptInterval = 5000;
    /**
     * Created by relinquish and settled either at once, by disconnect, or by
     * processWebSocketCloseComplete.
     */
    protected Promise<WebSocketCloseCompleteArgs> __onClosePromise;
    private List<IAction1<WebSocketReceiveArgs>> __onMessageReceived = new ArrayList<IAction1<WebSocketReceiveArgs>>();
    /**
     * Created in the constructor, returned by open, resolved by connectSuccess and rejected by
     * connectFailure.
     */
    protected Promise<Object> __onOpenPromise;
    private List<IAction1<Exception>> __onStreamingFailure = new ArrayList<IAction1<Exception>>();
    private WebSocketOpenArgs __openArgs;
    /**
     * Guards the static dictionaries, __resolvingKeys and socket opens; processResolveComplete,
     * processResolveFailed, registerConnection and unregisterConnection expect their callers to
     * hold it.
     */
    private static Object __lock = new Object();
    /**
     * Keys whose open is in progress; getInstance queues later callers for these instead of
     * opening a second socket.
     */
    private static ArrayList<String> __resolvingKeys = new ArrayList<String>();
    /**
     * Retry delay in milliseconds for the gateway request; reset to 200 on each
     * sendUseWebSocketService call and not changed between retries.
     */
    private static int __sendUseWebSocketsBackoff;
    /**
     * Timer for the pending gateway retry; replaced on every retry.
     */
    private static TimeoutTimer __sendUseWebSocketsBackoffTimer;
    /**
     * Length in milliseconds of the window during which a no-servers reply is retried.
     */
    private static int __sendUseWebSocketsTimeout;
    /**
     * Stopwatch ticks at the start of the current sendUseWebSocketService call, the start of the
     * retry window.
     */
    private static long __sendUseWebSocketsTimestamp;
    protected WebSocket __webSocket;
    /**
     * Set once an open succeeds, so doSend can tell a dropped connection from one that never
     * opened.
     */
    private boolean __webSocketWasConnected;

    private String _connectionKey;
    private WssDemuxer _demuxer;
    /**
     * Dispatcher over __onMessageReceived; non-null only while at least one listener is attached,
     * which lets raiseMessage skip work when nobody listens.
     */
    private IAction1<WebSocketReceiveArgs> _onMessageReceived = null;
    private IAction1<Exception> _onStreamingFailure = null;

    protected String getConnectionKey()
    {
        return _connectionKey;
    }

    protected void setConnectionKey(String value)
    {
        _connectionKey = value;
    }

    WssDemuxer getDemuxer()
    {
        return _demuxer;
    }

    private void setDemuxer(WssDemuxer value)
    {
        _demuxer = value;
    }

    /**
     * Null is ignored. The dispatcher is created on the first add and reused afterwards; listeners
     * run in the order they were added.
     */
    public void addOnMessageReceived(IAction1<WebSocketReceiveArgs> value)
    {
        if (value != null)
        {
            if (_onMessageReceived == null)
            {
                _onMessageReceived = new IAction1<WebSocketReceiveArgs>()
                {
                    public void invoke(WebSocketReceiveArgs e)
                    {
                        // Iterates a copy so a handler may add or remove listeners during dispatch
                        // without a concurrent modification error.
                        for (IAction1<WebSocketReceiveArgs> handler : new ArrayList<IAction1<WebSocketReceiveArgs>>(__onMessageReceived))
                        {
                            handler.invoke(e);
                        }
                    }
                };
            }

            try
            {
                __onMessageReceived.add(value);
            }
            catch (java.lang.Exception e)
            {
                Log.error("Could not attach event listener.", e);
            }
        }
    }

    /**
     * A delegate is matched by its id, so a new wrapper with the same id removes the stored one.
     * When the list becomes empty the dispatcher is dropped and raiseMessage stops dispatching.
     */
    public void removeOnMessageReceived(IAction1<WebSocketReceiveArgs> value)
    {
        if (value instanceof IActionDelegate1)
        {
            IActionDelegate1<WebSocketReceiveArgs> dlg = (IActionDelegate1<WebSocketReceiveArgs>)value;
            IAction1<WebSocketReceiveArgs> handler = Global.findIActionDelegate1WithId(__onMessageReceived, dlg.getId());

            if (handler != null)
            {
                value = handler;
            }
        }

        try
        {
            __onMessageReceived.remove(value);
        }
        catch (java.lang.Exception e)
        {
        }

        if (__onMessageReceived.size() == 0)
        {
            _onMessageReceived = null;
        }
    }

    /**
     * Same scheme as addOnMessageReceived: null ignored, dispatcher built lazily, listeners
     * invoked over a copy of the list.
     */
    public void addOnStreamingFailure(IAction1<Exception> value)
    {
        if (value != null)
        {
            if (_onStreamingFailure == null)
            {
                _onStreamingFailure = new IAction1<Exception>()
                {
                    public void invoke(Exception e)
                    {
                        for (IAction1<Exception> handler : new ArrayList<IAction1<Exception>>(__onStreamingFailure))
                        {
                            handler.invoke(e);
                        }
                    }
                };
            }

            try
            {
                __onStreamingFailure.add(value);
            }
            catch (java.lang.Exception e)
            {
                Log.error("Could not attach event listener.", e);
            }
        }
    }

    /**
     * Matches delegates by id as removeOnMessageReceived does, and drops the dispatcher when no
     * listener is left.
     */
    public void removeOnStreamingFailure(IAction1<Exception> value)
    {
        if (value instanceof IActionDelegate1)
        {
            IActionDelegate1<Exception> dlg = (IActionDelegate1<Exception>)value;
            IAction1<Exception> handler = Global.findIActionDelegate1WithId(__onStreamingFailure, dlg.getId());

            if (handler != null)
            {
                value = handler;
            }
        }

        try
        {
            __onStreamingFailure.remove(value);
        }
        catch (java.lang.Exception e)
        {
        }

        if (__onStreamingFailure.size() == 0)
        {
            _onStreamingFailure = null;
        }
    }

    /**
     * Records the failure time so the next openConnectionToWms call, for any key, waits out the
     * minimum interval, then rejects the open promise, which drives the fail branch in
     * openConnectionToWms.
     */
    private void connectFailure(WebSocketOpenFailureArgs args)
    {
        WssServiceConnection.__lastFailedConnectAttempt = UnixTimestamp.getUtcNowMillis();

        __log.error(getConnectionKey(), StringExtensions.concat("WebSocket connection to a WebSocket Media Sever failed to open successfully. Status code: ", args.getStatusCode().toString()), args.getException());

        Promise<Object> promise = __onOpenPromise;
        if (promise != null)
        {
            promise.reject(args.getException());
        }
    }

    /**
     * Marks the connection as having been up only when an open promise exists, then resolves it
     * with the success args.
     */
    private void connectSuccess(WebSocketOpenSuccessArgs args)
    {
        __log.debug(getConnectionKey(), "WebSocket connection to a WebSocket Media Sever opened successfully.");

        Promise<Object> promise = __onOpenPromise;
        if (promise != null)
        {
            this.__webSocketWasConnected = true;
            promise.resolve(args);
        }
    }

    /**
     * Built per open; the token may be null if the constructor received null.
     */
    private ManagedConcurrentDictionary<String,String> createHeaders()
    {
        ManagedConcurrentDictionary<String,String> headers = new ManagedConcurrentDictionary<String,String>();
        headers.addOrUpdate("access_token", this.__accessToken);
        return headers;
    }

    /**
     * Wires socket callbacks to this instance's handlers and opens the socket, at once or after
     * delay milliseconds. Each delegate carries a fixed id so it can be matched by id later. The
     * returned future is the single open promise made in the constructor, so its outcome comes
     * from connectSuccess or connectFailure, not from this call.
     */
    public Future<Object> open(long delay)
    {
        WebSocketOpenArgs args = new WebSocketOpenArgs();
        args.setOnSuccess(new IActionDelegate1<WebSocketOpenSuccessArgs>()
        {
            @Override
            public String getId()
            {
                return "fm.liveswitch.WssServiceConnection.connectSuccess";
            }

            @Override
            public void invoke(WebSocketOpenSuccessArgs e)
            {
                connectSuccess(e);
            }
        });
        args.setOnFailure(new IActionDelegate1<WebSocketOpenFailureArgs>()
        {
            @Override
            public String getId()
            {
                return "fm.liveswitch.WssServiceConnection.connectFailure";
            }

            @Override
            public void invoke(WebSocketOpenFailureArgs e)
            {
                connectFailure(e);
            }
        });
        args.setOnStreamFailure(new IActionDelegate1<WebSocketStreamFailureArgs>()
        {
            @Override
            public String getId()
            {
                return "fm.liveswitch.WssServiceConnection.streamFailure";
            }

            @Override
            public void invoke(WebSocketStreamFailureArgs e)
            {
                streamFailure(e);
            }
        });
        args.setHeaders(createHeaders());
        args.setOnReceive(new IActionDelegate1<WebSocketReceiveArgs>()
        {
            @Override
            public String getId()
            {
                return "fm.liveswitch.WssServiceConnection.raiseMessage";
            }

            @Override
            public void invoke(WebSocketReceiveArgs e)
            {
                raiseMessage(e);
            }
        });
        args.setStreamTimeout(0);
        args.setSender(this);

        // Kept so disconnect can detach the callbacks and the sender before closing.
        __openArgs = args;

        // If scheduling the delayed open throws, the socket is opened immediately rather than
        // never.
        if (delay > 0)
        {
            try
            {
                ManagedThread.delay(delay).then(new IAction1<Object>()
                {
                    public void invoke(Object e)
                    {
                        openWebSocketNow();
                    }
                });
            }
            catch (java.lang.Exception e)
            {
                openWebSocketNow();
            }
        }
        else
        {
            openWebSocketNow();
        }

        return __onOpenPromise;
    }

    private static void openConnectionToWms(final String webSocketUrl, String webSocketAccessToken, final String connectionKey, final String requestingConnectionId, final Promise<WssServiceConnection> connectPromise)
    {
        __log.info(connectionKey, StringExtensions.concat("Establishing media connection to a WebSocket Media Server at ", webSocketUrl, "..."));

        // Throttle reconnects so attempts are at least the minimum interval apart from the last failure.
        long delay = UnixTimestamp.getUtcNowMillis() - __lastFailedConnectAttempt - __minimumWmsConnectAttemptInterval;
        // Example: a failure 2000 ms ago gives 2000 - 5000 = -3000, so the open waits 3000 ms; a
        // failure 6000 ms ago gives 1000, clamped to no delay.
        if (delay >= 0)
        {
            delay = 0;
        }
        else
        {
            delay *= -1;
        }

        // The connection is not registered until its open succeeds, so getInstance keeps queueing
        // callers for this key meanwhile.
        final WssServiceConnection newConnection = new WssServiceConnection(webSocketUrl, webSocketAccessToken);

        newConnection.setConnectionKey(connectionKey);

        // On success, registration and draining of waiters happen under the lock, while the
        // promises are resolved after it is released so their continuations do not run holding it.
        newConnection.open(delay).then(new IAction1<Object>()
        {
            @Override
            public void invoke(Object result)
            {
                Promise<WssServiceConnection>[] promises = null;

                synchronized (__lock)
                {
                    __log.info(connectionKey, "Established media connection to the WebSocket Media Server.");
                    // Registers the connection together with the requester that started the open;
                    // processResolveComplete then adds each waiter's id to the same count.
                    WssServiceConnection.registerConnection(connectionKey, requestingConnectionId, newConnection);
                    promises = processResolveComplete(connectionKey);
                }

                // The originating caller is resolved before the queued ones.
                connectPromise.resolve(newConnection);

                if (promises != null)
                {
                    for (Promise<WssServiceConnection> promise : promises)
                    {
                        promise.resolve(newConnection);
                    }
                }
            }
        }).fail(new IAction1<Exception>()
        {
            @Override
            public void invoke(Exception ex)
            {
                Promise<WssServiceConnection>[] promises = null;

                synchronized (__lock)
                {
                    // The failure time is stamped here as well, and every waiter is rejected with
                    // the same wrapped exception that carries the key and the socket's message.
                    __lastFailedConnectAttempt = UnixTimestamp.getUtcNowMillis();
                    promises = processResolveFailed(connectionKey);
                }

                Exception webSocketException = new Exception(StringExtensions.concat("Connection Key: ", connectionKey, ". Failed to connect to the WebSocket Media Server. ", ex.getMessage()));
                connectPromise.reject(webSocketException);

                if (promises != null)
                {
                    for (Promise<WssServiceConnection> promise : promises)
                    {
                        promise.reject(webSocketException);
                    }
                }
            }
        });
    }

    /**
     * Opens under the shared lock, so a delayed open cannot run at the same time as registry
     * changes.
     */
    private void openWebSocketNow()
    {
        synchronized (__lock)
        {
            this.__webSocket.open(this.__openArgs);
        }
    }

    /**
     * Called under __lock once an open succeeds. Removing the key from __resolvingKeys sends later
     * getInstance calls to the __connections branch. Each waiter's requesting id is counted
     * against the key, the waiter list is removed, and the waiters' promises are returned for the
     * caller to resolve; the array is empty when nobody waited.
     */
    private static Promise<WssServiceConnection>[] processResolveComplete(String connectionKey)
    {
        __resolvingKeys.remove(connectionKey);

        ArrayList<WssConnectionOpenAwaitArgs> awaitingConnections = new ArrayList<WssConnectionOpenAwaitArgs>();
        ArrayList<Promise<WssServiceConnection>> awaitingPromises = new ArrayList<Promise<WssServiceConnection>>();

        Holder<ArrayList<WssConnectionOpenAwaitArgs>> awaitingConnectionsHolder = new Holder<ArrayList<WssConnectionOpenAwaitArgs>>(awaitingConnections);
        boolean value = __awaitingConnections.tryGetValue(connectionKey, awaitingConnectionsHolder);
        awaitingConnections = awaitingConnectionsHolder.getValue();

        if (value)
        {
            for (WssConnectionOpenAwaitArgs args : awaitingConnections)
            {
                // Null connection: only the requester count grows, since the connection itself was
                // already stored.
                registerConnection(connectionKey, args.getRequestingConnectionId(), null);
                awaitingPromises.add(args.getPromise());
            }

            Holder<ArrayList<WssConnectionOpenAwaitArgs>> awaitingConnectionsHolder2 = new Holder<ArrayList<WssConnectionOpenAwaitArgs>>(awaitingConnections);
            __awaitingConnections.tryRemove(connectionKey, awaitingConnectionsHolder2);
            awaitingConnections = awaitingConnectionsHolder2.getValue();
        }

        // Empty typed array passed only to fix the element type; the returned array is a new one.
        return awaitingPromises.toArray(new Promise[0]);
    }

    /**
     * Called under __lock once an open fails. Clears the in-progress mark so the next getInstance
     * for this key starts a fresh open, and returns the waiters' promises for rejection without
     * counting any requester.
     */
    private static Promise<WssServiceConnection>[] processResolveFailed(String connectionKey)
    {
        __resolvingKeys.remove(connectionKey);

        ArrayList<WssConnectionOpenAwaitArgs> awaitingConnections = new ArrayList<WssConnectionOpenAwaitArgs>();
        ArrayList<Promise<WssServiceConnection>> awaitingPromises = new ArrayList<Promise<WssServiceConnection>>();

        Holder<ArrayList<WssConnectionOpenAwaitArgs>> awaitingConnectionsHolder = new Holder<ArrayList<WssConnectionOpenAwaitArgs>>(awaitingConnections);
        boolean value = __awaitingConnections.tryGetValue(connectionKey, awaitingConnectionsHolder);
        awaitingConnections = awaitingConnectionsHolder.getValue();

        if (value)
        {
            for (WssConnectionOpenAwaitArgs args : awaitingConnections)
            {
                awaitingPromises.add(args.getPromise());
            }

            Holder<ArrayList<WssConnectionOpenAwaitArgs>> awaitingConnectionsHolder2 = new Holder<ArrayList<WssConnectionOpenAwaitArgs>>(awaitingConnections);
            __awaitingConnections.tryRemove(connectionKey, awaitingConnectionsHolder2);
            awaitingConnections = awaitingConnectionsHolder2.getValue();
        }

        return awaitingPromises.toArray(new Promise[0]);
    }

    /**
     * Invoked by the socket when a close finishes; a null key is logged as an empty string, and
     * the close promise, if any, is resolved with the close args.
     */
    private void processWebSocketCloseComplete(WebSocketCloseCompleteArgs args)
    {
        Promise<WebSocketCloseCompleteArgs> promise = __onClosePromise;
        String connectionKey = getConnectionKey();

        if (connectionKey == null)
        {
            connectionKey = "";
        }

        __log.info(connectionKey, StringExtensions.concat("WebSocket media connection to WebSocket Media Server closed. Status code: ", args.getStatusCode().toString()));

        if (promise != null)
        {
            promise.resolve(args);
        }
    }

    /**
     * Reads the dispatcher once so a concurrent removal between check and call cannot lead to a
     * null invocation.
     */
    private void raiseMessage(WebSocketReceiveArgs e)
    {
        IAction1<WebSocketReceiveArgs> action = _onMessageReceived;
        if (action != null)
        {
            action.invoke(e);
        }
    }

    /**
     * Sends only while the socket reports open. Otherwise nothing is thrown: the streaming-failure
     * listeners get an exception whose text depends on whether the socket was ever connected, and
     * with no listeners the message is dropped silently.
     */
    protected void doSend(WebSocketSendArgs args)
    {
        if (__webSocket.getIsOpen() == false)
        {
            IAction1<Exception> action = _onStreamingFailure;
            if (action != null)
            {
                if (__webSocketWasConnected)
                {
                    action.invoke(new Exception("WebSocket connection to the WebSocket Media Server is down."));
                }
                else
                {
                    action.invoke(new Exception("WebSocket connection to the WebSocket Media Server is not open."));
                }
            }
        }
        else
        {
            __webSocket.send(args);
        }
    }

    /**
     * Wraps the text as a text frame and routes it through doSend's open check.
     */
    public void sendString(String msg)
    {
        WebSocketSendArgs args = new WebSocketSendArgs();
        args.setTextMessage(msg);
        doSend(args);
    }

    /**
     * Wraps the bytes as a binary frame and routes them through doSend's open check.
     */
    public void sendBinaryData(byte[] frameBuffer)
    {
        WebSocketSendArgs args = new WebSocketSendArgs();
        args.setBinaryMessage(frameBuffer);
        doSend(args);
    }

    /**
     * A stream failure stamps the shared failure time too, so reconnects after it are throttled
     * like after a failed open; listeners receive the socket's own exception.
     */
    private void streamFailure(WebSocketStreamFailureArgs args)
    {
        WssServiceConnection.__lastFailedConnectAttempt = UnixTimestamp.getUtcNowMillis();

        __log.error(getConnectionKey(), StringExtensions.concat("WebSocket connection to a WebSocket Media Sever failed to stream successfully. Status code: ", args.getStatusCode().toString()), args.getException());

        IAction1<Exception> action = _onStreamingFailure;
        if (action != null)
        {
            action.invoke(args.getException());
        }
    }

    /**
     * Called from relinquish under __lock when the last requester leaves. Closes the demuxer,
     * removes this connection from the registry, detaches the open callbacks so late socket events
     * no longer reach this instance, closes the socket if it is open, and resolves the close
     * promise.
     */
    private void disconnect()
    {
        WssDemuxer demuxer = getDemuxer();
        if (demuxer != null)
        {
            demuxer.close();
            setDemuxer(null);
        }

        String connectionKey = getConnectionKey();

        if (connectionKey == null)
        {
            connectionKey = "";
        }

        WssServiceConnection webSocketConnection = null;
        Holder<WssServiceConnection> webSocketConnectionHolder = new Holder<WssServiceConnection>(webSocketConnection);
        __connections.tryRemove(getConnectionKey(), webSocketConnectionHolder);
        webSocketConnection = webSocketConnectionHolder.getValue();

        // Reached only after unregisterConnection reported no remaining requesters for this key.
        __log.info(connectionKey, "No other connection requires WebSocket media connection to WebSocket Media Server. Closing the media WebSocket.");

        if (__openArgs != null)
        {
            __openArgs.setOnSuccess(null);
            __openArgs.setOnFailure(null);
            __openArgs.setOnStreamFailure(null);
            __openArgs.setHeaders(null);
            __openArgs.setOnReceive(null);
            __openArgs.setSender(null);
        }

        WebSocketCloseArgs closeArgs = new WebSocketCloseArgs();
        closeArgs.setOnComplete(new IActionDelegate1<WebSocketCloseCompleteArgs>()
        {
            @Override
            public String getId()
            {
                return "fm.liveswitch.WssServiceConnection.processWebSocketCloseComplete";
            }

            @Override
            public void invoke(WebSocketCloseCompleteArgs e)
            {
                processWebSocketCloseComplete(e);
            }
        });

        // A socket that is not open is just released, so no close-complete callback follows for
        // it.
        if (__webSocket != null && __webSocket.getIsOpen())
        {
            __webSocket.close(closeArgs);
        }

        __webSocket = null;

        // Resolved with null right away, so relinquish's caller does not wait for the socket's
        // close-complete callback.
        Promise<WebSocketCloseCompleteArgs> promise = __onClosePromise;
        if (promise != null)
        {
            promise.resolve(null);
        }
    }

    /**
     * Joins the four ids with underscores, e.g. app, u1, d1, c1 become app_u1_d1_c1; this string
     * is the key for every static dictionary.
     */
    private static String obtainKey(String applicationId, String userId, String deviceId, String clientId)
    {
        return StringExtensions.concat(new String[] { applicationId, "_", userId, "_", deviceId, "_", clientId });
    }

    /**
     * Returns a future for the shared connection of these ids and registers the requesting
     * connection id against it. An open connection resolves at once; a key being opened queues the
     * caller; otherwise the caller starts the open. All three paths run under __lock so two
     * callers cannot both start an open for one key.
     */
    public static Future<WssServiceConnection> getInstance(String applicationId, String userId, String deviceId, String clientId, WssServiceOpenArgs wssServiceOpenArgs)
    {
        final Promise<WssServiceConnection> promise = new Promise<WssServiceConnection>();

        WssServiceConnection webSocketConnection = null;
        boolean value;

        final String key = obtainKey(applicationId, userId, deviceId, clientId);
        final String requestingConnectionId = wssServiceOpenArgs.getRequestingConnectionId();

        synchronized (__lock)
        {
            Holder<WssServiceConnection> webSocketConnectionHolder = new Holder<WssServiceConnection>(webSocketConnection);
            value = __connections.tryGetValue(key, webSocketConnectionHolder);
            webSocketConnection = webSocketConnectionHolder.getValue();
            if (value)
            {
                // Counts this requester so a later relinquish by another requester does not close
                // the socket under it.
                registerConnection(key, requestingConnectionId, null);
                promise.resolve(webSocketConnection);

                return promise;
            }

            if (__resolvingKeys.contains(key))
            {
                // Another request is already opening this connection; wait for its outcome.
                ArrayList<WssConnectionOpenAwaitArgs> connections = null;
                Holder<ArrayList<WssConnectionOpenAwaitArgs>> connectionsHolder = new Holder<ArrayList<WssConnectionOpenAwaitArgs>>(connections);
                value = __awaitingConnections.tryGetValue(key, connectionsHolder);
                connections = connectionsHolder.getValue();
                // The waiter list is created on the first queued caller and reused for later ones.
                if (!value)
                {
                    connections = new ArrayList<WssConnectionOpenAwaitArgs>();
                    __awaitingConnections.addOrUpdate(key, connections);
                }

                WssConnectionOpenAwaitArgs args = new WssConnectionOpenAwaitArgs(requestingConnectionId, promise);
                connections.add(args);

                return promise;
            }

            // Marked before the open starts, so calls arriving while it runs take the queue branch
            // above.
            __resolvingKeys.add(key);
            openConnectionToWms(wssServiceOpenArgs.getWmsUrl(), wssServiceOpenArgs.getWmsAccessToken(), key, requestingConnectionId, promise);
            return promise;
        }
    }

    /**
     * Sends the gateway request stored in the args and settles the args' promise from the reply. A
     * UseWebSocketService reply resolves it; a no-servers error within the retry window raises the
     * no-servers event and schedules this method again with the same args after the backoff; a
     * no-servers error after the window, a forbidden error, any other reply, a null reply or a
     * send failure rejects it. Every non-null reply other than success also raises the no-servers
     * event.
     */
    private static void doSendUseWebSocketService(Object state)
    {
        final WssServiceOpenArgs openArgs = (WssServiceOpenArgs)state;

        openArgs.getSendToGateway().invoke(openArgs.getGatewayRequestMessage()).then(new IAction1<Message>()
        {
            @Override
            public void invoke(Message message)
            {
                // A null reply is treated as a gateway that does not understand the request and is
                // not retried.
                if (message == null)
                {
                    String errorMessage = "Could not process Gateway response when sending a request to use WebSockets for media. Are you trying to connect to an older gateway?";
                    __log.warn(errorMessage);
                    openArgs.getPromise().reject(new Exception(errorMessage));
                }
                else
                {
                    if (Global.equals(message.getType(), MessageType.getUseWebSocketService()))
                    {
                        // The window check compares stopwatch ticks with the timeout converted to
                        // ticks; with a 3000 ms timeout and the 200 ms backoff, retries continue
                        // until 3000 ms have passed since sendUseWebSocketService began.
                        openArgs.getPromise().resolve(message);
                    }
                    else if (message.isError(ErrorType.getServerNoWebSocketMediaServersAvailable()) && (ManagedStopwatch.getTimestamp() - __sendUseWebSocketsTimestamp < (__sendUseWebSocketsTimeout * Constants.getTicksPerMillisecond())))
                    {
                        openArgs.getRaiseNoWebSocketMediaServersAvailable().invoke(new NoWebSocketMediaServersAvailableEventArgs(__sendUseWebSocketsBackoff));
                        __log.warn(openArgs.getRequestingConnectionId(), StringExtensions.format("No WebSocket Media Servers are available to use for streaming media. Trying again after {0} milliseconds...", IntegerExtensions.toString(__sendUseWebSocketsBackoff)));
                        __sendUseWebSocketsBackoffTimer = new TimeoutTimer(new IActionDelegate1<Object>()
                        {
                            @Override
                            public String getId()
                            {
                                return "fm.liveswitch.WssServiceConnection.doSendUseWebSocketService";
                            }

                            @Override
                            public void invoke(Object state)
                            {
                                doSendUseWebSocketService(state);
                            }
                        }, openArgs);

                        // Starts the retry; the timer hands openArgs back as state, so the retry
                        // settles the same promise.
                        __sendUseWebSocketsBackoffTimer.start(__sendUseWebSocketsBackoff);
                    }
                    else if (message.isError(ErrorType.getServerNoWebSocketMediaServersAvailable()))
                    {
                        openArgs.getRaiseNoWebSocketMediaServersAvailable().invoke(new NoWebSocketMediaServersAvailableEventArgs(__sendUseWebSocketsBackoff));
                        String errorMessage = "No WebSocket Media Servers are available to use for streaming media. Will not retry.";
                        __log.warn(openArgs.getRequestingConnectionId(), errorMessage);
                        openArgs.getPromise().reject(new Exception(errorMessage));
                    }
                    else if (message.isError(ErrorType.getWebSocketServiceForbidden()))
                    {
                        openArgs.getRaiseNoWebSocketMediaServersAvailable().invoke(new NoWebSocketMediaServersAvailableEventArgs(__sendUseWebSocketsBackoff));
                        String errorMessage = "WebSocket service is forbidden for this configuration.";
                        __log.warn(openArgs.getRequestingConnectionId(), errorMessage);
                        openArgs.getPromise().reject(new Exception(errorMessage));
                    }
                    else
                    {
                        openArgs.getRaiseNoWebSocketMediaServersAvailable().invoke(new NoWebSocketMediaServersAvailableEventArgs(__sendUseWebSocketsBackoff));
                        String errorMessage = StringExtensions.concat("Invalid response received from gateway, cannot proceed establishing connection to the WebSocket Media Server: ", message.toString());
                        __log.warn(openArgs.getRequestingConnectionId(), errorMessage);
                        openArgs.getPromise().reject(new Exception(errorMessage));
                    }
                }
            }
        },
        new IAction1<Exception>()
        {
            @Override
            public void invoke(Exception ex)
            {
                __log.warn(openArgs.getRequestingConnectionId(), "Could not get server response to request to use WebSockets for media. Cannot proceed.", ex);
                openArgs.getPromise().reject(ex);
            }
        });
    }

    /**
     * Starts a gateway request with a fresh promise stored on the args and resets the retry
     * window. The backoff, timeout and start time are static, so they hold the values of the
     * latest call.
     */
    static Future<Message> sendUseWebSocketService(WssServiceOpenArgs openArgs)
    {
        Promise<Message> promise = new Promise<Message>();

        __sendUseWebSocketsBackoff = 200;
        __sendUseWebSocketsTimeout = openArgs.getNoWebSocketMediaServerTimeout();
        __sendUseWebSocketsTimestamp = ManagedStopwatch.getTimestamp();
        openArgs.setPromise(promise);

        doSendUseWebSocketService(openArgs);

        return promise;
    }

    /**
     * Adds the requester to the key's count list, creating the list on first use; the connection
     * itself is stored only when non-null.
     */
    private static void registerConnection(String key, String requestingConnectionId, WssServiceConnection webSocketConnection)
    {
        if (webSocketConnection != null)
        {
            __connections.addOrUpdate(key, webSocketConnection);
        }

        ArrayList<String> requestingConnectionIds = null;
        Holder<ArrayList<String>> requestingConnectionIdsHolder = new Holder<ArrayList<String>>(requestingConnectionIds);
        boolean value = __requestingConnectionIdsForWebSocketServiceId.tryGetValue(key, requestingConnectionIdsHolder);
        requestingConnectionIds = requestingConnectionIdsHolder.getValue();

        if (value)
        {
            requestingConnectionIds.add(requestingConnectionId);
        }
        else
        {
            requestingConnectionIds = new ArrayList<String>();
            requestingConnectionIds.add(requestingConnectionId);
            __requestingConnectionIdsForWebSocketServiceId.addOrUpdate(key, requestingConnectionIds);
        }
    }

    /**
     * Each call replaces the close promise. When this was the last requester for the key the
     * connection is disconnected; otherwise the promise resolves with null and the socket stays
     * open for the others.
     */
    protected Future<WebSocketCloseCompleteArgs> relinquish(String requestingConnectionId)
    {
        __onClosePromise = new Promise<WebSocketCloseCompleteArgs>();

        synchronized (__lock)
        {
            if (unregisterConnection(getConnectionKey(), requestingConnectionId))
            {
                disconnect();
            }
            else
            {
                __onClosePromise.resolve(null);
            }
        }

        return __onClosePromise;
    }

    /**
     * Removes one occurrence of the id and reports whether the key has no requesters left,
     * removing its list in that case. Example: ids [a, b]; removing a leaves [b] and returns
     * false, removing b then returns true. A key with no list also returns true.
     */
    private static boolean unregisterConnection(String key, String requestingConnectionId)
    {
        ArrayList<String> requestingConnectionIds = null;
        Holder<ArrayList<String>> requestingConnectionIdsHolder = new Holder<ArrayList<String>>(requestingConnectionIds);
        boolean value = __requestingConnectionIdsForWebSocketServiceId.tryGetValue(key, requestingConnectionIdsHolder);
        requestingConnectionIds = requestingConnectionIdsHolder.getValue();

        if (value)
        {
            requestingConnectionIds.remove(requestingConnectionId);
        }

        if (requestingConnectionIds == null || ArrayListExtensions.getCount(requestingConnectionIds) == 0)
        {
            Holder<ArrayList<String>> requestingConnectionIdsHolder2 = new Holder<ArrayList<String>>(requestingConnectionIds);
            __requestingConnectionIdsForWebSocketServiceId.tryRemove(key, requestingConnectionIdsHolder2);
            requestingConnectionIds = requestingConnectionIdsHolder2.getValue();

            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Creates the socket and the open promise but does not open; open must be called before
     * sending. The demuxer is bound to this connection.
     */
    protected WssServiceConnection(String wsUrl, String accessToken)
    {
        this.__accessToken = accessToken;
        this.__webSocket = new WebSocket(wsUrl);
        this.__onOpenPromise = new Promise<Object>();
        setDemuxer(new WssDemuxer(this, new WssDepacketizer()));
    }

}
