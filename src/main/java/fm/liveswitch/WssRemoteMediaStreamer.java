/*
 * Feeds media received over the WSS connection into local audio and video streams. The constructor
 * sets each stream's directions and listens for video control frames. start subscribes onWssPacket
 * to the demuxer for each positive stream id, and onWssPacket turns each packet's payload into an
 * Opus audio frame or a VP8 video frame for the stream whose id matches. Key-frame control frames
 * raised by the video stream go to the manager as remote key-frame requests, no more often than
 * once every five seconds. stop sets the stopped flag, unsubscribes, and drops both stream
 * references.
 */
package fm.liveswitch;

class WssRemoteMediaStreamer 
{
    public WssRemoteMediaStreamer(AudioStream audioStream, VideoStream videoStream, WssDemuxer demuxer, WssManager manager, int audioStreamId, int videoStreamId)
	{
		__audioStream = audioStream;
		if (__audioStream != null)
		{
			// The local side takes whatever the stream can do. A receive-only stream sets the
			// remote to send-only, and send-receive is mirrored; any other capability leaves the
			// remote direction unchanged.
			__audioStream.setLocalDirection(__audioStream.getDirectionCapabilities());
			if (Global.equals(__audioStream.getDirectionCapabilities(), StreamDirection.ReceiveOnly))
				__audioStream.setRemoteDirection(StreamDirection.SendOnly);
			else if (Global.equals(__audioStream.getDirectionCapabilities(), StreamDirection.SendReceive))
				__audioStream.setRemoteDirection(StreamDirection.SendReceive);
		}

		__videoStream = videoStream;
		if (__videoStream != null)
		{
			__videoStream.setLocalDirection(__videoStream.getDirectionCapabilities());
			if (Global.equals(__videoStream.getDirectionCapabilities(), StreamDirection.ReceiveOnly))
				__videoStream.setRemoteDirection(StreamDirection.SendOnly);
			else if (Global.equals(__videoStream.getDirectionCapabilities(), StreamDirection.SendReceive))
				__videoStream.setRemoteDirection(StreamDirection.SendReceive);
			__videoStream.addOnRaiseControlFrames(new IActionDelegate1<MediaControlFrame[]>(){ public String getId() { return "fm.liveswitch.WssRemoteMediaStreamer.videoStreamOnRaiseControlFrames";}  public void invoke(MediaControlFrame[] controlFrames) { videoStreamOnRaiseControlFrames(controlFrames); } });
		}

		__demuxer = demuxer;
		__manager = manager;
		__audioStreamId = audioStreamId;
		__videoStreamId = videoStreamId;
		__audioStreamIdString = IntegerExtensions.toString(__audioStreamId);
		__videoStreamIdString = IntegerExtensions.toString(__videoStreamId);
	}

	private void videoStreamOnRaiseControlFrames(MediaControlFrame[] controlFrames)
	{
		if (controlFrames != null && ArrayExtensions.getLength(controlFrames) > 0)
		{
			long utcMillis = UnixTimestamp.getUtcNowMillis();

			// The flag turns false at the first FIR, PLI or LRR frame, which also ends the loop,
			// so one batch triggers at most one request.
			boolean shouldRequestKeyFrame = true;

			int index = 0;

			while (shouldRequestKeyFrame && index < ArrayExtensions.getLength(controlFrames))
			{
				MediaControlFrame controlFrame = controlFrames[index];
				shouldRequestKeyFrame = !(controlFrame instanceof FirControlFrame) && !(controlFrame instanceof PliControlFrame) && !(controlFrame instanceof LrrControlFrame);

				if (!shouldRequestKeyFrame)
				{
					long millis = utcMillis - __lastKeyFrameRequestMillis;
					// Throttle example: with the last request at 10000 ms, a frame at 14000 ms is
					// ignored, and the first one after 15000 ms is sent. The starting value of 0
					// lets the first request through.
					if (millis > 5000)
					{
						__log.debug("Keyframe requested from stream, requesting from remote.");
						__lastKeyFrameRequestMillis = utcMillis;
						__manager.requestRemoteKeyFrame(__videoStreamId);
					}
				}
				index++;
			}
		}
	}

	private static AudioFrame createAudioFrame(WssMediaPacket wssMediaPacket, int ssrc, String rtpStreamId)
	{

		// The payload is passed as Opus, and the stream id serves as both the synchronization
		// source and the RTP stream id.
		AudioBuffer audioBuffer = new AudioBuffer(wssMediaPacket.getPayload(), opusFormat());
		AudioFrame audioFrame = new AudioFrame(-1, audioBuffer);
		audioFrame.setSynchronizationSource(ssrc);
		audioFrame.setRtpStreamId(rtpStreamId);

		return audioFrame;
	}

