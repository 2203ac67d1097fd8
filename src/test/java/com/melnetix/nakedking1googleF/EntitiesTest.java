/*
 * Plays real battles. Each test starts a GameServerStub, launches MyGame, loads the splash's
 * resources by hand and taps from the stage pan through the lobby into a battle (screenMode 2). It
 * then stops the scene's timer and advances the battle one onUpdate at a time. Helpers summon
 * player Fighters, spawn enemy BattleUnits and find castles in the scene's arrays. The screen
 * modes the checks rely on are 0 stage pan, 1 lobby, 11 mission intro, 2 battle, 3 cleared and 6
 * lost.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;

import com.melnetix.nakedking1googleF.stub.GameServerStub;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/** The battle's units, shots and buildings, in a battle reached from the program's start. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class EntitiesTest {
    GameServerStub server;
    ActivityController<MyGame> controller;
    MyGame game;
    GameScene scene;

    interface Check {
        boolean done() throws Exception;
    }

    /**
     * Steps the app 50 at a time until check holds or 30 seconds of wall time pass, then asserts
     * the check, so a timeout fails here and not at a later step. The check may tap as well, as
     * battle() does.
     */
    void waitFor(Check check) throws Exception {
        long end = System.currentTimeMillis() + 30000;
        while (!check.done() && System.currentTimeMillis() < end) {
            LauncherMain.run(game, 50);
        }
        assertTrue(check.done());
        LauncherMain.settle(game);
    }

    /** The game scene's lobby, one unit into the party, start: the battle (mode 2). */
    void battle() throws Exception {
        // statics outlive a test here, unlike on a fresh install: the first stage of the story
        MMain.stageReached = 0;
        // These are other statics an earlier test may have left set: the touch position, an open
        // popup and a reply still awaited.
        MMain.touchX = 0;
        GameView.popupOpen = false;
        GameView.awaitingReply = false;
        server = GameServerStub.start();
        // Points game.serverUrl at the stub that was just started.
        System.setProperty("game.serverUrl", server.baseUrl());
        controller = Robolectric.buildActivity(MyGame.class).setup();
        game = controller.get();
        // what the splash loads (StartTest runs the real splash); the title's play button ends in this call
        game.splash.loadResources();
        GameView.audio.loadAll();
        MMain.userId = GameView.getUserId();
        scene = game.gameScene;
        // Scene 0 opens on the stage pan. The wait taps the centre while the pan shows and ends
        // once the lobby is up with no menu open (menuState -1).
        game.changeScene((byte) 0, true);
        waitFor(() -> {
            if (LauncherMain.contentView(game) == scene && scene.screenMode == 0) {
                tap(640, 360);              // past the stage pan
            }
            return LauncherMain.contentView(game) == scene && scene.screenMode == 1 && scene.menuState == -1;
        });
        tap(780, 115);                      // first owned unit
        tap(780, 115);                      // again: into the party
        tap(260, 630);                      // start
        // Taps past the intro (mode 11) until the battle, mode 2, has begun.
        waitFor(() -> {
            if (scene.screenMode == 11) {
                tap(640, 360);              // past the mission intro
            }
            return scene.screenMode == 2;
        });
        // From here the test runs the scene's ticks itself.
        LauncherMain.stopTimer(game, scene);
    }

    @After
    public void stop() {
        if (controller != null) {
            controller.pause().stop().destroy();
            server.stop();
        }
    }

    /**
     * Each tap is followed by 300 of LauncherMain.run, so its effect lands before the next check.
     */
    void tap(int x, int y) throws Exception {
        LauncherMain.tap(game, x, y);
        LauncherMain.run(game, 300);
    }

    /** Runs the scene's game loop n ticks. */
    void ticks(int n) {
        // Once the timer is stopped, these onUpdate calls are the only thing that moves the
        // battle.
        for (int i = 0; i < n; i++) {
            scene.onUpdate();
        }
    }

    Fighter summon(int kind, int x) {
        // Reads the slot at the count from before the call, which is where the new unit lands if
        // placeUnit appends it.
        int before = scene.unitCount;
        scene.placeUnit((byte) kind, (byte) -1, x);
        return scene.units[before];
    }

    BattleUnit enemy(int kind, int x) {
        int before = scene.enemyCount;
        scene.spawnEnemyUnit((byte) kind, -1, x, GameConstants.GROUND_Y, -1);
        // the game's own waves may spawn beside the test's enemy: take the one of this kind
        for (int i = before; i < scene.enemyCount; i++) {
            if (scene.enemies[i].kind == kind) {
                return scene.enemies[i];
            }
        }
        // If none of the new enemies has this kind, the first new slot is returned anyway.
        return scene.enemies[before];
    }

    Building castle(int subtype) {
        for (int i = 0; i < scene.buildingCount; i++) {
            // Castles are buildings of type 0. The castle-fall tests use subtype 1 as the player's
            // castle and subtype 2 as the enemy's.
            if (scene.buildings[i].type == 0 && scene.buildings[i].subtype == subtype) {
                return scene.buildings[i];
            }
        }
        throw new AssertionError("no castle " + subtype);
    }

    @Test
    public void tappingAPartySlotSummonsAUnitThatMarches() throws Exception {
        battle();
        int power = scene.playerPower;
        // Tries at most three taps and stops as soon as power drops, since a tap may come while
        // the slot cannot summon yet.
        for (int i = 0; i < 3 && scene.playerPower == power; i++) {
            tap(270, 630);                  // party slot 1
        }
        assertTrue(scene.playerPower < power);
        // The unit appears some ticks after the tap, so this polls up to 200 ticks.
        for (int i = 0; i < 200 && scene.unitCount == 0; i++) {
            ticks(1);
        }
        assertEquals(1, scene.unitCount);
        Fighter unit = scene.units[0];
        assertEquals(scene.slotTypes[1], unit.kind);
        assertTrue(unit.inPlay);
        int x = unit.getX();
        ticks(30);
        // Thirty ticks later a marching unit must have a larger x.
        assertTrue(unit.getX() > x);
    }

    @Test
    public void theWorkerOfSlotZeroBringsPowerFromBehindTheCastle() throws Exception {
        battle();
        int power = scene.playerPower;
        for (int i = 0; i < 3 && scene.playerPower == power; i++) {
            tap(140, 630);                  // party slot 0: unit 0
        }
        for (int i = 0; i < 200 && scene.unitCount == 0; i++) {
            ticks(1);
        }
        Fighter worker = scene.units[0];
        power = scene.playerPower;
        int left = worker.getX();
        // Tracks the worker's leftmost x until power rises. The trip must reach 270 left of baseX
        // and add exactly powerPerTrip. It must also set powerPulse and leave the worker still
        // behind the base.
        for (int i = 0; i < 1000 && scene.playerPower == power; i++) {
            ticks(1);
            left = Math.min(left, worker.getX());
        }
        assertTrue(left <= scene.baseX - 270);
        assertEquals(power + scene.powerPerTrip, scene.playerPower);
        assertTrue(scene.powerPulse);
        assertTrue(worker.getX() < scene.baseX);
    }

    @Test
    public void aUnitAndAnEnemyFightUntilOneDies() throws Exception {
        battle();
        Fighter unit = summon(1, 600);
        BattleUnit foe = enemy(22, 900);
        // Runs until either side leaves play, at most 2000 ticks. Both must have moved toward each
        // other, and the unit must have lost hp yet survived, while killCount counts the enemy.
        for (int i = 0; i < 2000 && unit.inPlay && foe.inPlay; i++) {
            ticks(1);
        }
        assertTrue(unit.getX() > 600 && foe.getX() < 900);
        assertTrue(unit.hp < unit.maxHp);
        assertFalse(foe.inPlay);
        assertTrue(unit.inPlay);
        assertTrue(scene.killCount > 0);
    }

    @Test
    public void summonsStopAtTheDeployLimitUntilTheNextBattle() throws Exception {
        battle();
        scene.playerPower = 100000;          // power for every summon
        int summoned = 0;
        // Makes deployLimit + 1 attempts with the cooldown cleared and power plentiful, so only
        // the limit can refuse the last attempt.
        for (int i = 0; i <= scene.deployLimit; i++) {
            scene.chargeTimers[1] = 0;      // the slot's cooldown is over
            int power = scene.playerPower;
            tap(270, 630);                  // party slot 1
            summoned += scene.playerPower < power ? 1 : 0;
        }
        assertEquals(scene.deployLimit, summoned);   // then the field is full
        // After startBattle, slot 1 must be able to summon again.
        scene.startBattle();                // the next battle
        scene.chargeTimers[1] = 0;
        int power = scene.playerPower;
        tap(270, 630);
        assertTrue(scene.playerPower < power);
    }

    @Test
    public void aFallenUnitIsCountedAndFreesItsPlace() throws Exception {
        battle();
        tap(270, 630);                      // party slot 1
        for (int i = 0; i < 200 && scene.unitCount == 0; i++) {
            ticks(1);
        }
        assertEquals(1, scene.slotCounts[1]);
        int deployed = scene.deployedCount;
        // The blow is far above any hp. The fallen unit must raise deadCount and lower both
        // deployedCount and its slot's count.
        scene.units[0].takeHit(100000, 0);
        assertFalse(scene.units[0].inPlay);
        assertEquals(1, scene.deadCount);
        assertEquals(deployed - 1, scene.deployedCount);
        assertEquals(0, scene.slotCounts[1]);
    }

    @Test
    public void aBattleTakesMoreEnemyKindsThanItsFrameCacheHolds() throws Exception {
        battle();
        // Spawns every kind from 22 up to two past the length of enemySpriteKeys, so with 8 keys
        // that is kinds 22 to 31. Each must come back with its own kind.
        for (int kind = 22; kind < 22 + scene.enemySpriteKeys.length + 2; kind++) {
            assertEquals(kind, enemy(kind, 900).kind);
        }
    }

    @Test
    public void aShooterHitsAnEnemyBeyondItsReach() throws Exception {
        battle();
        Fighter shooter = summon(3, 600);
        BattleUnit foe = enemy(22, 1000);
        // Polls up to 400 ticks for the first damage.
        for (int i = 0; i < 400 && foe.hp == foe.maxHp; i++) {
            ticks(1);
        }
        assertTrue(foe.hp < foe.maxHp);
        // The foe is still more than 150 away at the first hit, so the shooter struck from a
        // distance.
        assertTrue(foe.getX() - shooter.getX() > 150);
    }

    @Test
    public void enemyWavesSetOutFromTheEnemyBase() throws Exception {
        battle();
        BattleUnit foe = null;
        // Kind 21 is skipped. The enemy taken must still be within 300 left of enemyBaseX when
        // first seen in play.
        for (int t = 0; t < 3000 && foe == null; t++) {
            ticks(1);
            for (int i = 0; i < scene.enemyCount; i++) {
                if (scene.enemies[i] != null && scene.enemies[i].inPlay && scene.enemies[i].kind != 21) {
                    foe = scene.enemies[i];
                }
            }
        }
        assertTrue(foe.getX() > scene.enemyBaseX - 300);
    }

    @Test
    public void theEnemyCastleFallingClearsTheStage() throws Exception {
        battle();
        Building castle = castle(2);
        // The castle is hit once with its whole health.
        castle.hit(castle.health, 2);
        assertEquals(3, scene.screenMode);
    }

    @Test
    public void theOwnCastleFallingLosesTheBattle() throws Exception {
        battle();
        Building castle = castle(1);
        castle.hit(castle.health, 2);
        assertEquals(6, scene.screenMode);
    }

    @Test
    public void defenceIsTakenOffEachHitAndNeverHeals() throws Exception {
        battle();
        Fighter unit = summon(2, 600);
        int defence = unit.defence;
        int hp = unit.hp;
        // A blow one below defence leaves hp unchanged. One ten above takes between 10 and 12.
        unit.takeHit(defence - 1, 1);
        assertEquals(hp, unit.hp);
        unit.takeHit(defence + 10, 1);
        assertTrue(hp - unit.hp >= 10 && hp - unit.hp <= 12);
    }

    @Test
    public void aBossTakesItsDeathRunBeforeTheStageIsCleared() throws Exception {
        battle();
        BattleUnit boss = enemy(56, 1500);
        // A killing blow on boss kind 56 takes hp to 0 but leaves it in play and the battle in
        // mode 2. Only after its own updates, up to 60, does it leave play and clear the stage.
        boss.takeHit(boss.hp + boss.defence + 10, 1);
        assertEquals(0, boss.hp);
        assertTrue(boss.inPlay);
        assertEquals(2, scene.screenMode);
        for (int i = 0; i < 60 && boss.inPlay; i++) {
            boss.update();
        }
        assertFalse(boss.inPlay);
        assertEquals(3, scene.screenMode);
    }

    @Test
    public void aDamagedEnemysBarShowsItsHealthLeftInRed() throws Exception {
        battle();
        BattleUnit foe = enemy(22, 900);
        foe.hp = foe.maxHp / 2;
        // The bar row lies 9 above the top of the body. At half hp, the point 13 left of centre
        // must be red and the point 13 right of centre black.
        Bitmap bitmap = Bitmap.createBitmap(2000, 1000, Bitmap.Config.ARGB_8888);
        foe.drawHealthBar(new Canvas(bitmap));
        int y = foe.getY() - foe.body.height - 9;
        assertEquals(Color.RED, bitmap.getPixel(foe.getX() - 13, y));     // the health left
        assertEquals(Color.BLACK, bitmap.getPixel(foe.getX() + 13, y));   // the health lost
    }

    @Test
    public void aBossIsShieldedInItsOwnSlotWhateverItsSpawnIndex() throws Exception {
        battle();
        // Spawned with 7 as its index, the boss must still land in enemies[0] with its shield on.
        scene.spawnBoss((byte) 0x35, 7);
        assertTrue(scene.enemies[0].shielded);
    }

    @Test
    public void aFlippedSpriteLeavesTheCanvasAsItFoundIt() throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(40, 30, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(Bitmap.createBitmap(200, 100, Bitmap.Config.ARGB_8888));
        // Both flipped draws must restore the canvas, so the save count ends where it began.
        int saves = canvas.getSaveCount();
        DrawUtils.drawFlippedSprite(canvas, 100, 50, new SpriteFrame(bitmap, -20, -30));
        DrawUtils.drawFlippedSpriteAlpha(canvas, 100, 50, new SpriteFrame(bitmap, -20, -30), 128);
        assertEquals(saves, canvas.getSaveCount());
    }

    @Test
    public void aZeroSitsWhereAnyOtherOneDigitNumberSits() {
        // tileBitmaps is static, so it is swapped for ten red 30x30 digits and put back in
        // finally.
        Bitmap[] saved = GameView.tileBitmaps;
        GameView.tileBitmaps = new Bitmap[10];
        for (int i = 0; i < 10; i++) {
            GameView.tileBitmaps[i] = Bitmap.createBitmap(30, 30, Bitmap.Config.ARGB_8888);
            GameView.tileBitmaps[i].eraseColor(Color.RED);
        }
        try {
            // Drawn centred, a one-digit 0 must start at the same column as 5.
            assertEquals(leftEdge(5), leftEdge(0));
        } finally {
            GameView.tileBitmaps = saved;
        }
    }

    /** Leftmost painted column of a centred number drawn at x 150. */
    static int leftEdge(int number) {
        // Scans row 30 from the left for the first non-transparent pixel and returns -1 if nothing
        // was drawn.
        Bitmap bitmap = Bitmap.createBitmap(300, 60, Bitmap.Config.ARGB_8888);
        DrawUtils.drawScaledDigits(new Canvas(bitmap), 150, 30, number, 0, (byte) 0, 255, 1f);
        for (int x = 0; x < 300; x++) {
            if (bitmap.getPixel(x, 30) != 0) {
                return x;
            }
        }
        return -1;
    }
}
