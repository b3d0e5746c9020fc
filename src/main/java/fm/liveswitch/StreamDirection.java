/*
 * Lists stream directions. The order must match the SDP words in StreamDirectionHelper.
 */
package fm.liveswitch;

public enum StreamDirection
{
	SendReceive,
	SendOnly,
	ReceiveOnly,
	Inactive
}
