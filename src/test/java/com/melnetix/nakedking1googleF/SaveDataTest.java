/*
 * Exercises the record store behind settings and progress: values are written through GameView or
 * MyGame, the activity is ended, and the values are read back in a new activity. The @Before
 * points game.serverUrl at an address where no GameServerStub listens, so activities built with
 * start() run without a server; only the sound test starts one, because StartTest.startToTitle
 * needs it. Between the two activities the static MMain fields are reset, so a passing read must
 * come from storage.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.DatabaseUtils;

import com.melnetix.nakedking1googleF.stub.GameServerStub;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** Settings and saved progress in the record store. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class SaveDataTest {

    @Before
    public void noServer() {
        System.setProperty("game.serverUrl", "http://127.0.0.1:9/app/");
    }

    static ActivityController<MyGame> start() {
        return Robolectric.buildActivity(MyGame.class).setup();
    }

    /**
     * Taps the centre of a rect given as {x, y, w, h} in grid units: (x + gridX + w/2) * scaleX,
     * and the same for y. For example, {10, 20, 40, 30} with zero grid offsets and a scale of 2
     * taps (60, 70); 300 ms of game time follows the tap.
     */
    static void tapRect(MyGame game, int[] r) throws Exception {
        LauncherMain.tap(game, (r[0] + GameView.gridX + r[2] / 2) * GameView.scaleX,
                (r[1] + GameView.gridY + r[3] / 2) * GameView.scaleY);
        LauncherMain.run(game, 300);
    }

    @Test
    public void soundAndMusicTurnedOffOnTheTitleStayOffAfterARestart() throws Exception {
        GameServerStub server = GameServerStub.start();
        ActivityController<MyGame> first = StartTest.startToTitle(server);
        assertTrue(MMain.sfxOn);
        assertFalse(MMain.musicOff);
        // rectTable[3] and rectTable[4] are the title's sound and music buttons, as the assertions
        // right after these taps show.
        tapRect(first.get(), ResourceTable.rectTable[3]);
        tapRect(first.get(), ResourceTable.rectTable[4]);
        assertFalse(MMain.sfxOn);
        assertTrue(MMain.musicOff);
        first.pause().stop().destroy();
        server.stop();
        // The flags are set back to their defaults, so the second activity can only show them off
        // by reading them from the saved settings.
        MMain.sfxOn = true;
        MMain.musicOff = false;
        ActivityController<MyGame> second = start();
        assertFalse(MMain.sfxOn);
        assertTrue(MMain.musicOff);
        second.pause().stop().destroy();
    }

    @Test
    public void progressSavedIsThereAfterARestart() {
        ActivityController<MyGame> first = start();
        // Loading first fills every stored field, so the save below writes the loaded record with
        // just these five values changed.
        GameView.loadGameData();
        MMain.stageReached = 7;
        MMain.touchX = 3;
        MMain.ownedUnits[1] = 4;
        MMain.unitLevels[4] = 9;
        MMain.offsets[4] = 4321;
        GameView.saveGameData();
        first.pause().stop().destroy();
        MMain.stageReached = 0;
        MMain.touchX = 0;
        MMain.ownedUnits[1] = 0;
        MMain.unitLevels[4] = 0;
        MMain.offsets[4] = 0;
        ActivityController<MyGame> second = start();
        GameView.loadGameData();
        assertEquals(7, MMain.stageReached);
        assertEquals(3, MMain.touchX);
        assertEquals(4, MMain.ownedUnits[1]);
        assertEquals(9, MMain.unitLevels[4]);
        assertEquals(4321, MMain.offsets[4]);
        second.pause().stop().destroy();
    }

    @Test
    public void aFreshInstallStartsWithTheDefaults() {
        ActivityController<MyGame> c = start();
        // offsets[4] is zeroed, so the 1000 has to come from the defaults that loadGameData
        // supplies.
        MMain.offsets[4] = 0;
        GameView.loadGameData();
        assertEquals(1000, MMain.offsets[4]);
        assertTrue(MMain.sfxOn);
        assertFalse(MMain.musicOff);
        // On a fresh install, record 0 holds 233 bytes.
        assertEquals(233, MyGame.readRecord(0, (byte) 0).length);
        c.pause().stop().destroy();
    }

    @Test
    public void recordLayoutsRoundTrip() {
        ActivityController<MyGame> c = start();
        MMain.state = 1;
        MMain.sfxOn = false;
        MMain.musicOff = true;
        GameView.saveSettings();
        // The settings record is three bytes in this order: state, then sfxOn and musicOff as 1 or
        // 0, which gives {1, 0, 1}.
        assertArrayEquals(new byte[] { 1, 0, 1 }, MyGame.readRecord(1, (byte) 0));
        MMain.etcValue = 77;
        MMain.dungeonFloor = 5;
        MMain.premiumUnlocked = true;
        MMain.completed = false;
        MMain.se = true;
        GameView.writeEtcData(true);
        // The fields are cleared before loadEtcData, so each assertion shows a value that made the
        // round trip through storage.
        MMain.etcValue = 0;
        MMain.dungeonFloor = 0;
        MMain.premiumUnlocked = false;
        MMain.se = false;
        GameView.loadEtcData();
        assertEquals(77, MMain.etcValue);
        assertEquals(5, MMain.dungeonFloor);
        assertTrue(MMain.premiumUnlocked);
        assertTrue(MMain.se);
        c.pause().stop().destroy();
    }

    @Test
    public void aWriteUpdatesTheRowItRead() {
        ActivityController<MyGame> c = start();
        MyGame.addRecord(2, new byte[] { 1 }, (byte) 0);
        MyGame.setRecord(2, new byte[] { 2 }, (byte) 0);
        assertArrayEquals(new byte[] { 2 }, MyGame.readRecord(2, (byte) 0));
        // A single row in etctable after addRecord and then setRecord on record 2 shows that
        // setRecord rewrote the existing row instead of adding a second one.
        assertEquals(1, DatabaseUtils.queryNumEntries(MyGame.dbHelper.getReadableDatabase(), "etctable"));
        c.pause().stop().destroy();
    }
}
