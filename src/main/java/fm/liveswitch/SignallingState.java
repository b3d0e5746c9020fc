/*
 * Lists the signalling states that a WebRTC connection moves through.
 */
package fm.liveswitch;

public enum SignallingState
{
	New,
	HaveLocalOffer,
	Stable,
	Closed
}
