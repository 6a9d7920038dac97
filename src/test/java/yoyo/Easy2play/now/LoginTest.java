/*
 * Exercises the SDK's login side under Robolectric against a local HTTP test server: RalriNo.Init
 * and its notice dialog, the LoginActivity WebView page and the calls its script makes, guest,
 * Facebook and stored-session logins, logout, and the manifest MsgReceiver. Each test works
 * through helpers inherited from GameTest. Most tests first call init with the server's pay mode,
 * pay version, notice text and notice link, in the order the StandInServer constructor takes them.
 * Results are read from the logins and logouts lists, which gather in order the JSON given to the
 * login and logout callbacks. They are also read from the info() preferences and from
 * Robolectric's toast, dialog and started-activity shadows.
 */
package yoyo.Easy2play.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.provider.Settings;
import android.webkit.CookieManager;
import android.widget.TextView;

import com.ralrino.backend.MsgReceiver;
import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.ServerUrls;
import com.ralrino.sdk.view.LoginActivity;
import com.ralrino.sign.AltParamSigner;
import com.ralrino.sign.ParamSigner;
import com.sun.net.httpserver.HttpServer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.util.TreeMap;

import standin.StandInServer;

public class LoginTest extends GameTest {

    @Test
    public void initStoresTheAppIdPollsThePayModeAndShowsTheNotice() throws Exception {
        // Pay mode "on", version "3", and a notice with a link; the notice dialog appears
        // asynchronously, so the test waits for it before reading it.
        init("on", "3", "Server maintenance at noon", "http://localhost/news");
        // The app id 1001 ends up in the info() preferences under "appid".
        assertEquals("1001", info().getString("appid", ""));
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog notice = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Server maintenance at noon", shadowOf(notice).getMessage().toString());
        // The positive button opens the notice link as an ACTION_VIEW intent; idling the main
        // looper lets the click's work run before the started activity is read.
        notice.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        ShadowLooper.idleMainLooper();
        Intent link = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, link.getAction());
        assertEquals("http://localhost/news", link.getDataString());
    }

    @Test
    @Config(qualifiers = "land")
    public void theNoticeShowsInLandscapeAndNotAtAllWhenTheServerHasNone() throws Exception {
        // The same notice must show when the configuration is landscape, here with an empty link.
        init("off", "0", "Landscape notice", "");
        await(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        assertEquals("Landscape notice", shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
        // A second init gives the server a null notice.
        init("off", "0", null, "");
        // Clearing the dialog left by the first Init means the null check below can pass only if
        // this Init shows no dialog at all.
        ShadowAlertDialog.reset();
        settle(() -> RalriNo.Init(game, "1001"));
        assertNull(ShadowAlertDialog.getLatestAlertDialog());
    }

    @Test
    public void theLoginScreenShowsTheSignedPassportPageAndKeepsItsCookie() throws Exception {
        init("off", "0", null, "");
        // With no stored session, startLogin opens LoginActivity, whose WebView loads passportUrl
        // with app_id=1001 first and further query parameters after it.
        RalriNo.startLogin(game, login);
        LoginActivity screen = open(LoginActivity.class);
        String url = shadowOf(webView(screen)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ServerUrls.passportUrl + "?app_id=1001&"));
        assertTrue(webView(screen).getSettings().getJavaScriptEnabled());
        assertEquals(200, loadPage(screen)); // the server checked its signature
        // Loading the page keeps the server's cookie in the preferences under "rCookie".
        assertTrue(info().getString("rCookie", "").startsWith("page="));
    }

    @Test
    public void theLoadingDialogShowsWhileAPageLoads() throws Exception {
        // No init here: the loading dialog depends only on the WebViewClient callbacks, which are
        // called directly instead of by loading a page.
        RalriNo.Init(game, "1001");
        RalriNo.startLogin(game, login);
        LoginActivity screen = open(LoginActivity.class);
        // onPageStarted shows the loading dialog and onPageFinished dismisses that same dialog.
        shadowOf(webView(screen)).getWebViewClient().onPageStarted(webView(screen), "x", null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        shadowOf(webView(screen)).getWebViewClient().onPageFinished(webView(screen), "x");
        assertFalse(loading.isShowing());
    }

    @Test
    public void registrationLogsInWelcomesAndClosesTheScreen() throws Exception {
        init("off", "0", null, "");
        LoginActivity screen = loginScreen();
        // page plays the page script's onRegister with account, password, its repeat and an email.
        page(screen, "onRegister", "alice", "secret", "secret", "alice@example.com");
        await(() -> logins.size() == 1);
        JSONObject answer = new JSONObject(logins.get(0));
        assertEquals("success", answer.getString("status"));
        // The TreeMap keeps the keys sorted as status, token, uuid, and the callback's
        // "singnature" field must equal AltParamSigner's signature over exactly these three
        // values.
        TreeMap<String, String> signed = new TreeMap<>();
        signed.put("status", "success");
        signed.put("token", answer.getString("token"));
        signed.put("uuid", answer.getString("uuid"));
        assertEquals(AltParamSigner.sign(signed), answer.getString("singnature"));
        // A successful login keeps the token and a cookie beginning "sid=" in the preferences.
        assertEquals(answer.getString("token"), info().getString("token", ""));
        assertTrue(info().getString("cookie", "").startsWith("sid="));
        await(() -> "Welcome alice".equals(toastText()));
        assertTrue(screen.isFinishing());
    }

    @Test
    public void registrationAndSignInRefusalsShowTheServersMessage() throws Exception {
        init("off", "0", null, "");
        LoginActivity screen = loginScreen();
        // "one" and "two" differ, so the server refuses, and its message is shown unchanged as a
        // toast.
        settle(() -> page(screen, "onRegister", "bob", "one", "two", ""));
        assertEquals("The passwords differ", ShadowToast.getTextOfLatestToast());
        settle(() -> page(screen, "onLogin", "nobody", "secret"));
        assertEquals("Wrong account or password", ShadowToast.getTextOfLatestToast());
        // Neither refusal reaches the login callback, and the screen stays open for another try.
        assertEquals(0, logins.size());
        assertFalse(screen.isFinishing());
    }

    @Test
    public void signInAfterLogoutLogsTheAccountInAgain() throws Exception {
        init("off", "0", null, "");
        // register returns the answer of the first login, whose uuid the later sign-in must
        // repeat.
        String uuid = register("carol").getString("uuid");
        RalriNo.Logout(game, logout);
        await(() -> logouts.size() == 1);
        LoginActivity screen = loginScreen();
        page(screen, "onLogin", "carol", "secret");
        // Two answers, because the registration's login counted as the first.
        await(() -> logins.size() == 2);
        assertEquals(uuid, new JSONObject(logins.get(1)).getString("uuid"));
        await(() -> "Welcome carol".equals(toastText()));
    }

    @Test
    public void guestPlayKeepsOneGuestPerInstallation() throws Exception {
        init("off", "0", null, "");
        LoginActivity screen = loginScreen();
        page(screen, "tryPlay");
        await(() -> logins.size() == 1);
        // Blanking the stored cookie leaves no session to reuse, so the second tryPlay makes a
        // fresh guest login instead of an automatic one.
        info().edit().putString("cookie", "").commit();
        LoginActivity again = loginScreen();
        page(again, "tryPlay");
        await(() -> logins.size() == 2);
        // Both guest logins get the same uuid, as the guest id is kept per installation.
        assertEquals(new JSONObject(logins.get(0)).getString("uuid"), new JSONObject(logins.get(1)).getString("uuid"));
    }

    @Test
    public void guestPlayAsksForStorageWhenTheIdCannotBeStoredAndExplainsARefusal() throws Exception {
        File id = new File(Environment.getExternalStorageDirectory(), "." + app().getPackageName() + ".installation");
        // A leftover file or folder would make mkdirs return false, so it is deleted first.
        id.delete();
        assertTrue(id.mkdirs()); // a folder where the id's file should be: it can be neither read nor written
        try {
            RalriNo.Init(game, "1001");
            RalriNo.startLogin(game, login);
            LoginActivity screen = open(LoginActivity.class);
            page(screen, "tryPlay");
            // tryPlay cannot store the id and instead asks for the storage permission with request
            // code 2.
            assertEquals(2, shadowOf(screen).getLastRequestedPermission().requestCode);
            // The refusal is delivered straight to the screen instead of through a permission
            // dialog.
            screen.onRequestPermissionsResult(2, new String[] {Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    new int[] {PackageManager.PERMISSION_DENIED});
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertTrue(dialog.isShowing());
            // A refusal shows a dialog whose message is R.string.author, and no guest login
            // happens.
            assertEquals(app().getString(R.string.author),
                    ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
            assertEquals(0, logins.size());
            screen.showSettingsDialog(app().getString(R.string.author)); // the screen's own settings dialog
            // Emptying the queue ensures that the next started activity read is the one the button
            // starts.
            shadowOf(screen).clearNextStartedActivities();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            ShadowLooper.idleMainLooper();
            assertEquals(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, shadowOf(screen).getNextStartedActivity().getAction());
        } finally {
            // The folder is empty, so delete removes it, and later tests see no installation id.
            id.delete();
        }
    }

    @Test
    public void facebookLoginLogsIn() throws Exception {
        init("off", "0", null, "");
        LoginActivity screen = loginScreen();
        // FB_Login gets a name, 1 and an id; the welcome toast then names the player "fb-dave".
        page(screen, "FB_Login", "dave", 1, "fb-77");
        await(() -> logins.size() == 1);
        assertEquals("success", new JSONObject(logins.get(0)).getString("status"));
        await(() -> "Welcome fb-dave".equals(toastText()));
    }

    @Test
    public void theCloseControlClosesTheLoginScreen() throws Exception {
        RalriNo.Init(game, "1001");
        RalriNo.startLogin(game, login);
        LoginActivity screen = open(LoginActivity.class);
        screen.findViewById(R.id.close).performClick();
        assertTrue(screen.isFinishing());
    }

    @Test
    public void aStoredSessionLogsInAutomatically() throws Exception {
        init("off", "0", null, "");
        String uuid = register("erin").getString("uuid");
        // Clearing the toasts ensures that the awaited welcome comes from this automatic login and
        // not from the registration.
        ShadowToast.reset();
        RalriNo.startLogin(game, login);
        // The stored session gives a second login answer with the registered uuid.
        await(() -> logins.size() == 2);
        assertEquals(uuid, new JSONObject(logins.get(1)).getString("uuid"));
        // No activity was started, so the login screen was skipped.
        assertTrue(shadowOf(app()).getNextStartedActivity() == null);
        await(() -> "Welcome erin".equals(toastText()));
    }

    @Test
    public void autoLoginRefusesAnUnknownSessionAForgedSignatureAndReportsAMissingServer() throws Exception {
        init("off", "0", null, "");
        // Phase one: a newly started server has no record of the stored session, so auto-login
        // shows its refusal "Please log in" as a toast.
        register("frank");
        server.stop();
        server = new StandInServer("off", "0", null, "").start(); // knows no session
        settle(() -> RalriNo.startLogin(game, login));
        assertEquals("Please log in", ShadowToast.getTextOfLatestToast());
        server.stop();
        // Phase two: a plain HttpServer on the port of ServerUrls.base answers every path with a
        // successful login.
        HttpServer forged = HttpServer.create(new InetSocketAddress("localhost", URI.create(ServerUrls.base).getPort()), 0);
        forged.createContext("/", exchange -> {
            TreeMap<String, String> data = new TreeMap<>();
            data.put("account_status", "active");
            data.put("uuid", "1");
            data.put("token", "t");
            data.put("username", "mallory");
            data.put("platform", "android");
            data.put("from", "passport");
            data.put("wallet", "0");
            // json copies data while wallet is still "0"; the signature is computed after wallet
            // becomes "1000000", so the sent fields and the signed fields differ in that one
            // value.
            JSONObject json = new JSONObject(data);
            try {
                data.put("wallet", "1000000");
                json.put("signature", ParamSigner.sign(data)); // signed over another wallet
                json = new JSONObject().put("status", "success").put("message", "ok").put("data", json);
            } catch (Exception e) {
                throw new RuntimeException(e);
            }
            byte[] body = json.toString().getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        forged.start();
        ShadowToast.reset();
        try {
            settle(() -> RalriNo.startLogin(game, login));
        } finally {
            forged.stop(0);
        }
        // Still only the registration's login, and no toast: the mismatched answer is dropped
        // without a callback or a message.
        assertEquals(1, logins.size());
        assertNull(toastText());
        // Phase three: nothing listens on the port, so the network error toast shows and no login
        // is added.
        settle(() -> RalriNo.startLogin(game, login));
        assertEquals(app().getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
        assertEquals(1, logins.size());
    }

    @Test
    public void logoutEndsTheSessionSoTheLoginScreenOpensAgain() throws Exception {
        init("off", "0", null, "");
        register("grace"); // its login page left its cookie in the WebView
        // The logout callback reports success, a "Signed out" toast follows, and the WebView's
        // passport cookie is removed.
        RalriNo.Logout(game, logout);
        await(() -> logouts.size() == 1);
        assertEquals("success", new JSONObject(logouts.get(0)).getString("status"));
        await(() -> "Signed out".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(CookieManager.getInstance().getCookie(ServerUrls.passportUrl));
        // The default "x" distinguishes a value set to empty from a missing key; logout must leave
        // all three keys empty.
        assertEquals("", info().getString("token", "x"));
        assertEquals("", info().getString("cookie", "x"));
        assertEquals("", info().getString("rCookie", "x"));
        // Removing the key first ensures that the new String below is stored, as putting a value
        // equal to the stored one leaves the stored object unchanged.
        info().edit().remove("cookie").commit();
        info().edit().putString("cookie", new String("")).commit(); // empty, but not the "" literal, as prefs read from a file can be
        RalriNo.startLogin(game, login);
        // An empty cookie, whatever String object holds it, must count as no session, so
        // startLogin starts the login screen and open takes it up.
        open(LoginActivity.class);
    }

    @Test
    public void theManifestReceiverRelaysLoginAndPayMessages() throws Exception {
        RalriNo.Init(game, "1001");
        RalriNo.startLogin(game, login);
        // Takes the login screen's intent off the queue; only the broadcasts below are under test.
        shadowOf(app()).getNextStartedActivity();
        // The pay callback and uid are set directly; the welcome toast names this uid.
        RalriNo.mIPay = pay;
        RalriNo.uid = "heidi";
        // Android makes a manifest receiver anew for each broadcast, after Init here; Robolectric
        // made this one with the application, so it is made again the same way.
        Intent relayed = new Intent(MsgReceiver.MSG_ACTION).setPackage(app().getPackageName());
        BroadcastReceiver declared = shadowOf(app()).getReceiversForIntent(relayed).get(0);
        assertTrue(declared instanceof MsgReceiver);
        app().unregisterReceiver(declared);
        app().registerReceiver(new MsgReceiver(), new IntentFilter(MsgReceiver.MSG_ACTION));
        // The action is the package name plus "_LOGIN" or "_GOOGLE_PAY", and the receiver hands
        // each payload to the login or the pay callback.
        MsgReceiver.sendBroadcast(game, app().getPackageName() + "_LOGIN", "{\"status\":\"success\"}");
        MsgReceiver.sendBroadcast(game, app().getPackageName() + "_GOOGLE_PAY", "{\"code\":0}");
        // The pay message is sent second, so once it arrives both callbacks can be checked.
        await(() -> pays.size() == 1);
        assertEquals("{\"status\":\"success\"}", logins.get(0));
        assertEquals("{\"code\":0}", pays.get(0));
        assertEquals("Welcome heidi", toastText());
    }
}
