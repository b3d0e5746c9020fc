/*
 * Declares the bundle policy enum; it defines no constants.
 */
package fm.liveswitch;

public enum BundlePolicy
{
}
