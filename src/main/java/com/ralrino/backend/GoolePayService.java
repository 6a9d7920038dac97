/*
 * Posts the stored purchase parameters to the server's Google Play notify URL on a background
 * thread. It retries once a second until an attempt finishes without throwing. Each start of the
 * service launches a PayRetryTask. submitOrder reads its parameters, order id and product fields
 * from the SessionData singleton, so these must be set before the service is started. A reply of
 * "ok" clears the pending-report flag, reports success to RalriNo.mIPay and logs purchase events
 * to the two analytics libraries; any other reply reports failure to the same callback.
 */
package com.ralrino.backend;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.os.SystemClock;
import android.util.Log;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.ralrino.e.HttpClientHelper;
import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.ServerUrls;
import com.ralrino.sdk.data.SessionData;

import java.math.BigDecimal;
import java.util.Currency;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONObject;

public class GoolePayService extends Service {

	static int retryCount = 0;

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d("ralrino", "service start");
		// Every start command creates a new thread, so starting the service twice runs two
		// separate retry loops against the same SessionData.
		new Thread(new PayRetryTask()).start();
		return super.onStartCommand(intent, flags, startId);
	}

	class PayRetryTask implements Runnable {

		@Override
		public void run() {
			// The loop repeats only on -2. An "ok" reply and any other reply both return 0, so
			// either one ends it.
			while (true) {
				Log.e("启动线程", "启动线程");
				int errorcode = submitOrder();
				if (errorcode == 0) {
					break;
				}
				SystemClock.sleep(1000L);
			}
		}

		// Returns 0 once the server has answered, -2 when the submission should be retried.
		public int submitOrder() {
			String rt = "";
			try {

				rt = HttpClientHelper.postFormPlain(ServerUrls.googlePlayNotifyUrl,
						SessionData.getInstance().getParams());
				Log.e("success pay", "server------" + rt);
				if (rt.equals("ok")) {
					SessionData.getInstance().setReportPending("0");

					JSONObject orderInfo = new JSONObject();
					orderInfo.put("message", "ok");
					orderInfo.put("orderId", SessionData.getInstance().getOrderId());
					orderInfo.put("code", 0);
					String info = orderInfo.toString();
					// The game callback receives JSON with code 0 and the session's order id, for
					// example {"message":"ok","orderId":"...","code":0}.
					RalriNo.mIPay.onRalriNoPay(info);
					Log.d("提交订单成功", "提交订单成功" + rt);

					// AF提交内购事件

					double value = Double.valueOf(SessionData.getInstance().getProductName());
					// The product name field is parsed as the revenue amount. For example, "0.99"
					// logs a 0.99 USD purchase through AppEventsLogger. A value of 0 skips only
					// this event; the AppsFlyer event below is still sent.
					if (value != 0) {

						AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context, RalriNo.FB_ID);
						logger.logPurchase(BigDecimal.valueOf(value), Currency.getInstance("USD"));

					}
					Map<String, Object> eventValue = new HashMap<String, Object>();
					eventValue.put("af_revenue", SessionData.getInstance().getProductName());
					eventValue.put("af_content_type", "consume");
					eventValue.put("af_content_id", SessionData.getInstance().getProductId());
					eventValue.put("af_currency", "USD");

					AppsFlyerLib.getInstance().trackEvent(RalriNo.context, "af_purchase", eventValue);

				} else {
					// Failure is reported with code -1, and the method still returns 0, so no
					// retry follows.
					JSONObject orderInfo = new JSONObject();
					orderInfo.put("message", "fail");
					orderInfo.put("orderId", SessionData.getInstance().getProductId());
					orderInfo.put("code", -1);
					String info = orderInfo.toString();
					RalriNo.mIPay.onRalriNoPay(info);

					AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context);
					logger.logEvent("Purchase Fail");
				}

			} catch (Exception e) {
				Log.e("提交订单失败", "提交订单失败");
				return -2;
			}
			return 0;

		}

	}

	@Override
	public IBinder onBind(Intent arg0) {

		return null;
	}

}
