/*
 * Routes binary messages from a WssServiceConnection to callbacks registered per stream id or per
 * connection id. The constructor subscribes onReceived to the connection. Each message is parsed
 * by the WssDepacketizer, and the packet type picks one raise method, which looks up callbacks by
 * the stream id converted to a string, or by a connection id. For each event kind, registration
 * keeps two maps under __lock: a mutable list of callbacks, and an array snapshot rebuilt from
 * that list on every add or remove. The raise methods read only the snapshots and take no lock.
 * Media frames are delivered on the receiving thread; every other event is handed to
 * ManagedThread.dispatch once per callback, and close unsubscribes and empties the receiver maps.
 */
package fm.liveswitch;

import java.util.ArrayList;

class WssDemuxer {
    /**
     * Registers a callback for state updates of one connection id. It also records the id in
     * __connectionIds, which raiseConnectionStateUpdate checks before warning about an update with
     * no listener. Neither removeOnConnectionStateUpdate nor close removes that entry.
     */
    public void addOnConnectionStateUpdate(String connectionId, IAction1<ConnectionState> onStateUpdate) {
        synchronized (__lock) {
            __connectionIds.addOrUpdate(connectionId, null);

            ArrayList<IAction1<ConnectionState>> stateUpdateReceivers = null;
            // The Holder works as an out parameter: tryGetValue fills it with the stored list and
            // returns whether the id was present.
            Holder<ArrayList<IAction1<ConnectionState>>> __stateUpdateReceiversOut = new Holder<>(stateUpdateReceivers);
            boolean hasStateUpdateReceivers = __stateUpdateReceivers.tryGetValue(connectionId, __stateUpdateReceiversOut);
            stateUpdateReceivers = __stateUpdateReceiversOut.getValue();

            // The first registration for an id creates its list. This runs under __lock, so two
            // concurrent adds for the same id cannot both create a list.
            if (!hasStateUpdateReceivers) {
                stateUpdateReceivers = new ArrayList<IAction1<ConnectionState>>();
                __stateUpdateReceivers.tryAdd(connectionId, stateUpdateReceivers);
            }
            if (stateUpdateReceivers != null) {
                // No duplicate check is made. Adding the same callback twice stores it twice, so
                // it runs twice per event, and one remove call takes out only one copy.
                stateUpdateReceivers.add(onStateUpdate);
                // Rebuilds the snapshot from the whole list. The raise methods iterate this array
                // without __lock, so they never see the list while it is being changed. For
                // example, after adding a and then b, the snapshot is a fresh [a, b] array.
                __stateUpdateReceiversHash.addOrUpdate(connectionId, stateUpdateReceivers.toArray(new IAction1[] {}));
            }
            else {
                // Keeps no snapshot for an id whose stored list is null.
                __stateUpdateReceiversHash.tryRemove(connectionId);
            }
        }
    }

    /**
     * Registers a media frame callback under a stream id string. The key must match the
     * IntegerExtensions.toString form of the packet's stream id produced in onReceived. The
     * snapshot goes to __mediaReceiversArrayHash, which is the map raiseFrameReceived reads.
     */
    public void addOnFrameReceived(String streamId, IAction1<WssMediaPacket> onFrameReceived) {
        synchronized (__lock) {
            ArrayList<IAction1<WssMediaPacket>> mediaReceivers = null;

            Holder<ArrayList<IAction1<WssMediaPacket>>> __mediaReceiversOut = new Holder<>(mediaReceivers);
            boolean hasMediaReceivers = __mediaReceivers.tryGetValue(streamId, __mediaReceiversOut);
            mediaReceivers = __mediaReceiversOut.getValue();

            if (!hasMediaReceivers) {
                mediaReceivers = new ArrayList<IAction1<WssMediaPacket>>();
                __mediaReceivers.tryAdd(streamId, mediaReceivers);
            }
            if (mediaReceivers != null) {
                mediaReceivers.add(onFrameReceived);
                __mediaReceiversArrayHash.addOrUpdate(streamId, mediaReceivers.toArray(new IAction1[] {}));
            }
            else {
                __mediaReceiversArrayHash.tryRemove(streamId);
            }
        }
    }

