/*
 * Holds a connection state and a signalling state and runs their handlers on each change;
 * descriptions resolve at once and no media is carried.
 */
package fm.liveswitch;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Stand-in for the WebRTC engine: it makes an SDP offer from its streams and walks its signalling
 * and connection states as descriptions are applied, raising their events. No media flows.
 */
public class Connection
{
	private Stream[] __streams;
	private volatile ConnectionState __state = ConnectionState.New;
	private volatile SignallingState __signallingState = SignallingState.New;
	private CopyOnWriteArrayList<IAction1<Connection>> __onStateChange = new CopyOnWriteArrayList<IAction1<Connection>>();
	private CopyOnWriteArrayList<IAction1<Connection>> __onSignallingStateChange = new CopyOnWriteArrayList<IAction1<Connection>>();

	public Connection(Stream[] streams)
	{
		__streams = streams;
	}

	public ConnectionState getState()
	{
		return __state;
	}

	public SignallingState getSignallingState()
	{
		return __signallingState;
	}

	public void addOnStateChange(IAction1<Connection> value)
	{
		__onStateChange.add(value);
	}

	public void removeOnStateChange(IAction1<Connection> value)
	{
		__onStateChange.remove(value instanceof IActionDelegate1 ? Global.findIActionDelegate1WithId(__onStateChange, ((IActionDelegate1<Connection>)value).getId()) : value);
	}

	public void addOnSignallingStateChange(IAction1<Connection> value)
	{
		__onSignallingStateChange.add(value);
	}

	public void removeOnSignallingStateChange(IAction1<Connection> value)
	{
		__onSignallingStateChange.remove(value instanceof IActionDelegate1 ? Global.findIActionDelegate1WithId(__onSignallingStateChange, ((IActionDelegate1<Connection>)value).getId()) : value);
	}

	private void setState(ConnectionState state)
	{
		__state = state;
		for (IAction1<Connection> action : __onStateChange)
		{
			action.invoke(this);
		}
	}

	private void setSignallingState(SignallingState state)
	{
		__signallingState = state;
		for (IAction1<Connection> action : __onSignallingStateChange)
		{
			action.invoke(this);
		}
	}

	/**
	 * Makes an offer with an m-line for each stream, in its local direction.
	 */
	public Future<SessionDescription> createOffer()
	{
		// Writes only session lines and one m-line per stream, with port 9, payload 96 and every
		// non-audio stream as video; a WebRTC offer would also carry ICE credentials and a DTLS
		// fingerprint.
		StringBuilder sdp = new StringBuilder("v=0\r\ns=-\r\nt=0 0\r\n");
		for (Stream stream : __streams)
		{
			sdp.append(StringExtensions.concat("m=", stream.getType() == StreamType.Audio ? "audio" : "video", " 9 UDP/TLS/RTP/SAVPF 96\r\na=", StreamDirectionHelper.directionToString(stream.getLocalDirection()), "\r\n"));
		}
		Promise<SessionDescription> promise = new Promise<SessionDescription>();
		promise.resolve(new SessionDescription("offer", sdp.toString()));
		return promise;
	}

	public Future<SessionDescription> setLocalDescription(SessionDescription description)
	{
		setSignallingState(SignallingState.HaveLocalOffer);
		if (__state == ConnectionState.New)
		{
			setState(ConnectionState.Connecting);
		}
		Promise<SessionDescription> promise = new Promise<SessionDescription>();
		promise.resolve(description);
		return promise;
	}

	/**
	 * Applies the answer: signalling returns to Stable and a new connection becomes Connected.
	 */
	public Future<SessionDescription> setRemoteDescription(SessionDescription description)
	{
		Promise<SessionDescription> promise = new Promise<SessionDescription>();
		if (__signallingState != SignallingState.HaveLocalOffer || !Global.equals(description.getType(), "answer"))
		{
			promise.reject(new Exception("An answer can only be applied after a local offer."));
			return promise;
		}
		if (__state == ConnectionState.Connecting)
		{
			setState(ConnectionState.Connected);
		}
		setSignallingState(SignallingState.Stable);
		promise.resolve(description);
		return promise;
	}

	public void close()
	{
		setState(ConnectionState.Closing);
		setSignallingState(SignallingState.Closed);
		setState(ConnectionState.Closed);
	}
}
