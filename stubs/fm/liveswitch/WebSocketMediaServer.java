package fm.liveswitch;

import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.atomic.AtomicInteger;

import org.java_websocket.drafts.Draft;
import org.java_websocket.exceptions.InvalidDataException;
import org.java_websocket.framing.CloseFrame;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.handshake.ServerHandshakeBuilder;
import org.java_websocket.server.WebSocketServer;

/**
 * Stand-in for a WebSocket Media Server (WMS): a WebSocket server on a loopback port chosen at
 * start that speaks the WSS packets. It refuses a handshake without its access token, answers a
 * signalling message with stream ids (-2 past its capacity) and a Connected update, answers each
 * change request, forwards media from sending connections to receiving ones, passes key frame
 * requests to the senders and drops a connection on its Closed update. It keeps what it received.
 */
public class WebSocketMediaServer extends WebSocketServer
{
	private static class Session
	{
		org.java_websocket.WebSocket socket;
		String connectionId;
		MediaStreamInfo audio;
		MediaStreamInfo video;
	}

	private String __accessToken;
	private int __capacity = 100;
	private volatile boolean __answersChangeRequests = true;
	private int __nextStreamId = 1;
	private CountDownLatch __started = new CountDownLatch(1);
	private CopyOnWriteArrayList<Session> __sessions = new CopyOnWriteArrayList<Session>();
	private CopyOnWriteArrayList<WssMediaPacket> __mediaPackets = new CopyOnWriteArrayList<WssMediaPacket>();
	private CopyOnWriteArrayList<WssChangeMediaParametersRequest> __changeRequests = new CopyOnWriteArrayList<WssChangeMediaParametersRequest>();
	private CopyOnWriteArrayList<String> __closedConnectionIds = new CopyOnWriteArrayList<String>();
	private AtomicInteger __keyFrameRequestCount = new AtomicInteger();

	private WebSocketMediaServer(String accessToken)
	{
		super(new InetSocketAddress("127.0.0.1", 0));
		__accessToken = accessToken;
	}

	/**
	 * Starts a server that accepts the access token.
	 */
	public static WebSocketMediaServer startServer(String accessToken) throws InterruptedException
	{
		WebSocketMediaServer server = new WebSocketMediaServer(accessToken);
		server.setReuseAddr(true);
		// A frame sent from onMessage can stay queued until the next write on its socket; the ping each
		// second writes it out (the client answers pings by itself).
		server.setConnectionLostTimeout(1);
		server.start();
		server.__started.await();
		return server;
	}

	public String getUrl()
	{
		return StringExtensions.concat("ws://127.0.0.1:", IntegerExtensions.toString(getPort()));
	}

	/**
	 * Sets how many connections may stream at once; past it stream ids are -2.
	 */
	public void setCapacity(int value)
	{
		__capacity = value;
	}

	/**
	 * Sets whether change requests are answered; unanswered ones stay pending at the client.
	 */
	public void setAnswersChangeRequests(boolean value)
	{
		__answersChangeRequests = value;
	}

	public WssMediaPacket[] getMediaPackets() { return __mediaPackets.toArray(new WssMediaPacket[0]); }
	public WssChangeMediaParametersRequest[] getChangeRequests() { return __changeRequests.toArray(new WssChangeMediaParametersRequest[0]); }
	public String[] getClosedConnectionIds() { return __closedConnectionIds.toArray(new String[0]); }
	public int getKeyFrameRequestCount() { return __keyFrameRequestCount.get(); }

	/**
	 * Counts the media packets received on a stream id.
	 */
	public int getPacketCount(int streamId)
	{
		int count = 0;
		for (WssMediaPacket packet : __mediaPackets)
		{
			count += packet.getStreamId() == streamId ? 1 : 0;
		}
		return count;
	}

	/**
	 * Sends a connection state update to the socket of the connection.
	 */
	public void sendConnectionState(String connectionId, ConnectionState state)
	{
		for (Session session : __sessions)
		{
			if (Global.equals(session.connectionId, connectionId))
			{
				send(session.socket, new WssConnectionStateUpdate(connectionId, state));
			}
		}
	}

	/**
	 * Drops every socket without a close handshake.
	 */
	public void dropConnections()
	{
		for (org.java_websocket.WebSocket socket : getConnections())
		{
			socket.closeConnection(CloseFrame.ABNORMAL_CLOSE, "Dropped.");
		}
	}

	private static void send(org.java_websocket.WebSocket socket, WssPacket packet)
	{
		if (socket.isOpen())
		{
			socket.send(packet.getBuffer().toBytes());
		}
	}

	private static boolean sends(MediaStreamInfo stream)
	{
		return stream != null && stream.getWebSocketStreamId() > 0 && (Global.equals(stream.getDirection(), "sendonly") || Global.equals(stream.getDirection(), "sendrecv"));
	}