    /**
     * Same list-plus-snapshot pattern for key frame requests on a stream. These callbacks take no
     * argument, so the snapshot is an IAction0 array.
     */
    public void addOnKeyFrameRequestReceived(String streamId, IAction0 onKeyFrameRequestReceived) {
        synchronized (__lock) {
            ArrayList<IAction0> keyFrameRequestReceivers = null;

            Holder<ArrayList<IAction0>> __keyFrameRequestReceiversOut = new Holder<>(keyFrameRequestReceivers);
            boolean hasKeyFrameRequestReceivers = __keyFrameRequestReceivers.tryGetValue(streamId, __keyFrameRequestReceiversOut);
            keyFrameRequestReceivers = __keyFrameRequestReceiversOut.getValue();

            if (!hasKeyFrameRequestReceivers) {
                keyFrameRequestReceivers = new ArrayList<IAction0>();
                __keyFrameRequestReceivers.tryAdd(streamId, keyFrameRequestReceivers);
            }
            if (keyFrameRequestReceivers != null) {
                keyFrameRequestReceivers.add(onKeyFrameRequestReceived);
                __keyFrameRequestReceiversHash.addOrUpdate(streamId, keyFrameRequestReceivers.toArray(new IAction0[] {}));
            }
            else {
                __keyFrameRequestReceiversHash.tryRemove(streamId);
            }
        }
    }

    /**
     * Same pattern for incoming change-media-parameters requests, keyed by stream id string.
     */
    public void addOnMediaChangeRequest(String streamId, IAction1<WssChangeMediaParametersRequest> onChangeMediaParametersReceived) {
        synchronized (__lock) {
            ArrayList<IAction1<WssChangeMediaParametersRequest>> changeRequestReceivers = null;

            Holder<ArrayList<IAction1<WssChangeMediaParametersRequest>>> __changeRequestReceiversOut = new Holder<>(changeRequestReceivers);
            boolean hasChangeRequestReceivers = __changeRequestReceivers.tryGetValue(streamId, __changeRequestReceiversOut);
            changeRequestReceivers = __changeRequestReceiversOut.getValue();

            if (!hasChangeRequestReceivers) {
                changeRequestReceivers = new ArrayList<IAction1<WssChangeMediaParametersRequest>>();
                __changeRequestReceivers.tryAdd(streamId, changeRequestReceivers);
            }
            if (changeRequestReceivers != null) {
                changeRequestReceivers.add(onChangeMediaParametersReceived);
                __changeRequestReceiversHash.addOrUpdate(streamId, changeRequestReceivers.toArray(new IAction1[] {}));
            }
            else {
                __changeRequestReceiversHash.tryRemove(streamId);
            }
        }
    }

    /**
     * Same pattern for change-media-parameters responses, keyed by stream id string.
     */
    public void addOnMediaChangeResponse(String streamId, IAction1<WssChangeMediaParametersResponse> onChangeMediaParametersReceived) {
        synchronized (__lock) {
            ArrayList<IAction1<WssChangeMediaParametersResponse>> changeResponseReceivers = null;

            Holder<ArrayList<IAction1<WssChangeMediaParametersResponse>>> __changeResponseReceiversOut = new Holder<>(changeResponseReceivers);
            boolean hasChangeResponseReceivers = __changeResponseReceivers.tryGetValue(streamId, __changeResponseReceiversOut);
            changeResponseReceivers = __changeResponseReceiversOut.getValue();

            if (!hasChangeResponseReceivers) {
                changeResponseReceivers = new ArrayList<IAction1<WssChangeMediaParametersResponse>>();
                __changeResponseReceivers.tryAdd(streamId, changeResponseReceivers);
            }
            if (changeResponseReceivers != null) {
                changeResponseReceivers.add(onChangeMediaParametersReceived);
                __changeResponseReceiversHash.addOrUpdate(streamId, changeResponseReceivers.toArray(new IAction1[] {}));
            }
            else {
                __changeResponseReceiversHash.tryRemove(streamId);
            }
        }
    }

