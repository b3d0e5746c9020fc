/*
 * Declares an ICE server type with no members.
 */
package fm.liveswitch;

public class IceServer
{
}
