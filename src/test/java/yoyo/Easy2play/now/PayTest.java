/*
 * Exercises the SDK's pay side under Robolectric against the same local test server. It covers
 * startPay in store mode through BillingBridgeActivity and IabHelper, and in web mode through the
 * PayActivity page. It also covers the pay guards, the server's refusals, and the two background
 * services PollingService and GoolePayService. Store-mode tests share storePay, which logs a
 * player in with pay mode "on" and waits until startPay has started its screen; the web-mode test
 * does the same by hand with "off". Outcomes are read from the pays list, which holds the JSON
 * each pay callback gets, from server.isPaid for the order id in RalriNo.orderId, and from toasts
 * and started activities or services.
 */
package yoyo.Easy2play.now;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.iab.billing.util.IabHelper;
import com.ralrino.backend.GoolePayService;
import com.ralrino.backend.PollingService;
import com.ralrino.e.HttpClientHelper;
import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.ServerUrls;
import com.ralrino.sdk.data.SessionData;
import com.ralrino.sdk.util.SdkParams;
import com.ralrino.sdk.view.PayActivity;
import com.ralrino.threepart.BillingBridgeActivity;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.util.concurrent.atomic.AtomicInteger;

import java.util.ArrayList;
import java.util.List;

public class PayTest extends GameTest {

    private void loggedIn(String payMode) throws Exception {
        init(payMode, "0", null, "");
        register("player");
        // Emptying the started activities left by registration ensures that the later wait for a
        // started activity sees only the pay screen.
        shadowOf(app()).clearNextStartedActivities();
    }

    /** A logged-in player's startPay in store mode, up to the billing screen's start. */
    private void storePay() throws Exception {
        loggedIn("on");
        RalriNo.startPay(game, "gold", "0.99", "60", "hero=1", pay);
        // startPay starts its screen asynchronously, so the test waits before opening it.
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
    }

    @Test
    public void storeModeUnpaidEndsWithoutCharge() throws Exception {
        storePay();
        // Without IabHelper.payNextPurchase the purchase is not paid: the bridge just finishes,
        // the order stays unpaid on the server and no callback comes.
        BillingBridgeActivity billing = open(BillingBridgeActivity.class);
        await(billing::isFinishing);
        assertFalse(server.isPaid(RalriNo.orderId));
        assertTrue(pays.isEmpty());
    }

