/*
 * STAND-IN for the Facebook invite library (com.morefun.facebookInvite); Facebook is not reached
 * here. Every chosen friend counts as invited: the callback gets a new request id, the player's
 * Facebook user id (empty while no one is logged in to Facebook) and the chosen ids.
 */
package com.morefun.facebookInvite;

import android.app.Activity;

import com.facebook.AccessToken;
import com.facebook.CallbackManager;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

/**
 * The activity, message, title and callback manager go unused, and the callback runs at once on
 * the caller's thread.
 */
public class FaceBook_InviteLib {
    private static long lastRequestId = System.currentTimeMillis();

    public static void FaceBookInvite(Activity activity, String message, String title, List<String> friendIds,
                                      CallbackManager callbackManager, onFaceBookInvite callback) {
        AccessToken token = AccessToken.getCurrentAccessToken();
        try {
            String inviteJsonData = new JSONObject()
                    .put("request_id", String.valueOf(++lastRequestId))
                    .put("facebook_userId", token == null ? "" : token.getUserId())
                    .toString();
            callback.facebookInviteCallback(inviteJsonData, new ArrayList<>(friendIds));
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }
}
