/*
 * Holds a public static string table, two integer fields and getKey, which returns a fixed
 * literal.
 */
package com.ralrino.c;

public class KeyTableC {
	public static String[] table = new String[] { "LAsbrN", "4g9SEE",
			"1B09FD", "HwlPm5", "35TFe4", "E5FF06", "1QF41N", "wBNsS9",
			"W8V02F", "FEC9", "Ahbtgb" };
	public static int bound = 256;// 0x100
	public static int radix = 34;// 0x22

	public static String getKey() {
		return "dG8VWZofM=";
	}
}
