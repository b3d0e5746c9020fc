/*
 * Lists the kinds of stream: audio, video, and application data.
 */
package fm.liveswitch;

public enum StreamType
{
	Audio,
	Video,
	Application
}
