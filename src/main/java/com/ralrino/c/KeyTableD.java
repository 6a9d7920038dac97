/*
 * Holds a static string table and two integer fields; getKey delegates to KeyTableE, which ends at
 * KeyTableA.
 */
package com.ralrino.c;

public class KeyTableD {
	public static String[] table = new String[] { "LAsbrN", "4g9nEE",
			"2dgkt6", "HwlPm5", "35T3e4", "k3hsRD", "1QF41N", "wBNsS9",
			"W8V02F", "Ahbtgb" };
	public static int bound = 256;// 0x100
	public static int radix = 34;// 0x22

	public static String getKey() {
		return KeyTableE.getKey();
	}
}
