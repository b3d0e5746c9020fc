/*
 * Specializes an SFU connection for the upstream, send-only direction. The constructor narrows the
 * local audio and video directions to their send side after the base constructor has run. The
 * overrides then build the SFU offer message, build the WebSocket-media message with fixed send
 * formats, and restrict the accepted media direction.
 */
package fm.liveswitch;

public class SfuUpstreamConnection extends SfuConnection {

	@Override
	protected Message doCreateOfferMessage(SessionDescription offer) {
		// The short offer form is used only when neither a layout zone nor a priority is set; if
		// either is present, both are passed, so the zone may still be null.
		if (super.getLayoutZone() == null && !super.getLayoutPriority().getHasValue()) {
			return Message.createSfuOfferMessage(super.getTag(), offer.toJson());
		} else {
			return Message.createSfuOfferMessage(super.getLayoutZone(), super.getLayoutPriority(), super.getTag(), offer.toJson());
		}
	}

	@Override
	protected Message doCreateUseWebSocketServiceMessage() {
		// Send formats are written onto the stream infos of this object before it is embedded in
		// the message.
		ConnectionInfo connectionInfo = super.getInfo();
		if (connectionInfo.getAudioStream() != null) {
			// Opus is fixed at a 48000 Hz clock with 2 channels.
			connectionInfo.getAudioStream().setSendFormats(new FormatInfo[] { new FormatInfo(AudioFormat.getOpusName(), 48000, 2) });
		}
		if (connectionInfo.getVideoStream() != null) {
			// VP8 uses the standard 90000 Hz video clock rate.
			connectionInfo.getVideoStream().setSendFormats(new FormatInfo[] { new FormatInfo(VideoFormat.getVp8Name(), 90000) });
		}

		return Message.createUseWebSocketForSfuUpstreamMessage(super.getId(), super.getApplicationId(), super.getUserId(), super.getDeviceId(), super.getClientId(), super.getChannelId(), super.getHasAudio(), super.getHasVideo(), connectionInfo, super.getMediaId());
	}

	@Override
	protected boolean isMediaDirectionAllowed(String direction) {
		// Only directions that StreamDirectionHelper.isReceiveDisabled accepts are allowed.
		return StreamDirectionHelper.isReceiveDisabled(direction);
	}

	SfuUpstreamConnection(Object sharedLock, String applicationId, String channelId, String userId, String deviceId, String clientId, IFunction1<Message, Future<Message>> send, AudioStream audioStream, VideoStream videoStream, DataStream dataStream, String mediaId, boolean useWebSocketsForMedia) {
		super(sharedLock, applicationId, channelId, userId, deviceId, clientId, send, audioStream, videoStream, dataStream, mediaId, useWebSocketsForMedia);

		// An upstream connection only sends, so strip the receive side from the local directions.
		if (audioStream != null) {
			// SendReceive becomes SendOnly and ReceiveOnly becomes Inactive, while SendOnly and
			// Inactive stay unchanged.
			if (Global.equals(audioStream.getLocalDirection(), StreamDirection.SendReceive)) {
				audioStream.setLocalDirection(StreamDirection.SendOnly);
			} else if (Global.equals(audioStream.getLocalDirection(), StreamDirection.ReceiveOnly)) {
				audioStream.setLocalDirection(StreamDirection.Inactive);
			}
		}

		if (videoStream != null) {
			// Video follows the same mapping as audio.
			if (Global.equals(videoStream.getLocalDirection(), StreamDirection.SendReceive)) {
				videoStream.setLocalDirection(StreamDirection.SendOnly);
			} else if (Global.equals(videoStream.getLocalDirection(), StreamDirection.ReceiveOnly)) {
				videoStream.setLocalDirection(StreamDirection.Inactive);
			}
		}
	}
}
