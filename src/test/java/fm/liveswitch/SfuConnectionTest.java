/*
 * Tests SfuUpstreamConnection and WssServiceConnection.sendUseWebSocketService against a Gateway
 * that records each request it is sent. The service request is retried after a backoff while the
 * answer says no WebSocket media server is available. It is rejected when forbidden, when the
 * retry timeout is zero, on another error code, on a null answer or on a failed send. Connections
 * over WebSockets reach a local WebSocketMediaServer that records media packets and
 * change-media-parameters requests. Connections over WebRTC send offers whose directions are
 * send-only or inactive, and which carry layout fields only when set.
 */
package fm.liveswitch;

import static fm.liveswitch.TestSupport.await;
import static fm.liveswitch.TestSupport.awaitRejection;
import static fm.liveswitch.TestSupport.waitFor;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.json.JSONObject;
import org.junit.jupiter.api.Test;

class SfuConnectionTest
{
	/**
	 * Builds the service request for an SFU upstream and sends it through send, which may be a
	 * Gateway or a lambda; each raised no-servers event adds its backoff to backoffs.
	 */
	private static Future<Message> sendUseWebSocketService(IFunction1<Message, Future<Message>> send, int timeout, List<Integer> backoffs)
	{
		WssServiceOpenArgs args = new WssServiceOpenArgs();
		args.setGatewayRequestMessage(new Message(MessageType.getUseWebSocketForSfuUpstream()));
		args.setSendToGateway(send);
		args.setNoWebSocketMediaServerTimeout(timeout);
		args.setRaiseNoWebSocketMediaServersAvailable(e -> backoffs.add(e.getBackoff()));
		args.setRequestingConnectionId("requesting-id");
		return WssServiceConnection.sendUseWebSocketService(args);
	}

	/**
	 * Returns a promise that is already settled: resolved with the message, which may be null, or
	 * rejected with ex.
	 */
	private static Future<Message> answer(Message message, Exception ex)
	{
		Promise<Message> promise = new Promise<Message>();
		if (ex == null)
		{
			promise.resolve(message);
		}
		else
		{
			promise.reject(ex);
		}
		return promise;
	}

	/**
	 * Uses fixed app, channel, user and device names; the last flag picks WebSockets over WebRTC.
	 */
	private static SfuUpstreamConnection upstream(Gateway gateway, String clientId, AudioStream audio, VideoStream video, boolean webSockets)
	{
		return new SfuUpstreamConnection(new Object(), "app", "channel", "user", "device", clientId, gateway, audio, video, null, "media", webSockets);
	}

	/**
	 * Parses the SDP in the offer payload and keeps its attribute lines, which for these offers
	 * are the stream directions.
	 */
	private static String[] offerDirections(Message offer)
	{
		return Arrays.stream(SessionDescription.fromJson(offer.getPayload()).getSdp().split("\r\n")).filter(line -> line.startsWith("a=")).toArray(String[]::new);
	}

	@Test
	void retriesWhileNoWmsIsAvailableThenResolvesWithTheAnswer() throws Exception
	{
		Gateway gateway = new Gateway("ws://127.0.0.1:1", "token");
		// Two no-servers answers come before a real one, giving three requests and two backoffs of
		// 200 ms.
		gateway.setNoWebSocketMediaServerAnswers(2);
		List<Integer> backoffs = new CopyOnWriteArrayList<Integer>();
		long start = System.nanoTime();
		Message message = await(sendUseWebSocketService(gateway, 10000, backoffs));
		// A bound of 350 ms rather than 400 leaves slack for timer precision.
		assertTrue(System.nanoTime() - start >= 350_000_000L, "two backoffs of 200 ms");
		assertEquals(MessageType.getUseWebSocketService(), message.getType());
		assertEquals("ws://127.0.0.1:1", message.getWebSocketUrl());
		assertEquals("token", message.getWebSocketAccessToken());
		assertEquals(3, gateway.getRequests().length);
		assertEquals(List.of(200, 200), backoffs);
	}

	@Test
	void rejectsOnForbiddenTimeoutOtherErrorNullAnswerAndSendFailure() throws Exception
	{
		Gateway forbidden = new Gateway("ws://127.0.0.1:1", "token");
		forbidden.setForbidden(true);
		Gateway noWms = new Gateway("ws://127.0.0.1:1", "token");
		noWms.setNoWebSocketMediaServerAnswers(5);
		Message otherError = new Message("error");
		otherError.setErrorCode(1);
		Exception sendFailure = new Exception("send failed");
		List<Integer> backoffs = new ArrayList<Integer>();

		assertTrue(awaitRejection(sendUseWebSocketService(forbidden, 10000, backoffs)).getMessage().contains("forbidden"));
		assertEquals(1, forbidden.getRequests().length);
		// With a timeout of zero, the first no-servers answer rejects without a retry, so only one
		// request is made.
		assertTrue(awaitRejection(sendUseWebSocketService(noWms, 0, backoffs)).getMessage().contains("Will not retry"));
		assertEquals(1, noWms.getRequests().length);
		assertTrue(awaitRejection(sendUseWebSocketService(m -> answer(otherError, null), 10000, backoffs)).getMessage().contains("Invalid response"));
		// By now the no-servers event has been raised three times in total.
		assertEquals(3, backoffs.size());
		assertTrue(awaitRejection(sendUseWebSocketService(m -> answer(null, null), 10000, backoffs)).getMessage().contains("older gateway"));
		// A failed send rejects with that same exception, not a wrapped one.
		assertSame(sendFailure, awaitRejection(sendUseWebSocketService(m -> answer(null, sendFailure), 10000, backoffs)));
		// The null answer and the failed send raise no further events.
		assertEquals(3, backoffs.size());
	}