    /**
     * Same pattern for signalling messages, keyed by connection id. raiseSignallingMessage looks
     * up callbacks by the connection id carried in each message. Unlike
     * addOnConnectionStateUpdate, this does not touch __connectionIds.
     */
    public void addOnSignallingMessage(String connectionId, IAction1<Message> onSignallingMessage) {
        synchronized (__lock) {
            ArrayList<IAction1<Message>> signallingMessageReceivers = null;

            Holder<ArrayList<IAction1<Message>>> __signallingMessageReceiversOut = new Holder<>(signallingMessageReceivers);
            boolean hasSignallingMessageReceivers = __signallingMessageReceivers.tryGetValue(connectionId, __signallingMessageReceiversOut);
            signallingMessageReceivers = __signallingMessageReceiversOut.getValue();

            if (!hasSignallingMessageReceivers) {
                signallingMessageReceivers = new ArrayList<IAction1<Message>>();
                __signallingMessageReceivers.tryAdd(connectionId, signallingMessageReceivers);
            }
            if (signallingMessageReceivers != null) {
                signallingMessageReceivers.add(onSignallingMessage);
                __signallingMessageReceiversHash.addOrUpdate(connectionId, signallingMessageReceivers.toArray(new IAction1[] {}));
            }
            else {
                __signallingMessageReceiversHash.tryRemove(connectionId);
            }
        }
    }

    public void close() {
        synchronized (__lock) {
            if (__serviceConnection != null) {
                // Passes a fresh delegate whose getId returns the same string as the delegate
                // added in the constructor.
                __serviceConnection.removeOnMessageReceived(new IActionDelegate1<WebSocketReceiveArgs>() {
                    public void invoke(WebSocketReceiveArgs e) {
                        WssDemuxer.this.onReceived(e);
                    }

                    public String getId() {
                        return "fm.liveswitch.WssDemuxer.onReceived";
                    }
                });
            }
            // Once the depacketizer is null, onReceived ignores any message that still arrives,
            // because it checks that field before parsing.
            __serviceConnection = null;
            __depacketizer = null;
            // Clearing the lists means the next add for any id starts a new list. __connectionIds
            // is not cleared here.
            __mediaReceivers.clear();
            __keyFrameRequestReceivers.clear();
            __stateUpdateReceivers.clear();
            __signallingMessageReceivers.clear();
            __changeRequestReceivers.clear();
            __changeResponseReceivers.clear();
            // Clearing the snapshot maps stops later lookups. A raise call that has already
            // fetched its array still delivers to every callback in it.
            __mediaReceiversArrayHash.clear();
            __keyFrameRequestReceiversHash.clear();
            __stateUpdateReceiversHash.clear();
            __signallingMessageReceiversHash.clear();
            __changeRequestReceiversHash.clear();
            __changeResponseReceiversHash.clear();
        }
    }

    /**
     * Runs on whatever thread the service connection uses to raise messages, and takes no lock.
     * The depacketizer field is copied to a local once, so a concurrent close cannot null it
     * between the check and the parse.
     */
    private void onReceived(WebSocketReceiveArgs e) {
        WssDepacketizer depacketizer = __depacketizer;
        if (depacketizer != null) {
            // One binary message is parsed into one typed packet. The branches below cast it to
            // the subclass that matches its type.
            WssPacket packet = depacketizer.processBytes(e.getBinaryMessage());

            if (Global.equals(packet.getPacketType(), WssPacketType.WssMediaPacket)) {
                WssMediaPacket frame = (WssMediaPacket)packet;
                // Stream ids are ints in the packet but string keys in the maps. The int is
                // converted here, and the same conversion is used for key frame and
                // change-parameter packets.
                this.raiseFrameReceived(IntegerExtensions.toString(frame.getStreamId()), frame);
            }
            else if (Global.equals(packet.getPacketType(), WssPacketType.KeyFrameRequest)) {
                this.raiseKeyFrameRequestReceived(IntegerExtensions.toString(packet.getStreamId()));
            }
            else if (Global.equals(packet.getPacketType(), WssPacketType.ConnectionStateUpdate)) {
                WssConnectionStateUpdate update = (WssConnectionStateUpdate)packet;
                // State updates are routed by the connection id inside the packet, not by a stream
                // id.
                this.raiseConnectionStateUpdate(update.getConnectionId(), update.getState());
            }
            else if (Global.equals(packet.getPacketType(), WssPacketType.SignallingMessage)) {
                WssSignallingMessage message = (WssSignallingMessage)packet;
                // Only the message is passed on; raiseSignallingMessage reads its connection id to
                // find the callbacks.
                this.raiseSignallingMessage(message.getMessage());
            }
            else if (Global.equals(packet.getPacketType(), WssPacketType.ChangeMediaParametersRequest)) {
                this.raiseMediaChangeRequest(IntegerExtensions.toString(packet.getStreamId()), (WssChangeMediaParametersRequest)packet);
            }
            else if (Global.equals(packet.getPacketType(), WssPacketType.ChangeMediaParametersResponse)) {
                this.raiseMediaChangeResponse(IntegerExtensions.toString(packet.getStreamId()), (WssChangeMediaParametersResponse)packet);
            }
            else {
                // Any other packet type is logged and dropped.
                __log.warn(StringExtensions.format("Unexepcted packet type {0}", packet.getPacketType().toString()));
            }
        }
    }

