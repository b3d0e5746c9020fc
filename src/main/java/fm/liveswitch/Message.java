/*
 * Wraps one org.json object that holds every field of a signalling message, so getters and setters
 * read and write keys directly. Messages are built by the static factories, or parsed by fromJson,
 * and serialized by toJson. Each getter returns null for an absent key. Because set returns the
 * message, the factories chain their fields.
 */
package fm.liveswitch;

import org.json.JSONObject;

/**
 * A signalling message, sent as JSON to the gateway and to a WebSocket Media Server.
 */
public class Message
{
	/**
	 * Holds all message state, and every accessor goes through it.
	 */
	private JSONObject __json;

	private Message(JSONObject json)
	{
		__json = json;
	}

	public Message(String type)
	{
		this(new JSONObject());
		setType(type);
	}

	public static Message fromJson(String json)
	{
		// Throws a JSONException when the text is not a JSON object.
		return new Message(new JSONObject(json));
	}

	public String toJson()
	{
		return __json.toString();
	}

	public String toString()
	{
		return toJson();
	}

	private String get(String key)
	{
		// Gives null rather than throwing when the key is absent.
		return __json.optString(key, null);
	}

	private Message set(String key, Object value)
	{
		// With org.json, putting a null value removes the key, so a null field is left out of the
		// JSON rather than written as null.
		__json.put(key, value);
		return this;
	}

	public String getType() { return get("type"); }
	public void setType(String value) { set("type", value); }
	public String getApiVersion() { return get("apiVersion"); }
	public void setApiVersion(String value) { set("apiVersion", value); }
	public String getPayload() { return get("payload"); }
	public void setPayload(String value) { set("payload", value); }
	public String getConnectionId() { return get("connectionId"); }
	public String getApplicationId() { return get("applicationId"); }
	public String getUserId() { return get("userId"); }
	public String getDeviceId() { return get("deviceId"); }
	public String getClientId() { return get("clientId"); }
	public String getWebSocketUrl() { return get("webSocketUrl"); }
	public void setWebSocketUrl(String value) { set("webSocketUrl", value); }
	public String getWebSocketAccessToken() { return get("webSocketAccessToken"); }
	public void setWebSocketAccessToken(String value) { set("webSocketAccessToken", value); }
	public void setErrorCode(int value) { set("errorCode", value); }

	/**
	 * Gets whether this message is an error answer with the given code (see ErrorType).
	 */
	public boolean isError(int code)
	{
		// Checks has first because getInt throws when the key is missing, so a message without
		// errorCode is never an error.
		return __json.has("errorCode") && __json.getInt("errorCode") == code;
	}

	public static Message createSfuOfferMessage(String tag, String offerJson)
	{
		return new Message(MessageType.getSfuOffer()).set("tag", tag).set("payload", offerJson);
	}

	public static Message createSfuOfferMessage(String layoutZone, NullableInteger layoutPriority, String tag, String offerJson)
	{
		// layoutPriority must not be null. A priority without a value is passed as null, so the
		// key is dropped from the JSON.
		return createSfuOfferMessage(tag, offerJson).set("layoutZone", layoutZone).set("layoutPriority", layoutPriority.getHasValue() ? layoutPriority.getValue() : null);
	}

	public static Message createUseWebSocketForSfuUpstreamMessage(String connectionId, String applicationId, String userId, String deviceId, String clientId, String channelId, boolean hasAudio, boolean hasVideo, ConnectionInfo info, String mediaId)
	{
		// The payload is the JSON text that the connection info's toJson returns, not a nested
		// object.
		return new Message(MessageType.getUseWebSocketForSfuUpstream()).set("connectionId", connectionId).set("applicationId", applicationId).set("userId", userId).set("deviceId", deviceId).set("clientId", clientId)
			.set("channelId", channelId).set("hasAudio", hasAudio).set("hasVideo", hasVideo).set("mediaId", mediaId).set("payload", info.toJson());
	}
}
