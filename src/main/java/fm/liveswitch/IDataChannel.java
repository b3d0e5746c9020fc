/*
 * A data channel interface, generic in its own type, with no members.
 */
package fm.liveswitch;

public interface IDataChannel<TDataChannel>
{
}
