package fm.liveswitch;

/**
 * Picture loss indication: asks the sender for a key frame.
 */
public class PliControlFrame extends MediaControlFrame
{
}