	private static boolean receives(MediaStreamInfo stream)
	{
		return stream != null && stream.getWebSocketStreamId() > 0 && !StreamDirectionHelper.isReceiveDisabled(stream.getDirection());
	}

	private synchronized void assign(MediaStreamInfo stream, boolean rejected)
	{
		if (stream != null)
		{
			stream.setWebSocketStreamId(rejected ? WssStreamAssignment.getTerminallyRejected() : __nextStreamId++);
		}
	}

	@Override
	public ServerHandshakeBuilder onWebsocketHandshakeReceivedAsServer(org.java_websocket.WebSocket socket, Draft draft, ClientHandshake request) throws InvalidDataException
	{
		if (!Global.equals(request.getFieldValue("access_token"), __accessToken))
		{
			throw new InvalidDataException(CloseFrame.POLICY_VALIDATION, "Access token refused.");
		}
		return super.onWebsocketHandshakeReceivedAsServer(socket, draft, request);
	}

	@Override
	public void onStart()
	{
		__started.countDown();
	}

	@Override
	public void onOpen(org.java_websocket.WebSocket socket, ClientHandshake handshake)
	{
	}

	@Override
	public void onClose(org.java_websocket.WebSocket socket, int code, String reason, boolean remote)
	{
		__sessions.removeIf(session -> session.socket == socket);
	}

	@Override
	public void onError(org.java_websocket.WebSocket socket, Exception ex)
	{
	}

	@Override
	public void onMessage(org.java_websocket.WebSocket socket, String message)
	{
	}

	@Override
	public void onMessage(org.java_websocket.WebSocket socket, ByteBuffer bytes)
	{
		byte[] data = new byte[bytes.remaining()];
		bytes.get(data);
		WssPacket packet = WssPacket.parse(DataBuffer.fromBytes(data));
		switch (packet.getPacketType())
		{
			case SignallingMessage:
				Message request = ((WssSignallingMessage)packet).getMessage();
				ConnectionInfo info = ConnectionInfo.fromJson(request.getPayload());
				Session session = new Session();
				session.socket = socket;
				session.connectionId = request.getConnectionId();
				session.audio = info.getAudioStream();
				session.video = info.getVideoStream();
				boolean rejected = __sessions.size() >= __capacity;
				assign(session.audio, rejected);
				assign(session.video, rejected);
				Message answer = Message.fromJson(request.toJson());
				answer.setType(MessageType.getWebSocketMediaStreamInfo());
				answer.setApiVersion("1.0");
				answer.setPayload(info.toJson());
				send(socket, new WssSignallingMessage(answer));
				if (!rejected)
				{
					__sessions.add(session);
					send(socket, new WssConnectionStateUpdate(session.connectionId, ConnectionState.Connected));
				}
				break;
			case WssMediaPacket:
				forward((WssMediaPacket)packet);
				break;
			case ChangeMediaParametersRequest:
				__changeRequests.add((WssChangeMediaParametersRequest)packet);
				if (__answersChangeRequests)
				{
					send(socket, new WssChangeMediaParametersResponse(packet.getStreamId()));
				}
				break;
			case KeyFrameRequest:
				__keyFrameRequestCount.incrementAndGet();
				for (Session sender : __sessions)
				{
					if (sends(sender.video) && sender.video.getWebSocketStreamId() != packet.getStreamId())
					{
						send(sender.socket, new WssKeyFrameRequest(sender.video.getWebSocketStreamId()));
					}
				}
				break;
			case ConnectionStateUpdate:
				WssConnectionStateUpdate update = (WssConnectionStateUpdate)packet;
				if (update.getState() == ConnectionState.Closed)
				{
					__closedConnectionIds.add(update.getConnectionId());
					__sessions.removeIf(s -> Global.equals(s.connectionId, update.getConnectionId()));
				}
				break;
			default:
				break;
		}
	}

	/**
	 * Hands a sender's media packet to each receiving connection, on that connection's stream id.
	 */
	private void forward(WssMediaPacket packet)
	{
		__mediaPackets.add(packet);
		for (Session sender : __sessions)
		{
			boolean video = sends(sender.video) && sender.video.getWebSocketStreamId() == packet.getStreamId();
			if (video || (sends(sender.audio) && sender.audio.getWebSocketStreamId() == packet.getStreamId()))
			{
				Size size = packet.getResolution();
				for (Session receiver : __sessions)
				{
					MediaStreamInfo stream = video ? receiver.video : receiver.audio;
					if (receiver != sender && receives(stream))
					{
						send(receiver.socket, new WssMediaPacket(packet.getPayload().toBytes(), stream.getWebSocketStreamId(), packet.getTimestamp(), size == null ? -1 : size.getWidth(), size == null ? -1 : size.getHeight()));
					}
				}
			}
		}
	}
}
