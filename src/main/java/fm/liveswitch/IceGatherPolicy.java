/*
 * Declares the ICE gather policy enum; it defines no constants.
 */
package fm.liveswitch;

public enum IceGatherPolicy
{
}
