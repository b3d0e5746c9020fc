/*
 * Six independent flags: local audio and video can be marked muted or disabled, and remote audio
 * and video disabled. Each flag is read and written only through its own getter and setter. The
 * example sets only local audio muted and passes the config to a connection update.
 */
package fm.liveswitch;

/**
 * The mute and disable settings requested for a connection's audio and video.
 */
public class ConnectionConfig
{
	/**
	 * Every flag starts false, so a new config asks for nothing to be muted or disabled.
	 */
	private boolean _localAudioMuted;
	private boolean _localAudioDisabled;
	private boolean _remoteAudioDisabled;
	private boolean _localVideoMuted;
	private boolean _localVideoDisabled;
	private boolean _remoteVideoDisabled;

	public boolean getLocalAudioMuted() { return _localAudioMuted; }
	public void setLocalAudioMuted(boolean value) { _localAudioMuted = value; }
	public boolean getLocalAudioDisabled() { return _localAudioDisabled; }
	public void setLocalAudioDisabled(boolean value) { _localAudioDisabled = value; }
	public boolean getRemoteAudioDisabled() { return _remoteAudioDisabled; }
	public void setRemoteAudioDisabled(boolean value) { _remoteAudioDisabled = value; }
	public boolean getLocalVideoMuted() { return _localVideoMuted; }
	public void setLocalVideoMuted(boolean value) { _localVideoMuted = value; }
	public boolean getLocalVideoDisabled() { return _localVideoDisabled; }
	public void setLocalVideoDisabled(boolean value) { _localVideoDisabled = value; }
	public boolean getRemoteVideoDisabled() { return _remoteVideoDisabled; }
	public void setRemoteVideoDisabled(boolean value) { _remoteVideoDisabled = value; }
}