    /**
     * The state must be non-null, because the debug line calls toString on it.
     */
    private void raiseConnectionStateUpdate(final String connectionId, final ConnectionState state) {
        __log.debug(StringExtensions.concat(new String[] { "Receiving state update for connection ", connectionId, " to state ", state.toString(), "." }));

        IAction1<ConnectionState>[] stateUpdateReceiversHash = null;
        Holder<IAction1<ConnectionState>[]> __stateUpdateReceiversHashOut = new Holder<>(stateUpdateReceiversHash);
        boolean __hasStateUpdateReceiversHash = __stateUpdateReceiversHash.tryGetValue(connectionId, __stateUpdateReceiversHashOut);
        stateUpdateReceiversHash = __stateUpdateReceiversHashOut.getValue();

        // There are three outcomes. If a snapshot exists, each callback is dispatched. If the
        // stored snapshot is null, nothing happens. If no snapshot exists, a warning is logged
        // only for an id never registered.
        if (__hasStateUpdateReceiversHash) {
            if (stateUpdateReceiversHash != null) {
                for (final IAction1<ConnectionState> receiver : stateUpdateReceiversHash) {
                    if (receiver != null) {
                        // Each callback gets its own dispatched action, so this method returns
                        // before any of them run. The final loop variable and parameter are
                        // captured by the action.
                        ManagedThread.dispatch(new IAction0() {
                            public void invoke() {
                                try {
                                    receiver.invoke(state);
                                }
                                catch (Exception ex) {
                                    __log.error("Exception dispatching connection state.", ex);
                                }
                            }
                        });
                    }
                }
            }
        }
        else {
            // With no snapshot, __connectionIds separates an id that was once registered from one
            // never seen. For example, after add then remove for "c1", the snapshot is gone but
            // the id remains, so an update for "c1" is silent. An update for "c2", never added,
            // logs the warning.
            Object connectionIdValue = null;
            Holder<Object> __connectionIdValueOut = new Holder<>(connectionIdValue);
            boolean __hasConnectionId = __connectionIds.tryGetValue(connectionId, __connectionIdValueOut);
            connectionIdValue = __connectionIdValueOut.getValue();

            if (__hasConnectionId == false) {
                __log.warn(StringExtensions.concat("Cannot find a listener for the connection state update for connection Id ", connectionId, "."));
            }
        }
    }

    /**
     * Unlike the other raise methods, this calls each callback directly on the receiving thread,
     * in registration order. A slow callback therefore delays the callbacks after it and the
     * processing of the next message. Each call has its own try/catch, so one exception does not
     * skip the rest.
     */
    private void raiseFrameReceived(final String streamId, final WssMediaPacket frame) {
        IAction1<WssMediaPacket>[] frameReceivers = null;
        Holder<IAction1<WssMediaPacket>[]> __frameReceiversOut = new Holder<>(frameReceivers);
        boolean hasFrameReceivers = __mediaReceiversArrayHash.tryGetValue(streamId, __frameReceiversOut);
        frameReceivers = __frameReceiversOut.getValue();

        // A stream with no entry is dropped silently; only an entry holding a null array logs a
        // warning.
        if (hasFrameReceivers) {
            if (frameReceivers != null) {
                for (IAction1<WssMediaPacket> receiver : frameReceivers) {
                    if (receiver != null) {
                        try {
                            receiver.invoke(frame);
                        }
                        catch (Exception ex) {
                            __log.error("Exception dispatching frame.", ex);
                        }
                    }
                }
            }
            else {
                __log.warn(StringExtensions.concat("Cannot find a listener for the media frame for stream Id ", streamId, "."));
            }
        }
    }

