/*
 * Drives the title screen through simulated touches on a 1280x720 landscape screen, with a local
 * GameServerStub answering the game's network requests. startToTitle clears the static game state,
 * points the game.serverUrl property at the server, builds MyGame, repeats what the splash loads
 * and requests the menu scene, then waits until the menu has drawn more than 20 frames. The
 * helpers build on one another: tap feeds one touch and runs 100 ms, waitFor polls a condition,
 * page and popup wait for menu or popup state, row opens the panel and acts on a main row, and
 * enter fills the latest text dialog.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertEquals;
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

/** The title screen's jobs, each driven by taps on the title (1280x720 screen pixels). */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class MenuScreenTest {
    /**
     * A new server is started for every test and stopped in stop after the activity is destroyed.
     */
    GameServerStub server;
    ActivityController<MyGame> controller;
    /**
     * game and menu are taken from controller in startToTitle; menu is the object that contentView
     * is compared against when a test waits for the title.
     */
    MyGame game;
    MenuScreen menu;

    /**
     * This is the condition polled by waitFor. Unlike BooleanSupplier it may throw, so a check can
     * call tap itself, as the prologue test does to advance the story on each poll.
     */
    interface Check {
        boolean done() throws Exception;
    }

    /**
     * Every reset and the server property come before buildActivity, so no step of the activity's
     * setup sees values left by the previous test.
     */
    @Before
    public void startToTitle() throws Exception {
        // statics outlive a test here, unlike on a fresh install
        GameView.popupOpen = false;
        GameView.awaitingReply = false;
        MMain.stageReached = 0;
        MMain.eventMessage = null;
        MMain.premiumUnlocked = false;
        // digestBuffer[0] is the coupon count that couponsCountAndTheThirdPaysGold expects to
        // reach 2, so it has to start at 0.
        GameData.digestBuffer[0] = 0;
        server = GameServerStub.start();
        System.setProperty("game.serverUrl", server.baseUrl());
        controller = Robolectric.buildActivity(MyGame.class).setup();
        game = controller.get();
        menu = game.menuScene;
        // what the splash loads (StartTest runs the real splash), then its exit to the title
        game.splash.loadResources();
        GameView.audio.loadAll();
        // The posts and backups tests below key their server data by this userId.
        MMain.userId = GameView.getUserId();
        // This is the same call that titleImagesComeBackAfterAGame uses as the game's exit to the
        // title.
        MMain.requestScene(menu, -1);
        // Waiting past frame 20 lets the title draw for a while before the first tap; waitFor
        // fails the test if this takes more than 30 s.
        waitFor(() -> LauncherMain.contentView(game) == menu && menu.frameCounter > 20);
    }

    @After
    public void stop() {
        // The activity goes through its whole lifecycle to destroy before the server stops, so the
        // next test starts from a new activity and a new server.
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Each tap is followed by 100 ms of game time, which is enough for most taps here; steps that
     * need longer go through waitFor.
     */
    void tap(int x, int y) throws Exception {
        LauncherMain.tap(game, x, y);
        LauncherMain.run(game, 100);
    }

    /**
     * Runs the game in 50 ms steps until check holds or 30 s of wall clock pass. It then asserts
     * check once more, so a timeout fails here and settle runs only after a success.
     */
    void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.done() && System.currentTimeMillis() < end) {
            LauncherMain.run(game, 50);
        }
        assertTrue(check.done());
        LauncherMain.settle(game);
    }

    /** Waits until the panel shows page state, fully open. */
    void page(int state) throws Exception {
        waitFor(() -> menu.screenState == 1 && menu.menuState == state && menu.transition == -1);
    }

    /** Opens the panel and acts on main row i (a first tap selects it, a second acts). */
    void row(int i) throws Exception {
        tap(640, 360);
        page(0);
        // Row i sits at y = 220 + 100*i, so row 0 is at 220 and row 3 is at 520. If
        // rowHighlighted[i] is already set, the selecting tap is skipped, so exactly one acting
        // tap lands either way.
        if (!menu.rowHighlighted[i]) {
            tap(640, 220 + 100 * i);
        }
        tap(640, 220 + 100 * i);
    }

    /**
     * popupOpen is cleared in startToTitle, so a popup left open by an earlier test cannot satisfy
     * this wait.
     */
    void popup(int type) throws Exception {
        waitFor(() -> GameView.popupOpen && GameView.popupIndex == type);
    }

    /**
     * Waits for a showing AlertDialog, writes text into its EditText and presses the positive
     * button. The dialog is dismissed afterwards so that a following enter call waits until the
     * game opens a new one.
     */
    void enter(String text) throws Exception {
        waitFor(() -> ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing());
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        dialog.dismiss();
    }

    @Test
    public void soundToggleIsSaved() throws Exception {
        // The in-memory flag is restored before loadSettings, so the assertion can pass only if
        // the tap at (1120, 60) wrote the toggled value to storage.
        boolean before = MMain.sfxOn;
        tap(1120, 60);
        MMain.sfxOn = before;
        GameView.loadSettings();
        assertEquals(!before, MMain.sfxOn);
    }

    @Test
    public void musicToggleIsSaved() throws Exception {
        // This follows the same pattern for the music flag: the music tap is at (1230, 60), and
        // the flag is restored before it is reloaded.
        boolean before = MMain.musicOff;
        tap(1230, 60);
        MMain.musicOff = before;
        GameView.loadSettings();
        assertEquals(!before, MMain.musicOff);
    }

    @Test
    public void newGameRunsThePrologueIntoTheFirstStage() throws Exception {
        row(0);
        page(1);
        tap(640, 265);                      // story
        page(2);
        tap(640, 465);                      // difficulty 2: select, then choose
        tap(640, 465);
        waitFor(() -> menu.screenState == 2);
        assertEquals(2, MMain.kingMode);
        // The tap runs inside the check, so the prologue is advanced once per poll until a
        // GameScene becomes the content view.
        waitFor(() -> {
            tap(640, 360);
            return LauncherMain.contentView(game) instanceof GameScene;
        });
    }

    @Test
    public void prologueBarsCoverTheWholeWidth() throws Exception {
        row(0);
        page(1);
        tap(640, 265);
        page(2);
        tap(640, 365);
        waitFor(() -> menu.screenState == 2);
        // The pixel is read at (1270, 10), 10 px from the right edge, in a frame rendered after
        // the prologue starts.
        assertEquals(android.graphics.Color.BLACK, LauncherMain.draw(game).getPixel(1270, 10));
    }

    @Test
    public void titleImagesComeBackAfterAGame() throws Exception {
        // A nonzero stageReached makes continue enter the game. At 0 it shows popup 10, as
        // continueOnAFreshGameSaysNothingToContinue shows.
        MMain.stageReached = 5;
        row(1);
        waitFor(() -> LauncherMain.contentView(game) instanceof GameScene);
        MMain.requestScene(menu, -1);       // the game's exit to the title
        waitFor(() -> LauncherMain.contentView(game) == menu && menu.screenState == 0);
        // The first title bitmap must exist and not be recycled once the menu is back at
        // screenState 0.
        assertTrue(menu.titleBitmaps[0] != null && !menu.titleBitmaps[0].isRecycled());
    }

    @Test
    public void lockedModeShowsItsPopup() throws Exception {
        row(0);
        page(1);
        // With stageReached still 0 from startToTitle, the row at y 365 on page 1 opens popup 0
        // instead of a page.
        tap(640, 365);
        popup(0);
    }

    @Test
    public void newGameOverASaveAsksAndResets() throws Exception {
        MMain.stageReached = 30;
        // The stored stageReached of 30 is what must be reset: after popup 1 is confirmed at (480,
        // 470), loadGameData must read 0 back.
        GameView.writeGameData(true);
        row(0);
        page(1);
        tap(640, 265);
        popup(1);
        tap(480, 470);
        page(2);
        GameView.loadGameData();
        assertEquals(0, MMain.stageReached);
    }

    @Test
    public void continueOnAFreshGameSaysNothingToContinue() throws Exception {
        row(1);
        popup(10);
    }

    @Test
    public void continueGoesBackIntoTheGame() throws Exception {
        MMain.stageReached = 5;
        row(1);
        waitFor(() -> LauncherMain.contentView(game) instanceof GameScene);
    }

    @Test
    public void dungeonContinueAsksForThePremiumPurchase() throws Exception {
        // At stageReached 120, continue takes the dungeon branch. Without premiumUnlocked it opens
        // popup 36; with premiumUnlocked it opens popup 17, as the next test shows.
        MMain.stageReached = 120;
        row(1);
        popup(36);
        tap(480, 470);
        assertEquals(5, game.purchaseIndex);
        assertTrue(LauncherMain.contentView(game) == menu);   // the stand-in answers unpaid
    }

    @Test
    public void dungeonContinueWithThePremiumEntersTheDungeon() throws Exception {
        MMain.stageReached = 120;
        MMain.premiumUnlocked = true;
        row(1);
        popup(17);
        tap(640, 560);
        waitFor(() -> LauncherMain.contentView(game) instanceof GameScene);
        // Both dungeon paths must enter a GameScene with cityType 2.
        assertEquals(2, game.gameScene.cityType);
    }

    @Test
    public void dungeonModeResetsItsProgressAfterConfirm() throws Exception {
        MMain.stageReached = 120;
        // dungeonFloor starts at 7, so the assertion of 0 below shows that confirming popup 14
        // cleared it.
        MMain.dungeonFloor = 7;
        row(0);
        page(1);
        tap(640, 465);
        popup(14);
        tap(480, 470);
        waitFor(() -> LauncherMain.contentView(game) instanceof GameScene);
        assertEquals(0, MMain.dungeonFloor);
        assertEquals(2, game.gameScene.cityType);
    }

    @Test
    public void helpShowsBothTabsAndSteps() throws Exception {
        row(2);
        page(3);
        // The first centre tap on page 3 moves avatarIndex to 1. After the tap at (730, 200),
        // helpTab is 1 and the same centre tap has moved descIndex to 1.
        tap(640, 400);
        assertEquals(1, menu.avatarIndex);
        tap(730, 200);
        tap(640, 400);
        assertEquals(1, menu.helpTab);
        assertEquals(1, menu.descIndex);
    }

    @Test
    public void backupIsLoadedByUserNumber() throws Exception {
        MMain.stageReached = 30;
        // The upload stores stageReached 30. Setting it back to 0 afterwards means the final 30
        // can only have come from the server.
        game.sendRequest((byte) 12, new String[] {null, null, null});   // the title's backup upload
        waitFor(() -> GameView.replyText != null);
        MMain.stageReached = 0;
        row(3);
        page(4);
        // The tap at (500, 505) asks for the backup by user number and fills loadState. The tap at
        // (640, 505) then applies it through popups 31 and 24.
        tap(500, 505);
        waitFor(() -> menu.loadState != null);
        tap(640, 505);
        popup(31);
        tap(480, 470);
        popup(24);
        assertEquals(30, MMain.stageReached);
    }

    @Test
    public void transferCodeIsApplied() throws Exception {
        // The 21 ints after the code make one stored state, with 40 first. That first value is the
        // stageReached expected at the end.
        server.addCode("CODE1", 40, 2, 1, 2, 0, 0, 0, 0, 0, 0, 0, 3, 4, 0, 0, 0, 0, 0, 0, 0, 0);
        row(3);
        page(4);
        tap(820, 505);
        enter("CODE1");
        waitFor(() -> menu.loadState != null);
        tap(640, 505);
        popup(23);
        tap(480, 470);
        popup(24);
        assertEquals(40, MMain.stageReached);
    }

    @Test
    public void dataPageTopButtonChangesScene() throws Exception {
        row(3);
        page(4);
        // On page 4, the button at (530, 255) opens popup 21, and confirming it switches to a
        // GameScene.
        tap(530, 255);
        popup(21);
        tap(480, 470);
        waitFor(() -> LauncherMain.contentView(game) instanceof GameScene);
    }

    @Test
    public void couponsCountAndTheThirdPaysGold() throws Exception {
        MMain.eventMessage = "a message with a coupon";   // the splash keeps the server's message
        for (String code : new String[] {"A", "B", "C"}) {
            server.addCoupon(code);
        }
        // offsets[4] is the gold total that the coupon and post rewards are added to.
        int gold = MMain.offsets[4];
        // Coupons A and B each raise digestBuffer[0] and answer with popup 34. Coupon C answers
        // with popup 33 and adds 3000 gold, which brings the count to 3.
        for (String code : new String[] {"A", "B"}) {
            // The tap at (980, 670) and the confirm at (480, 470) lead to the text dialog. Both
            // coupon tests set eventMessage before using them.
            tap(980, 670);
            tap(480, 470);
            enter(code);
            popup(34);
            tap(640, 560);
        }
        assertEquals(2, GameData.digestBuffer[0]);
        tap(980, 670);
        tap(480, 470);
        enter("C");
        popup(33);
        tap(640, 560);
        assertEquals(gold + 3000, MMain.offsets[4]);
    }

    @Test
    public void badCouponIsRefused() throws Exception {
        MMain.eventMessage = "a message with a coupon";
        tap(980, 670);
        tap(480, 470);
        enter("NOPE");
        popup(35);
    }

    @Test
    public void giftBoxListsAndReceivesAPost() throws Exception {
        // The 500 in this post is the gold amount that the final assertion expects to be added
        // when the post is received.
        server.addPost(MMain.userId, 7, 4, 500, 0);
        int gold = MMain.offsets[4];
        tap(1220, 670);
        waitFor(() -> menu.menuState == 6 && menu.postItems != null);
        tap(920, 275);
        waitFor(() -> menu.postItems[0].received);
        assertEquals(gold + 500, MMain.offsets[4]);
    }

    @Test
    public void aGiftBoxListedEmptyAfterAPostTakesATap() throws Exception {
        server.addPost(MMain.userId, 7, 4, 500, 0);
        tap(1220, 670);
        waitFor(() -> menu.menuState == 6 && menu.postItems != null);
        // A reply to request 10 with an empty getpost list is injected by hand, and the test waits
        // until the game has consumed it. The tap on the first post's spot must then leave the
        // gift box (menuState 6) open.
        GameView.requestCode = 10;             // the list's next reply, with no post
        GameView.replyText = "{\"getpost\":[]}";
        GameView.awaitingReply = true;
        waitFor(() -> !GameView.awaitingReply);
        tap(920, 275);
        assertEquals(6, menu.menuState);
    }

    @Test
    public void communityLinkOpensItsPage() throws Exception {
        tap(1100, 670);
        // The tap at (1100, 670) opens popup 12, and confirming it must start an activity with an
        // ACTION_VIEW intent.
        popup(12);
        tap(480, 470);
        Intent intent = shadowOf(game).getNextStartedActivity();
        assertNotNull(intent);
        assertEquals(Intent.ACTION_VIEW, intent.getAction());
    }

    @Test
    @SuppressWarnings("removal")
    public void backThenConfirmQuits() throws Exception {
        tap(640, 360);
        page(0);
        // The back key is pressed while the panel is open, which opens the quit popup 2.
        game.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        popup(2);
        // A SecurityManager that throws from checkExit keeps the test JVM alive when the quit
        // calls System.exit. Its empty checkPermission lets every other check pass, and the
        // previous manager is restored in finally.
        SecurityManager before = System.getSecurityManager();
        System.setSecurityManager(new SecurityManager() {
            @Override public void checkExit(int status) { throw new SecurityException("exit"); }
            @Override public void checkPermission(java.security.Permission p) { }
        });
        try {
            tap(480, 470);
        } catch (SecurityException expected) {
            // System.exit(0) follows finish()
        } finally {
            System.setSecurityManager(before);
        }
        assertTrue(game.isFinishing());
    }
}
