/*
 * Carries the direction, WebSocket stream id and send formats of one media stream, and converts it
 * to and from org.json objects. fromJson fills missing fields with defaults, and toJsonObject
 * writes the fields under the same keys, so its output can be read back by fromJson.
 */
package fm.liveswitch;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Describes one audio or video stream of a connection: its direction (an SDP word), its WebSocket
 * stream id and the formats it sends.
 */
public class MediaStreamInfo
{
	private String _direction;
	/**
	 * The id starts unassigned and stays so unless it is set, or is read from JSON.
	 */
	private int _webSocketStreamId = WssStreamAssignment.getUnassigned();
	/**
	 * Starts empty rather than null, so toJsonObject can loop over it without a null check.
	 */
	private FormatInfo[] _sendFormats = new FormatInfo[0];

	public String getDirection() { return _direction; }
	public void setDirection(String value) { _direction = value; }
	public int getWebSocketStreamId() { return _webSocketStreamId; }
	public void setWebSocketStreamId(int value) { _webSocketStreamId = value; }
	public FormatInfo[] getSendFormats() { return _sendFormats; }
	public void setSendFormats(FormatInfo[] value) { _sendFormats = value; }

	public MediaStreamInfo(String direction)
	{
		setDirection(direction);
	}

	static MediaStreamInfo fromJson(JSONObject object)
	{
		// A null object gives null instead of an info.
		if (object == null)
		{
			return null;
		}
		MediaStreamInfo info = new MediaStreamInfo(object.optString("direction", null));
		// A missing id falls back to the unassigned value, so it matches a freshly constructed
		// info.
		info.setWebSocketStreamId(object.optInt("webSocketStreamId", WssStreamAssignment.getUnassigned()));
		JSONArray formats = object.optJSONArray("sendFormats");
		// A missing sendFormats array gives an empty array, so the loop below never reads from the
		// null formats.
		info.setSendFormats(new FormatInfo[formats == null ? 0 : formats.length()]);
		for (int i = 0; i < info.getSendFormats().length; i++)
		{
			JSONObject format = formats.getJSONObject(i);
			// name and clockRate are required, and getString/getInt throw a JSONException when
			// they are absent; channelCount defaults to 0.
			info.getSendFormats()[i] = new FormatInfo(format.getString("name"), format.getInt("clockRate"), format.optInt("channelCount", 0));
		}
		return info;
	}

	JSONObject toJsonObject()
	{
		JSONArray formats = new JSONArray();
		for (FormatInfo format : _sendFormats)
		{
			formats.put(new JSONObject().put("name", format.getName()).put("clockRate", format.getClockRate()).put("channelCount", format.getChannelCount()));
		}
		return new JSONObject().put("direction", _direction).put("webSocketStreamId", _webSocketStreamId).put("sendFormats", formats);
	}
}
