/*
 * Declares a candidate type with no members.
 */
package fm.liveswitch;

public class Candidate
{
}
