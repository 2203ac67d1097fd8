package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.view.KeyEvent;
import android.widget.EditText;

import com.melnetix.nakedking1googleF.stub.GameServerStub;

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

/** The title screen's jobs (issue 11), each driven by taps from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuScreenTest {
    GameServerStub server;
    ActivityController<MyGame> controller;
    MyGame game;
    MenuScreen menu;

    @Before
    public void startToTitle() throws Exception {
        GameView.inputPending = false;
        GameView.saveDirty = false;
        server = GameServerStub.start();
        server.message = "a message with a coupon";
        System.setProperty("game.serverUrl", server.baseUrl());
        controller = Robolectric.buildActivity(MyGame.class).setup();
        game = controller.get();
        menu = game.menuScene;
        // the splash shows the server's message until its button is tapped
        waitFor(() -> {
            if (game.splash.showingInfo) LauncherMain.tap(game, 640, 560);
            return LauncherMain.contentView(game) instanceof MenuScreen;
        });
        waitFor(() -> menu.frameCounter > 20);   // the title takes taps after 20 updates
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
        server.stop();
    }

    void tap(int x, int y) throws Exception {
        LauncherMain.tap(game, x, y);
        LauncherMain.run(game, 600);
    }

    interface Check {
        boolean done() throws Exception;
    }

    void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.done() && System.currentTimeMillis() < end) {
            LauncherMain.run(game, 100);
        }
        assertTrue(check.done());
    }

    /** Opens the panel and acts on main row i (a first tap selects it, a second acts). */
    void row(int i) throws Exception {
        tap(640, 360);
        if (!menu.itemFlag[i]) {
            tap(640, 220 + 100 * i);
        }
        tap(640, 220 + 100 * i);
    }

    void enter(String text) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        LauncherMain.run(game, 300);
    }

    void waitForPopup(int type) throws Exception {
        waitFor(() -> GameView.inputPending && GameView.eventType == type);
    }

    @Test
    public void soundToggleIsSaved() throws Exception {
        boolean before = MMain.paused;
        tap(1120, 60);
        assertEquals(!before, MMain.paused);
        MMain.paused = before;
        GameView.loadSettings();
        assertEquals(!before, MMain.paused);
    }

    @Test
    public void musicToggleIsSaved() throws Exception {
        boolean before = MMain.debugMode;
        tap(1230, 60);
        assertEquals(!before, MMain.debugMode);
        MMain.debugMode = before;
        GameView.loadSettings();
        assertEquals(!before, MMain.debugMode);
    }

    @Test
    public void newGameRunsThePrologueIntoTheFirstStage() throws Exception {
        row(0);
        tap(640, 265);                      // story mode
        waitFor(() -> menu.menuState == 2);
        tap(640, 265 + 100);
        tap(640, 265 + 100);                // difficulty 1, chosen
        waitFor(() -> menu.screenState == 2);
        assertEquals(1, MMain.cellScale);
        long end = System.currentTimeMillis() + 60000;
        while (!(LauncherMain.contentView(game) instanceof GameScene) && System.currentTimeMillis() < end) {
            tap(640, 360);
        }
        assertTrue(LauncherMain.contentView(game) instanceof GameScene);
    }

    @Test
    public void lockedModeShowsItsPopup() throws Exception {
        row(0);
        tap(640, 365);
        waitForPopup(0);
    }

    @Test
    public void newGameOverASaveAsksAndResets() throws Exception {
        MMain.mode = 30;
        GameView.writeGameData(true);
        row(0);
        tap(640, 265);
        waitForPopup(1);
        tap(480, 470);
        waitFor(() -> menu.menuState == 2);
        GameView.loadGameData();
        assertEquals(0, MMain.mode);
    }

    @Test
    public void continueOnAFreshGameSaysNothingToContinue() throws Exception {
        row(1);
        waitForPopup(10);
    }

    @Test
    public void continueGoesBackIntoTheGame() throws Exception {
        MMain.mode = 5;
        row(1);
        waitFor(() -> LauncherMain.contentView(game) instanceof GameScene);
    }

    @Test
    public void helpShowsBothTabsAndSteps() throws Exception {
        row(2);
        waitFor(() -> menu.menuState == 3);
        tap(640, 400);
        assertEquals(1, menu.avatarIndex);
        tap(730, 200);
        assertEquals(1, menu.boardMode);
        tap(640, 400);
        assertEquals(1, menu.descIndex);
    }

    @Test
    public void backupIsLoadedByUserNumber() throws Exception {
        MMain.mode = 30;
        game.sendRequest((byte) 12, new String[] {null, null, null});
        waitFor(() -> !GameView.saveDirty);
        MMain.mode = 0;
        row(3);
        waitFor(() -> menu.menuState == 4);
        tap(500, 505);
        waitFor(() -> menu.loadState != null);
        tap(640, 505);
        waitForPopup(31);
        tap(480, 470);
        waitForPopup(24);
        assertEquals(30, MMain.mode);
    }

    @Test
    public void transferCodeIsApplied() throws Exception {
        server.addCode("CODE1", 40, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0);
        row(3);
        waitFor(() -> menu.menuState == 4);
        tap(820, 505);
        enter("CODE1");
        waitFor(() -> menu.loadState != null);
        tap(640, 505);
        waitForPopup(23);
        tap(480, 470);
        waitForPopup(24);
        assertEquals(40, MMain.mode);
    }

    @Test
    public void dataPageTopButtonChangesScene() throws Exception {
        row(3);
        waitFor(() -> menu.menuState == 4);
        tap(530, 255);
        waitForPopup(21);
        tap(480, 470);
        waitFor(() -> LauncherMain.contentView(game) instanceof GameScene);
    }

    @Test
    public void couponsCountAndTheThirdPaysGold() throws Exception {
        server.addCoupon("A");
        server.addCoupon("B");
        server.addCoupon("C");
        int gold = MMain.offsets[4];
        for (String code : new String[] {"A", "B", "C"}) {
            tap(980, 670);
            assertEquals(5, menu.menuState);
            tap(480, 470);
            enter(code);
            waitFor(() -> GameView.inputPending);
            if (!code.equals("C")) {
                waitForPopup(34);
                GameView.inputPending = false;
            }
        }
        waitForPopup(33);
        tap(640, 560);
        assertEquals(gold + 3000, MMain.offsets[4]);
    }

    @Test
    public void badCouponIsRefused() throws Exception {
        tap(980, 670);
        tap(480, 470);
        enter("NOPE");
        waitForPopup(35);
    }

    @Test
    public void giftBoxListsAndReceivesAPost() throws Exception {
        server.addPost(MMain.versionName, 7, 4, 500, 0);
        int gold = MMain.offsets[4];
        tap(1220, 670);
        waitFor(() -> menu.menuState == 6 && menu.slotBitmaps != null);
        tap(920, 275);
        waitFor(() -> menu.slotBitmaps[0].received);
        assertEquals(gold + 500, MMain.offsets[4]);
    }

    @Test
    public void communityLinkOpensItsPage() throws Exception {
        tap(1100, 670);
        waitForPopup(12);
        tap(480, 470);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }

    @Test
    @SuppressWarnings("removal")
    public void backThenConfirmQuits() throws Exception {
        tap(640, 360);
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        waitForPopup(2);
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
            @Override public void checkPermission(java.security.Permission p) { }
        });
        try {
            tap(480, 470);
        } catch (SecurityException expected) {
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(game.isFinishing());
    }

    @Test
    public void endingReturnsToTheTitle() throws Exception {
        MMain.requestScene(menu, 0);
        waitFor(() -> menu.screenState == 3);
        long end = System.currentTimeMillis() + 60000;
        while (menu.screenState == 3 && System.currentTimeMillis() < end) {
            tap(640, 360);
        }
        assertNotEquals(3, menu.screenState);
        waitForPopup(15);
    }
}
