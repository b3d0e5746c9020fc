/*
 * Lists three error codes for WebSocket media failures.
 */
package fm.liveswitch;

public enum ErrorCode
{
	WebSocketMediaServerToMediaServerError,
	WebSocketMediaClientFailure,
	WebSocketMediaServerRejectedConnectionTerminally
}
