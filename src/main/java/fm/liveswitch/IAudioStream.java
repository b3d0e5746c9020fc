/*
 * Exposes an audio stream's direction, input mute, remote send and send bitrate.
 */
package fm.liveswitch;

public interface IAudioStream
{
	StreamDirection getDirection();

	boolean getInputMuted();

	boolean getRemoteSend();

	int getMaxSendBitrate();
}
