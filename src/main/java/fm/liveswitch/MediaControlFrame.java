/*
 * Abstract base of control frames such as key frame requests; it has no members.
 */
package fm.liveswitch;

public abstract class MediaControlFrame
{
}
