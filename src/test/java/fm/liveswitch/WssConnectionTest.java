/*
 * Runs WssWebSocketConnection end to end against a WebSocketMediaServer started for each test with
 * TOKEN. open asks a Gateway at that server for a WebSocket answer, copies its WMS URL, access
 * token and message into WssServiceOpenArgs and passes them to addToWebSocketConnection, which
 * opens asynchronously; connect then polls until Connected. track records every state a connection
 * raises. The shared states map feeds the assertions on exact state sequences and also tells
 * closeAll which connections to close after each test. The server records what reaches it (media
 * packets, change and key frame requests, closed ids) for the assertions.
 */
package fm.liveswitch;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.MethodOrderer;
import org.junit.jupiter.api.Order;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.TestMethodOrder;

import static fm.liveswitch.ConnectionState.Closed;
import static fm.liveswitch.ConnectionState.Closing;
import static fm.liveswitch.ConnectionState.Connected;
import static fm.liveswitch.ConnectionState.Connecting;
import static fm.liveswitch.ConnectionState.Failed;
import static fm.liveswitch.ConnectionState.Failing;
import static fm.liveswitch.TestSupport.await;
import static fm.liveswitch.TestSupport.awaitRejection;
import static fm.liveswitch.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

/**
 * WebSocket media connections against the WebSocket Media Server stand-in: open, send, receive,
 * key frames, updates, server states, close and the connection rules. A failed open delays the
 * next one by 5 s for the whole JVM, so the failure test runs last.
 */
@TestMethodOrder(MethodOrderer.OrderAnnotation.class)
class WssConnectionTest
{
	/**
	 * The server accepts only this token; the last test opens with wrong-token to be refused.
	 */
	private static final String TOKEN = "test-token";
	private WebSocketMediaServer server;
	/**
	 * The collections are concurrent because state handlers run off the test thread while the test
	 * reads them. Putting a connection in this map is also what makes closeAll close it.
	 */
	private final Map<WssWebSocketConnection, List<ConnectionState>> states = new ConcurrentHashMap<>();

	@BeforeEach
	void startServer() throws Exception
	{
		// A new server for each test starts stream id assignment again, and the fixed ids 1 to 4
		// in the tests rely on that.
		server = WebSocketMediaServer.startServer(TOKEN);
	}

	@AfterEach
	void closeAll() throws Exception
	{
		for (WssWebSocketConnection connection : states.keySet())
		{
			connection.close();
		}
		// The server is stopped only after every tracked connection is Closed or Failed and the
		// server holds no socket, so each test starts from an empty server.
		waitFor(() -> states.keySet().stream().allMatch(c -> c.getState() == Closed || c.getState() == Failed));
		waitFor(() -> server.getConnections().isEmpty());
		server.stop();
	}

	private WssWebSocketConnection track(WssWebSocketConnection connection)
	{
		List<ConnectionState> seen = new CopyOnWriteArrayList<>();
		// The handler is registered before anything opens, so the first Connecting is recorded;
		// the lists are later compared whole.
		connection.addOnStateChange(c -> seen.add(c.getState()));
		states.put(connection, seen);
		return connection;
	}

	/** Opens a connection keyed by the client id; direction is what both its streams do at the WMS. */
	private WssWebSocketConnection open(String client, String direction, String token, Stream... streams) throws Exception
	{
		// connection.getId() goes into the gateway message and becomes the requesting id, tying
		// the WMS answer to this connection.
		WssWebSocketConnection connection = track(new WssWebSocketConnection(null, null, null, null, streams));
		ConnectionInfo info = new ConnectionInfo();
		// Audio and video are both described even when only one stream is given. The tests count
		// two ids per connection either way: the second connection's video is 4.
		info.setAudioStream(new MediaStreamInfo(direction));
		info.setVideoStream(new MediaStreamInfo(direction));
		// Waits up to 15 s for the gateway answer. Later opens with the same client value share
		// the first one's socket.
		Message answer = await(new Gateway(server.getUrl(), token).invoke(Message.createUseWebSocketForSfuUpstreamMessage(connection.getId(), "app", "user", "device", client, "channel", true, true, info, null)));
		WssServiceOpenArgs args = new WssServiceOpenArgs();
		args.setWmsUrl(answer.getWebSocketUrl());
		args.setWmsAccessToken(answer.getWebSocketAccessToken());
		args.setWmsRequestMessage(answer);
		args.setRequestingConnectionId(connection.getId());
		// Returns before the socket opens; the states arrive later through the handler.
		connection.addToWebSocketConnection(args);
		return connection;
	}

