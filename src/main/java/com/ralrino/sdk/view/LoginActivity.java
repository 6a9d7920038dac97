/*
 * Runs the SDK's web-based sign-in screen. A WebView page calls a JavaScript bridge with the
 * user's input, and the bridge stores that input in fields, shows a progress dialog and starts a
 * background Runnable that posts signed form parameters to the server. Each request task reports
 * its outcome by sending a numeric code to messageHandler, which dismisses the progress dialog and
 * shows a dialog or toast. Every successful login, registration, guest play or Facebook login
 * chains into LoginStatusTask. That task fetches the account data, checks its signature, stores
 * uuid and token in the "info" preferences and passes a JSON result to RalriNo.iLogin before
 * finishing. The bridge, the tasks and the handler share state only through plain instance fields.
 */
package com.ralrino.sdk.view;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.webkit.JavascriptInterface;
import android.widget.Toast;

import com.appsflyer.AppsFlyerLib;
import com.facebook.appevents.AppEventsLogger;
import com.ralrino.backend.MsgReceiver;
import com.ralrino.e.HttpClientHelper;
import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.InstallationId;
import com.ralrino.sdk.data.ServerUrls;
import com.ralrino.sdk.util.StringResources;
import com.ralrino.sign.AltParamSigner;
import com.ralrino.sign.ParamSigner;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;

public class LoginActivity extends BaseWebActivity
{
  /**
   * Credentials written by the bridge methods and read by LoginTask, RegisterTask and FbLoginTask
   * when they run. They start as empty strings, so a task run before any bridge call signs empty
   * strings rather than null.
   */
  private String account;
  private String password;
  private String confirmPassword;
  public String email;
  String dialogMessage;
  /**
   * Text of the last server "message" field. Background threads write it before sending a code,
   * and handler cases 0, 3 and 6 read it, so it holds whatever the most recent task parsed.
   */
  String serverMessage;
  /**
   * Uid passed in by FB_Login and sent as af_customer_user_id in FbLoginTask's analytics events.
   */
  String facebookUid;
  String username;
  /**
   * Set by FB_Login. FbLoginTask treats only the value 1 as a new user, so the default 2 and any
   * other number log a login event instead of a registration.
   */
  int fbNewUserFlag;
  /**
   * Page address taken from the launching intent's "url" extra in onCreate.
   */
  private String url;

