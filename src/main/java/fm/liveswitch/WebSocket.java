/*
 * Wraps the JDK's asynchronous WebSocket behind the callbacks of the args types. open stores the
 * socket once the handshake ends, and the inner Listener joins fragments into whole messages for
 * the receive callback. send and close chain onto one shared future, so frames leave in the order
 * they were called. ended reports just once: to the close callback when close was called, and to
 * the stream failure callback otherwise.
 */
package fm.liveswitch;

import java.io.ByteArrayOutputStream;
import java.net.URI;
import java.net.http.HttpClient;
import java.nio.ByteBuffer;
import java.time.Duration;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.CompletionStage;

/**
 * A WebSocket client, on the JDK's java.net.http.WebSocket.
 */
public class WebSocket
{
	private String __url;
	/**
	 * Set on the HttpClient completion thread and read from caller threads; it stays null until
	 * the handshake succeeds.
	 */
	private volatile java.net.http.WebSocket __socket;
	/**
	 * Set by close before anything else, so that ended reports to the close callback instead of
	 * the stream failure callback.
	 */
	private volatile boolean __closing;
	private boolean __ended;
	private WebSocketOpenArgs __openArgs;
	private WebSocketCloseArgs __closeArgs;
	/**
	 * Tail of the send chain; because it starts completed, the first send goes out at once.
	 */
	private CompletableFuture<?> __sending = CompletableFuture.completedFuture(null);

	public WebSocket(String url)
	{
		__url = url;
	}

	public boolean getIsOpen()
	{
		java.net.http.WebSocket socket = __socket;
		// Both directions must be open, so once a close frame has been sent or received the socket
		// no longer counts as open.
		return socket != null && !socket.isOutputClosed() && !socket.isInputClosed();
	}

	private static <T> void invoke(IAction1<T> action, T args)
	{
		if (action != null)
		{
			action.invoke(args);
		}
	}

	/**
	 * Opens the WebSocket with the headers of the args, then calls their success or failure callback.
	 */
	public void open(final WebSocketOpenArgs args)
	{
		__openArgs = args;
		java.net.http.WebSocket.Builder builder = HttpClient.newHttpClient().newWebSocketBuilder();
		ManagedConcurrentDictionary<String, String> headers = args.getHeaders();
		if (headers != null)
		{
			for (String key : headers.getKeys())
			{
				Holder<String> value = new Holder<String>(null);
				if (headers.tryGetValue(key, value) && value.getValue() != null)
				{
					builder.header(key, value.getValue());
				}
			}
		}
		if (args.getStreamTimeout() > 0)
		{
			builder.connectTimeout(Duration.ofMillis(args.getStreamTimeout()));
		}
		// The catch covers errors thrown before the future exists, such as a malformed URL from
		// URI.create; later failures arrive in whenComplete.
		try
		{
			builder.buildAsync(URI.create(__url), new Listener()).whenComplete((socket, ex) ->
			{
				if (ex == null)
				{
					__socket = socket;
					invoke(args.getOnSuccess(), new WebSocketOpenSuccessArgs());
				}
				else
				{
					Throwable cause = ex.getCause() == null ? ex : ex.getCause();
					invoke(args.getOnFailure(), new WebSocketOpenFailureArgs(WebSocketStatusCode.Abnormal, new Exception(StringExtensions.concat("Could not open a WebSocket to ", __url, ": ", cause.toString()), cause)));
				}
			});
		}
		catch (Exception ex)
		{
			invoke(args.getOnFailure(), new WebSocketOpenFailureArgs(WebSocketStatusCode.Abnormal, ex));
		}
	}

	/**
	 * Sends a binary message, or a text message when no binary message is set; sends go out in order.
	 */
	public synchronized void send(WebSocketSendArgs args)
	{
		final java.net.http.WebSocket socket = __socket;
		final byte[] binary = args.getBinaryMessage();
		// The JDK socket allows one outstanding send at a time, so each send waits on the previous
		// one. handle turns a failed send into success, so that one failure does not stop every
		// later message. A binary message, when set, wins over the text.
		__sending = __sending.handle((r, e) -> null).thenCompose(o -> binary != null ? socket.sendBinary(ByteBuffer.wrap(binary), true) : socket.sendText(args.getTextMessage(), true));
	}

	/**
	 * Closes the WebSocket; the args' callback runs once the other side has answered.
	 */
	public synchronized void close(WebSocketCloseArgs args)
	{
		__closing = true;
		__closeArgs = args;
		final java.net.http.WebSocket socket = __socket;
		if (socket == null)
		{
			ended(WebSocketStatusCode.Normal, null);
			return;
		}
		// The close frame queues behind pending sends. On success nothing is reported here, since
		// the callback waits for onClose; only a failed send ends the socket, as Abnormal.
		__sending = __sending.handle((r, e) -> null).thenCompose(o -> socket.sendClose(java.net.http.WebSocket.NORMAL_CLOSURE, "")).whenComplete((r, e) ->
		{
			if (e != null)
			{
				ended(WebSocketStatusCode.Abnormal, null);
			}
		});
	}

	private void ended(WebSocketStatusCode statusCode, Exception exception)
	{
		// Checking and setting the flag under the lock lets only the first caller report; the
		// callbacks then run outside the lock.
		synchronized (this)
		{
			if (__ended)
			{
				return;
			}
			__ended = true;
		}
		if (__closing)
		{
			WebSocketCloseCompleteArgs completeArgs = new WebSocketCloseCompleteArgs();
			completeArgs.setStatusCode(statusCode);
			invoke(__closeArgs == null ? null : __closeArgs.getOnComplete(), completeArgs);
		}
		else
		{
			invoke(__openArgs.getOnStreamFailure(), new WebSocketStreamFailureArgs(statusCode, exception));
		}
	}

	private class Listener implements java.net.http.WebSocket.Listener
	{
		private ByteArrayOutputStream __binary = new ByteArrayOutputStream();
		private StringBuilder __text = new StringBuilder();

		/**
		 * Fragments are appended until the last one, then the whole message is handed out and the
		 * buffer reset. request(1) asks the JDK for the next frame.
		 */
		public CompletionStage<?> onBinary(java.net.http.WebSocket socket, ByteBuffer data, boolean last)
		{
			byte[] bytes = new byte[data.remaining()];
			data.get(bytes);
			__binary.write(bytes, 0, bytes.length);
			if (last)
			{
				byte[] message = __binary.toByteArray();
				__binary.reset();
				invoke(__openArgs.getOnReceive(), new WebSocketReceiveArgs(null, message));
			}
			socket.request(1);
			return null;
		}

		public CompletionStage<?> onText(java.net.http.WebSocket socket, CharSequence data, boolean last)
		{
			__text.append(data);
			if (last)
			{
				String message = __text.toString();
				__text.setLength(0);
				invoke(__openArgs.getOnReceive(), new WebSocketReceiveArgs(message, null));
			}
			socket.request(1);
			return null;
		}

		public CompletionStage<?> onClose(java.net.http.WebSocket socket, int statusCode, String reason)
		{
			// Codes not listed in WebSocketStatusCode become Abnormal; after close, this answer
			// from the other side is what runs the close callback.
			ended(WebSocketStatusCode.getByAssignedValue(statusCode), new Exception(StringExtensions.concat("The WebSocket was closed by the other side. ", reason)));
			return null;
		}

		public void onError(java.net.http.WebSocket socket, Throwable error)
		{
			ended(WebSocketStatusCode.Abnormal, new Exception(error));
		}
	}
}
