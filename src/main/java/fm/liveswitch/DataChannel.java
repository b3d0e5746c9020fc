/*
 * Declares a data channel type with no members of its own.
 */
package fm.liveswitch;

public class DataChannel implements IDataChannel<DataChannel>
{
}
