/*
 * Sends the game's server requests to a GameServerStub started before each test, mostly from the
 * title reached through StartTest.startToTitle. Requests go out through the UI via
 * BillingTest.tap, or directly through sendRequest and showInputDialog. runUntil advances the game
 * in 100 ms steps at most 200 times and never fails on a timeout, so each test asserts its own
 * outcome. stop resets the static fields these tests change, because they outlive a single test.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.os.Looper;
import android.widget.EditText;

import com.melnetix.nakedking1googleF.stub.GameServerStub;

import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/** The game's requests against the server stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ServerTest {
    GameServerStub server;
    ActivityController<MyGame> controller;
    MyGame game;

    @Before
    public void startServer() throws Exception {
        server = GameServerStub.start();
    }

    @After
    public void stop() {
        // fps is set back to 1 because the splash test leaves it at the server's multiplier of 3.
        MMain.stageReached = 0;
        MMain.userName = null;
        MMain.eventMessage = null;
        MMain.fps = 1;
        GameData.digestBuffer[0] = 0;
        // controller stays null when a test ends before building an activity, so it is checked
        // first.
        if (controller != null) controller.pause().stop().destroy();
        server.stop();
    }

    void toTitle() throws Exception {
        controller = StartTest.startToTitle(server);
        game = controller.get();
        runUntil(() -> !GameView.awaitingReply);
        // popupOpen is cleared after the splash's last reply, so a later popup wait cannot be met
        // by a popup left over from the splash.
        GameView.popupOpen = false;
    }

    /** Runs the game until the condition holds (or 20 s pass). */
    void runUntil(BooleanSupplier done) throws Exception {
        for (int i = 0; i < 200 && !done.getAsBoolean(); i++) {
            LauncherMain.run(game, 100);
        }
        LauncherMain.settle(game);
    }

    /** Types text into the game's input dialog and confirms it. */
    static void enter(String text) {
        // Unlike MenuScreenTest's enter, this does not wait for a dialog, so it must come right
        // after a call that opened one. Idling the main looper lets the button's handlers run
        // before the test continues.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void theSplashsFourRequestsComplete() throws Exception {
        // The multiplier and message set here are expected to come back through the splash's
        // requests as MMain.fps and MMain.eventMessage.
        server.multiplier = 3;
        server.message = "Welcome back, king!";
        System.setProperty("game.serverUrl", server.baseUrl());
        controller = Robolectric.buildActivity(MyGame.class).setup();
        game = controller.get();
        runUntil(() -> game.splash.showingEvent);
        BillingTest.tap(game.splash, 54, 0, 0);
        runUntil(() -> LauncherMain.contentView(game) instanceof MenuScreen);
        assertTrue(LauncherMain.contentView(game) instanceof MenuScreen);
        assertEquals(3, MMain.fps);
        assertEquals("Welcome back, king!", MMain.eventMessage);
    }

    @Test
    public void theRankingRegistersATypedNameAndListsIt() throws Exception {
        toTitle();
        game.startScreen(1);
        GameScene scene = game.gameScene;
        runUntil(() -> LauncherMain.contentView(game) == scene && scene.screenMode == 1);
        MMain.stageReached = 40;
        MMain.userName = null;
        GameView.popupOpen = false;
        // The dialog state is set directly, so the scene's taps act on popup type 0 with no name
        // registered yet.
        scene.inDialog = true;
        scene.popupType = 0;
        BillingTest.tap(scene, 41, 0, 230);
        BillingTest.tap(scene, 41, 0, 230);
        BillingTest.tap(scene, 52, 0, 0);
        enter("Kim");
        runUntil(() -> GameView.popupOpen && GameView.popupIndex == 28);
        BillingTest.tap(scene, 52, 0, 0);
        runUntil(() -> scene.rankCount > 0);
        assertEquals("Kim", MMain.userName);
        // rankLines index 1 holds the registered name once rankCount is above 0.
        assertEquals("Kim", scene.rankLines.get(1));
    }

    @Test
    public void aBackupUploadsAndLoadsBackByUserNumber() throws Exception {
        toTitle();
        MMain.stageReached = 20;
        MMain.touchX = 7;
        // Request 12 uploads stageReached 20 and touchX 7. Request 13 with num=userId loads them
        // back into loadState[0] and loadState[1].
        game.sendRequest((byte) 12, null, null, null);
        runUntil(() -> !GameView.awaitingReply);
        game.sendRequest((byte) 13, "num=" + MMain.userId, null, null);
        runUntil(() -> !GameView.awaitingReply);
        assertEquals(20, game.menuScene.loadState[0]);
        assertEquals(7, game.menuScene.loadState[1]);
    }

    @Test
    public void aStoredTransferCodeIsRestored() throws Exception {
        // The stored state is 21 ints, and the whole array must come back unchanged in loadState.
        int[] state = new int[21];
        state[0] = 3;
        state[1] = 4;
        server.addCode("GIFT-7", state);
        toTitle();
        game.showInputDialog("code", (byte) 1);
        enter("GIFT-7");
        runUntil(() -> !GameView.awaitingReply);
        assertArrayEquals(state, game.menuScene.loadState);
    }

    @Test
    public void aStoredPostIsListedAndReceived() throws Exception {
        toTitle();
        server.addPost(MMain.userId, 7, 4, 500, 0);
        int gold = MMain.offsets[4];
        // Opening the gift box must list the single post, and receiving it must add its 500 gold
        // to offsets[4].
        BillingTest.tap(game.menuScene, 9, 240, 0);
        runUntil(() -> !GameView.awaitingReply);
        assertEquals(1, game.menuScene.postCount);
        BillingTest.tap(game.menuScene, 59, 0, 0);
        runUntil(() -> !GameView.awaitingReply);
        assertTrue(game.menuScene.postItems[0].received);
        assertEquals(gold + 500, MMain.offsets[4]);
    }

    @Test
    public void aStoredCouponIsCounted() throws Exception {
        server.addCoupon("SPRING");
        toTitle();
        // The count is read after toTitle, so only the coupon typed here is counted.
        int count = GameData.digestBuffer[0];
        game.showInputDialog("coupon", (byte) 2);
        enter("SPRING");
        runUntil(() -> !GameView.awaitingReply);
        assertEquals(count + 1, GameData.digestBuffer[0]);
    }

    @Test
    public void withNoServerTheScenesTimeOut() throws Exception {
        // With the server stopped before the splash, the title must still be reached. Request 10
        // must then time out with popup 19.
        server.stop();
        toTitle();
        assertTrue(LauncherMain.contentView(game) instanceof MenuScreen);
        game.sendRequest((byte) 10, "id=" + MMain.userId, null, null);
        runUntil(() -> !GameView.awaitingReply);
        assertFalse(GameView.awaitingReply);
        assertEquals(19, GameView.popupIndex);
        // A new server is started so that server.stop in stop has a running server to stop.
        server = GameServerStub.start();
    }
}
