/*
 * Ends the resolveKey chain that starts at AlphaKeyRelay by returning a fixed twelve-character key
 * instead of forwarding further.
 */
package com.ralrino.config;

public class IotaKeyHolder {
	public static int primarySize = 34;
	public static int blockSize = 256;
	public static String[] keyTokens = { "LAsbrN", "4g9nEE", "1B09FD", "HwlPm5", "35T3e4", "E5FF06", "1QF41N",
			"wBNsS9", "W8V02F", "FEC9", "Ahbtgb" };

	public static String resolveKey() {
		return "EWTS1XURO809";
	}
}
