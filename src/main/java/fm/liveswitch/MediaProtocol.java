/*
 * Lists the two media transports, WebRTC and WebSockets.
 */
package fm.liveswitch;

public enum MediaProtocol
{
	WebRtc,
	WebSockets
}
