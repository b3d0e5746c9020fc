/*
 * Runs the whole publish-and-receive flow in one process against a locally started media server.
 * The server and the gateway are given the same token. Two helpers turn the library's callback
 * style into blocking steps: await blocks on a future, and waitFor polls a condition. Frames
 * raised on localMedia travel over the upstream connection and arrive on remoteMedia through the
 * downstream connection, which is built from the gateway's answer. The steps run in a fixed order:
 * send, mute, close both connections, then read the server's records and the IVF header.
 */
package fm.liveswitch;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.TreeMap;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

/**
 * Publishes audio and video over WebSockets to the WebSocket Media Server stand-in, receives the
 * video on a second connection into an IVF file, mutes the audio, closes both and prints what
 * happened.
 */
public class Example
{
	/**
	 * Completes a CompletableFuture from the future's two callbacks. A rejection with a null
	 * exception becomes a plain "Rejected." exception, so get still throws. get waits at most 20
	 * seconds, then throws TimeoutException, and it wraps a rejection in ExecutionException.
	 */
	private static <T> T await(Future<T> future) throws Exception
	{
		CompletableFuture<T> result = new CompletableFuture<T>();
		future.then(value -> result.complete(value), ex -> result.completeExceptionally(ex == null ? new Exception("Rejected.") : ex));
		return result.get(20, TimeUnit.SECONDS);
	}

	/**
	 * Polls at most 200 times with 50 ms sleeps, about 10 seconds in all. If the condition stays
	 * false it returns without error, so the outcome shows only in what is printed afterwards.
	 */
	private static void waitFor(IFunction0<Boolean> condition) throws InterruptedException
	{
		for (int i = 0; i < 200 && !condition.invoke(); i++)
		{
			Thread.sleep(50);
		}
	}

	/**
	 * The last byte is the loop index, so each payload differs. The delta frame's first byte,
	 * 0x11, has the frame-type bit set. The key frame's width and height, 64 and 48, are
	 * little-endian and match the 64x48 VideoBuffer built from it.
	 */
	private static byte[] vp8Frame(boolean keyFrame, int index)
	{
		// A key frame starts with a clear frame-type bit, the start code 9D 01 2A, then width and height.
		return keyFrame ? new byte[] { 0x10, 0x02, 0x00, (byte)0x9D, 0x01, 0x2A, 64, 0, 48, 0, (byte)index } : new byte[] { 0x11, 0x01, 0x00, (byte)index };
	}

