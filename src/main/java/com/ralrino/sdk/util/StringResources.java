/*
 * Resolves the name in the app's own package at run time. An unknown name gives id 0, and
 * getString then throws.
 */
package com.ralrino.sdk.util;

import android.content.Context;

/**
 * Looks the SDK's strings up by name in the app that it is packed into.
 */
public class StringResources {
    public static String getStringResource(Context context, String name) {
        return context.getString(context.getResources().getIdentifier(name, "string", context.getPackageName()));
    }
}