    @Test
    public void storeModePaidIsConsumedReportedOnceAndCalledBack() throws Exception {
        storePay();
        // Called only in tests that expect a paid purchase.
        IabHelper.payNextPurchase();
        BillingBridgeActivity[] billing = new BillingBridgeActivity[1];
        settle(() -> { // the purchase, its consumption, and every report that they start
            billing[0] = open(BillingBridgeActivity.class);
            await(() -> pays.size() == 1);
        });
        // Checked again after settle, so a second report of the same purchase would show as a size
        // of 2.
        assertEquals(1, pays.size());
        JSONObject answer = new JSONObject(pays.get(0));
        assertEquals("ok", answer.getString("message"));
        assertEquals(RalriNo.orderId, answer.getString("orderId"));
        assertEquals(0, answer.getInt("code"));
        assertTrue(server.isPaid(RalriNo.orderId));
        assertTrue(billing[0].isFinishing());
        // The "60" given to startPay is the amount named in the toast.
        assertEquals("Payment successful: 60 coins", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void storeModeRetriesAndStartsTheResubmissionWhileTheServerIsAway() throws Exception {
        storePay();
        IabHelper.payNextPurchase();
        // The server is down before the bridge reports, so the report fails and GoolePayService is
        // started to resubmit it; once the server is back, the callback arrives and the order is
        // paid.
        server.stop();
        open(BillingBridgeActivity.class);
        await(() -> {
            Intent service = shadowOf(app()).peekNextStartedService();
            return service != null && service.getComponent().getClassName().equals(GoolePayService.class.getName());
        });
        assertTrue(pays.isEmpty());
        server.start();
        await(() -> pays.size() == 1);
        assertEquals(0, new JSONObject(pays.get(0)).getInt("code"));
        assertTrue(server.isPaid(RalriNo.orderId));
    }

    @Test
    public void webModeShowsThePayPageAndTheBridgeOrBroadcastReportsTheOrder() throws Exception {
        loggedIn("off");
        RalriNo.startPay(game, "gold", "0.99", "60", "hero=1", pay);
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        Intent intent = shadowOf(app()).getNextStartedActivity();
        // Built from the intent startPay sent, so the page gets that intent's extras.
        ActivityController<PayActivity> first = Robolectric.buildActivity(PayActivity.class, intent).setup();
        PayActivity page = first.get();
        String url = shadowOf(webView(page)).getLastLoadedUrl();
        assertTrue(url, url.startsWith(ServerUrls.payUrl + "?") && url.contains("order_id=" + RalriNo.orderId));
        assertEquals(200, loadPage(page)); // the server checked the details' signature
        // The page asks for Google Pay with a product, which starts the billing bridge opened
        // next.
        page(page, "onCallGooglePay", "{\"product_id\":\"gold\"}");
        open(BillingBridgeActivity.class);
        // onClose with "close" finishes the page; the callback read after destroy carries code 0
        // and the order id.
        page(page, "onClose", "close");
        assertTrue(page.isFinishing());
        first.destroy();
        JSONObject answer = new JSONObject(pays.get(0));
        assertEquals(0, answer.getInt("code"));
        assertEquals(RalriNo.orderId, answer.getString("orderId"));

        ActivityController<PayActivity> second = Robolectric.buildActivity(PayActivity.class, intent).setup();
        second.get().findViewById(R.id.close).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(second.get().isFinishing());
        assertEquals(1, pays.size()); // the close control only closes
        second.destroy();
        PayActivity over = Robolectric.buildActivity(PayActivity.class, intent).setup().get();
        // The broadcast finishes the open page and reports the order again as the second callback.
        PayActivity.sendOverBroadcast(game);
        await(() -> pays.size() == 2);
        assertTrue(over.isFinishing());
        assertEquals(RalriNo.orderId, new JSONObject(pays.get(1)).getString("orderId"));
    }

    @Test
    public void payGuardsShowTheirToasts() throws Exception {
        init("on", "0", null, "");
        // With a blank token startPay refuses at once with R.string.accountnot.
        info().edit().putString("token", "").commit();
        RalriNo.startPay(game, "gold", "0.99", "60", "", pay);
        assertEquals(app().getString(R.string.accountnot), ShadowToast.getTextOfLatestToast());
        // A second call made right away is refused with R.string.paycount, and that toast shows
        // only after the main looper runs.
        RalriNo.startPay(game, "gold", "0.99", "60", "", pay);
        ShadowLooper.idleMainLooper();
        assertEquals(app().getString(R.string.paycount), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void aRefusedOrderShowsTheServersMessageAndNoServerTheNetworkError() throws Exception {
        loggedIn("on");
        HttpClientHelper.getAndClearSession(ServerUrls.signoutUrl); // the session ended on the server
        settle(() -> RalriNo.startPay(game, "gold", "0.99", "60", "", pay));
        // The server's refusal message is shown as a toast.
        assertEquals("Please log in again", ShadowToast.getTextOfLatestToast());
        server.stop();
        // Needed before the next startPay, since payGuardsShowTheirToasts shows that a second call
        // right after another is refused with paycount.
        allowPay();
        settle(() -> RalriNo.startPay(game, "gold", "0.99", "60", "", pay));
        assertEquals(app().getString(R.string.neterror), ShadowToast.getTextOfLatestToast());
        server.start();
    }

    @Test
    public void thePollingServiceSetsThePayMode() throws Exception {
        server.stop();
        server = new standin.StandInServer("on", "7", null, "").start();
        // Blanking the version ensures that the server's "7" can only have come from the service.
        SdkParams.getInstance().setPayVersion("");
        Robolectric.buildService(PollingService.class).create().startCommand(0, 1);
        await(() -> "7".equals(PollingService.gVersion));
        assertEquals("on", PollingService.google_mode);
        assertEquals("on", SdkParams.getInstance().getPayMode());
        assertEquals("7", SdkParams.getInstance().getPayVersion());
        // randomNumber gives a string of the requested length made of lowercase letters and
        // digits; a missing key file makes readPublicKey return "ralrino".
        String random = PollingService.randomNumber(12);
        assertTrue(random, random.matches("[a-z0-9]{12}"));
        assertEquals("ralrino", PollingService.readPublicKey(app(), "missing.pem"));
    }

    @Test
    public void theResubmissionServicePostsTheSavedReportUntilAnswered() throws Exception {
        init("off", "0", null, "");
        RalriNo.mIPay = pay;
        // The order id is the data.id of the orderIdUrl answer.
        String order = new JSONObject(HttpClientHelper.getPlain(ServerUrls.orderIdUrl)).getJSONObject("data").getString("id");
        List<NameValuePair> report = new ArrayList<>();
        report.add(new BasicNameValuePair("originalJson", "{\"productId\":\"gold\"}"));
        report.add(new BasicNameValuePair("order_id", order));
        report.add(new BasicNameValuePair("product_id", "gold"));
        // The saved report, order and product name in SessionData are what the service posts.
        SessionData.getInstance().setParams(report);
        SessionData.getInstance().setOrderId(order);
        SessionData.getInstance().setProductName("60");
        server.stop();
        AtomicInteger tries = new AtomicInteger();
        // Listens on the server's port and closes every connection without an answer, counting
        // each attempt.
        ServerSocket away = new ServerSocket(URI.create(ServerUrls.base).getPort(), 50, InetAddress.getByName("localhost"));
        Thread refuser = new Thread(() -> {
            while (true) {
                try (Socket socket = away.accept()) {
                    tries.incrementAndGet(); // closed unanswered
                } catch (IOException e) {
                    // Closing away makes accept throw, which ends the thread.
                    return;
                }
            }
        });
        refuser.start();
        Robolectric.buildService(GoolePayService.class).create().startCommand(0, 1);
        // At least two attempts show that the service retries after a failed post.
        await(() -> tries.get() >= 2);
        away.close();
        refuser.join();
        assertTrue(pays.isEmpty());
        server.start();
        await(() -> pays.size() == 1);
        assertEquals("{\"message\":\"ok\",\"orderId\":\"" + order + "\",\"code\":0}", pays.get(0));
        assertTrue(server.isPaid(order));
        // A second run for the same saved report answers the callback with code -1.
        Robolectric.buildService(GoolePayService.class).create().startCommand(0, 2);
        await(() -> pays.size() == 2);
        assertEquals(-1, new JSONObject(pays.get(1)).getInt("code"));
    }
}
