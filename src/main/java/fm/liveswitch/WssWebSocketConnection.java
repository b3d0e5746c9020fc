package fm.liveswitch;

class WssWebSocketConnection extends WssWebSocketConnectionBase<WssWebSocketConnection, Stream, AudioStream, VideoStream, DataStream, DataChannel> {
	protected WssManager createWssManager(WssServiceOpenArgs openArgs) {
		return new WssManager(openArgs, this);
	}

	/**
	 *  Gets the audio streams.
	 * 
	 *  @return The audio streams.
	 */
	public AudioStream[] getAudioStreams() {
		return __audioStreams.toArray(new AudioStream[0]);
	}

	/**
	 *  Gets the data streams.
	 * 
	 *  @return The data streams.
	 */
	public DataStream[] getDataStreams() {
		return __dataStreams.toArray(new DataStream[0]);
	}

	/**
	 *  Gets the streams.
	 * 
	 *  @return The streams.
	 */
	public Stream[] getStreams() {
		int count = ArrayListExtensions.getCount(__audioStreams) + ArrayListExtensions.getCount(__videoStreams) + ArrayListExtensions.getCount(__dataStreams);
		Stream[] streams = new Stream[count];

		int index = 0;
		for (AudioStream stream : __audioStreams) {
			streams[index] = stream;
			index++;
		}
		for (VideoStream stream : __videoStreams) {
			streams[index] = stream;
			index++;
		}
		for (DataStream stream : __dataStreams) {
			streams[index] = stream;
			index++;
		}

		return streams;
	}

	/**
	 *  Gets the video streams.
	 * 
	 *  @return The video streams.
	 */
	public VideoStream[] getVideoStreams() {
		return __videoStreams.toArray(new VideoStream[0]);
	}

	/**
	 *  Gets a value indicating whether this connection is (or will be once opened) capable of receiving media streams.
	 * 
	 *  @return True if this connection is (or will be once opened) capable of receiving media streams.
	 */
	protected boolean isCapableOfReceiving() {
		AudioStream audioStream = super.getAudioStream();
		VideoStream videoStream = super.getVideoStream();
		return (audioStream != null && audioStream.getIsCapableOfReceiving()) || (videoStream != null && videoStream.getIsCapableOfReceiving());
	}

	/**
	 *  Gets a value indicating whether this connection is (or will be once opened) capable of sending media streams.
	 * 
	 *  @return True if this connection is (or will be once opened) capable of sending media streams.
	 */
	protected boolean isCapableOfSending() {
		AudioStream audioStream = super.getAudioStream();
		VideoStream videoStream = super.getVideoStream();
		return (audioStream != null && audioStream.getIsCapableOfSending()) || (videoStream != null && videoStream.getIsCapableOfSending());
	}

	/**
	 *  Initializes a new instance of this class.
	 * 
	 *  @param idValue The ID.
	 *  @param localMediaForAudio The local media for audio.
	 *  @param localMediaForVideo The local media for video.
	 *  @param remoteMedia The remote media.
	 *  @param streams The streams.
	 */
	public WssWebSocketConnection(String idValue, LocalMedia localMediaForAudio, LocalMedia localMediaForVideo, RemoteMedia remoteMedia, Stream[] streams) {
		super(idValue, localMediaForAudio, localMediaForVideo, remoteMedia, streams);
	}
}
