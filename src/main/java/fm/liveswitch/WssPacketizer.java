/*
 * Wraps encoded audio or video frames into WssMediaPacket objects, adding width and height only
 * for video.
 */
package fm.liveswitch;

class WssPacketizer 
{
	public WssMediaPacket processAudioFrame(int streamId, byte[] data, long timestamp)
	{
		return new WssMediaPacket(data, streamId, timestamp);
	}

	public WssMediaPacket processVideoFrame(int streamId, byte[] data, long timestamp, int width, int height)
	{
		return new WssMediaPacket(data, streamId, timestamp, width, height);
	}
}
