package fm.liveswitch;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the gateway: the send function an SfuConnection is given. It answers a request to
 * use WebSockets with the WebSocket Media Server's URL and access token (or with the "no WMS
 * available" or "forbidden" errors it is set to), and an SFU offer with an answer made from it.
 * It keeps the messages it was sent.
 */
public class Gateway implements IFunction1<Message, Future<Message>>
{
	private String __webSocketUrl;
	private String __accessToken;
	private int __noWebSocketMediaServerAnswers;
	private boolean __forbidden;
	private CopyOnWriteArrayList<Message> __requests = new CopyOnWriteArrayList<Message>();

	public Gateway(String webSocketUrl, String accessToken)
	{
		__webSocketUrl = webSocketUrl;
		__accessToken = accessToken;
	}

	/**
	 * Sets how many requests to use WebSockets are answered that no WMS is available.
	 */
	public void setNoWebSocketMediaServerAnswers(int value)
	{
		__noWebSocketMediaServerAnswers = value;
	}

	public void setForbidden(boolean value)
	{
		__forbidden = value;
	}

	public Message[] getRequests()
	{
		return __requests.toArray(new Message[0]);
	}

	public Future<Message> invoke(Message request)
	{
		__requests.add(request);
		Message answer = Message.fromJson(request.toJson());
		if (Global.equals(request.getType(), MessageType.getSfuOffer()))
		{
			String sdp = SessionDescription.fromJson(request.getPayload()).getSdp();
			answer.setType(MessageType.getSfuAnswer());
			answer.setPayload(new SessionDescription("answer", sdp.replace("a=sendonly", "a=send").replace("a=recvonly", "a=sendonly").replace("a=send\r", "a=recvonly\r")).toJson());
		}
		else if (__forbidden)
		{
			answer.setErrorCode(ErrorType.getWebSocketServiceForbidden());
		}
		else if (__noWebSocketMediaServerAnswers > 0)
		{
			__noWebSocketMediaServerAnswers--;
			answer.setErrorCode(ErrorType.getServerNoWebSocketMediaServersAvailable());
		}
		else
		{
			answer.setType(MessageType.getUseWebSocketService());
			answer.setWebSocketUrl(__webSocketUrl);
			answer.setWebSocketAccessToken(__accessToken);
		}
		Promise<Message> promise = new Promise<Message>();
		promise.resolve(answer);
		return promise;
	}
}
