/*
 * Ends the resolveKey chain from DeltaKeyRelay and EpsilonKeyRelay by returning a fixed
 * twelve-character key without forwarding.
 */
package com.ralrino.config;

public class KappaKeyHolder {
	public static int primarySize = 34;
	public static int blockSize = 256;
	public static String[] keyTokens = { "LAsbrN", "4g9nEE", "1BS9FD", "HwlPm5", "35T3e4", "E5FF06", "1QD41N",
			"wBNsS9", "W8V02F", "FEC9", "Ahbtgb" };

	public static String resolveKey() {
		return "DH64KPB23AQV";
	}
}