  // Message codes: 4 shows the progress dialog, the others dismiss it and report the result
  @SuppressLint({"HandlerLeak"})
  public Handler messageHandler = new Handler()
  {
    // The no-argument Handler binds to the Looper of the thread that creates the activity, which
    // is the main thread. The background tasks rely on this to get UI work done there.
    @Override
    public void handleMessage(Message msg)
    {
      super.handleMessage(msg);

      switch (msg.what)
      {
      // Codes 0 and 3 behave identically: dismiss the progress dialog, then show the
      // non-cancelable tip dialog with serverMessage.
      case 0:
        if ((LoginActivity.this.progressDialog != null) && (LoginActivity.this.progressDialog.isShowing())) {
          LoginActivity.this.progressDialog.dismiss();
        }

        LoginActivity.this.showDialog(LoginActivity.this.serverMessage);
        break;
      // Code 1 comes from LoginStatusTask after the signature check passes. It shows the welcome
      // message for the username that task just stored.
      case 1:
        if ((LoginActivity.this.progressDialog != null) && (LoginActivity.this.progressDialog.isShowing())) {
          LoginActivity.this.progressDialog.dismiss();
        }
        MsgReceiver.showWelcomeMsg(LoginActivity.this.gameContext, LoginActivity.this.username);
        break;
      // Code 2 shows the dialog whose button opens this app's system settings page through
      // sureListener.
      case 2:
        if ((LoginActivity.this.progressDialog != null) && (LoginActivity.this.progressDialog.isShowing())) {
          LoginActivity.this.progressDialog.dismiss();
        }

        LoginActivity.this.showSettingsDialog(LoginActivity.this.dialogMessage);
        break;
      case 3:
        if ((LoginActivity.this.progressDialog != null) && (LoginActivity.this.progressDialog.isShowing())) {
          LoginActivity.this.progressDialog.dismiss();
        }
        LoginActivity.this.showDialog(LoginActivity.this.serverMessage);
        break;
      // Unlike the other cases this does not check isShowing, so sending 4 while the dialog is
      // already visible just calls show again. LoginTask sends 4 a second time once a non-empty
      // response arrives.
      case 4:
        if (LoginActivity.this.progressDialog != null)
        {
          Log.e("mProgressBar", LoginActivity.this.progressDialog + ",");
          LoginActivity.this.progressDialog.show();
        }
        break;
      // Every task's catch block sends code 5, so any exception, including a JSON parse failure,
      // is reported as a network error.
      case 5:
        if ((LoginActivity.this.progressDialog != null) && (LoginActivity.this.progressDialog.isShowing())) {
          LoginActivity.this.progressDialog.dismiss();
        }

        Toast.makeText(RalriNo.context, StringResources.getStringResource(RalriNo.context, "neterror"), Toast.LENGTH_SHORT).show();
        break;
      case 6:
        if ((LoginActivity.this.progressDialog != null) && (LoginActivity.this.progressDialog.isShowing())) {
          LoginActivity.this.progressDialog.dismiss();
        }
        // Code 6 means the server answered with a non-success status or an inactive account. The
        // stored "cookie" preference is blanked before the server's own message is toasted.
        SharedPreferences sharedPreferences = RalriNo.context.getSharedPreferences("info", Context.MODE_PRIVATE);
        sharedPreferences.edit().putString("cookie", "").commit();
        Toast.makeText(RalriNo.context, LoginActivity.this.serverMessage, Toast.LENGTH_SHORT).show();
        break;
      // Code 7 covers an empty response body and, in LoginStatusTask, a signature mismatch; both
      // show the generic service error text.
      case 7:
        if ((LoginActivity.this.progressDialog != null) && (LoginActivity.this.progressDialog.isShowing())) {
          LoginActivity.this.progressDialog.dismiss();
        }

        Toast.makeText(RalriNo.context, StringResources.getStringResource(RalriNo.context, "eservice"), Toast.LENGTH_SHORT).show();
        break;
      // Code 8 only dismisses the progress dialog. It follows the "error" response sentinel (after
      // mfLogout) and also the accepted path in LoginStatusTask.
      case 8:
        if ((LoginActivity.this.progressDialog != null) && (LoginActivity.this.progressDialog.isShowing()))
        {
          LoginActivity.this.progressDialog.dismiss();
        }
        break;
      default:
        break;
      }
    }
  };

  private DialogInterface.OnClickListener reinputListener;
  private DialogInterface.OnClickListener sureListener;
  private AlertDialog dialog;
  public Context gameContext;
  public Resources resources;
  public String packageName;

  /**
   * The defaults leave every string field empty rather than null, and set fbNewUserFlag to 2,
   * which FbLoginTask counts as an existing user.
   */
  public LoginActivity()
  {
    this.account = "";
    this.password = "";
    this.confirmPassword = "";
    this.email = "";
    this.dialogMessage = "";
    this.serverMessage = "";
    this.facebookUid = "";

    this.fbNewUserFlag = 2;
  }

