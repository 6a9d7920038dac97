/*
 * Routes in-app broadcasts with action "ralrino" to the SDK's login and payment callbacks,
 * choosing the callback by the "tag" extra. sendBroadcast builds such a broadcast and onReceive
 * dispatches it. A LOGIN tag passes the "msg" extra to RalriNo.iLogin and then shows a welcome
 * toast with RalriNo.uid. A GOOGLE_PAY tag passes it to RalriNo.mIPay. showWelcomeMsg finds its
 * layout and view ids by name at run time.
 */
package com.ralrino.backend;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Resources;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.ServerUrls;

public class MsgReceiver extends BroadcastReceiver {
	public static final String MSG_ACTION = "ralrino";
	/**
	 * Tags are built from ServerUrls.prefix, so sender and receiver must share it; a prefix "x"
	 * gives "x_LOGIN".
	 */
	public final String LOGIN = ServerUrls.prefix + "_LOGIN";
	public final String GOOGLE_PAY = ServerUrls.prefix + "_GOOGLE_PAY";
	public static Resources resource;
	public static String pkgName;

	@Override
	public void onReceive(Context context, Intent intent) {
		String action = intent.getAction();
		resource = context.getResources();
		pkgName = context.getPackageName();
		// Other actions, and tags matching neither constant, are ignored without any callback.
		if (action.equals(MSG_ACTION)) {
			String tag = intent.getStringExtra("tag");
			if (tag.equals(LOGIN)) {
				String data = intent.getStringExtra("msg");
				RalriNo.iLogin.onLoginSuccess(data);
				showWelcomeMsg(context, RalriNo.uid);
			} else if (tag.equals(GOOGLE_PAY)) {
				String data = intent.getStringExtra("msg");
				RalriNo.mIPay.onRalriNoPay(data);
			}
		}
	}

	public static void sendBroadcast(Context context, String tag, String msg) {
		Intent it = new Intent();
		it.setAction(MSG_ACTION);
		// setPackage limits delivery to receivers inside the calling app.
		it.setPackage(context.getPackageName());
		it.putExtra("tag", tag);
		it.putExtra("msg", msg);
		context.sendBroadcast(it);
	}

	public static void showWelcomeMsg(Context context, String msg) {
		resource = context.getResources();
		pkgName = context.getPackageName();
		LayoutInflater inflater = LayoutInflater.from(context);
		// getIdentifier returns 0 when the named resource is absent, and inflating id 0 throws, so
		// the layout and the tx_welcome_uid view must exist in the host app.
		View welcomeToast = inflater
				.inflate(resource.getIdentifier("ralrino_welcome_toast", "layout", pkgName), null);
		TextView textView = (TextView) welcomeToast
				.findViewById(resource.getIdentifier("tx_welcome_uid", "id", pkgName));
		String str = "Welcome " + msg;
		textView.setText(str);
		Toast welcome = new Toast(context);
		welcome.setGravity(Gravity.TOP, 0, 10);
		welcome.setDuration(Toast.LENGTH_LONG);
		welcome.setView(welcomeToast);
		welcome.show();
	}
}
