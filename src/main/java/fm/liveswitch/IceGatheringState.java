/*
 * Declares the ICE gathering state enum; it defines no constants.
 */
package fm.liveswitch;

public enum IceGatheringState
{
}
