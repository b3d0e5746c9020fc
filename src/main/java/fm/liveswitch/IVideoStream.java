/*
 * Exposes a video stream's direction, input mute, remote send and send bitrate.
 */
package fm.liveswitch;

public interface IVideoStream
{
	StreamDirection getDirection();

	boolean getInputMuted();

	boolean getRemoteSend();

	int getMaxSendBitrate();
}
