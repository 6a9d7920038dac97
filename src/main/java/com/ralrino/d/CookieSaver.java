package com.ralrino.d;

import android.content.Context;
import android.content.SharedPreferences;
import android.webkit.CookieManager;

import com.ralrino.sdk.RalriNo;

public class CookieSaver {
	public static String saveWebCookie(String url) {
		CookieManager mCookieManager = CookieManager.getInstance();
		SharedPreferences sp = RalriNo.context.getSharedPreferences("info", Context.MODE_PRIVATE);
		// Reads the WebView cookies for RalriNo.loginUrl; stored as "rCookie" for later
		// HttpClientHelper requests.
		String cookie = mCookieManager.getCookie(RalriNo.loginUrl);
		sp.edit().putString("rCookie", cookie).commit();
		return cookie;
	}
}