	@Test
	void connectsOverWebSocketsWithOpusAndVp8AndSendsFrames() throws Exception
	{
		// The server is started with the token that the gateway hands out along with its URL.
		WebSocketMediaServer server = WebSocketMediaServer.startServer("wss-token");
		try
		{
			Gateway gateway = new Gateway(server.getUrl(), "wss-token");
			LocalMedia localMedia = new LocalMedia();
			// A send-and-receive stream is sent only; its updates still go through.
			AudioStream audio = new AudioStream(localMedia, new RemoteMedia());
			SfuUpstreamConnection connection = upstream(gateway, "sfu-wss-client", audio, new VideoStream(localMedia), true);
			await(connection.connect());
			assertEquals(ConnectionState.Connected, connection.getState());

			// The first gateway request asks to use WebSockets for the upstream and carries the
			// connection id and a ConnectionInfo payload.
			Message request = gateway.getRequests()[0];
			assertEquals(MessageType.getUseWebSocketForSfuUpstream(), request.getType());
			assertEquals(connection.getId(), request.getConnectionId());
			ConnectionInfo info = ConnectionInfo.fromJson(request.getPayload());
			FormatInfo opus = info.getAudioStream().getSendFormats()[0];
			FormatInfo vp8 = info.getVideoStream().getSendFormats()[0];
			// Audio is offered as Opus at 48 kHz with two channels and video as a single VP8
			// format at 90 kHz, both send-only.
			assertEquals(List.of(AudioFormat.getOpusName(), 48000, 2, "sendonly"), List.of(opus.getName(), opus.getClockRate(), opus.getChannelCount(), info.getAudioStream().getDirection()));
			assertEquals(List.of(VideoFormat.getVp8Name(), 90000, 1, "sendonly"), List.of(vp8.getName(), vp8.getClockRate(), info.getVideoStream().getSendFormats().length, info.getVideoStream().getDirection()));

			// Each raised frame becomes one media packet holding the frame bytes unchanged, with
			// audio and video on distinct stream ids.
			localMedia.raiseAudioFrame(new AudioFrame(20, new AudioBuffer(DataBuffer.fromBytes(new byte[] { (byte)0xFC, 7 }), new fm.liveswitch.opus.Format())));
			localMedia.raiseVideoFrame(new VideoFrame(new VideoBuffer(64, 48, DataBuffer.fromBytes(new byte[] { 0x11, 0x01, 0x00, 9 }), new fm.liveswitch.vp8.Format())));
			// waitFor polls until the server has recorded both packets.
			waitFor(() -> server.getMediaPackets().length == 2);
			WssMediaPacket[] packets = server.getMediaPackets();
			assertArrayEquals(new byte[] { (byte)0xFC, 7 }, packets[0].getPayload().toBytes());
			assertArrayEquals(new byte[] { 0x11, 0x01, 0x00, 9 }, packets[1].getPayload().toBytes());
			assertTrue(packets[0].getStreamId() != packets[1].getStreamId());

			// The same config is updated three times: muted, then also disabled, then enabled
			// again.
			ConnectionConfig config = new ConnectionConfig();
			config.setLocalAudioMuted(true);
			await(connection.update(config));
			assertTrue(audio.getInputMuted());
			config.setLocalAudioDisabled(true);
			await(connection.update(config));
			config.setLocalAudioDisabled(false);
			await(connection.update(config));
			// Only the requests for the audio stream id are kept, and they must come as mute,
			// disable and enable, in that order.
			WssChangeMediaParametersRequest[] requests = Arrays.stream(server.getChangeRequests()).filter(r -> r.getStreamId() == packets[0].getStreamId()).toArray(WssChangeMediaParametersRequest[]::new);
			assertEquals(3, requests.length);
			assertEquals(List.of(true, true, true), List.of(requests[0].getMuteRequested(), requests[1].getDisableRequested(), requests[2].getEnableRequested()));
			await(connection.close());
		}
		finally
		{
			// The server stops even when an assertion fails.
			server.stop();
		}
	}

