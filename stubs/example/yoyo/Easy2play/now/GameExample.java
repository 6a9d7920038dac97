/*
 * EXAMPLE, not a test: the game under Robolectric against the stand-in server, with Unity's part
 * played the way the game's scripts play it through its activity, and the login and pay pages'
 * script played through their "Morefun" bridge. It prints each callback the game receives and each
 * message UnityPlayer is sent, then ends. Run it with: mvn test -Dtest=GameExample
 */
package yoyo.Easy2play.now;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.garlelio.yoyo.fbinvite.MyActivity;
import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.view.PayActivity;
import com.ralrino.threepart.BillingBridgeActivity;

import org.junit.Test;

public class GameExample extends GameTest {

    @Test
    public void play() throws Exception {
        System.out.println("== Init, registration and sign-in (web pay mode)");
        init("off", "0", "Welcome to the stand-in server", "");
        register("player");
        RalriNo.Logout(game, logout);
        await(() -> logouts.size() == 1);
        page(loginScreen(), "onLogin", "player", "secret");
        await(() -> logins.size() == 2);

        System.out.println("== Ad statistics");
        RalriNo.parameterAdStatistic(game, "fb-player", msg -> said("onAdSParam", msg));

        System.out.println("== Pay in web mode: the pay page closed");
        RalriNo.startPay(game, "gold", "0.99", "60", "hero=1", pay);
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        PayActivity payPage = open(PayActivity.class);
        loadPage(payPage);
        page(payPage, "onClose", "close");
        await(() -> pays.size() == 1);

        System.out.println("== Logout, and the server restarted in store pay mode");
        RalriNo.Logout(game, logout);
        await(() -> logouts.size() == 2);
        init("on", "0", null, "");
        register("player");
        Thread.sleep(3000); // startPay refuses a second payment within 3 s

        System.out.println("== Pay in store mode: Google Play answers unpaid");
        RalriNo.startPay(game, "gold", "0.99", "60", "hero=1", pay);
        await(() -> shadowOf(app()).peekNextStartedActivity() != null);
        BillingBridgeActivity billing = open(BillingBridgeActivity.class);
        await(billing::isFinishing);
        System.out.println("billing screen ended, nothing charged");

        System.out.println("== Logout");
        RalriNo.Logout(game, logout);
        await(() -> logouts.size() == 3);

        System.out.println("== Friend invite");
        friendsFromUnity();
        game.startActivity(new Intent(game, MyActivity.class));
        MyActivity invite = open(MyActivity.class);
        invite.findViewById(R.id.cancle_selest).performClick(); // none
        invite.findViewById(R.id.cancle_selest).performClick(); // all
        invite.findViewById(R.id.send_invite).performClick();
        await(() -> server.invites.size() == 1);
        System.out.println("invite record on the game server: " + server.invites.get(0));
    }
}
