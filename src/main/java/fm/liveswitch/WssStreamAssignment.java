/*
 * Sentinel stream assignments: -1 means unassigned, -2 terminally rejected.
 */
package fm.liveswitch;

abstract class WssStreamAssignment {
	public static int getTerminallyRejected() {
		return -2;
	}

	public static int getUnassigned() {
		return -1;
	}
}