    /**
     * Each key frame callback is dispatched separately. As with frames, a missing entry is silent
     * and a null array logs a warning.
     */
    private void raiseKeyFrameRequestReceived(final String streamId) {
        __log.debug(StringExtensions.concat("Receiving keyframe request for stream Id ", streamId, "."));

        IAction0[] keyFrameRequestReceiversHash = null;
        Holder<IAction0[]> __keyFrameRequestReceiversHashOut = new Holder<>(keyFrameRequestReceiversHash);
        boolean __hasKeyFrameRequestReceiversHash = __keyFrameRequestReceiversHash.tryGetValue(streamId, __keyFrameRequestReceiversHashOut);
        keyFrameRequestReceiversHash = __keyFrameRequestReceiversHashOut.getValue();

        if (__hasKeyFrameRequestReceiversHash) {
            if (keyFrameRequestReceiversHash != null) {
                for (final IAction0 receiver : keyFrameRequestReceiversHash) {
                    if (receiver != null) {
                        ManagedThread.dispatch(new IAction0() {
                            public void invoke() {
                                try {
                                    receiver.invoke();
                                }
                                catch (Exception ex) {
                                    __log.error(StringExtensions.concat("Exception raising key frame request for stream Id", streamId, "."), ex);
                                }
                            }
                        });
                    }
                }
            }
            else {
                __log.warn(StringExtensions.concat("Cannot find a listener for the keyframe request for stream Id ", streamId, "."));
            }
        }
    }

