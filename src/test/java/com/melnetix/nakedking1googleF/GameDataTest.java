/*
 * Checks the rules that read GameData on units built by hand, without a launched game. It uses a
 * bare GameScene set to battle mode, gives MMain.random a fresh Random, and builds units from
 * enemyStats rows with blank 100x100 frames. enemy and unit differ only in the class they build,
 * BattleUnit or Fighter, and in the FloatingSprite added to the enemy.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.util.ReflectionHelpers;

/** The rules that read the GameData tables: damage, hit points, reach, enemy waves, map unlocking. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
public class GameDataTest {

    GameScene scene;
    Bitmap[] images = {Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888),
            Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888), Bitmap.createBitmap(10, 10, Bitmap.Config.ARGB_8888)};

    @Before
    public void scene() {
        scene = new GameScene(RuntimeEnvironment.getApplication());
        scene.screenMode = 2;
        // MMain.random gets a fresh Random, so code that rolls on it has a generator.
        ReflectionHelpers.setStaticField(MMain.class, "random", new java.util.Random());
    }

    Animation body(int kind) {
        // The frame count comes from column 1 of the kind's enemyStats row.
        SpriteFrame[] frames = new SpriteFrame[GameData.enemyStats[kind][1]];
        for (int i = 0; i < frames.length; i++) {
            // The offset (-50, -100) puts each frame's bottom centre on the draw point.
            frames[i] = new SpriteFrame(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888), -50, -100);
        }
        return new Animation(frames, 0, true, 0, false, 0);
    }

    BattleUnit enemy(int kind, int x) {
        BattleUnit unit = new BattleUnit(scene, body(kind), GameData.phaseFrames[kind], images, (byte) kind,
                GameData.enemyStats[kind], 0);
        unit.effects = new FloatingSprite[] {new FloatingSprite(images)};
        unit.spawn(x, GameConstants.GROUND_Y, (byte) kind);
        return unit;
    }

    Fighter unit(int kind, int x) {
        Fighter unit = new Fighter(scene, body(kind), GameData.phaseFrames[kind], images, (byte) kind,
                GameData.enemyStats[kind], 0);
        unit.spawn(x, GameConstants.GROUND_Y, (byte) kind);
        return unit;
    }

    @Test
    public void aHitLosesTheBlowLessTheDefence() {
        BattleUnit enemy = enemy(24, 400);
        // Column 5 is used as the defence, so a blow 10 above it must cost 10 to 12 hp.
        enemy.takeHit(GameData.enemyStats[24][5] + 10, 1);
        int lost = enemy.maxHp - enemy.hp;
        assertTrue("lost " + lost, lost >= 10 && lost <= 12);
    }

    @Test
    public void aBlowBelowTheDefenceDoesNoHarm() {
        BattleUnit enemy = enemy(24, 400);
        enemy.takeHit(GameData.enemyStats[24][5] - 1, 1);
        assertEquals(enemy.maxHp, enemy.hp);
    }

    @Test
    public void aBossRowTakesTheBossHitPointsAndOthersTheirLevel() {
        // Difficulty is set to the row's column 12. If column 0 were 3, an ordinary kind would get
        // (30*3+100)*7/10 = 133 hp, and a boss row (500*3+2000)*7/10 = 2450.
        scene.difficulty = GameData.enemyStats[24][12];
        assertEquals((30 * GameData.enemyStats[24][0] + 100) * 7 / 10, enemy(24, 400).maxHp);
        int boss = GameData.bossIds[1];
        assertEquals((500 * GameData.enemyStats[boss][0] + 2000) * 7 / 10, enemy(boss, 400).maxHp);
    }

    @Test
    public void aShooterStopsAtItsReachWhileAFighterWalksOn() {
        scene.enemies = new BattleUnit[] {enemy(24, 400)};
        scene.enemyCount = 1;
        Fighter shooter = unit(3, 100);
        Fighter fighter = unit(1, 100);
        // After three updates with the enemy 300 away, the shooter must be in phase 2 and the
        // fighter in phase 1, having moved right.
        for (int i = 0; i < 3; i++) {
            shooter.update();
            fighter.update();
        }
        assertEquals(2, shooter.phase);
        assertEquals(1, fighter.phase);
        assertTrue(fighter.getX() > 100);
    }

    @Test
    public void eachWaveStepQueuesItsCountOfItsThreeKinds() {
        // Wave rows take five bytes per step: a count, an extra range, then three kinds stored 21
        // below the enemy kind. A step starting 4, 2 queues 4 or 5 enemies, and one starting 4, 0
        // queues exactly 4.
        byte[] row = GameData.monsterTable[FrameTables.campaignStages[3]];
        scene.bossData = row;
        scene.stepCount = (byte) (row.length / 5);
        for (int step = 0; step < scene.stepCount; step++) {
            // Before each nextStep call, waveSpawned is set to waveSize, as if the previous wave
            // had fully appeared.
            scene.waveSpawned = scene.waveSize;
            scene.nextStep();
            assertEquals(step + 1, scene.waveStep);
            int at = step * 5;
            assertTrue(scene.queue.length >= row[at] && scene.queue.length < row[at] + Math.max(row[at + 1], 1));
            for (int kind : scene.queue) {
                assertTrue(kind == row[at + 2] + 21 || kind == row[at + 3] + 21 || kind == row[at + 4] + 21);
            }
        }
    }

    @Test
    public void restoringAStageUnlocksTheMapsBeforeIt() {
        int stage = 0;
        // Finds the first stage whose entry in mapData, read every 7 bytes, is 2.
        while (GameData.mapData[stage * 7] != 2) {
            stage++;
        }
        int[] state = new int[22];
        // A 22-int legacy state with only the stage set must unlock exactly the first two maps.
        state[0] = stage;
        MMain.stageUnlockFlags = new byte[7];
        GameView.applyLegacyState(state);
        assertEquals("[1, 1, 0, 0, 0, 0, 0]", java.util.Arrays.toString(MMain.stageUnlockFlags));
    }
}
