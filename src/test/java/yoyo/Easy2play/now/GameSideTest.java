/*
 * Tests the game side as the player meets it: the launcher activity, the ad statistics answer, and
 * the friend invite grid fed by Unity's static data. inviteScreen fills UnityHelperActivity's
 * fields and starts MyActivity from the game. tap sends a real down and up pair through the grid,
 * so ItemClickListener decides what counts as a tap. Choices are checked both on the cells' check
 * boxes and in the shared map, and the invite's record is read from the server.
 */
package yoyo.Easy2play.now;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import com.facebook.FacebookSdk;
import com.facebook.internal.CallbackManagerImpl;
import com.garlelio.yoyo.UnityHelperActivity;
import com.garlelio.yoyo.fbinvite.Friend;
import com.garlelio.yoyo.fbinvite.MyActivity;
import com.ralrino.sdk.RalriNo;
import com.ralrino.sdk.data.ServerUrls;
import com.unity3d.player.UnityPlayer;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

public class GameSideTest extends GameTest {

    @Test
    public void theGameStartsAsTheLauncherWithFacebookReady() {
        // The manifest's launcher must be the Unity activity, and its onCreate must have
        // initialized the Facebook SDK.
        Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(UnityHelperActivity.class.getName(), launch.getComponent().getClassName());
        assertFalse(game.isFinishing());
        assertTrue(FacebookSdk.isInitialized());
    }

    @Test
    public void adStatisticsStartTrackingAndAnswer() throws Exception {
        List<String> answers = new ArrayList<>();
        // answers::add serves as the IAdSts callback. The answer must arrive before the call
        // returns, because get(0) follows at once.
        RalriNo.parameterAdStatistic(game, "fb-42", answers::add);
        JSONObject answer = new JSONObject(answers.get(0));
        assertEquals("fb-42", answer.getString("fbId"));
        assertEquals("ads init success", answer.getString("msg"));
        assertTrue(answer.has("appsfyerkey"));
    }

    /** Sets the friend data as Unity does and starts the invite screen from the game. */
    private MyActivity inviteScreen() {
        friendsFromUnity();
        game.startActivity(new Intent(game, MyActivity.class));
        // Robolectric records the started intent instead of launching it. The activity is
        // therefore built from that intent and made visible so the grid lays out its cells.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        return Robolectric.buildActivity(MyActivity.class, intent).setup().visible().get();
    }

    private static View cell(MyActivity screen, int position) {
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        return grid.getLayoutManager().findViewByPosition(position);
    }

    /** A finger's tap on the grid, in the middle of the cell. */
    private static void tap(MyActivity screen, int position) {
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        View cell = cell(screen, position);
        float x = cell.getLeft() + cell.getWidth() / 2f;
        float y = cell.getTop() + cell.getHeight() / 2f;
        long now = SystemClock.uptimeMillis();
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        // The up comes 50 ms after the down, short of the long press timeout, so the detector
        // reports a single tap.
        grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Runs anything the tap posted to the main thread before the test looks at the views.
        ShadowLooper.idleMainLooper();
    }

    private static boolean checked(MyActivity screen, int position) {
        return ((CheckBox) cell(screen, position).findViewById(R.id.image_select)).isChecked();
    }

    @Test
    public void theInviteGridShowsEachFriendsNameAndPicture() throws Exception {
        MyActivity screen = inviteScreen();
        for (int i = 0; i < 3; i++) {
            int position = i;
            assertEquals(UnityHelperActivity.fbNameList[i], ((TextView) cell(screen, i).findViewById(R.id.text_name)).getText());
            // Pictures load on ImageLoader's threads and are set through the main looper, so await
            // idles it until each head has a drawable.
            await(() -> ((ImageView) cell(screen, position).findViewById(R.id.head)).getDrawable() != null);
        }
    }

