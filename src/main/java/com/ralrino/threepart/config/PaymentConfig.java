/*
 * Holds mutable, process-wide static payment settings with default currency, SKU and debug values.
 */
package com.ralrino.threepart.config;

import java.util.Map;

public class PaymentConfig {

	/**
	 * Stays null until assigned elsewhere, since it has no initializer.
	 */
	public static Map<String, String> properties;

	public static String currencyCode = "USD";
	public static String sku = "0001";
	public static boolean debugMode = false;

	public static String defaultValue = "xxx";

}
