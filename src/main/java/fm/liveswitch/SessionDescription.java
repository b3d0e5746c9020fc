/*
 * Holds an SDP type and text, and converts them to and from a JSON object with "type" and "sdp"
 * keys.
 */
package fm.liveswitch;

import org.json.JSONObject;

/**
 * An SDP offer or answer.
 */
public class SessionDescription
{
	private String _type;
	private String _sdp;

	public String getType() { return _type; }
	public String getSdp() { return _sdp; }

	public SessionDescription(String type, String sdp)
	{
		_type = type;
		_sdp = sdp;
	}

	public static SessionDescription fromJson(String json)
	{
		JSONObject object = new JSONObject(json);
		// Both keys are required, and getString throws a JSONException when either is absent.
		return new SessionDescription(object.getString("type"), object.getString("sdp"));
	}

	public String toJson()
	{
		return new JSONObject().put("type", _type).put("sdp", _sdp).toString();
	}
}
