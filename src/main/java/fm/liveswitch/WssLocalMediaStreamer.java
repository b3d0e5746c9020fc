package fm.liveswitch;

import fm.liveswitch.opus.Format;

/**
* Handles streaming LocalMedia over the underlying WSS Stream objects.
*/
class WssLocalMediaStreamer {
	private AudioStream __audioStream;

	private VideoStream __videoStream;

	private IAction1<AudioFrame> __onAudioFrame;

	private IAction1<VideoFrame> __onVideoFrame;
    
    private long __videoStreamInputSsrc = -1;
    
    private long[] __videoStreamInputSsrcArray = null;

	/**
	* Returns a value indicating if the WssLocalMediaStreamer can stream audio.
	* 
	* @return True if the WssLocalMediaStreamer can stream audio, false otherwise.
	*/
	boolean canStreamAudio() {
		return __audioStream != null;
	}

	/**
	* Returns a value indicating if the WssLocalMediaStreamer can stream video.
	* 
	* @return True if the WssLocalMediaStreamer can stream video, false otherwise.
	*/
	boolean canStreamVideo() {
		return __videoStream != null;
	}

	/**
	* Request a key frame from the managed VideoStream.
	*/
	void requestKeyFrame() {
		if (__videoStream != null) {
            IVideoOutput input = __videoStream.getInput();
            if(input != null) {
                if(input.getOutputSynchronizationSource() != __videoStreamInputSsrc) {
                    __videoStreamInputSsrc = input.getOutputSynchronizationSource();
                    __videoStreamInputSsrcArray = new long[] { __videoStreamInputSsrc };
                }
                
                if(__videoStreamInputSsrcArray != null) {
                    __videoStream.raiseKeyFrameRequest(__videoStreamInputSsrcArray);
                }
            }
		}
	}

	/**
	* Starts or resumes streaming from the local media objects.
	* 
	* @param onVideoFrame Callback for video frames.
	* @param onAudioFrame Callback for audio frames.
	*/
	void start(IAction1<VideoFrame> onVideoFrame, IAction1<AudioFrame> onAudioFrame) {
		__onVideoFrame = onVideoFrame;
		__onAudioFrame = onAudioFrame;

		if (canStreamAudio() && __onAudioFrame != null) {
			__audioStream.changeInputFormat(__opusFormat, true)
				.then(new IAction1<Object>() {
					public void invoke(Object localAudioFormat) {
						__audioStream.addOnProcessedFrame(__onAudioFrame);
					}
				});
		}

		if (canStreamVideo() && __onVideoFrame != null) {
			__videoStream.changeInputFormat(__vp8Format, true)
				.then(new IAction1<Object>() {
					public void invoke(Object localVideoFormat) {
						__videoStream.addOnProcessedFrame(__onVideoFrame);
					}
				});
		}
	}

	/**
	* Pauses or stops streaming from the local media objects.
	*/
	void stop() {
		if (__audioStream != null && __onAudioFrame != null) {
			__audioStream.removeOnProcessedFrame(__onAudioFrame);
		}
		if (__videoStream != null && __onVideoFrame != null) {
			__videoStream.removeOnProcessedFrame(__onVideoFrame);
		}
	}

	/**
	* Instantiates a WssLocalMediaStreamer
	* 
	* @param audioStream AudioStream to process.
	* @param videoStream VideoStream to process.
	*/
	public WssLocalMediaStreamer(AudioStream audioStream, VideoStream videoStream) {
		__audioStream = audioStream;
		if (__audioStream != null) {
			__audioStream.setLocalDirection(__audioStream.getDirectionCapabilities());
			if (Global.equals(__audioStream.getDirectionCapabilities(), StreamDirection.SendOnly)) {
				__audioStream.setRemoteDirection(StreamDirection.ReceiveOnly);
			} else if (Global.equals(__audioStream.getDirectionCapabilities(), StreamDirection.SendReceive)) {
				__audioStream.setRemoteDirection(StreamDirection.SendReceive);
			}
		}

		__videoStream = videoStream;
		if (__videoStream != null) {
			__videoStream.setLocalDirection(__videoStream.getDirectionCapabilities());
			if (Global.equals(__videoStream.getDirectionCapabilities(), StreamDirection.SendOnly)) {
				__videoStream.setRemoteDirection(StreamDirection.ReceiveOnly);
			} else if (Global.equals(__videoStream.getDirectionCapabilities(), StreamDirection.SendReceive)) {
				__videoStream.setRemoteDirection(StreamDirection.SendReceive);
			}
		}
	}
	private static AudioFormat __opusFormat;

	private static VideoFormat __vp8Format;

	static {
		Format opusFormat = new Format();
		opusFormat.setIsPacketized(false);
		__opusFormat = opusFormat;

		fm.liveswitch.vp8.Format vp8Format = new fm.liveswitch.vp8.Format();
		vp8Format.setIsPacketized(false);
		__vp8Format = vp8Format;
	}
}
