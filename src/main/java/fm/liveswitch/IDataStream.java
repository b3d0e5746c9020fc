/*
 * A data stream interface, generic in its channel type, with no members.
 */
package fm.liveswitch;

public interface IDataStream<TDataChannel>
{
}