	public static void main(String[] args) throws Exception
	{
		WebSocketMediaServer server = WebSocketMediaServer.startServer("example-token");
		Gateway gateway = new Gateway(server.getUrl(), "example-token");
		System.out.println("WebSocket Media Server stand-in at " + server.getUrl());

		LocalMedia localMedia = new LocalMedia();
		// Both streams are built on localMedia, so each frame raised on it reaches this
		// connection's processFrame.
		SfuUpstreamConnection upstream = new SfuUpstreamConnection(new Object(), "example-app", "example-channel", "alice", "alice-device", "alice-client", gateway, new AudioStream(localMedia), new VideoStream(localMedia), null, "alice-media", true);
		await(upstream.connect());
		System.out.println("Upstream connection: " + upstream.getState());

		RemoteMedia remoteMedia = new RemoteMedia();
		// Receive-only, because it has remote media and no local media; it is kept in a variable
		// for the IVF sink.
		VideoStream receivedVideo = new VideoStream(null, remoteMedia);
		WssWebSocketConnection downstream = new WssWebSocketConnection(null, null, null, remoteMedia, new Stream[] { new AudioStream(null, remoteMedia), receivedVideo });
		ConnectionInfo info = new ConnectionInfo();
		info.setAudioStream(new MediaStreamInfo("recvonly"));
		info.setVideoStream(new MediaStreamInfo("recvonly"));
		// Asks the gateway to put the downstream connection on a WebSocket with receive-only audio
		// and video; the answer carries the URL and access token used below.
		Message answer = await(gateway.invoke(Message.createUseWebSocketForSfuUpstreamMessage(downstream.getId(), "example-app", "bob", "bob-device", "bob-client", "example-channel", true, true, info, null)));
		WssServiceOpenArgs openArgs = new WssServiceOpenArgs();
		openArgs.setWmsUrl(answer.getWebSocketUrl());
		openArgs.setWmsAccessToken(answer.getWebSocketAccessToken());
		openArgs.setWmsRequestMessage(answer);
		openArgs.setRequestingConnectionId(downstream.getId());
		// The connection only becomes Connected after this call, which is why waitFor follows it.
		downstream.addToWebSocketConnection(openArgs);
		waitFor(() -> downstream.getState() == ConnectionState.Connected);
		System.out.println("Receiving connection: " + downstream.getState());

		File path = new File(System.getProperty("java.io.tmpdir"), "example.ivf");
		// Created before any frame is raised, with the video stream that receives frames.
		fm.liveswitch.ivf.VideoSink sink = new fm.liveswitch.ivf.VideoSink(path.getPath(), receivedVideo);
		for (int i = 0; i < 3; i++)
		{
			// Each audio frame lasts 20 ms and carries two bytes, the second being the loop index.
			localMedia.raiseAudioFrame(new AudioFrame(20, new AudioBuffer(DataBuffer.fromBytes(new byte[] { (byte)0xFC, (byte)i }), new fm.liveswitch.opus.Format())));
			VideoFrame videoFrame = new VideoFrame(new VideoBuffer(64, 48, DataBuffer.fromBytes(vp8Frame(i == 0, i)), new fm.liveswitch.vp8.Format()));
			// Frames get media timestamps 0, 3000 and 6000.
			videoFrame.setTimestamp(3000 * i);
			localMedia.raiseVideoFrame(videoFrame);
		}
		// Waits for exactly three frames of each kind; any other count runs until the 10-second
		// poll ends.
		waitFor(() -> remoteMedia.getVideoFrames().length == 3 && remoteMedia.getAudioFrames().length == 3);
		System.out.println("Received " + remoteMedia.getAudioFrames().length + " audio and " + remoteMedia.getVideoFrames().length + " video frames");

		ConnectionConfig config = new ConnectionConfig();
		config.setLocalAudioMuted(true);
		// Requests local audio muted; the change requests the server recorded are then printed.
		await(upstream.update(config));
		for (WssChangeMediaParametersRequest request : server.getChangeRequests())
		{
			System.out.println("Change request answered: stream " + request.getStreamId() + ", mute " + request.getMuteRequested());
		}

		// Upstream is awaited, and downstream is polled until Closed; only then is the sink
		// destroyed and its file read below.
		await(upstream.close());
		downstream.close();
		waitFor(() -> downstream.getState() == ConnectionState.Closed);
		sink.destroy();
		System.out.println("Upstream connection: " + upstream.getState() + ", receiving connection: " + downstream.getState());
		// A TreeMap prints stream ids in ascending order. Repeated puts for one id store the same
		// count, so each id appears once.
		TreeMap<Integer, Integer> counts = new TreeMap<Integer, Integer>();
		for (WssMediaPacket packet : server.getMediaPackets())
		{
			counts.put(packet.getStreamId(), server.getPacketCount(packet.getStreamId()));
		}
		System.out.println("WMS media packets per stream id: " + counts);
		System.out.println("WMS closed connections: " + String.join(", ", server.getClosedConnectionIds()));
		try (RandomAccessFile file = new RandomAccessFile(sink.getLastFilePath(), "r"))
		{
			// In the IVF header the frame count is a 32-bit little-endian value at byte 24;
			// readInt reads big-endian, so reverseBytes flips it.
			file.seek(24);
			System.out.println("IVF file " + sink.getLastFilePath() + ": " + file.length() + " bytes, " + Integer.reverseBytes(file.readInt()) + " frames");
		}
		// Stopped last, after its records have been read.
		server.stop();
	}
}
