/*
 * Holds audio and video stream descriptions and converts them to and from a JSON object keyed
 * audioStream and videoStream.
 */
package fm.liveswitch;

import org.json.JSONObject;

/**
 * Describes a connection's audio and video streams, as JSON.
 */
public class ConnectionInfo
{
	private MediaStreamInfo _audioStream;
	private MediaStreamInfo _videoStream;

	public MediaStreamInfo getAudioStream()
	{
		return _audioStream;
	}

	public void setAudioStream(MediaStreamInfo value)
	{
		_audioStream = value;
	}

	public MediaStreamInfo getVideoStream()
	{
		return _videoStream;
	}

	public void setVideoStream(MediaStreamInfo value)
	{
		_videoStream = value;
	}

	public static ConnectionInfo fromJson(String json)
	{
		JSONObject object = new JSONObject(json);
		ConnectionInfo info = new ConnectionInfo();
		// optJSONObject yields null when the key is missing or is not an object.
		info.setAudioStream(MediaStreamInfo.fromJson(object.optJSONObject("audioStream")));
		info.setVideoStream(MediaStreamInfo.fromJson(object.optJSONObject("videoStream")));
		return info;
	}

	public String toJson()
	{
		JSONObject object = new JSONObject();
		// In org.json, putting a null value removes the key, so a missing stream is left out of
		// the JSON rather than written as null.
		object.put("audioStream", _audioStream == null ? null : _audioStream.toJsonObject());
		object.put("videoStream", _videoStream == null ? null : _videoStream.toJsonObject());
		return object.toString();
	}
}