    /**
     * Delivered only when the stream has an entry with a non-null array; otherwise the request is
     * dropped without logging. Each callback is dispatched separately, with exceptions caught and
     * logged inside the action.
     */
    private void raiseMediaChangeRequest(final String streamId, final WssChangeMediaParametersRequest request) {
        IAction1<WssChangeMediaParametersRequest>[] changeRequestReceiversHash = null;
        Holder<IAction1<WssChangeMediaParametersRequest>[]> __changeRequestReceiversHashOut = new Holder<>(changeRequestReceiversHash);
        boolean __hasChangeRequestReceiversHash = __changeRequestReceiversHash.tryGetValue(streamId, __changeRequestReceiversHashOut);
        changeRequestReceiversHash = __changeRequestReceiversHashOut.getValue();

        if (__hasChangeRequestReceiversHash && changeRequestReceiversHash != null) {
            for (final IAction1<WssChangeMediaParametersRequest> receiver : changeRequestReceiversHash) {
                if (receiver != null) {
                    ManagedThread.dispatch(new IAction0() {
                        public void invoke() {
                            try {
                                receiver.invoke(request);
                            }
                            catch (Exception ex) {
                                __log.error("Exception dispatching signalling message.", ex);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Same delivery rule as raiseMediaChangeRequest, applied to responses.
     */
    private void raiseMediaChangeResponse(final String streamId, final WssChangeMediaParametersResponse response) {
        IAction1<WssChangeMediaParametersResponse>[] changeResponseReceiversHash = null;
        Holder<IAction1<WssChangeMediaParametersResponse>[]> __changeResponseReceiversOut = new Holder<>(changeResponseReceiversHash);
        boolean __hasChangeResponseReceivers = __changeResponseReceiversHash.tryGetValue(streamId, __changeResponseReceiversOut);
        changeResponseReceiversHash = __changeResponseReceiversOut.getValue();

        if (__hasChangeResponseReceivers && changeResponseReceiversHash != null) {
            for (final IAction1<WssChangeMediaParametersResponse> receiver : changeResponseReceiversHash) {
                if (receiver != null) {
                    ManagedThread.dispatch(new IAction0() {
                        public void invoke() {
                            try {
                                receiver.invoke(response);
                            }
                            catch (Exception ex) {
                                __log.error("Exception dispatching signalling message.", ex);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * Looks up callbacks by the message's own connection id, so the message must be non-null.
     * Unregistered ids are dropped without logging.
     */
    private void raiseSignallingMessage(final Message message) {
        IAction1<Message>[] signallingMessageReceiversHash = null;
        Holder<IAction1<Message>[]> __signallingMessageReceiversHashOut = new Holder<>(signallingMessageReceiversHash);
        boolean __hasSignallingMessageReceiversHash = __signallingMessageReceiversHash.tryGetValue(message.getConnectionId(), __signallingMessageReceiversHashOut);
        signallingMessageReceiversHash = __signallingMessageReceiversHashOut.getValue();

        if (__hasSignallingMessageReceiversHash && signallingMessageReceiversHash != null) {
            for (final IAction1<Message> receiver : signallingMessageReceiversHash) {
                if (receiver != null) {
                    ManagedThread.dispatch(new IAction0() {
                        public void invoke() {
                            try {
                                receiver.invoke(message);
                            }
                            catch (Exception ex) {
                                __log.error("Exception dispatching signalling message.", ex);
                            }
                        }
                    });
                }
            }
        }
    }

    /**
     * For an unknown id this does nothing. ArrayList.remove drops only the first equal occurrence;
     * a callback that is not in the list leaves it unchanged, though the snapshot is still
     * rebuilt.
     */
    public void removeOnConnectionStateUpdate(String connectionId, IAction1<ConnectionState> onStateUpdate) {
        synchronized (__lock) {
            ArrayList<IAction1<ConnectionState>> stateUpdateReceivers = null;
            Holder<ArrayList<IAction1<ConnectionState>>> __stateUpdateReceiversOut = new Holder<>(stateUpdateReceivers);
            boolean __hasStateUpdateReceivers = __stateUpdateReceivers.tryGetValue(connectionId, __stateUpdateReceiversOut);
            stateUpdateReceivers = __stateUpdateReceiversOut.getValue();

            if (__hasStateUpdateReceivers) {
                stateUpdateReceivers.remove(onStateUpdate);
                // When the last callback goes, both the list and the snapshot are removed, so a
                // later state update falls into the __connectionIds check.
                if (ArrayListExtensions.getCount(stateUpdateReceivers) == 0) {
                    __stateUpdateReceivers.tryRemove(connectionId);
                    __stateUpdateReceiversHash.tryRemove(connectionId);
                }
                else {
                    // Otherwise the snapshot is rebuilt from the remaining list. An array that a
                    // raise call has already fetched keeps the old contents.
                    __stateUpdateReceiversHash.addOrUpdate(connectionId, stateUpdateReceivers.toArray(new IAction1[] {}));
                }
            }
        }
    }

    /**
     * Mirrors removeOnConnectionStateUpdate for media frames. Once the stream's last callback is
     * removed, its snapshot entry disappears, so raiseFrameReceived drops later frames for that
     * stream silently.
     */
    public void removeOnFrameReceived(String streamId, IAction1<WssMediaPacket> onFrameReceived) {
        synchronized (__lock) {
            ArrayList<IAction1<WssMediaPacket>> mediaReceivers = null;
            Holder<ArrayList<IAction1<WssMediaPacket>>> __mediaReceiversOut = new Holder<>(mediaReceivers);
            boolean hasMediaReceivers = __mediaReceivers.tryGetValue(streamId, __mediaReceiversOut);
            mediaReceivers = __mediaReceiversOut.getValue();

            if (hasMediaReceivers) {
                mediaReceivers.remove(onFrameReceived);
                if (ArrayListExtensions.getCount(mediaReceivers) == 0) {
                    __mediaReceivers.tryRemove(streamId);
                    __mediaReceiversArrayHash.tryRemove(streamId);
                }
                else {
                    __mediaReceiversArrayHash.addOrUpdate(streamId, mediaReceivers.toArray(new IAction1[] {}));
                }
            }
        }
    }

    /**
     * Mirrors the other remove methods for key frame callbacks. An empty list removes both map
     * entries for the stream.
     */
    public void removeOnKeyFrameRequestReceived(String streamId, IAction0 onKeyFrameRequestReceived) {
        synchronized (__lock) {
            ArrayList<IAction0> keyFrameRequestReceivers = null;
            Holder<ArrayList<IAction0>> __keyFrameRequestReceiversOut = new Holder<>(keyFrameRequestReceivers);
            boolean hasKeyFrameRequestReceivers = __keyFrameRequestReceivers.tryGetValue(streamId, __keyFrameRequestReceiversOut);
            keyFrameRequestReceivers = __keyFrameRequestReceiversOut.getValue();

            if (hasKeyFrameRequestReceivers) {
                keyFrameRequestReceivers.remove(onKeyFrameRequestReceived);
                if (ArrayListExtensions.getCount(keyFrameRequestReceivers) == 0) {
                    __keyFrameRequestReceivers.tryRemove(streamId);
                    __keyFrameRequestReceiversHash.tryRemove(streamId);
                }
                else {
                    __keyFrameRequestReceiversHash.addOrUpdate(streamId, keyFrameRequestReceivers.toArray(new IAction0[] {}));
                }
            }
        }
    }

    /**
     * Mirrors the other remove methods for change-request callbacks.
     */
    public void removeOnMediaChangeRequest(String streamId, IAction1<WssChangeMediaParametersRequest> onChangeMediaParametersReceived) {
        synchronized (__lock) {
            ArrayList<IAction1<WssChangeMediaParametersRequest>> changeRequestReceivers = null;
            Holder<ArrayList<IAction1<WssChangeMediaParametersRequest>>> __changeRequestReceiversOut = new Holder<>(changeRequestReceivers);
            boolean hasChangeRequestReceivers = __changeRequestReceivers.tryGetValue(streamId, __changeRequestReceiversOut);
            changeRequestReceivers = __changeRequestReceiversOut.getValue();

            if (hasChangeRequestReceivers) {
                changeRequestReceivers.remove(onChangeMediaParametersReceived);
                if (ArrayListExtensions.getCount(changeRequestReceivers) == 0) {
                    __changeRequestReceivers.tryRemove(streamId);
                    __changeRequestReceiversHash.tryRemove(streamId);
                }
                else {
                    __changeRequestReceiversHash.addOrUpdate(streamId, changeRequestReceivers.toArray(new IAction1[] {}));
                }
            }
        }
    }

    /**
     * Mirrors the other remove methods for change-response callbacks.
     */
    public void removeOnMediaChangeResponse(String streamId, IAction1<WssChangeMediaParametersResponse> onChangeMediaParametersReceived) {
        synchronized (__lock) {
            ArrayList<IAction1<WssChangeMediaParametersResponse>> changeResponseReceivers = null;
            Holder<ArrayList<IAction1<WssChangeMediaParametersResponse>>> __changeResponseReceiversOut = new Holder<>(changeResponseReceivers);
            boolean hasChangeResponseReceivers = __changeResponseReceivers.tryGetValue(streamId, __changeResponseReceiversOut);
            changeResponseReceivers = __changeResponseReceiversOut.getValue();

            if (hasChangeResponseReceivers) {
                changeResponseReceivers.remove(onChangeMediaParametersReceived);
                if (ArrayListExtensions.getCount(changeResponseReceivers) == 0) {
                    __changeResponseReceivers.tryRemove(streamId);
                    __changeResponseReceiversHash.tryRemove(streamId);
                }
                else {
                    __changeResponseReceiversHash.addOrUpdate(streamId, changeResponseReceivers.toArray(new IAction1[] {}));
                }
            }
        }
    }

    /**
     * Mirrors the other remove methods for signalling callbacks, keyed by connection id.
     */
    public void removeOnSignallingMessage(String connectionId, IAction1<Message> onSignallingMessage) {
        synchronized (__lock) {
            ArrayList<IAction1<Message>> signallingMessageReceivers = null;
            Holder<ArrayList<IAction1<Message>>> __signallingMessageReceiversOut = new Holder<>(signallingMessageReceivers);
            boolean hasSignallingMessageReceivers = __signallingMessageReceivers.tryGetValue(connectionId, __signallingMessageReceiversOut);
            signallingMessageReceivers = __signallingMessageReceiversOut.getValue();

            if (hasSignallingMessageReceivers) {
                signallingMessageReceivers.remove(onSignallingMessage);
                if (ArrayListExtensions.getCount(signallingMessageReceivers) == 0) {
                    __signallingMessageReceivers.tryRemove(connectionId);
                    __signallingMessageReceiversHash.tryRemove(connectionId);
                }
                else {
                    __signallingMessageReceiversHash.addOrUpdate(connectionId, signallingMessageReceivers.toArray(new IAction1[] {}));
                }
            }
        }
    }

    /**
     * A single logger shared by all instances, including the dispatched actions that log callback
     * exceptions.
     */
    private static ILog __log = Log.getLogger(WssDemuxer.class);
    /**
     * Serializes the add, remove and close methods. The raise methods never take it and rely on
     * the snapshot arrays instead.
     */
    private Object __lock = new Object();

    /**
     * Mutable per-stream lists of frame callbacks, changed only under __lock.
     */
    private ManagedConcurrentDictionary<String, ArrayList<IAction1<WssMediaPacket>>> __mediaReceivers = new ManagedConcurrentDictionary<String, ArrayList<IAction1<WssMediaPacket>>>();
    /**
     * Per-stream array snapshots of the list above, rebuilt on each change and read without the
     * lock by raiseFrameReceived.
     */
    private ManagedConcurrentDictionary<String, IAction1<WssMediaPacket>[]> __mediaReceiversArrayHash = new ManagedConcurrentDictionary<String, IAction1<WssMediaPacket>[]>();
    /**
     * List and snapshot pair for key frame callbacks, following the same rule as the media pair.
     */
    private ManagedConcurrentDictionary<String, ArrayList<IAction0>> __keyFrameRequestReceivers = new ManagedConcurrentDictionary<String, ArrayList<IAction0>>();
    private ManagedConcurrentDictionary<String, IAction0[]> __keyFrameRequestReceiversHash = new ManagedConcurrentDictionary<String, IAction0[]>();
    /**
     * List and snapshot pair for connection state callbacks, keyed by connection id.
     */
    private ManagedConcurrentDictionary<String, ArrayList<IAction1<ConnectionState>>> __stateUpdateReceivers = new ManagedConcurrentDictionary<String, ArrayList<IAction1<ConnectionState>>>();
    private ManagedConcurrentDictionary<String, IAction1<ConnectionState>[]> __stateUpdateReceiversHash = new ManagedConcurrentDictionary<String, IAction1<ConnectionState>[]>();
    /**
     * List and snapshot pair for signalling callbacks, keyed by connection id.
     */
    private ManagedConcurrentDictionary<String, ArrayList<IAction1<Message>>> __signallingMessageReceivers = new ManagedConcurrentDictionary<String, ArrayList<IAction1<Message>>>();
    private ManagedConcurrentDictionary<String, IAction1<Message>[]> __signallingMessageReceiversHash = new ManagedConcurrentDictionary<String, IAction1<Message>[]>();
    /**
     * List and snapshot pair for change-parameter request callbacks, keyed by stream id string.
     */
    private ManagedConcurrentDictionary<String, ArrayList<IAction1<WssChangeMediaParametersRequest>>> __changeRequestReceivers = new ManagedConcurrentDictionary<String, ArrayList<IAction1<WssChangeMediaParametersRequest>>>();
    private ManagedConcurrentDictionary<String, IAction1<WssChangeMediaParametersRequest>[]> __changeRequestReceiversHash = new ManagedConcurrentDictionary<String, IAction1<WssChangeMediaParametersRequest>[]>();
    /**
     * List and snapshot pair for change-parameter response callbacks.
     */
    private ManagedConcurrentDictionary<String, ArrayList<IAction1<WssChangeMediaParametersResponse>>> __changeResponseReceivers = new ManagedConcurrentDictionary<String, ArrayList<IAction1<WssChangeMediaParametersResponse>>>();
    private ManagedConcurrentDictionary<String, IAction1<WssChangeMediaParametersResponse>[]> __changeResponseReceiversHash = new ManagedConcurrentDictionary<String, IAction1<WssChangeMediaParametersResponse>[]>();

    /**
     * Only the keys matter; every value stored is null. It records each connection id ever passed
     * to addOnConnectionStateUpdate.
     */
    private ManagedConcurrentDictionary<String, Object> __connectionIds = new ManagedConcurrentDictionary<String, Object>();
    /**
     * Set by the constructor and nulled by close.
     */
    private WssServiceConnection __serviceConnection;
    /**
     * Nulled by close; onReceived treats null as "drop the message".
     */
    private WssDepacketizer __depacketizer;

    /**
     * The service connection must be non-null, since it is subscribed to at once. The subscription
     * happens before the depacketizer is stored, so a message arriving in between sees a null
     * depacketizer in onReceived and is dropped.
     */
    public WssDemuxer(WssServiceConnection serviceConnection, WssDepacketizer depacketizer) {
        __serviceConnection = serviceConnection;
        __serviceConnection.addOnMessageReceived(new IActionDelegate1<WebSocketReceiveArgs>() {
            public void invoke(WebSocketReceiveArgs e) {
                WssDemuxer.this.onReceived(e);
            }

            // This id string is the same one the delegate built in close returns.
            public String getId() {
                return "fm.liveswitch.WssDemuxer.onReceived";
            }
        });
        __depacketizer = depacketizer;
    }
}
