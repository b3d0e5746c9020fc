package fm.liveswitch;

/**
 * Full intra request: asks the sender for a key frame.
 */
public class FirControlFrame extends MediaControlFrame
{
}
