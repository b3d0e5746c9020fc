/*
 * Declares the ICE connection state enum; it defines no constants.
 */
package fm.liveswitch;

public enum IceConnectionState
{
}
