/*
 * Before each test, starts a fresh server and the game's activity, stops the server after, and
 * records every login, logout and pay answer the game gets. Work from background threads reaches
 * the test through the main looper, which Robolectric does not run by itself, so await and settle
 * idle it. The page helpers replay what a WebView would do: they fetch the URL for real and call
 * the page's JavaScript bridge by reflection.
 */
package yoyo.Easy2play.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.SharedPreferences;
import android.webkit.CookieManager;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import com.garlelio.yoyo.UnityHelperActivity;
import com.ralrino.sdk.ILogin;
import com.ralrino.sdk.ILogout;
import com.ralrino.sdk.IUGamePay;
import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.ServerUrls;
import com.ralrino.sdk.util.SdkParams;
import com.ralrino.sdk.view.LoginActivity;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.function.BooleanSupplier;

import standin.StandInServer;

/**
 * The game as its users run it: the stand-in server, the game's activity, and the game's
 * callbacks recorded. Background threads post to the main looper: await() idles it until a result.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class GameTest {
    protected StandInServer server;
    protected UnityHelperActivity game;
    /**
     * Synchronized lists, since the test thread reads them while answers are being added.
     */
    protected final List<String> logins = Collections.synchronizedList(new ArrayList<String>());
    protected final List<String> logouts = Collections.synchronizedList(new ArrayList<String>());
    protected final List<String> pays = Collections.synchronizedList(new ArrayList<String>());
    protected final ILogin login = msg -> logins.add(said("onLoginSuccess", msg));
    protected final ILogout logout = msg -> logouts.add(said("onLogout", msg));
    protected final IUGamePay pay = msg -> pays.add(said("onRalriNoPay", msg));

    /** Prints what the game was told. */
    protected static String said(String callback, String msg) {
        System.out.println(callback + ": " + msg);
        return msg;
    }

    @Before
    public void startGame() throws Exception {
        // The arguments give the default state: pay mode off, version 0, no notice and an empty
        // link.
        server = new StandInServer("off", "0", null, "").start();
        game = Robolectric.buildActivity(UnityHelperActivity.class).setup().get();
        // Clears the pay guard in case an earlier test in the same process left it set.
        allowPay();
    }

    /** Ends the 3 s guard of an earlier startPay. */
    protected static void allowPay() throws Exception {
        // Sets the private static field by reflection, so renaming paying in RalriNo breaks every
        // test here at startup.
        Field paying = RalriNo.class.getDeclaredField("paying");
        paying.setAccessible(true);
        paying.set(null, false);
    }

    @After
    public void stopServer() {
        server.stop();
    }

    /** Starts the server anew with these settings and lets the game's Init poll them. */
    protected void init(String payMode, String version, String notice, String href) throws Exception {
        server.stop();
        server = new StandInServer(payMode, version, notice, href).start();
        // Emptying the mode first lets await tell the new poll's answer from a stale one. If
        // payMode itself were empty, the wait would end at once.
        SdkParams.getInstance().setPayMode("");
        RalriNo.Init(game, "1001");
        await(() -> payMode.equals(SdkParams.getInstance().getPayMode()));
    }

    protected static void await(BooleanSupplier done) throws InterruptedException {
        // Allows fifteen seconds of real time, checked after each idle. A condition still false at
        // the end fails the test.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (done.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Short sleeps let background threads run between idles.
            Thread.sleep(10);
        }
    }

    protected interface Action {
        void run() throws Exception;
    }

    /** Runs the action, waits until the threads that it started have ended, then idles the main looper. */
    protected static void settle(Action action) throws Exception {
        // New threads are found by comparing snapshots taken before and after. Only those with the
        // default Thread-N name are joined, so pool threads, which are named differently, are not
        // waited for.
        Set<Thread> before = new HashSet<>(Thread.getAllStackTraces().keySet());
        action.run();
        for (Thread thread : Thread.getAllStackTraces().keySet()) {
            if (!before.contains(thread) && thread.getName().startsWith("Thread-")) {
                // Each join waits at most fifteen seconds, and a thread still running after that
                // is left behind without a failure.
                thread.join(15000);
            }
        }
        ShadowLooper.idleMainLooper();
    }

    protected static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    protected static SharedPreferences info() {
        return app().getSharedPreferences("info", 0);
    }

    protected static <T extends Activity> T open(Class<T> type) {
        // Takes the next intent Robolectric recorded, so started activities must be opened in the
        // order they were started.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    protected static WebView webView(Activity activity) {
        return activity.findViewById(R.id.web_view);
    }

    /** Does what the WebView does with its page: fetches it, keeps its cookies, reports start and finish. */
    protected static int loadPage(Activity activity) throws Exception {
        WebView view = webView(activity);
        String url = shadowOf(view).getLastLoadedUrl();
        // Fetches the page directly, with no proxy, to get its real status and cookie.
        HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection(Proxy.NO_PROXY);
        int status = connection.getResponseCode();
        // getHeaderField gives only the last Set-Cookie header, so only that one reaches the
        // CookieManager.
        String cookie = connection.getHeaderField("Set-Cookie");
        if (cookie != null) {
            CookieManager.getInstance().setCookie(url, cookie);
        }
        // The client's callbacks run in order, so the dialog opens and then closes, and the finish
        // handler saves the cookie just set.
        shadowOf(view).getWebViewClient().onPageStarted(view, url, null);
        shadowOf(view).getWebViewClient().onPageFinished(view, url);
        return status;
    }

    /** Calls the page's "Morefun" bridge as the page's script would. */
    protected static void page(Activity activity, String method, Object... args) throws Exception {
        // Finds the method by name only and takes the first match, so overloads are not told apart
        // and args must fit the first one found.
        Object bridge = shadowOf(webView(activity)).getJavascriptInterface("Morefun");
        for (Method m : bridge.getClass().getMethods()) {
            if (m.getName().equals(method)) {
                m.setAccessible(true);
                m.invoke(bridge, args);
                return;
            }
        }
        fail("no bridge method " + method);
    }

    /** Opens the login screen from the game, with its page loaded. */
    protected LoginActivity loginScreen() throws Exception {
        RalriNo.startLogin(game, login);
        LoginActivity screen = open(LoginActivity.class);
        loadPage(screen);
        return screen;
    }

    /** Registers a new account on the login screen; returns onLoginSuccess's JSON. */
    protected JSONObject register(String account) throws Exception {
        LoginActivity screen = loginScreen();
        int before = logins.size();
        // The count taken before the call lets await wait for this login's answer rather than an
        // earlier one.
        page(screen, "onRegister", account, "secret", "secret", account + "@example.com");
        await(() -> logins.size() > before);
        return new JSONObject(logins.get(before));
    }

    /** The friend data that Unity sets before it starts the invite screen. */
    protected static void friendsFromUnity() {
        UnityHelperActivity.fbNameList = new String[] {"Ann", "Ben", "Cy"};
        UnityHelperActivity.urlPicture = new String[] {ServerUrls.base + "picture/ann.png",
                ServerUrls.base + "picture/ben.png", ServerUrls.base + "picture/cy.png"};
        UnityHelperActivity.friendsId = new ArrayList<>(Arrays.asList("id-ann", "id-ben", "id-cy"));
        // These fields are static, so each call makes fresh collections to keep an earlier test's
        // choices from carrying over.
        UnityHelperActivity.map = new HashMap<>();
        UnityHelperActivity.serviceId = "s1";
        UnityHelperActivity.userId = "u1";
        UnityHelperActivity.fbtoken = "tok";
        UnityHelperActivity.FB_ID = "fb-me";
    }

    protected static String toastText() {
        Toast toast = ShadowToast.getLatestToast();
        if (toast == null) {
            return null;
        }
        // A custom toast view shows its text in tx_welcome_uid. For a plain toast, the text comes
        // from Robolectric.
        if (toast.getView() != null) {
            return ((TextView) toast.getView().findViewById(R.id.tx_welcome_uid)).getText().toString();
        }
        return ShadowToast.getTextOfLatestToast();
    }
}
