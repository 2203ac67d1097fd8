/*
 * Robolectric test of startup on a landscape 1280x720 dp screen with native graphics. startToTitle
 * points the game at a GameServerStub and drives it until the menu appears. The test then finds
 * the game's scene-loop thread and checks that BACK reaches the game rather than the activity.
 * Last, it checks that closing the activity ends that thread.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.KeyEvent;

import java.util.Arrays;
import java.util.Map;
import java.util.Set;

import com.melnetix.nakedking1googleF.stub.GameServerStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartTest {

    /** Starts MyGame against the server stand-in and runs it until the title or the timeout. */
    static ActivityController<MyGame> startToTitle(GameServerStub server) throws Exception {
        System.setProperty("game.serverUrl", server.baseUrl());
        ActivityController<MyGame> controller = Robolectric.buildActivity(MyGame.class).setup();
        // The 60 s wall-clock limit ends the loop without failing; a missed title shows up in the
        // caller's assertion.
        long end = System.currentTimeMillis() + 60000;
        while (!(LauncherMain.contentView(controller.get()) instanceof MenuScreen) && System.currentTimeMillis() < end) {
            LauncherMain.run(controller.get(), 100);
        }
        LauncherMain.settle(controller.get());
        return controller;
    }

    @Test
    public void startReachesTheTitleScreen() throws Exception {
        GameServerStub server = GameServerStub.start();
        // This snapshot is taken before startup, so only threads the game starts count as new.
        Set<Thread> before = Thread.getAllStackTraces().keySet();
        ActivityController<MyGame> controller = startToTitle(server);
        Thread loop = Thread.getAllStackTraces().entrySet().stream()    // the game's scene loop
                .filter(t -> !before.contains(t.getKey()) && Arrays.stream(t.getValue()).anyMatch(LauncherMain::swapping))
                .map(Map.Entry::getKey).findFirst().get();
        try {
            assertTrue(LauncherMain.contentView(controller.get()) instanceof MenuScreen);
            // the scene has key focus, so BACK goes to the scene's key queue, not to the activity
            int tail = GameView.keyTail;
            controller.get().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
            assertFalse(controller.get().isFinishing());
            // keyTail advances one slot around the ring: with 16 slots, a tail of 15 wraps to 0.
            assertEquals((tail + 1) % GameView.keyQueue.length, GameView.keyTail);
        } finally {
            controller.pause().stop().destroy();
            server.stop();
        }
        // Destroying the activity must end the scene loop; the loop gets up to 2 s to do so.
        loop.join(2000);
        assertFalse(loop.isAlive());        // the closed game holds no thread
    }
}
