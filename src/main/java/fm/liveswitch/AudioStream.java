/*
 * When built with local media, sends each raised audio frame on through processFrame. A received
 * frame goes to its remote media when it has one and is dropped when it does not.
 */
package fm.liveswitch;

public class AudioStream extends MediaStream<AudioFrame> implements IAudioStream
{
	public void receiveFrame(AudioFrame frame)
	{
		RemoteMedia remoteMedia = getRemoteMedia();
		if (remoteMedia != null)
		{
			remoteMedia.receiveAudioFrame(frame);
		}
	}

	public AudioStream(LocalMedia localMedia)
	{
		this(localMedia, null);
	}

	public AudioStream(LocalMedia localMedia, RemoteMedia remoteMedia)
	{
		super(StreamType.Audio, localMedia, remoteMedia);
		if (localMedia != null)
		{
			localMedia.addOnAudioFrame(frame -> processFrame(frame));
		}
	}
}
