/*
 * A generic connection interface over five type parameters, with no members.
 */
package fm.liveswitch;

public interface IConnection<TConnection, TStream, TAudioStream, TVideoStream, TDataStream>
{
}