	private WssWebSocketConnection connect(String client, String direction, Stream... streams) throws Exception
	{
		WssWebSocketConnection connection = open(client, direction, TOKEN, streams);
		// Checks the recorded list rather than getState, so a connection that has already moved
		// past Connected still passes.
		waitFor(() -> states.get(connection).contains(Connected));
		return connection;
	}

	private static AudioFrame audio(long systemTimestamp, byte... bytes)
	{
		AudioFrame frame = new AudioFrame(20, new AudioBuffer(DataBuffer.fromBytes(bytes), new fm.liveswitch.opus.Format()));
		// Only the low 32 bits reach the packet: (1L << 32) + 7 arrives as timestamp 7.
		frame.setSystemTimestamp(systemTimestamp);
		return frame;
	}

	private static VideoFrame video(long systemTimestamp, byte... bytes)
	{
		// The 64x48 size is what the media packet reports as its resolution.
		VideoFrame frame = new VideoFrame(new VideoBuffer(64, 48, DataBuffer.fromBytes(bytes), new fm.liveswitch.vp8.Format()));
		frame.setSystemTimestamp(systemTimestamp);
		return frame;
	}

	private static void update(WssWebSocketConnection connection, ConnectionConfig config) throws Exception
	{
		Promise<Object> promise = new Promise<>();
		connection.updateWebSocketConnection(config, promise);
		// A successful update resolves with null.
		assertNull(await(promise));
	}

	/**
	 * removeOnStateChange matches delegates by getId, so a new delegate object with id "a" removes
	 * the one added earlier.
	 */
	private static IActionDelegate1<WssWebSocketConnection> delegate(String id, List<String> calls)
	{
		return new IActionDelegate1<WssWebSocketConnection>()
		{
			public String getId()
			{
				return id;
			}

			public void invoke(WssWebSocketConnection connection)
			{
				calls.add(id);
			}
		};
	}

	@Test
	void openReachesConnectedThroughTheWms() throws Exception
	{
		WssWebSocketConnection connection = connect("open", "sendonly", new AudioStream(new LocalMedia()), new VideoStream(new LocalMedia()));
		// The exact sequence has nothing between Connecting and Connected, and the server holds
		// one socket for both streams.
		assertEquals(List.of(Connecting, Connected), states.get(connection));
		assertEquals(1, server.getConnections().size());
	}

	@Test
	void localFramesArriveAtTheWmsAsMediaPackets() throws Exception
	{
		LocalMedia local = new LocalMedia();
		connect("send", "sendonly", new AudioStream(local), new VideoStream(local));
		local.raiseAudioFrame(audio((1L << 32) + 7, (byte)1, (byte)2));
		local.raiseVideoFrame(video((3L << 32) + 9, (byte)3, (byte)4, (byte)5));
		// The packets are asserted in the order they were raised, audio first.
		waitFor(() -> server.getMediaPackets().length == 2);
		WssMediaPacket[] packets = server.getMediaPackets();
		// The first connection on a fresh WMS gets audio stream id 1 and video stream id 2.
		assertEquals(1, packets[0].getStreamId());
		assertEquals(7, packets[0].getTimestamp());
		assertNull(packets[0].getResolution());
		assertArrayEquals(new byte[] { 1, 2 }, packets[0].getPayload().toBytes());
		assertEquals(2, packets[1].getStreamId());
		assertEquals(9, packets[1].getTimestamp());
		assertEquals(64, packets[1].getResolution().getWidth());
		assertEquals(48, packets[1].getResolution().getHeight());
		assertArrayEquals(new byte[] { 3, 4, 5 }, packets[1].getPayload().toBytes());
	}

