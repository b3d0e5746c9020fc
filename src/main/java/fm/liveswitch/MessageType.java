/*
 * Returns the string values that a message's type field uses for SFU offers and answers and for
 * WebSocket media requests.
 */
package fm.liveswitch;

public class MessageType
{
	public static String getSfuOffer() { return "sfuOffer"; }
	public static String getSfuAnswer() { return "sfuAnswer"; }
	public static String getUseWebSocketForSfuUpstream() { return "useWebSocketForSfuUpstream"; }
	public static String getUseWebSocketService() { return "useWebSocketService"; }
	public static String getWebSocketMediaStreamInfo() { return "webSocketMediaStreamInfo"; }
}
