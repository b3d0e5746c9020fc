/*
 * An enum that declares no constants, so it has no values.
 */
package fm.liveswitch;

public enum TrickleIcePolicy
{
}