	@Test
	void forwardedMediaReachesTheReceivingStreams() throws Exception
	{
		LocalMedia local = new LocalMedia();
		RemoteMedia remote = new RemoteMedia();
		connect("fwd-send", "sendonly", new AudioStream(local), new VideoStream(local));
		// These recvonly streams have only remote media; frames from the sendonly connection reach
		// them through the server.
		connect("fwd-recv", "recvonly", new AudioStream(null, remote), new VideoStream(null, remote));
		local.raiseAudioFrame(audio(1, (byte)1, (byte)2));
		local.raiseVideoFrame(video(2, (byte)3, (byte)4, (byte)5));
		waitFor(() -> remote.getAudioFrames().length == 1 && remote.getVideoFrames().length == 1);
		assertArrayEquals(new byte[] { 1, 2 }, remote.getAudioFrames()[0].getBuffer().getDataBuffer().toBytes());
		assertArrayEquals(new byte[] { 3, 4, 5 }, remote.getVideoFrames()[0].getBuffer().getDataBuffer().toBytes());
	}

	@Test
	void keyFrameRequestsReachTheWmsOncePer5sAndTheLocalInput() throws Exception
	{
		LocalMedia local = new LocalMedia();
		VideoStream received = new VideoStream(null, new RemoteMedia());
		connect("kf-send", "sendonly", new VideoStream(local));
		connect("kf-recv", "recvonly", received);
		MediaControlFrame[] pli = new MediaControlFrame[] { new PliControlFrame() };
		// A PLI processed on the receiving stream becomes one key frame request at the server and
		// one at the sender's LocalMedia.
		received.processControlFrames(pli);
		waitFor(() -> local.getKeyFrameRequestCount() == 1);
		assertEquals(1, server.getKeyFrameRequestCount());
		received.processControlFrames(pli);
		// The second PLI comes within 5 s of the first. The 500 ms sleep gives any second request
		// time to arrive, yet both counts stay at 1.
		Thread.sleep(500);
		assertEquals(1, server.getKeyFrameRequestCount());
		assertEquals(1, local.getKeyFrameRequestCount());
	}

	@Test
	void updateSendsEachChangeRequestAndResolvesWhenAllAreAnswered() throws Exception
	{
		LocalMedia local = new LocalMedia();
		WssWebSocketConnection sender = connect("upd-send", "sendonly", new AudioStream(local), new VideoStream(local));
		WssWebSocketConnection receiver = connect("upd-recv", "recvonly", new VideoStream(null, new RemoteMedia()));
		ConnectionConfig config = new ConnectionConfig();
		// An update that changes nothing sends no request and still resolves.
		update(sender, config);
		assertEquals(0, server.getChangeRequests().length);
		config.setLocalAudioMuted(true);
		config.setLocalVideoDisabled(true);
		// Muting audio and disabling video send one request each, on streams 1 and 2, and each
		// request flags only its own change.
		update(sender, config);
		ConnectionConfig remote = new ConnectionConfig();
		remote.setRemoteVideoDisabled(true);
		update(receiver, remote);
		WssChangeMediaParametersRequest[] requests = server.getChangeRequests();
		assertEquals(3, requests.length);
		assertEquals(1, requests[0].getStreamId());
		assertTrue(requests[0].getMuteRequested());
		assertFalse(requests[0].getEnableChangeRequest());
		assertEquals(2, requests[1].getStreamId());
		assertTrue(requests[1].getDisableRequested());
		assertFalse(requests[1].getMuteChangeRequest());
		// The receiver is the second connection: its video stream id is 4.
		assertEquals(4, requests[2].getStreamId());
		assertTrue(requests[2].getDisableRequested());
		assertFalse(requests[2].getMuteChangeRequest());
		// An update still waiting for its answer fails when the connection closes.
		server.setAnswersChangeRequests(false);
		config.setLocalAudioMuted(false);
		Promise<Object> pending = new Promise<>();
		sender.updateWebSocketConnection(config, pending);
		assertTrue(sender.close());
		// awaitRejection returns null only for a rejection with null, so this checks that the
		// promise was rejected and carried no exception.
		assertNull(awaitRejection(pending));
	}

	@Test
	void wmsStateUpdatesSetTheStateAndFailingSetsTheError() throws Exception
	{
		WssWebSocketConnection connection = connect("state", "sendonly", new AudioStream(new LocalMedia()));
		// The Failing that the server sends for this id also sets the server-to-media-server error
		// code; Failed arrives as a separate message.
		server.sendConnectionState(connection.getId(), Failing);
		waitFor(() -> connection.getState() == Failing);
		assertEquals(ErrorCode.WebSocketMediaServerToMediaServerError, connection.getError().getCode());
		server.sendConnectionState(connection.getId(), Failed);
		waitFor(() -> states.get(connection).contains(Failed));
		// No Closing appears on this failure path.
		assertEquals(List.of(Connecting, Connected, Failing, Failed), states.get(connection));
	}