	@Test
	void connectsOverWebRtcWithLayoutOnlyWhenSet() throws Exception
	{
		// The gateway has no WebSocket URL or token, and both connections go over WebRTC.
		Gateway gateway = new Gateway(null, null);
		LocalMedia localMedia = new LocalMedia();
		SfuUpstreamConnection plain = upstream(gateway, "sfu-rtc-plain", new AudioStream(localMedia), new VideoStream(localMedia), false);
		plain.setTag("plain-tag");
		// This connection has audio only.
		SfuUpstreamConnection laidOut = upstream(gateway, "sfu-rtc-layout", new AudioStream(localMedia), null, false);
		laidOut.setTag("layout-tag");
		laidOut.setLayoutZone("zone");
		laidOut.setLayoutPriority(new NullableInteger(5));
		await(plain.connect());
		await(laidOut.connect());
		assertEquals(ConnectionState.Connected, plain.getState());
		assertEquals(ConnectionState.Connected, laidOut.getState());

		// Requests are recorded in connect order: the plain offer first, then the laid-out one.
		JSONObject plainOffer = new JSONObject(gateway.getRequests()[0].toJson());
		JSONObject laidOutOffer = new JSONObject(gateway.getRequests()[1].toJson());
		assertEquals(MessageType.getSfuOffer(), plainOffer.getString("type"));
		assertEquals("plain-tag", plainOffer.getString("tag"));
		// Layout fields are left out of the offer when they are not set.
		assertFalse(plainOffer.has("layoutZone") || plainOffer.has("layoutPriority"));
		// Both plain streams offer sendonly, the only sending direction an upstream allows.
		assertArrayEquals(new String[] { "a=sendonly", "a=sendonly" }, offerDirections(gateway.getRequests()[0]));
		assertEquals(List.of("layout-tag", "zone", 5), List.of(laidOutOffer.getString("tag"), laidOutOffer.getString("layoutZone"), laidOutOffer.getInt("layoutPriority")));
	}

	@Test
	void stripsReceiveDirectionsAndRefusesReceiving() throws Exception
	{
		LocalMedia localMedia = new LocalMedia();
		RemoteMedia remoteMedia = new RemoteMedia();
		AudioStream audio = new AudioStream(localMedia, remoteMedia);
		// With local media the audio is reduced from send-receive to send-only; with no local
		// media the video becomes inactive.
		VideoStream video = new VideoStream(null, remoteMedia);
		Gateway gateway = new Gateway(null, null);
		SfuUpstreamConnection connection = upstream(gateway, "sfu-directions", audio, video, false);
		assertEquals(StreamDirection.SendOnly, audio.getLocalDirection());
		assertEquals(StreamDirection.Inactive, video.getLocalDirection());
		// Any direction that receives is refused, while sendonly and inactive are allowed.
		assertFalse(connection.isMediaDirectionAllowed("sendrecv") || connection.isMediaDirectionAllowed("recvonly"));
		assertTrue(connection.isMediaDirectionAllowed("sendonly") && connection.isMediaDirectionAllowed("inactive"));

		AudioStream receiving = new AudioStream(localMedia, remoteMedia);
		SfuUpstreamConnection refused = upstream(gateway, "sfu-refused", receiving, null, false);
		// Changing the direction back to send-receive after construction makes connect reject
		// before any gateway request, leaving the state New.
		receiving.setLocalDirection(StreamDirection.SendReceive);
		awaitRejection(refused.connect());
		assertEquals(0, gateway.getRequests().length);
		assertEquals(ConnectionState.New, refused.getState());
	}

	@Test
	void updateWithDisabledVideoRenegotiatesOverWebRtc() throws Exception
	{
		Gateway gateway = new Gateway(null, null);
		LocalMedia localMedia = new LocalMedia();
		VideoStream video = new VideoStream(localMedia, new RemoteMedia());
		SfuUpstreamConnection connection = upstream(gateway, "sfu-update", new AudioStream(localMedia), video, false);
		await(connection.connect());
		ConnectionConfig config = new ConnectionConfig();
		config.setLocalVideoDisabled(true);
		// Disabling the video renegotiates with a second offer that has the video inactive, while
		// the connection stays Connected.
		await(connection.update(config));

		assertEquals(2, gateway.getRequests().length);
		assertArrayEquals(new String[] { "a=sendonly", "a=inactive" }, offerDirections(gateway.getRequests()[1]));
		assertEquals(StreamDirection.Inactive, video.getLocalDirection());
		assertEquals(ConnectionState.Connected, connection.getState());
		// Enabled again, the video asks for the direction it had, not its send-receive capabilities.
		await(connection.update(new ConnectionConfig()));
		// A third offer has both streams send-only again.
		assertArrayEquals(new String[] { "a=sendonly", "a=sendonly" }, offerDirections(gateway.getRequests()[2]));
	}
}
