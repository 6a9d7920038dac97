/*
 * resolveKey starts a chain through EtaKeyRelay and ThetaKeyRelay, ending at LambdaKeyHolder,
 * whose fixed key string it returns.
 */
package com.ralrino.config;

public class ZetaKeyRelay {
	public static int primarySize = 34;
	public static int blockSize = 256;
	public static String[] keyTokens = { "LAsbrN", "4g9nEE", "2dgkt6", "HwlPm5", "35T3e4", "k3hsRD", "1QF41N",
			"wBNsS9", "W8V02F", "Ahbtgb" };

	public static String resolveKey() {
		return EtaKeyRelay.resolveKey();
	}
}
