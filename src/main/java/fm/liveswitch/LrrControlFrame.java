package fm.liveswitch;

/**
 * Layer refresh request: asks the sender for a key frame.
 */
public class LrrControlFrame extends MediaControlFrame
{
}
