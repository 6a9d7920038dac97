/*
 * Holds the friend and player data in static fields that outlive any one screen, so Unity's
 * scripts can fill them before the invite screen reads them. onCreate only readies the Facebook
 * SDK for the rest of the app.
 */
package com.garlelio.yoyo;

import android.app.Activity;
import android.os.Bundle;

import com.facebook.FacebookSdk;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The game's activity, the one Unity runs in. Unity's scripts set the friend data that the invite
 * screen (MyActivity) shows: names, picture URLs and ids, the chosen friends by position, and the
 * player's ids.
 */
public class UnityHelperActivity extends Activity {
    public static String[] fbNameList = new String[0];
    public static String[] urlPicture = new String[0];
    public static List<String> friendsId = new ArrayList<>();
    /**
     * Keys are grid positions and values are the chosen friends' ids. Undoing every choice leaves
     * the map empty.
     */
    public static Map<Integer, String> map = new HashMap<>();
    public static String serviceId = "";
    public static String userId = "";
    public static String fbtoken = "";
    public static String FB_ID = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
    }
}
