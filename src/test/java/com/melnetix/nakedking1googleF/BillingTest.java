/*
 * Drives the shop and the castle's premium key by real taps from the title, and checks what a
 * purchase does to the gold slot MMain.offsets[4] and to MMain.premiumUnlocked. Each test starts a
 * GameServerStub, reaches the title through StartTest and steps the app with LauncherMain.run
 * until the wanted screen state holds. tap turns a rectTable entry into touches on the view.
 * BillingClient.payNextPurchase is called just before the purchase that should be paid, so the
 * test that never calls it sees the purchase refused.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.os.SystemClock;
import android.view.MotionEvent;

import com.android.billingclient.api.BillingClient;
import com.melnetix.nakedking1googleF.stub.GameServerStub;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Purchases from the shop through the billing stand-in. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class BillingTest {
    GameServerStub server;
    ActivityController<MyGame> controller;
    MyGame game;

    @Before
    public void start() throws Exception {
        // premiumUnlocked is static and outlives a test, so it is cleared both before and after
        // each test.
        MMain.premiumUnlocked = false;
        server = GameServerStub.start();
        controller = StartTest.startToTitle(server);
        game = controller.get();
        // Each test starts with no popup recorded as open.
        GameView.popupOpen = false;
    }

    @After
    public void stop() {
        MMain.premiumUnlocked = false;
        controller.pause().stop().destroy();
        server.stop();
    }

    /** A tap on the centre of ResourceTable.rectTable[rect], shifted by (dx, dy) design pixels. */
    static void tap(GameView scene, int rect, int dx, int dy) {
        int[] r = ResourceTable.rectTable[rect];
        // Design coordinates are scaled to display pixels, so a design point (100, 50) becomes
        // (150, 75) when displayHeight is 1.5 times screenHeight.
        float scale = (float) MMain.displayHeight / MMain.screenHeight;
        // The halves use integer division, so a rect 81 wide is hit at r[0]+40 plus the shift.
        float x = (GameView.gridX + r[0] + r[2] / 2 + dx) * scale;
        float y = (GameView.gridY + r[1] + r[3] / 2 + dy) * scale;
        long t = SystemClock.uptimeMillis();
        scene.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Down and up come at the same point and time, so the view sees one whole tap.
        scene.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, x, y, 0));
    }

    /** From the title to the lobby (game mode 1), as popup 11's confirm does. */
    GameScene openLobby() throws Exception {
        game.startScreen(1);
        GameScene lobby = game.gameScene;
        // Runs at most 100 steps of LauncherMain.run and stops early once the lobby is the content
        // view and in screen mode 1.
        for (int i = 0; i < 100 && !(LauncherMain.contentView(game) == lobby && lobby.screenMode == 1); i++) {
            LauncherMain.run(game, 100);
        }
        LauncherMain.settle(game);
        return lobby;
    }

    /** From the title to the shop's coin packs: the lobby, its shop button (18), the coin tab (82). */
    GameScene openCoinPacks() throws Exception {
        GameScene shop = openLobby();
        tap(shop, 18, 0, 0);
        // The shop counts as open once it shows menu page 2 and menuState is -1, or after 50
        // steps.
        for (int i = 0; i < 50 && !(shop.menuPage == 2 && shop.menuState == -1); i++) {
            LauncherMain.run(game, 100);
        }
        LauncherMain.settle(game);
        tap(shop, 82, 0, 0);
        assertEquals(2, shop.menuPage);
        assertEquals(1, shop.cardPage);
        return shop;
    }

    /** Taps coin pack `pack` and its confirm; returns the amount the shop's text offered. */
    static int buyPack(GameScene shop, int pack) {
        // Packs sit 210 design pixels apart, starting from rect 81, so pack 2 is tapped 420 pixels
        // to the right.
        tap(shop, 81, pack * 210, 0);
        assertTrue(shop.showCredits);
        // The offered amount is the text up to the first non-digit, so text such as "500 coins"
        // gives 500. If the text began with a non-digit, the first piece would be empty and
        // parseInt would throw.
        int amount = Integer.parseInt(new String(shop.creditChars).split("\\D")[0]);
        tap(shop, 52, 0, 0);
        return amount;
    }

    @Test
    public void theStandInRefusesTheShopsPurchases() throws Exception {
        GameScene shop = openCoinPacks();
        int coins = MMain.offsets[4];
        buyPack(shop, 1);
        // Rect 84 is tapped after the refused purchase, and the gold and the unlock must both stay
        // as they were.
        tap(shop, 84, 0, 0);
        assertEquals(coins, MMain.offsets[4]);
        assertFalse(MMain.premiumUnlocked);
    }

    @Test
    public void aPaidPackGrantsItsCoinsOnceAndSavesThem() throws Exception {
        GameScene shop = openCoinPacks();
        int coins = MMain.offsets[4];
        BillingClient.payNextPurchase();
        int amount = buyPack(shop, 2);
        assertEquals(coins + amount, MMain.offsets[4]);
        // Buying the same pack again without payNextPurchase must add nothing.
        buyPack(shop, 2);
        assertEquals(coins + amount, MMain.offsets[4]);
        // Zeroing the slot and then reloading shows that the granted gold was read back from the
        // saved data.
        MMain.offsets[4] = 0;
        GameView.loadGameData();
        assertEquals(coins + amount, MMain.offsets[4]);
    }

    @Test
    public void thePremiumUnlockOpensTheFourthKey() throws Exception {
        GameScene castle = openLobby();
        // Sets up popup 5 directly with three keys, 1000 coins and 5000 in bag slot 4, so the taps
        // below reach the fourth-key choice.
        castle.inDialog = true;
        castle.popupType = 5;
        castle.bonusMode = 0;
        castle.keys = 3;
        castle.coins = 1000;
        castle.bagCounts[4] = 5000;
        GameView.popupOpen = false;
        tap(castle, 46, 0, 0);
        assertEquals(0, castle.bonusMode);
        // Without the unlock, rect 46 leaves bonusMode at 0 and opens popup 36. Rect 52 confirms
        // that popup, and while nothing has been paid it unlocks nothing.
        assertEquals(36, GameView.popupIndex);
        tap(castle, 52, 0, 0);
        assertFalse(MMain.premiumUnlocked);
        tap(castle, 46, 0, 0);
        // This time the confirm is paid, so premiumUnlocked is set, and then rect 46 moves
        // bonusMode to 1.
        BillingClient.payNextPurchase();
        tap(castle, 52, 0, 0);
        assertTrue(MMain.premiumUnlocked);
        tap(castle, 46, 0, 0);
        assertEquals(1, castle.bonusMode);
    }
}