    @Test
    public void aTapTogglesOneFriendAndTheAllButtonTogglesAll() {
        MyActivity screen = inviteScreen();
        tap(screen, 1);
        assertTrue(checked(screen, 1));
        // The map key is the grid position, and the value is the friend's id from friendsId.
        assertEquals("id-ben", UnityHelperActivity.map.get(1));
        tap(screen, 1);
        assertFalse(checked(screen, 1));
        assertTrue(UnityHelperActivity.map.isEmpty());

        View all = screen.findViewById(R.id.cancle_selest);
        // With nothing chosen, the first press leaves nothing chosen and shows fbyq7. The second
        // press chooses all three and shows fbyq8, and a third clears the check boxes.
        all.performClick();
        assertEquals(R.mipmap.fbyq7, shadowOf(all.getBackground()).getCreatedFromResId());
        assertTrue(UnityHelperActivity.map.isEmpty());
        all.performClick();
        assertEquals(R.mipmap.fbyq8, shadowOf(all.getBackground()).getCreatedFromResId());
        assertEquals(3, UnityHelperActivity.map.size());
        assertTrue(checked(screen, 0) && checked(screen, 1) && checked(screen, 2));
        all.performClick();
        assertFalse(checked(screen, 0) || checked(screen, 1) || checked(screen, 2));
    }

    @Test
    public void aScrolledGridShowsEachFriendsOwnChoice() {
        friendsFromUnity();
        // Forty friends make the grid longer than the screen, so cells are reused as it scrolls.
        UnityHelperActivity.fbNameList = new String[40];
        UnityHelperActivity.urlPicture = new String[40];
        UnityHelperActivity.friendsId.clear();
        for (int i = 0; i < 40; i++) {
            UnityHelperActivity.fbNameList[i] = "Friend " + i;
            UnityHelperActivity.urlPicture[i] = ServerUrls.base + "picture/" + i + ".png";
            UnityHelperActivity.friendsId.add("id-" + i);
        }
        MyActivity screen = Robolectric.buildActivity(MyActivity.class).setup().visible().get();
        tap(screen, 0);
        RecyclerView grid = screen.findViewById(R.id.recycler_view);
        // Scrolling far down brings reused cells onto the screen, and none of them may carry
        // friend 0's check.
        grid.scrollBy(0, 100000);
        for (int i = 0; i < grid.getChildCount(); i++) {
            assertFalse(((CheckBox) grid.getChildAt(i).findViewById(R.id.image_select)).isChecked());
        }
        grid.scrollBy(0, -100000);
        assertTrue(checked(screen, 0));
        assertFalse(checked(screen, 1));
    }

    @Test
    public void sendingWithNobodyChosenAsksForAChoice() throws Exception {
        MyActivity screen = inviteScreen();
        // The button refuses an empty choice with a toast and keeps the screen open.
        screen.findViewById(R.id.send_invite).performClick();
        assertEquals("Please select friends first", ShadowToast.getTextOfLatestToast());
        assertFalse(screen.isFinishing());
        // sendInvite itself does not check the choice: it closes the screen and records an invite
        // with an empty id list.
        screen.sendInvite(); // the invite itself, with no one to invite
        assertTrue(screen.isFinishing());
        await(() -> server.invites.size() == 1);
        assertEquals("", server.invites.get(0).get("tFriend_Id"));
    }

    @Test
    public void sendingInvitesRecordsTheInviteTellsUnityAndCloses() throws Exception {
        MyActivity screen = inviteScreen();
        tap(screen, 0);
        tap(screen, 2);
        int before = UnityPlayer.sentMessages.size();
        screen.findViewById(R.id.send_invite).performClick();
        // The first message sent to Unity after the press goes to GlobalGenerator's
        // FBInviteBackInfo with "0".
        assertArrayEquals(new String[] {"GlobalGenerator", "FBInviteBackInfo", "0"}, UnityPlayer.sentMessages.get(before));
        assertTrue(screen.isFinishing());
        await(() -> server.invites.size() == 1);
        Map<String, String> record = server.invites.get(0);
        // Positions 0 and 2 give id-ann,id-cy.
        assertEquals("id-ann,id-cy", record.get("tFriend_Id"));
        assertEquals("s1", record.get("service_Id"));
        assertEquals("u1", record.get("uuId"));
        assertEquals("tok", record.get("token"));
        assertEquals("fb-me", record.get("facebookId"));
        // Only the request id's presence is checked, because its value cannot be foreseen.
        assertNotNull(record.get("requset_Id"));
    }

    @Test
    public void activityResultsReachTheCallbackManager() {
        MyActivity screen = inviteScreen();
        List<Integer> results = new ArrayList<>();
        ((CallbackManagerImpl) Friend.getInstance().getCm()).registerCallback(1234, (resultCode, data) -> results.add(resultCode));
        // MyActivity must forward onActivityResult to Friend's CallbackManager, which hands result
        // code 7 to the callback registered for 1234.
        shadowOf(screen).callOnActivityResult(1234, 7, new Intent());
        assertEquals(Arrays.asList(7), results);
    }
}