  @Override
  protected void onCreate(Bundle saveInstanceState)
  {
    this.resources = getResources();
    this.packageName = getPackageName();

    // The layout id is looked up by name in this package's resources and assigned before
    // super.onCreate, so it is already resolved when the base class's onCreate runs.
    this.layoutId = this.resources.getIdentifier("activity_base", "layout", this.packageName);

    super.onCreate(saveInstanceState);
    // RalriNo.context, not this activity, is the context used for toasts, analytics and most
    // preference access throughout.
    this.gameContext = RalriNo.context;
    // The bridge is added before loadUrl so the page can reach its methods from its first scripts.
    // The page's JavaScript must use the name "Morefun" to call it.
    addJavascript(new LoginJsBridge(), "Morefun");
    this.url = getIntent().getStringExtra("url");
    loadUrl(this.url);

    // The listeners are created after loadUrl, but they are only used when a dialog is built,
    // which happens later through the handler.
    this.reinputListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which) {
        dialog.dismiss();
      }
    };
    // Opens the app details screen, then dismisses the dialog held in the dialog field, which is
    // the most recently created one.
    this.sureListener = new DialogInterface.OnClickListener()
    {
      @Override
      public void onClick(DialogInterface dialog, int which)
      {
        LoginActivity.this.startActivity(LoginActivity.this.getAppDetailSettingIntent(RalriNo.context));
        LoginActivity.this.dialog.dismiss();
      }
    };
  }

  /**
   * Takes a View so it can be bound as an onClick handler. It closes the screen without reporting
   * any login result.
   */
  public void login_close(View view)
  {
    finish();
  }

  /**
   * The dialog is not cancelable, so the user must press the "reinput" button, whose listener just
   * dismisses it. It replaces whatever dialog the dialog field held before.
   */
  public void showDialog(String msg)
  {
    this.dialog = new AlertDialog.Builder(this).setTitle(StringResources.getStringResource(RalriNo.context, "msg_logintip")).setMessage(msg).setCancelable(false).setPositiveButton(StringResources.getStringResource(RalriNo.context, "reinput"), this.reinputListener).create();

    this.dialog.show();
  }

  /**
   * Same layout as showDialog, but the button opens this app's system settings page.
   */
  public void showSettingsDialog(String msg)
  {
    this.dialog = new AlertDialog.Builder(this).setTitle(StringResources.getStringResource(RalriNo.context, "msg_logintip")).setMessage(msg).setCancelable(false).setPositiveButton(StringResources.getStringResource(RalriNo.context, "sure"), this.sureListener).create();

    this.dialog.show();
  }

  /**
   * Cancelable variant, so the back key closes it without going to settings; the message is also
   * written to the log.
   */
  public void showCancelableSettingsDialog(String msg)
  {
    Log.e("msg", msg);
    this.dialog = new AlertDialog.Builder(this).setTitle(StringResources.getStringResource(RalriNo.context, "msg_logintip")).setMessage(msg).setCancelable(true).setPositiveButton(StringResources.getStringResource(RalriNo.context, "sure"), this.sureListener).create();

    this.dialog.show();
  }

  /**
   * On API 9 and above it uses the standard application details action with a package: URI. On API
   * 8 and below it targets the older InstalledAppDetails component and passes the package in an
   * extra. The two conditions together cover every SDK level.
   */
  private Intent getAppDetailSettingIntent(Context context)
  {
    Intent localIntent = new Intent();
    localIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.GINGERBREAD) {
      localIntent.setAction("android.settings.APPLICATION_DETAILS_SETTINGS");
      localIntent.setData(Uri.fromParts("package", getPackageName(), null));
    } else if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.FROYO) {
      localIntent.setAction("android.intent.action.VIEW");
      localIntent.setClassName("com.android.settings", "com.android.settings.InstalledAppDetails");
      localIntent.putExtra("com.android.settings.ApplicationPkgName", getPackageName());
    }
    return localIntent;
  }

  /**
   * Runs LogoutTask on a new thread because it does network I/O. Callers, including the tasks on
   * their error path, do not wait for it.
   */
  public void mfLogout()
  {
    Thread mThread = new Thread(new LogoutTask());
    mThread.start();
  }

  /**
   * Ends the server session and blanks the stored token and uuid only when the reply's status is
   * "success". Other statuses leave the preferences untouched, and any exception is reported with
   * code 5.
   */
  class LogoutTask
    implements Runnable
  {
    @Override
    public void run()
    {
      try
      {
        String responseJsonString = HttpClientHelper.getAndClearSession(ServerUrls.signoutUrl);
        SharedPreferences sharedPreferences = RalriNo.context.getSharedPreferences("info", Context.MODE_PRIVATE);
        if ((!responseJsonString.equals("")) && (responseJsonString != null)) {
          JSONObject jsonObject = new JSONObject(responseJsonString);
          String status = jsonObject.getString("status");
          if (status.equals("success")) {
            sharedPreferences.edit().putString("token", "").commit();
            sharedPreferences.edit().putString("uuid", "").commit();
          }
        }
      }
      catch (Exception e)
      {
        LoginActivity.this.messageHandler.sendEmptyMessage(5);
        e.printStackTrace();
      }
    }
  }

  /**
   * Guest login: a GET to tryPlayUrl sends the web cookie and stores the returned one. The literal
   * "error" reply triggers mfLogout and code 8, an empty reply gives code 7 and a non-success
   * status gives code 6. On success it hands off to LoginStatusTask and logs analytics here.
   */
  class TryPlayTask
    implements Runnable
  {
    @Override
    public void run()
    {
      String jsonString = "";
      try {
        jsonString = HttpClientHelper.getWithWebCookieAndStoreCookie(ServerUrls.tryPlayUrl);
        if (!jsonString.equals("error"))
        {
          if ((jsonString != null) && (!jsonString.equals(""))) {
            JSONObject resultJson = new JSONObject(jsonString);
            // serverMessage is set before the status check so the handler has the server's text to
            // show on failure.
            LoginActivity.this.serverMessage = resultJson.getString("message");
            String status = resultJson.getString("status");
            if (status.equals("success")) {
              // A data.new value of 1 marks a freshly created account and is logged as a
              // registration, using a logger bound to RalriNo.FB_ID. Any other value logs a login.
              int newUser = resultJson.getJSONObject("data").getInt("new");
              String uuid = resultJson.getJSONObject("data").getString("uuid");
              // LoginStatusTask starts before the analytics calls and runs in parallel, so it may
              // finish the activity while this thread is still logging.
              Thread mThread = new Thread(new LoginStatusTask());
              mThread.start();
              if (newUser == 1)
              {
                Map eventValue = new HashMap();
                eventValue.put("af_registration_method", "af_complete_registration");
                eventValue.put("af_customer_user_id", uuid);
                AppsFlyerLib.getInstance().trackEvent(RalriNo.context, "af_registration_method", eventValue);
                AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context, RalriNo.FB_ID);
                logger.logEvent("fb_mobile_complete_registration");
              } else {
                Map eventValue = new HashMap();
                eventValue.put("AP_LOGIN", "af_login");
                eventValue.put("af_customer_user_id", uuid);
                AppsFlyerLib.getInstance().trackEvent(RalriNo.context, "af_login", eventValue);
                AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context);
                logger.logEvent("Login");
              }

              // The transition animations are looked up by name among this package's anim
              // resources.
              LoginActivity.this.overridePendingTransition(LoginActivity.this.resources.getIdentifier("push_left_in", "anim", LoginActivity.this.packageName), LoginActivity.this.resources.getIdentifier("push_left_out", "anim", LoginActivity.this.packageName));
            }
            else
            {
              LoginActivity.this.messageHandler.sendEmptyMessage(6);
            }
          } else {
            LoginActivity.this.messageHandler.sendEmptyMessage(7);
          }
        }
        else
        {
          LoginActivity.this.mfLogout();
          LoginActivity.this.messageHandler.sendEmptyMessage(8);
        }
      }
      catch (Exception e) {
        LoginActivity.this.messageHandler.sendEmptyMessage(5);
        e.printStackTrace();
      }
    }
  }

  /**
   * Sends only the account passed from the page to facebookInfoUrl, signed the same way as the
   * other tasks. Response handling mirrors TryPlayTask, except that new-user status comes from
   * fbNewUserFlag and the analytics id is facebookUid rather than a server uuid.
   */
  class FbLoginTask
    implements Runnable
  {
    @Override
    public void run()
    {
      List params = new ArrayList();

      // The TreeMap keeps its keys in String.compareTo order, so ParamSigner always sees them
      // sorted, whatever order they were inserted in.
      Map signparamsMap = new TreeMap(new Comparator()
      {
        @Override
        public int compare(Object o1, Object o2) {
          String key1 = (String)o1;
          String key2 = (String)o2;
          return compareKeys(key1, key2);
        }

        public int compareKeys(String key1, String key2) {
          return key1.compareTo(key2);
        }
      });
      signparamsMap.put("account", LoginActivity.this.account);

      String signature = ParamSigner.sign(signparamsMap);

      params.add(new BasicNameValuePair("account", LoginActivity.this.account));
      params.add(new BasicNameValuePair("signature", signature));
      try
      {
        String responseString = HttpClientHelper.postFormAndStoreCookie(ServerUrls.facebookInfoUrl, params);
        if (!responseString.equals("error"))
        {
          JSONObject jsonObject = null;
          if ((responseString == null) || (responseString.equals(""))) {
            LoginActivity.this.messageHandler.sendEmptyMessage(7);
          }
          else {
            jsonObject = new JSONObject(responseString);
            String status = jsonObject.getString("status");
            LoginActivity.this.serverMessage = jsonObject.getString("message");

            if (status.equals("success"))
            {
              Thread mThread = new Thread(new LoginStatusTask());
              mThread.start();
              // The new-user decision comes from the page's FB_Login argument, not from the server
              // response.
              if (LoginActivity.this.fbNewUserFlag == 1)
              {
                Map eventValue = new HashMap();
                eventValue.put("af_registration_method", "af_complete_registration");
                eventValue.put("af_customer_user_id", LoginActivity.this.facebookUid);
                AppsFlyerLib.getInstance().trackEvent(RalriNo.context, "af_registration_method", eventValue);
                AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context, RalriNo.FB_ID);
                logger.logEvent("fb_mobile_complete_registration");
              } else {
                Map eventValue = new HashMap();
                eventValue.put("AP_LOGIN", "af_login");
                eventValue.put("af_customer_user_id", LoginActivity.this.facebookUid);
                AppsFlyerLib.getInstance().trackEvent(RalriNo.context, "af_login", eventValue);
                AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context);
                logger.logEvent("Login");
              }
              LoginActivity.this.overridePendingTransition(LoginActivity.this.resources.getIdentifier("push_left_in", "anim", LoginActivity.this.packageName), LoginActivity.this.resources.getIdentifier("push_left_out", "anim", LoginActivity.this.packageName));
            }
            else
            {
              LoginActivity.this.messageHandler.sendEmptyMessage(6);
            }
          }
        }
        else {
          LoginActivity.this.mfLogout();
          LoginActivity.this.messageHandler.sendEmptyMessage(8);
        }
      } catch (Exception e) {
        LoginActivity.this.messageHandler.sendEmptyMessage(5);
        e.printStackTrace();
      }
    }
  }

  /**
   * The page's JavaScript calls these methods on a WebView background thread. That is why they
   * reach the UI only through messageHandler codes and run the network work on new threads. Each
   * method stores its arguments in the activity's fields before starting the task that reads them.
   */
  private class LoginJsBridge extends BaseWebActivity.JsBridge
  {
    @JavascriptInterface
    public void onLogin(String account, String password)
    {
      LoginActivity.this.account = account;
      LoginActivity.this.password = password;
      LoginActivity.this.messageHandler.sendEmptyMessage(4);
      Thread mThread = new Thread(new LoginActivity.LoginTask());
      mThread.start();
    }

    /**
     * When InstallationId returns the "writeError" marker, it requests storage write permission
     * with request code 2 and starts no guest login; nothing here retries the call.
     */
    @JavascriptInterface
    public void tryPlay() {
      Log.d("试玩儿", "试玩儿");
      String installationId = InstallationId.getInstallationId(RalriNo.context);
      if (installationId.equals("writeError")) {
        MPermissionsActivity.getInstance().requestPermission(new String[] { "android.permission.WRITE_EXTERNAL_STORAGE" }, 2);
      } else {
        LoginActivity.this.messageHandler.sendEmptyMessage(4);
        Thread tempThread = new Thread(new LoginActivity.TryPlayTask());
        tempThread.start();
      }
    }

    /**
     * newUserFlag and uid are used only for analytics; the server request carries just the
     * account.
     */
    @JavascriptInterface
    public void FB_Login(String account, int newUserFlag, String uid)
    {
      LoginActivity.this.facebookUid = uid;
      LoginActivity.this.fbNewUserFlag = newUserFlag;
      LoginActivity.this.account = account;
      LoginActivity.this.messageHandler.sendEmptyMessage(4);
      Thread mThread = new Thread(new LoginActivity.FbLoginTask());
      mThread.start();
    }

    /**
     * All four values feed both the signature and the posted form, so the signed values and the
     * sent values are the same fields.
     */
    @JavascriptInterface
    public void onRegister(String account, String password, String confirmPassword, String email)
    {
      LoginActivity.this.account = account;
      LoginActivity.this.password = password;
      LoginActivity.this.confirmPassword = confirmPassword;
      LoginActivity.this.email = email;
      LoginActivity.this.messageHandler.sendEmptyMessage(4);
      Thread mThread = new Thread(new LoginActivity.RegisterTask());
      mThread.start();
    }
  }

  /**
   * Registration: the sorted map orders its keys as account, confirm_password, email, password.
   * For example, "confirm_password" sorts before "email" because 'c' < 'e'. The same values are
   * posted with the signature to signupUrl using the timeout-aware POST, and response codes follow
   * the same scheme as TryPlayTask.
   */
  class RegisterTask
    implements Runnable
  {
    @Override
    public void run()
    {
      List params = new ArrayList();

      Map signparamsMap = new TreeMap(new Comparator()
      {
        @Override
        public int compare(Object o1, Object o2) {
          String key1 = (String)o1;
          String key2 = (String)o2;
          return compareKeys(key1, key2);
        }

        public int compareKeys(String key1, String key2) {
          return key1.compareTo(key2);
        }
      });
      signparamsMap.put("account", LoginActivity.this.account);
      signparamsMap.put("password", LoginActivity.this.password);
      signparamsMap.put("confirm_password", LoginActivity.this.confirmPassword);
      signparamsMap.put("email", LoginActivity.this.email);

      String signature = ParamSigner.sign(signparamsMap);

      params.add(new BasicNameValuePair("account", LoginActivity.this.account));
      params.add(new BasicNameValuePair("password", LoginActivity.this.password));
      params.add(new BasicNameValuePair("confirm_password", LoginActivity.this.confirmPassword));
      params.add(new BasicNameValuePair("email", "" + LoginActivity.this.email));
      params.add(new BasicNameValuePair("signature", signature));
      String responseString = "";
      try {
        responseString = HttpClientHelper.postWithTimeoutAndStoreCookie(ServerUrls.signupUrl, params);

        if (!responseString.equals("error"))
        {
          JSONObject jsonObject = null;
          if ((responseString == null) || (responseString.equals(""))) {
            LoginActivity.this.messageHandler.sendEmptyMessage(7);
          } else {
            jsonObject = new JSONObject(responseString);
            String status = jsonObject.getString("status");
            LoginActivity.this.serverMessage = jsonObject.getString("message");
            // Unlike the other tasks, a successful registration does not set a transition
            // animation.
            if (status.equals("success")) {
              int newUser = jsonObject.getJSONObject("data").getInt("new");
              String uuid = jsonObject.getJSONObject("data").getString("uuid");
              Thread mThread = new Thread(new LoginActivity.LoginStatusTask());
              mThread.start();
              if (newUser == 1)
              {
                Map eventValue = new HashMap();
                eventValue.put("af_registration_method", "af_complete_registration");
                eventValue.put("af_customer_user_id", uuid);
                AppsFlyerLib.getInstance().trackEvent(RalriNo.context, "af_registration_method", eventValue);
                AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context, RalriNo.FB_ID);
                logger.logEvent("fb_mobile_complete_registration");
              } else {
                Map eventValue = new HashMap();
                eventValue.put("AP_LOGIN", "af_login");
                eventValue.put("af_customer_user_id", uuid);
                AppsFlyerLib.getInstance().trackEvent(RalriNo.context, "af_login", eventValue);
                AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context);
                logger.logEvent("Login");
              }
            }
            else
            {
              LoginActivity.this.messageHandler.sendEmptyMessage(6);
            }
          }
        }
        else {
          LoginActivity.this.mfLogout();
          LoginActivity.this.messageHandler.sendEmptyMessage(8);
        }
      } catch (Exception e) {
        LoginActivity.this.messageHandler.sendEmptyMessage(5);
        e.printStackTrace();
      }
    }
  }

  /**
   * Second step of every sign-in path: a GET to apiUrl with the stored cookie. The account is
   * accepted only if status is "success", data.account_status is "active" and the server signature
   * matches. On acceptance it saves uuid and token to the "info" preferences, sets RalriNo.uid to
   * the username and passes a JSON string to RalriNo.iLogin.onLoginSuccess before the activity
   * finishes.
   */
  public class LoginStatusTask
    implements Runnable
  {
    @Override
    public void run()
    {
      try
      {
        String responseJsonString = HttpClientHelper.getAndStoreCookie(ServerUrls.apiUrl);
        if (!responseJsonString.equals("error"))
        {
          if ((responseJsonString != null) && (!responseJsonString.equals(""))) {
            SharedPreferences sharedPreferences = LoginActivity.this.getSharedPreferences("info", Context.MODE_PRIVATE);
            JSONObject jsonObject = new JSONObject(responseJsonString);
            String status = jsonObject.getString("status");
            LoginActivity.this.serverMessage = jsonObject.getString("message");
            if (status.equals("success")) {
              String accountStatus = jsonObject.getJSONObject("data").getString("account_status");
              if (accountStatus.equals("active"))
              {
                String token = jsonObject.getJSONObject("data").getString("token");
                String uuid = jsonObject.getJSONObject("data").getString("uuid");
                String username = jsonObject.getJSONObject("data").getString("username");
                LoginActivity.this.username = username;
                String platform = jsonObject.getJSONObject("data").getString("platform");
                String from = jsonObject.getJSONObject("data").getString("from");
                String signature = jsonObject.getJSONObject("data").getString("signature");
                String wallet = jsonObject.getJSONObject("data").getString("wallet");
                // Seven fields are signed, which in compareTo order are account_status, from,
                // platform, token, username, uuid, wallet. The insertion order below therefore has
                // no effect on the computed sign.
                Map signparamsMap = new TreeMap(new Comparator()
                {
                  @Override
                  public int compare(Object o1, Object o2) {
                    String key1 = (String)o1;
                    String key2 = (String)o2;
                    return compareKeys(key1, key2);
                  }

                  public int compareKeys(String key1, String key2) {
                    return key1.compareTo(key2);
                  }
                });
                signparamsMap.put("platform", platform);
                signparamsMap.put("username", username);
                signparamsMap.put("token", token);
                signparamsMap.put("uuid", uuid);
                signparamsMap.put("from", from);
                signparamsMap.put("account_status", accountStatus);
                signparamsMap.put("wallet", wallet);
                // Only accept the account data when the server's signature matches the local one
                String sign = ParamSigner.sign(signparamsMap);
                if (signature.equals(sign)) {
                  Log.d("TAG", "签名验证通过");
                  // Code 1 is queued before the preference writes, so the welcome message may
                  // appear just before the token is stored. The handler processes 1 and then 8, in
                  // that order.
                  LoginActivity.this.messageHandler.sendEmptyMessage(1);
                  LoginActivity.this.messageHandler.sendEmptyMessage(8);
                  sharedPreferences.edit().putString("uuid", uuid).commit();
                  sharedPreferences.edit().putString("token", token).commit();
                  JSONObject sucJson = new JSONObject();
                  // status is read from a "status" preference, with the server status as the
                  // fallback. token is read back right after being committed, so it equals the
                  // token just received.
                  sucJson.put("status", sharedPreferences.getString("status", status));
                  sucJson.put("token", sharedPreferences.getString("token", token));
                  sucJson.put("uuid", uuid);
                  RalriNo.uid = username;
                  // The result signature comes from AltParamSigner over status, token and uuid,
                  // whose keys sort as status, token, uuid.
                  Map signJson = new TreeMap(new Comparator()
                  {
                    @Override
                    public int compare(Object o1, Object o2) {
                      String key1 = (String)o1;
                      String key2 = (String)o2;
                      return compareKeys(key1, key2);
                    }

                    public int compareKeys(String key1, String key2) {
                      return key1.compareTo(key2);
                    }
                  });
                  signJson.put("uuid", uuid);
                  signJson.put("token", token);
                  signJson.put("status", status);
                  // The key is spelled "singnature" as written, and the onLoginSuccess receiver
                  // must look it up under that exact name.
                  sucJson.put("singnature", AltParamSigner.sign(signJson));
                  String loginInfo = sucJson.toString();
                  RalriNo.iLogin.onLoginSuccess(loginInfo);
                  LoginActivity.this.finish();
                } else {
                  // A mismatch stores nothing and shows the generic service error.
                  LoginActivity.this.messageHandler.sendEmptyMessage(7);
                }
              }
              else
              {
                // Reached when the server reports success but account_status is anything other
                // than "active".
                LoginActivity.this.messageHandler.sendEmptyMessage(6);
              }
            } else {
              LoginActivity.this.messageHandler.sendEmptyMessage(6);
            }
          } else {
            LoginActivity.this.messageHandler.sendEmptyMessage(7);
          }
        }
        else
        {
          // The "error" reply clears the session through LogoutTask and only dismisses the
          // progress dialog, showing no message.
          LoginActivity.this.mfLogout();
          LoginActivity.this.messageHandler.sendEmptyMessage(8);
        }
      }
      catch (Exception e) {
        LoginActivity.this.messageHandler.sendEmptyMessage(5);
        e.printStackTrace();
      }
    }
  }

  /**
   * Password login: account and password are signed (sorted as account, password) and posted with
   * the signature to signinUrl. Every successful sign-in here logs a login event, never a
   * registration, because this reply is not checked for a new-user flag.
   */
  class LoginTask
    implements Runnable
  {
    @Override
    public void run()
    {
      List params = new ArrayList();

      Map signparamsMap = new TreeMap(new Comparator()
      {
        @Override
        public int compare(Object o1, Object o2) {
          String key1 = (String)o1;
          String key2 = (String)o2;
          return compareKeys(key1, key2);
        }

        public int compareKeys(String key1, String key2) {
          return key1.compareTo(key2);
        }
      });
      signparamsMap.put("account", LoginActivity.this.account);
      signparamsMap.put("password", LoginActivity.this.password);

      String signature = ParamSigner.sign(signparamsMap);

      params.add(new BasicNameValuePair("account", LoginActivity.this.account));
      params.add(new BasicNameValuePair("password", LoginActivity.this.password));
      params.add(new BasicNameValuePair("signature", signature));
      try {
        String responseString = HttpClientHelper.postAndStoreCookie(ServerUrls.signinUrl, params);
        if (!responseString.equals("error"))
        {
          JSONObject jsonObject = null;
          if ((responseString == null) || (responseString.equals(""))) {
            LoginActivity.this.messageHandler.sendEmptyMessage(7);
          }
          else {
            // Code 4 is sent again here, so the progress dialog is shown while the reply is parsed
            // and LoginStatusTask runs.
            LoginActivity.this.messageHandler.sendEmptyMessage(4);
            jsonObject = new JSONObject(responseString);
            LoginActivity.this.serverMessage = jsonObject.getString("message");
            String status = jsonObject.getString("status");
            if (status.equals("success")) {
              String uuid = jsonObject.getJSONObject("data").getString("uuid");
              new Thread(new LoginActivity.LoginStatusTask()).start();
              Map eventValue = new HashMap();
              eventValue.put("AP_LOGIN", "af_login");
              eventValue.put("af_customer_user_id", uuid);
              AppsFlyerLib.getInstance().trackEvent(RalriNo.context, "af_login", eventValue);
              AppEventsLogger logger = AppEventsLogger.newLogger(RalriNo.context);
              logger.logEvent("Login");
              LoginActivity.this.overridePendingTransition(LoginActivity.this.resources.getIdentifier("push_left_in", "anim", LoginActivity.this.packageName), LoginActivity.this.resources.getIdentifier("push_left_out", "anim", LoginActivity.this.packageName));
            }
            else {
              LoginActivity.this.messageHandler.sendEmptyMessage(6);
            }
          }
        }
        else {
          LoginActivity.this.mfLogout();
          LoginActivity.this.messageHandler.sendEmptyMessage(8);
        }
      } catch (Exception e) {
        LoginActivity.this.messageHandler.sendEmptyMessage(5);
        e.printStackTrace();
      }
    }
  }
}
