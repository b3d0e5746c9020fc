/*
 * Holds a connection's stats id and timestamp; both are null until set.
 */
package fm.liveswitch;

import java.util.Date;

public class ConnectionStats
{
	private String _id;
	private Date _timestamp;

	public String getId()
	{
		return _id;
	}

	public void setId(String value)
	{
		_id = value;
	}

	public Date getTimestamp()
	{
		return _timestamp;
	}

	public void setTimestamp(Date value)
	{
		_timestamp = value;
	}
}
