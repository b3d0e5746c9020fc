/*
 * Declares an abstract base type with no members.
 */
package fm.liveswitch;

public abstract class Dynamic
{
}