	@Test
	void closeSendsClosedAndReleasesTheSharedSocketWithItsLastConnection() throws Exception
	{
		LocalMedia local = new LocalMedia();
		WssWebSocketConnection first = connect("share", "sendonly", new AudioStream(local));
		// It uses the same client key as first, so it joins first's socket instead of opening
		// another.
		WssWebSocketConnection second = connect("share", "sendonly", new VideoStream(local));
		assertEquals(1, server.getConnections().size());
		assertTrue(first.close());
		// close sends Closed for this id, and the server lists exactly one closed id.
		waitFor(() -> states.get(first).contains(Closed) && server.getClosedConnectionIds().length == 1);
		assertEquals(List.of(Connecting, Connected, Closing, Closed), states.get(first));
		assertEquals(first.getId(), server.getClosedConnectionIds()[0]);
		// The closed connection's audio (stream 1) is no longer sent; the second's video (stream 4) is.
		local.raiseAudioFrame(audio(1, (byte)1));
		local.raiseVideoFrame(video(2, (byte)2));
		// Stream 4 is the second connection's video, after the first connection's ids 1 and 2. The
		// audio was raised first, so waiting for stream 4 gives any stream 1 packet time to land.
		waitFor(() -> server.getPacketCount(4) == 1);
		assertEquals(0, server.getPacketCount(1));
		// The socket stays open while second still uses it.
		assertEquals(1, server.getConnections().size());
		assertTrue(second.close());
		// Closing the last connection on the key releases the socket.
		waitFor(() -> server.getConnections().isEmpty() && server.getClosedConnectionIds().length == 2);
		assertEquals(Closed, second.getState());
	}

	@Test
	void openWhileAnotherOfTheSameKeyOpensWaitsAndSharesItsSocketWhileOtherKeysOpenAtOnce() throws Exception
	{
		// Both opens start before either connects; the second waits for the first's socket and
		// shares it.
		WssWebSocketConnection first = open("together", "sendonly", TOKEN, new AudioStream(new LocalMedia()));
		WssWebSocketConnection second = open("together", "sendonly", TOKEN, new VideoStream(new LocalMedia()));
		waitFor(() -> first.getState() == Connected && second.getState() == Connected);
		assertEquals(1, server.getConnections().size());
		// Two clients opening at once both reach Connected, on two sockets.
		WssWebSocketConnection third = open("apart-1", "sendonly", TOKEN, new AudioStream(new LocalMedia()));
		WssWebSocketConnection fourth = open("apart-2", "sendonly", TOKEN, new AudioStream(new LocalMedia()));
		waitFor(() -> third.getState() == Connected && fourth.getState() == Connected);
		// One shared socket plus one each for apart-1 and apart-2.
		assertEquals(3, server.getConnections().size());
	}

	@Test
	void connectionSortsStreamsReportsStatsRemovesHandlersByIdAndRefusesWebRtcMembers() throws Exception
	{
		AudioStream audio = new AudioStream(new LocalMedia());
		VideoStream video = new VideoStream(new LocalMedia());
		DataStream data = new DataStream();
		// The streams are given as data, video, audio; the constructor orders them audio, video,
		// data and marks each one to use WSS for media.
		WssWebSocketConnection connection = new WssWebSocketConnection("conn-id", null, null, null, new Stream[] { data, video, audio });
		assertArrayEquals(new Stream[] { audio, video, data }, connection.getStreams());
		assertArrayEquals(new AudioStream[] { audio }, connection.getAudioStreams());
		assertArrayEquals(new VideoStream[] { video }, connection.getVideoStreams());
		assertTrue(audio.getUseWssForMedia() && video.getUseWssForMedia() && data.getUseWssForMedia());
		// Stats resolve without the connection ever opening and carry the id given to the
		// constructor.
		ConnectionStats stats = await(connection.getStats());
		assertEquals("conn-id", stats.getId());
		assertNotNull(stats.getTimestamp());
		List<String> calls = new ArrayList<>();
		connection.addOnStateChange(delegate("a", calls));
		connection.addOnStateChange(delegate("b", calls));
		connection.removeOnStateChange(delegate("a", calls));
		// setState raises the state handlers, and only b is left to record a call.
		connection.setState(Connecting);
		assertEquals(List.of("b"), calls);
		// WebRTC members such as createOffer throw rather than work over WSS.
		RuntimeException ex = assertThrows(RuntimeException.class, connection::createOffer);
		assertTrue(ex.getMessage().contains("not supported"));
	}

