/*
 * An Application stream whose direction is always send and receive.
 */
package fm.liveswitch;

public class DataStream extends Stream implements IDataStream<DataChannel>
{
	public DataStream()
	{
		super(StreamType.Application, StreamDirection.SendReceive);
	}
}