	private static VideoFrame createVideoFrame(WssMediaPacket wssMediaPacket, int ssrc, String rtpStreamId)
	{
		DataBuffer payload = wssMediaPacket.getPayload();

		// Width and height are passed as -1 instead of being read from the packet's resolution.
		VideoBuffer videoBuffer = new VideoBuffer(-1, -1, payload, vp8Format());
		VideoFrame videoFrame = new VideoFrame(videoBuffer);
		videoFrame.setSynchronizationSource(ssrc);
		videoFrame.setRtpStreamId(rtpStreamId);

		return videoFrame;
	}

	void onWssPacket(WssMediaPacket mediaPacket)
	{
		if (!__stopped)
		{
			// Each field is read once into a local, because stop may null the fields between the
			// null check and the use.
			AudioStream audioStream = __audioStream;
			VideoStream videoStream = __videoStream;

			if (audioStream != null && mediaPacket.getStreamId() == __audioStreamId)
			{
				AudioFrame audioFrame = createAudioFrame(mediaPacket, __audioStreamId, __audioStreamIdString);
				audioStream.receiveFrame(audioFrame);
			}
			else if (videoStream != null && mediaPacket.getStreamId() == __videoStreamId)
			{
				VideoFrame videoFrame = createVideoFrame(mediaPacket, __videoStreamId, __videoStreamIdString);
				videoStream.receiveFrame(videoFrame);
			}
			else
			{
				// Packets whose id has no attached stream are logged and dropped.
				__log.warn(StringExtensions.concat("Unknown mediaPacket for StreamId ", IntegerExtensions.toString(mediaPacket.getStreamId())));
			}
		}
	}

	private static ILog __log = Log.getLogger(WssRemoteMediaStreamer.class);

	private long __lastKeyFrameRequestMillis = 0;
	private static AudioFormat __audioFormat;
	/**
	 * Created on first use and shared by all instances.
	 */
	private static AudioFormat opusFormat()
	{
		if (__audioFormat == null)
		{
			__audioFormat = new fm.liveswitch.opus.Format();
		}
		return __audioFormat;
	}
	private WssDemuxer __demuxer;
	private WssManager __manager;
	private int __audioStreamId;
	private int __videoStreamId;
	private String __audioStreamIdString;
	private String __videoStreamIdString;
	private AudioStream __audioStream;
	private VideoStream __videoStream;
	private volatile boolean __stopped = false;
	private static VideoFormat __videoFormat;
	private static VideoFormat vp8Format()
	{
		if (__videoFormat == null)
		{
			__videoFormat = new fm.liveswitch.vp8.Format();
		}
		return __videoFormat;
	}

	void start()
	{
		// Ids of 0 or less are not subscribed, so such a stream receives nothing.
		if (__audioStreamId > 0)
		{
			__demuxer.addOnFrameReceived(IntegerExtensions.toString(__audioStreamId), new IActionDelegate1<WssMediaPacket>(){ public String getId() { return "fm.liveswitch.WssRemoteMediaStreamer.onWssPacket";}  public void invoke(WssMediaPacket mediaPacket) { onWssPacket(mediaPacket); } });
		}

		if (__videoStreamId > 0)
		{
			__demuxer.addOnFrameReceived(IntegerExtensions.toString(__videoStreamId), new IActionDelegate1<WssMediaPacket>(){ public String getId() { return "fm.liveswitch.WssRemoteMediaStreamer.onWssPacket";}  public void invoke(WssMediaPacket mediaPacket) { onWssPacket(mediaPacket); } });
		}
	}

	void stop()
	{
		__stopped = true;

		if (__demuxer != null)
		{
			if (__audioStreamId > 0)
			{
				// The delegate removed is a new object that carries the same getId string as the
				// one registered in start.
				__demuxer.removeOnFrameReceived(IntegerExtensions.toString(__audioStreamId), new IActionDelegate1<WssMediaPacket>(){ public String getId() { return "fm.liveswitch.WssRemoteMediaStreamer.onWssPacket";}  public void invoke(WssMediaPacket mediaPacket) { onWssPacket(mediaPacket); } });
			}

			if (__videoStreamId > 0)
			{
				__demuxer.removeOnFrameReceived(IntegerExtensions.toString(__videoStreamId), new IActionDelegate1<WssMediaPacket>(){ public String getId() { return "fm.liveswitch.WssRemoteMediaStreamer.onWssPacket";}  public void invoke(WssMediaPacket mediaPacket) { onWssPacket(mediaPacket); } });
			}
		}

		// Clearing the references makes any later onWssPacket call that got past the stopped check
		// see null streams and deliver nothing.
		if (__audioStream != null)
		{
			__audioStream = null;
		}

		if (__videoStream != null)
		{
			__videoStream.removeOnRaiseControlFrames(new IActionDelegate1<MediaControlFrame[]>(){ public String getId() { return "fm.liveswitch.WssRemoteMediaStreamer.videoStreamOnRaiseControlFrames";}  public void invoke(MediaControlFrame[] controlFrames) { videoStreamOnRaiseControlFrames(controlFrames); } });
			__videoStream = null;
		}
	}
}