	@Test
	void setStateAndTerminationFollowTheTransitionRules()
	{
		// Traced: Connecting is recorded, the repeated Connecting is ignored, Failing is recorded,
		// Closing after Failing is ignored and Closed is recorded as Failed.
		WssWebSocketConnection failing = track(new WssWebSocketConnection(null, null, null, null, new Stream[0]));
		failing.setState(Connecting);
		failing.setState(Connecting);
		failing.setState(Failing);
		failing.setState(Closing);
		failing.setState(Closed);
		assertEquals(List.of(Connecting, Failing, Failed), states.get(failing));
		WssWebSocketConnection closing = track(new WssWebSocketConnection(null, null, null, null, new Stream[0]));
		// Once Closing, Failing is ignored and Failed is recorded as Closed.
		closing.setState(Closing);
		closing.setState(Failing);
		closing.setState(Failed);
		assertEquals(List.of(Closing, Closed), states.get(closing));
		// Without a manager, close ends Closed at once and a second close or a fail changes nothing.
		WssWebSocketConnection closed = track(new WssWebSocketConnection(null, null, null, null, new Stream[0]));
		// close returns true only the first time.
		assertTrue(closed.close());
		assertFalse(closed.close());
		closed.fail(new Error(ErrorCode.WebSocketMediaClientFailure, "late"));
		assertEquals(List.of(Closing, Closed), states.get(closed));
	}

	/**
	 * Integer.MAX_VALUE sorts after the unannotated tests, which JUnit gives the default order
	 * Integer.MAX_VALUE / 2.
	 */
	@Test
	@Order(Integer.MAX_VALUE)
	void refusedRejectedAndDroppedConnectionsFail() throws Exception
	{
		WssWebSocketConnection refused = open("refused", "sendonly", "wrong-token", new AudioStream(new LocalMedia()));
		// A wrong token fails with a client error; the connection never reaches Connected and the
		// server keeps no socket.
		waitFor(() -> states.get(refused).contains(Failed));
		// failedAt is read after the poll sees Failed, which is later than the failure itself.
		// That is why the delay measured from it is checked against 4 s, not 5.
		long failedAt = System.currentTimeMillis();
		assertEquals(ErrorCode.WebSocketMediaClientFailure, refused.getError().getCode());
		assertEquals(List.of(Connecting, Failing, Failed), states.get(refused));
		assertTrue(server.getConnections().isEmpty());
		// A new open within 5 s of the failed one waits for the rest of the 5 s.
		WssWebSocketConnection dropped = connect("dropped", "sendonly", new AudioStream(new LocalMedia()));
		assertTrue(System.currentTimeMillis() - failedAt >= 4000);
		// sibling shares dropped's socket under the same key.
		WssWebSocketConnection sibling = connect("dropped", "sendonly", new VideoStream(new LocalMedia()));
		// With capacity 0 the server turns away the next new connection, and the rejection carries
		// its own terminal error code.
		server.setCapacity(0);
		WssWebSocketConnection rejected = open("rejected", "sendonly", TOKEN, new AudioStream(new LocalMedia()));
		waitFor(() -> states.get(rejected).contains(Failed));
		assertEquals(ErrorCode.WebSocketMediaServerRejectedConnectionTerminally, rejected.getError().getCode());
		assertEquals(List.of(Connecting, Failing, Failed), states.get(rejected));
		// A socket shared with a connection that closed still fails the one left on it when it drops.
		assertTrue(sibling.close());
		waitFor(() -> sibling.getState() == Closed);
		server.dropConnections();
		// Unlike the refused and rejected connections, dropped had reached Connected before it
		// went through Failing to Failed with a client error.
		waitFor(() -> states.get(dropped).contains(Failed));
		assertEquals(ErrorCode.WebSocketMediaClientFailure, dropped.getError().getCode());
		assertEquals(List.of(Connecting, Connected, Failing, Failed), states.get(dropped));
	}
}
