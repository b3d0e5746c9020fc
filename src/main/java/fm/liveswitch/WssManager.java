/*
 * Turns local audio and video frames into WSS media packets and hands them to the base manager's
 * dispatch, building local and remote streamers from the current connection's streams.
 * streamLocalMedia runs the base setup, then starts the local streamer with delegates that route
 * each processed frame to onAudioFrame or onVideoFrame. Each handler folds the frame's system
 * timestamp into 32 bits, logs a backward step, packetizes the encoded bytes under the stored
 * stream id and dispatches the packet.
 */
package fm.liveswitch;

/**
* Manages the sending and receiving of media over a WSS connection.
*/
class WssManager extends WssManagerBase<WssWebSocketConnection, Stream, AudioStream, VideoStream, DataStream, DataChannel> {

@Override
protected WssLocalMediaStreamer createWssLocalMediaStreamer(LocalMedia localMediaForAudio, LocalMedia localMediaForVideo) {
	// Reading the field once into a local means the null check and both stream lookups use the
	// same connection object.
	WssWebSocketConnectionBase<WssWebSocketConnection, Stream, AudioStream, VideoStream, DataStream, DataChannel> connection = __connection;
	if (connection != null) {
		return new WssLocalMediaStreamer(connection.getAudioStream(), connection.getVideoStream());
	}
	// Without a connection there are no streams to wrap, so callers get null.
	return null;
}

@Override
protected WssRemoteMediaStreamer createWssRemoteMediaStreamer(RemoteMedia remoteMedia, WssDemuxer demuxer, int audioStreamId, int videoStreamId) {
	if (__connection != null) {
		return new WssRemoteMediaStreamer(__connection.getAudioStream(), __connection.getVideoStream(), demuxer, this, audioStreamId, videoStreamId);
	}
	return null;
}

private long __lastAudioTs;

private void onAudioFrame(AudioFrame audioFrame) {
	// Wraps the timestamp into the unsigned 32-bit range; for example 4294967300 becomes 4, which
	// is below any earlier value and so triggers the reset log while still being used.
	long ts = audioFrame.getSystemTimestamp() % 4294967296L;
	if (ts < __lastAudioTs) {
		__log.debug(StringExtensions.format("Audio timestamp has reset. Last value was {0}, next value will be {1}", LongExtensions.toString(__lastAudioTs), LongExtensions.toString(ts)));
	}
	__lastAudioTs = ts;
	// The last buffer's data bytes are sent, tagged with the audio stream id and the wrapped
	// timestamp.
	WssMediaPacket packet = __packetizer.processAudioFrame(__audioStreamId, audioFrame.getLastBuffer().getDataBuffer().toBytes(), ts);
	super.dispatchEncodedPacket(packet);
}

private long __lastVideoTs = 0;

private void onVideoFrame(VideoFrame videoFrame) {
	long ts = videoFrame.getSystemTimestamp() % 4294967296L;
	if (ts < __lastVideoTs) {
		__log.debug(StringExtensions.format("Video timestamp has reset. Last value was {0}, next value will be {1}", LongExtensions.toString(__lastVideoTs), LongExtensions.toString(ts)));
	}
	__lastVideoTs = ts;
	// Video packets also carry the frame buffer's width and height.
	WssMediaPacket packet = __packetizer.processVideoFrame(__videoStreamId, videoFrame.getLastBuffer().getDataBuffer().toBytes(), ts, videoFrame.getBuffer().getWidth(), videoFrame.getBuffer().getHeight());
	super.dispatchEncodedPacket(packet);
}

@Override
protected void requestKeyFrame() {
	// With no local streamer or no positive video stream id the request is skipped without
	// logging.
	if (__localMediaStreamer != null && __videoStreamId > 0) {
		__log.debug(StringExtensions.format("Requesting key frame from video stream with streamId {0}.", IntegerExtensions.toString(__videoStreamId)));
		__localMediaStreamer.requestKeyFrame();		
	}
}

@Override
public void streamLocalMedia(LocalMedia localMediaForAudio, LocalMedia localMediaForVideo, int audioStreamId, int videoStreamId, int audioBitrate, int videoBitrate) {
	super.streamLocalMedia(localMediaForAudio, localMediaForVideo, audioStreamId, videoStreamId, audioBitrate, videoBitrate);
	// start is called with no null check, so the base call must leave __localMediaStreamer set.
	__localMediaStreamer.start(new IActionDelegate1<VideoFrame>() {
		public void invoke(VideoFrame videoFrame) {
			WssManager.this.onVideoFrame(videoFrame);
		}

		public String getId() {
			return "fm.liveswitch.WssManager.onVideoFrame";
		}
	}, new IActionDelegate1<AudioFrame>() {
		public void invoke(AudioFrame audioFrame) {
			WssManager.this.onAudioFrame(audioFrame);
		}

		public String getId() {
			return "fm.liveswitch.WssManager.onAudioFrame";
		}
	});
}
	private static ILog __log = Log.getLogger(WssManager.class);
	
	public WssManager(WssServiceOpenArgs openArgs, WssWebSocketConnectionBase<WssWebSocketConnection, Stream, AudioStream, VideoStream, DataStream, DataChannel> connection) {
		super(openArgs, connection);
		__lastAudioTs = 0;
	}
}
