/*
 * Drives the game scene from a full start under Robolectric. Each test enters the normal stages or
 * the dungeon through changeScene, reaches the lobby or a battle by tapping screen points, and
 * then checks the scene's fields or the records read back after a restart. Taps and waits go
 * through LauncherMain.tap, run and settle. These hand each touch over on a frame and let an
 * update on the timer thread finish before a field is read. Static game state such as
 * MMain.stageReached, MMain.offsets and the dungeon fields outlives a test, so setup resets some
 * of it and each test restores what it changes. Some tests stop the scene's timer and call
 * onUpdate themselves, so they can count ticks exactly.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;

import com.melnetix.nakedking1googleF.stub.GameServerStub;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;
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
import org.robolectric.util.ReflectionHelpers;

/** The game scene's jobs, each driven from the program's start through MyGame.gameScene. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w1280dp-h720dp-land-mdpi")
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class GameSceneTest {

    /**
     * A fresh GameServerStub is started in setup and stopped in stop, so every test has its own
     * server.
     */
    GameServerStub server;
    /**
     * The restart tests replace this with a new activity, and stop destroys whichever activity is
     * current.
     */
    ActivityController<MyGame> controller;
    MyGame game;
    /**
     * This is the game's gameScene, taken once in setup. The restart tests check MMain and
     * GameData statics after the restart rather than this object.
     */
    GameScene scene;

    /** Title screen, then the scene change the story's end makes (mode 0: the normal stages). */
    @Before
    public void enterTheGameScene() throws Exception {
        // statics outlive a test here: the first story stage, no dialog left open
        MMain.stageReached = 0;
        // Cleared so that a wait on GameView.popupOpen only sees a popup that this test opens.
        GameView.popupOpen = false;
        server = GameServerStub.start();
        controller = StartTest.startToTitle(server);
        game = controller.get();
        scene = game.gameScene;
        // Mode 0 enters the normal stages at MMain.stageReached. The wait returns once the scene
        // is the activity's content view.
        game.changeScene((byte) 0, true);
        waitFor(() -> LauncherMain.contentView(game) == scene);
    }

    @After
    public void stop() {
        // The ranking test sets userName, and clearing it here keeps that name out of later tests.
        MMain.userName = null;
        controller.pause().stop().destroy();
        server.stop();
    }

    /**
     * Polls done once per 100 ms of game time for up to 30 s, then fails the test if done still
     * does not hold. Afterwards settle lets an update that has already started finish, so fields
     * written after the condition are complete when the caller reads them.
     */
    void waitFor(BooleanSupplier done) throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            LauncherMain.run(game, 100);
        }
        assertTrue(done.getAsBoolean());
        LauncherMain.settle(game);
    }

    /**
     * Running 300 ms after the release lets the scene handle the touch before the caller checks
     * anything or taps again.
     */
    void tap(float x, float y) throws InterruptedException {
        LauncherMain.tap(game, x, y);
        LauncherMain.run(game, 300);
    }

    /**
     * The lobby is screen mode 1 with menuState -1. The stage intro (mode 0) reaches it without
     * any tap, as stageIntroPansAndOpensTheLobby shows.
     */
    void toLobby() throws InterruptedException {
        waitFor(() -> scene.screenMode == 1 && scene.menuState == -1);
    }

    /** Lobby: the owned unit of cell 0 into the party, then start (mission intro or battle). */
    void toBattle() throws InterruptedException {
        toLobby();
        // Two taps on the first cell put the owned unit of cell 0 into party slot 1, as
        // lobbyAddsAndRemovesAPartyUnit checks.
        tap(780, 115);
        tap(780, 115);
        // The start button leads either straight into battle (mode 2) or first to a mission intro
        // (mode 11), which one tap at the centre dismisses.
        tap(260, 630);
        waitFor(() -> scene.screenMode == 2 || scene.screenMode == 11);
        if (scene.screenMode == 11) {
            tap(640, 360);
        }
        waitFor(() -> scene.screenMode == 2);
    }

    @Test
    public void stageIntroPansAndOpensTheLobby() throws Exception {
        // Right after setup the scene is still in the stage intro.
        assertEquals(0, scene.screenMode);
        toLobby();
        assertEquals(0, scene.menuPage);
    }

    @Test
    public void lobbyAddsAndRemovesAPartyUnit() throws Exception {
        toLobby();
        tap(780, 115);
        tap(780, 115);
        assertEquals(MMain.ownedUnits[0], scene.slotTypes[1]);
        // The party counts two once slot 1 is filled, so slot 0 is already counted.
        assertEquals(2, scene.partySize);
        // A tap on the filled slot empties it back to -1 and returns the unit to the first place
        // of availableUnits.
        tap(660, 620);
        assertEquals(-1, scene.slotTypes[1]);
        assertEquals(MMain.ownedUnits[0], scene.availableUnits[0]);
    }

    @Test
    public void lobbyEvolveAtTheCapReplacesTheUnitAndIsSaved() throws Exception {
        MMain.ownedUnits[1] = 4;             // cell 1: unit 4 at its cap (level 4), it becomes unit 10
        MMain.unitLevels[4] = 4;
        toLobby();
        tap(260, 410);                      // the lobby opens on cell 0, whose unit is below its cap
        // The cursor starts on cell 0, so the evolve tap first shows popup 5, which a centre tap
        // closes. The tap at (910, 115) then moves the cursor to cell 1, and the second evolve tap
        // acts on that cell.
        waitFor(() -> GameView.popupOpen && GameView.popupIndex == 5);
        tap(640, 360);
        tap(910, 115);
        tap(260, 410);
        // The upgrade animation runs first. By the time popup 9 appears, unit 4 has become unit 10
        // and carries level 4.
        waitFor(() -> scene.upgrading && scene.upgradeProgress > 0);
        waitFor(() -> GameView.popupOpen && GameView.popupIndex == 9);
        assertEquals(10, MMain.ownedUnits[1]);
        assertEquals(4, MMain.unitLevels[10]);
        tap(640, 360);
        tap(780, 115);                      // the lobby takes taps again
        assertEquals(0, scene.cursorIndex);
        controller.pause().stop().destroy();
        // The static is cleared before the new activity loads its data, so the 10 read afterwards
        // can only come from the record store.
        MMain.ownedUnits[1] = 0;
        controller = Robolectric.buildActivity(MyGame.class).setup();
        GameView.loadGameData();
        assertEquals(10, MMain.ownedUnits[1]);
        // Restored because the static survives into later tests.
        MMain.ownedUnits[1] = 0;
    }

    @Test
    public void shopOpensFromTheLobby() throws Exception {
        toLobby();
        // The button at (470, 630) opens the shop, which is menuPage 2.
        tap(470, 630);
        waitFor(() -> scene.menuPage == 2);
    }

    @Test
    public void missionIntroTapStartsTheBattle() throws Exception {
        toLobby();
        // Sets the mission intro directly instead of waiting for a stage to roll a mission.
        scene.setState((byte) 11);
        waitFor(() -> scene.screenMode == 11);
        tap(640, 360);
        waitFor(() -> scene.screenMode == 2);
    }

    @Test
    public void battleSummonsFromAPartySlot() throws Exception {
        toBattle();
        waitFor(() -> scene.playerPower >= 75);
        // Once playerPower is at least 75, the tap on the first party button summons a unit and
        // unitCount rises above 0.
        tap(140, 620);
        waitFor(() -> scene.unitCount > 0);
    }

    @Test
    public void battleOnAStageWithoutEventCardsDraws() throws Exception {
        MMain.stageReached = 40;                    // stage 4-1: GameData.cardStages gives it no cards
        game.changeScene((byte) 0, true);
        // Waiting on difficulty 40 makes sure the intro on screen is the newly entered stage, not
        // the one from setup.
        waitFor(() -> scene.difficulty == 40 && scene.screenMode == 0);
        toBattle();
        LauncherMain.run(game, 2000);       // a draw that keeps failing throws here
        assertEquals(2, scene.screenMode);
        assertEquals(3, scene.stageIndex);  // the header's map number, 4
        assertEquals(-1, scene.rewardIndex); // not a boss stage: its clear banner names no king item
    }

    @Test
    public void stageClearShowsTheResultsWithStarsByThePlayTime() throws Exception {
        toBattle();
        LauncherMain.run(game, 300);        // the battle's clock has started
        scene.startTime -= 230;             // 230 s of play: two stars
        // playSeconds is counted from startTime, so moving startTime back by 230 makes the clock
        // read at least 230 on its next tick.
        waitFor(() -> scene.playSeconds >= 230);
        scene.setState((byte) 3);
        // the timer thread enters mode 4 before it scores the stage
        waitFor(() -> scene.screenMode == 4 && scene.starCount > 0);
        assertEquals(2, scene.starCount);
    }

    /** The stage cleared, its results paged through to their end; returns the gold that the results gave. */
    int leaveTheResults() throws InterruptedException {
        // Forces the results screen. rewardGold is read only after pageFrame passes 30.
        scene.setState((byte) 4);
        waitFor(() -> scene.screenMode == 4);
        waitFor(() -> scene.pageFrame > 30);
        int gold = scene.rewardGold;
        // Each round lets 1.5 s pass and then taps a page. The loop ends when the scene leaves
        // mode 4, or stops being the content view as it does for the ending.
        while (scene.screenMode == 4 && LauncherMain.contentView(game) == scene) {
            LauncherMain.run(game, 1500);
            tap(640, 360);
        }
        return gold;
    }

    @Test
    public void resultPagesSaveTheProgressAndEnterTheNextStage() throws Exception {
        toBattle();
        // difficulty holds the stage entered. After the results, the next stage's intro shows it
        // one higher.
        int stage = scene.difficulty;
        int best = MMain.totalGold;
        int gold = leaveTheResults();
        waitFor(() -> scene.screenMode == 0);
        assertEquals(stage + 1, scene.difficulty);
        assertTrue(gold > 0);
        // a restart reads the stage reached and the ranking's total, raised by the gold earned, back from the record store
        controller.pause().stop().destroy();
        // Both statics are zeroed before the restart, so the asserts can only pass on values
        // loaded from the record store.
        MMain.stageReached = 0;
        MMain.totalGold = 0;
        controller = Robolectric.buildActivity(MyGame.class).setup();
        GameView.loadGameData();
        assertEquals(stage + 1, MMain.stageReached);
        assertEquals(best + gold, MMain.totalGold);
    }

    @Test
    public void theCoinsAndItemsPickedUpInABattleStayInTheBagWithTheResultsGold() throws Exception {
        toBattle();
        // bagCounts[4] is the gold. It is the same count that MMain.offsets[4] holds after the
        // restart below.
        int gold = scene.bagCounts[4];
        int potions = scene.bagCounts[0];
        scene.dropItem(4, 400);              // a fallen enemy's drops: coins and an item, each credited as it lands
        scene.dropItem(0, 500);
        waitFor(() -> !scene.items[4].active && !scene.items[0].active);
        int reward = leaveTheResults();
        toLobby();
        // The bag holds the 5 coins that dropItem(4, ...) credited plus the results' gold. For
        // example, 100 at the start and a reward of 40 give 145.
        assertEquals(gold + 5 + reward, scene.bagCounts[4]);
        assertEquals(potions + 1, scene.bagCounts[0]);
        controller.pause().stop().destroy();
        controller = Robolectric.buildActivity(MyGame.class).setup();
        GameView.loadGameData();
        assertEquals(gold + 5 + reward, MMain.offsets[4]);
    }

    @Test
    public void theResultsShowTheLevelOfEachPartyUnit() throws Exception {
        toLobby();
        byte unit = MMain.ownedUnits[0];
        int level = MMain.unitLevels[unit];
        MMain.unitLevels[unit] = 5;             // the data page's Lv.6
        toBattle();
        scene.setState((byte) 4);
        waitFor(() -> scene.screenMode == 4);
        // With the timer stopped, the results stay on the page set below while the frame is drawn.
        LauncherMain.stopTimer(game, scene);
        scene.resultPage = 2;               // the coins and the party's XP bars
        List<Bitmap> levelDigits = new ArrayList<>();
        LauncherMain.contentView(game).draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                // Keeps only the bitmaps centred on gridX + 230. Exactly one is expected there:
                // tileBitmaps[6], for a stored level of 5.
                if (left + bitmap.getWidth() / 2 == GameView.gridX + 230) {
                    levelDigits.add(bitmap);
                }
                super.drawBitmap(bitmap, left, top, paint);
            }
        });
        // Restored before the assert, so a failure does not leave level 5 in the static.
        MMain.unitLevels[unit] = level;
        assertEquals(List.of(GameView.tileBitmaps[6]), levelDigits);
    }

    @Test
    public void theLastStageClearedPlaysTheEndingBackToTheTitle() throws Exception {
        toBattle();
        // Stage 99 makes this clear the last one, so leaving the results goes to the ending in the
        // menu scene instead of to the next stage.
        scene.difficulty = 99;
        leaveTheResults();
        MenuScreen menu = game.menuScene;
        // The menu scene's state 3 is the ending. Taps step it back to state 0, where popup 15
        // opens and stageReached has reached 100.
        waitFor(() -> LauncherMain.contentView(game) == menu && menu.screenState == 3);
        long end = System.currentTimeMillis() + 30000;
        while (menu.screenState != 0 && System.currentTimeMillis() < end) {
            tap(640, 360);
        }
        waitFor(() -> GameView.popupOpen && GameView.popupIndex == 15);
        assertEquals(100, MMain.stageReached);
    }

    @Test
    public void defeatContinueEntersTheStageAgain() throws Exception {
        toBattle();
        // Mode 6 is the defeat screen, and a tap there enters the stage intro (mode 0) again.
        scene.setState((byte) 6);
        waitFor(() -> scene.screenMode == 6);
        tap(640, 360);
        waitFor(() -> scene.screenMode == 0);
    }

    @Test
    public void menuPopupOpensAndCloses() throws Exception {
        toBattle();
        // The tap at (1150, 80) opens popup type 0. The wait for popupMotion -1 lets its opening
        // finish, so the span can then be checked at its full size.
        tap(1150, 80);
        waitFor(() -> scene.inDialog && scene.popupType == 0 && scene.popupMotion == -1);
        assertEquals(4 * 115, scene.popupSpan);     // open in full: the four rows the touch code tests
        // The tap at (190, 660) closes the popup again.
        tap(190, 660);
        waitFor(() -> !scene.inDialog);
    }

    @Test
    public void menuRightArrowClosesTheIrisAndEntersTheStageAnew() throws Exception {
        toBattle();
        tap(1150, 80);
        waitFor(() -> scene.inDialog && scene.popupType == 0 && scene.popupMotion == -1);
        // Back in mode 0 with fadeTimer at 0 means the iris has closed and the stage's intro is
        // shown.
        tap(1190, 665);
        waitFor(() -> scene.fadeTimer == 0 && scene.screenMode == 0);
    }

    @Test
    public void menuRowsOpenTheUpgradeAndTheStageMap() throws Exception {
        toBattle();
        tap(1150, 80);
        waitFor(() -> scene.inDialog && scene.popupType == 0);
        // The menu rows sit 115 px apart, matching popupSpan: 180, 295, 410 and 525. The first row
        // opens popup type 5, and the second, tapped twice, opens popup type 2.
        tap(640, 180);
        waitFor(() -> scene.popupType == 5);
        tap(190, 660);
        waitFor(() -> scene.popupType == 0);
        tap(640, 295);
        tap(640, 295);
        waitFor(() -> scene.popupType == 2);
    }

    @Test
    public void menuRankingRowShowsTheServerRanking() throws Exception {
        // With a user name set, the ranking row opens popup type 1 with the ranking from the
        // GameServerStub.
        MMain.userName = "tester";
        toBattle();
        tap(1150, 80);
        waitFor(() -> scene.inDialog && scene.popupType == 0);
        tap(640, 410);
        tap(640, 410);
        waitFor(() -> scene.popupType == 1);
    }

    @Test
    public void menuLeaveRowConfirmsAndReturnsToTheTitle() throws Exception {
        toBattle();
        tap(1150, 80);
        waitFor(() -> scene.inDialog && scene.popupType == 0);
        tap(640, 525);
        tap(640, 525);
        // Leaving asks for confirmation in popup 2. The tap at (480, 470) accepts, and the
        // activity then shows a MenuScreen.
        waitFor(() -> scene.popupOpen && scene.popupIndex == 2);
        tap(480, 470);
        waitFor(() -> LauncherMain.contentView(game) instanceof MenuScreen);
    }

    @Test
    public void theShopSellsALevelLimitedItemOnceItsLevelIsReached() throws Exception {
        MMain.stageReached = 1;                     // stage 1-2: level 1 reached
        MMain.offsets[4] = 100;             // gold
        game.changeScene((byte) 0, true);
        waitFor(() -> scene.difficulty == 1 && scene.screenMode == 0);
        toLobby();
        tap(470, 630);
        // Waiting for bagCounts[4] to reach 100 ensures the shop has read the gold set above.
        waitFor(() -> scene.menuPage == 2 && scene.menuState == -1 && scene.bagCounts[4] == 100);
        int item3 = scene.bagCounts[3];
        tap(965, 185);                      // item 3 needs level 2: refused
        tap(965, 185);
        // At level 1, item 3 is refused, so its count is unchanged after both taps.
        assertEquals(item3, scene.bagCounts[3]);
        int item2 = scene.bagCounts[2];
        tap(755, 185);                      // item 2 (30 gold) needs level 1: sold
        tap(755, 185);
        assertEquals(item2 + 1, scene.bagCounts[2]);
        // 100 gold minus item 2's price of 30 leaves 70.
        assertEquals(70, scene.bagCounts[4]);
        assertEquals(2, scene.selectedShopItem);
    }

    /** Pixel inside the battle's item pad, clear of its four buttons, is nearer a than b. */
    boolean padLooksLike(int a, int b) throws InterruptedException {
        LauncherMain.run(game, 300);
        // This point of the pad lies clear of its four buttons.
        int p = LauncherMain.draw(game).getPixel(GameView.gridX + 450, GameView.gridY + 300);
        return colourDistance(p, a) < colourDistance(p, b);
    }

    /**
     * Adds the absolute differences of the red, green and blue bytes and ignores alpha. For
     * example, 0xFF102030 against 0xFF112233 gives 1 + 2 + 3 = 6.
     */
    static int colourDistance(int p, int q) {
        return Math.abs((p >> 16 & 255) - (q >> 16 & 255)) + Math.abs((p >> 8 & 255) - (q >> 8 & 255)) + Math.abs((p & 255) - (q & 255));
    }

    @Test
    public void theItemPadGivesWayToTheSkillOfASkillUnitOut() throws Exception {
        toBattle();
        // Pixel (130, 130) of the item pad bitmap and of the skill pad bitmap serve as the two
        // reference colours.
        int items = scene.battleUiBitmaps[21].getPixel(130, 130);
        int skill = scene.battleUiBitmaps[32].getPixel(130, 130);
        assertTrue(padLooksLike(items, skill));
        // Unit 11 placed on the field is a skill unit, so the pad should then be drawn nearer the
        // skill colour.
        scene.placeUnit((byte) 11, (byte) 0, -1);
        assertTrue(padLooksLike(skill, items));
    }

    @Test
    public void aMissionMetIsShownMetAndPaysItsBonus() throws Exception {
        toLobby();
        // a story stage rolls a mission 3 times in 10: enter it anew until one does
        for (int i = 0; i < 30 && !scene.missionRolled; i++) {
            game.changeScene((byte) 0, true);
            waitFor(() -> scene.screenMode == 0);
            toLobby();
        }
        assertTrue(scene.missionRolled);
        toBattle();                         // through the mission intro
        // With the timer stopped, this loop alone spawns and kills enemies, so no tick runs
        // between a spawn and its hit.
        LauncherMain.stopTimer(game, scene);
        // Each round spawns enemy kind 22 at x 900 on the ground and hits every live kind-22 enemy
        // for 100000. It stops once killCount reaches the goal, or after 200 rounds.
        for (int n = 0; n < 200 && scene.killCount < scene.rolledMissionGoal; n++) {  // a kill goal met by blows
            scene.spawnEnemyUnit((byte) 22, -1, 900, GameConstants.GROUND_Y, -1);
            for (int i = 0; i < scene.enemyCount; i++) {
                if (scene.enemies[i] != null && scene.enemies[i].inPlay && scene.enemies[i].kind == 22) {
                    scene.enemies[i].takeHit(100000, 0);
                }
            }
        }
        assertTrue(scene.killCount >= scene.rolledMissionGoal);   // a time goal is met this early
        // The timer is restarted so the dropped items move and are credited.
        scene.startTimer();
        waitFor(() -> java.util.Arrays.stream(scene.items).noneMatch(drop -> drop.active));  // the fallen's drops are credited
        int gold = MMain.offsets[4];
        scene.setState((byte) 3);
        // Mode 3 scores the stage. The wait holds until the results have paid gold into
        // offsets[4].
        waitFor(() -> scene.screenMode == 4 && MMain.offsets[4] > gold);
        assertEquals(2, scene.resultState);
        // The reward is the score in hundreds, capped at 50, plus the mission bonus. For example,
        // a score of 7200 with a bonus of 20 pays min(72, 50) + 20 = 70.
        assertEquals(Math.min(scene.score / 100, 50) + scene.bonusValue, scene.rewardGold);
        assertEquals(gold + scene.rewardGold, MMain.offsets[4]);
    }

    @Test
    public void aDungeonFloorShowsItsFloorInTheHeader() throws Exception {
        MMain.dungeonTier = 2;                // floor 46: the header reads 3-6
        MMain.dungeonFloor = 5;
        game.changeScene((byte) 2, true);
        // Tier 2 and floor 5 give stage number 2 * 20 + 5 = 45. The header counts both from 1, so
        // it reads 3-6.
        waitFor(() -> scene.stageNumber == 45 && scene.screenMode == 0);
        assertEquals(45, scene.castleStage);
        assertEquals(45, scene.gameOffset);
        // Restored because the dungeon statics survive into later tests.
        MMain.dungeonTier = 0;
        MMain.dungeonFloor = 0;
    }

    /** The dungeon entered at a floor (level floor / 20 + 1), the floor won and its results left. */
    void winADungeonFloor(int floor) throws InterruptedException {
        // Splits the floor into tier and floor within the tier. For example, floor 20 gives tier 1
        // and floor 0, which the header reads as 2-1.
        MMain.dungeonTier = (byte) (floor / 20);
        MMain.dungeonFloor = (byte) (floor % 20);
        game.changeScene((byte) 2, true);
        waitFor(() -> scene.gameOffset == floor && scene.cityType == 2 && scene.screenMode == 0);
        toBattle();
        leaveTheResults();
    }

    @Test
    public void aWonDungeonFloorGoesOnToTheNextFloor() throws Exception {
        // Zeroed so that the sum below counts only what this floor marks.
        GameData.clearedStages[0] = 0;      // the story's first king item
        winADungeonFloor(20);               // floor 2-1
        waitFor(() -> scene.screenMode == 2);
        assertEquals(21, scene.gameOffset); // the header reads 2-2
        assertEquals(0, MMain.dungeonFloor);     // saved only on every fifth floor
        // a floor without a boss's won roll marks no item, nor the story's record
        assertEquals(0, GameData.clearedStages[0] + GameData.ownedSkins[0] + GameData.ownedSkins[1] + GameData.ownedSkins[2]);
        MMain.dungeonTier = 0;
    }

    @Test
    public void aTapWhileTheNextFloorLoadsLeavesOneFloorChange() throws Exception {
        game.changeScene((byte) 2, true);
        waitFor(() -> scene.cityType == 2 && scene.screenMode == 0);
        toBattle();
        LauncherMain.stopTimer(game, scene);
        // Places the scene at the last results page with waveTimer already at 11 and stateFrames
        // at 20.
        scene.screenMode = 4;               // the last results page, its floor change on tick 11 (loading the next floor)
        scene.resultPage = 2;
        GameView.stateFrames = 20;
        scene.waveTimer = 11;
        tap(640, 360);
        // waveTimer is still 11, so the tap started no second floor change.
        assertEquals(11, scene.waveTimer);
    }

    @Test
    public void aBossFloorGivesTheItemOfItsWonRollAndKeepsItAcrossARestart() throws Exception {
        MMain.dungeonTier = 0;
        MMain.dungeonFloor = 19;                 // floor 1-20, whose roll offers item 0 to a party with unit 2
        MMain.ownedUnits[1] = 2;
        game.changeScene((byte) 2, true);
        waitFor(() -> scene.gameOffset == 19 && scene.cityType == 2 && scene.screenMode == 0);
        // The boss floor's intro waits for taps, and passTheBossIntro taps until the mode leaves
        // 0.
        passTheBossIntro();
        toLobby();
        // Two taps at (910, 115) put the unit of cell 1, unit 2, into the party that the roll asks
        // for.
        tap(910, 115);
        tap(910, 115);
        // MMain.random is replaced so that nextInt returns 0. It is put back as soon as the battle
        // has started, and itemSlot 0 shows the roll was already made by then.
        ReflectionHelpers.setStaticField(MMain.class, "random", new Random() {
            @Override
            public int nextInt() {
                return 0;                   // every roll wins
            }
        });
        toBattle();
        ReflectionHelpers.setStaticField(MMain.class, "random", new Random());
        assertEquals(0, scene.itemSlot);
        scene.setState((byte) 4);
        waitFor(() -> scene.screenMode == 4);
        assertEquals(1, GameData.ownedSkins[0]);
        controller.pause().stop().destroy();
        GameData.ownedSkins[0] = 0;
        controller = Robolectric.buildActivity(MyGame.class).setup();
        // The skin is read back by loadEtcData from the record store, since the static was zeroed
        // before the restart.
        GameView.loadEtcData();
        assertEquals(1, GameData.ownedSkins[0]); // unit 17 takes its alternate frames
        GameData.ownedSkins[0] = 0;
        MMain.ownedUnits[1] = 0;
        MMain.dungeonFloor = 0;
    }

    @Test
    public void theDungeonResumesFromTheLastFifthFloorSaved() throws Exception {
        // Floor 4 is floor 1-5. The floor after it, index 5, is what a restart resumes from.
        winADungeonFloor(4);                // floor 1-5
        waitFor(() -> scene.screenMode == 2 && scene.gameOffset == 5);
        controller.pause().stop().destroy();
        MMain.dungeonFloor = 0;
        controller = Robolectric.buildActivity(MyGame.class).setup();
        GameView.loadEtcData();
        assertEquals(5, MMain.dungeonFloor);     // the dungeon enters floor 1-6
        MMain.dungeonFloor = 0;
    }

    @Test
    public void theCastleMapEntersAnUnlockedMap() throws Exception {
        MMain.dungeonTier = 2;                // maps 1 and 2 unlocked
        MMain.dungeonFloor = 0;
        game.changeScene((byte) 2, true);
        // Tier 2 with floor 0 gives stage number 40.
        waitFor(() -> scene.stageNumber == 40 && scene.screenMode == 0);
        toBattle();
        tap(1150, 80);
        waitFor(() -> scene.inDialog && scene.popupType == 0);
        tap(640, 295);
        tap(640, 295);
        waitFor(() -> scene.popupType == 2);
        tap(520, 400);                      // map 2 selected
        tap(505, 240);                      // and entered
        waitFor(() -> scene.cityType == 4);
        // Map 2 starts at gameOffset 20, 20 floors past map 1.
        assertEquals(20, scene.gameOffset);
        assertEquals(20, scene.castleStage);
        MMain.dungeonTier = 0;
    }

    void passTheBossIntro() throws InterruptedException {
        long end = System.currentTimeMillis() + 30000;
        // Taps at most 30 s, so an intro that never leaves mode 0 ends the loop rather than the
        // test.
        while (scene.screenMode == 0 && System.currentTimeMillis() < end) {
            tap(640, 360);                  // the intro waits at the boss for a tap
        }
    }

    @Test
    public void aBossStageClearedOpensItsResultsOnTheRewardPage() throws Exception {
        MMain.stageReached = 24;                    // the boss stage of map 2 (GameData.bossIds), with no reward unit
        game.changeScene((byte) 0, true);
        waitFor(() -> scene.difficulty == 24 && scene.screenMode == 0);
        passTheBossIntro();
        toBattle();
        assertEquals(1, scene.rewardIndex); // the clear banner names map 2's king item
        scene.resultPage = 1;               // the results' first page, unless a reward page comes first
        scene.setState((byte) 3);           // the stage clear draws its reward, then the timer thread enters the results
        // The wait holds only if the stage clear itself set resultPage back to 0.
        waitFor(() -> scene.screenMode == 4 && scene.resultPage == 0);
    }

    @Test
    public void theEnemyBaseFlashesAsItsUnitsSetOut() throws Exception {
        toBattle();
        // The enemy base is the last entry in buildings.
        Building enemyBase = scene.buildings[scene.buildingCount - 1];
        LauncherMain.stopTimer(game, scene); // the test ticks: the flash lasts the one tick a unit sets out
        // The flash lasts one tick, so it is checked after every tick, for up to 3000 ticks run by
        // hand.
        for (int tick = 0; tick < 3000 && !enemyBase.flashing; tick++) {
            scene.onUpdate();
        }
        assertTrue(enemyBase.flashing);
    }

    @Test
    public void aStageThatFreesAUnitBringsItsThanksForTheClearBanner() throws Exception {
        MMain.stageReached = 1;                     // stage 1-2 frees unit 2 (FrameTables)
        game.changeScene((byte) 0, true);
        waitFor(() -> scene.difficulty == 1 && scene.screenMode == 0);
        toBattle();
        // The clear banner must carry one of the scene's thanksTexts.
        assertTrue(java.util.Arrays.asList(scene.thanksTexts).contains(new String(scene.bannerText)));
    }

    @Test
    public void aShakeRunsItsRowAndComesToRest() throws Exception {
        toBattle();
        LauncherMain.stopTimer(game, scene); // the test ticks
        LauncherMain.draw(game);
        assertEquals(0, scene.shakeY);      // no shake: the field stands still
        scene.startShake((byte) 0);
        LauncherMain.draw(game);
        assertEquals(6, scene.shakeY);      // row 0, frame 0
        // Ten ticks run row 0 to its end, which leaves shakeY back at 0.
        for (int tick = 0; tick < 10; tick++) {
            scene.onUpdate();
            LauncherMain.draw(game);
        }
        assertEquals(0, scene.shakeY);
        scene.startShake((byte) 1);             // a new shake starts once the last has ended
        LauncherMain.draw(game);
        assertEquals(6, scene.shakeX);
    }

    @Test
    public void theCameraFollowsTheFieldSwipedToTheEnemy() throws Exception {
        toBattle();
        View view = LauncherMain.contentView(game);
        long t = SystemClock.uptimeMillis();
        // A swipe from x 900 to x 300 within 100 ms carries the camera past cameraRightMax.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 900, 360, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 300, 360, 0));
        waitFor(() -> scene.cameraRight > scene.cameraRightMax);
        LauncherMain.run(game, 500);
        // scrollOffset still equals cameraRight minus the screen width.
        assertEquals(scene.cameraRight - MMain.screenWidth, scene.scrollOffset);   // the item wheel leaves it alone
    }

    @Test
    public void lobbyDescribesTheUnitUnderTheCursor() throws Exception {
        toLobby();
        // unitDialogTexts is indexed by unit number minus one.
        assertEquals(GameView.unitDialogTexts[MMain.ownedUnits[0] - 1], new String(scene.descriptionText));
    }

    /** The bitmaps one frame of the scene draws. */
    List<Bitmap> drawnBitmaps() {
        // Collects every bitmap that one frame draws, in drawing order and including repeats.
        List<Bitmap> drawn = new ArrayList<>();
        LauncherMain.contentView(game).draw(new Canvas(Bitmap.createBitmap(1280, 720, Bitmap.Config.ARGB_8888)) {
            @Override
            public void drawBitmap(Bitmap bitmap, float left, float top, Paint paint) {
                drawn.add(bitmap);
                super.drawBitmap(bitmap, left, top, paint);
            }
        });
        return drawn;
    }

    @Test
    public void lobbyShowsTheFaceOfTheUnitUnderTheCursor() throws Exception {
        toLobby();
        waitFor(() -> scene.menuOffsetY > -5);        // the page has slid in
        assertTrue(scene.dialogFace != null && drawnBitmaps().contains(scene.dialogFace));
    }

    @Test
    public void lobbyLightsTheStartButtonOnceThePartyHasAUnit() throws Exception {
        toLobby();
        // With an empty party the frame draws auraBitmaps[2]. Once the unit of cell 0 joins, it
        // draws auraBitmaps[1].
        assertTrue(drawnBitmaps().contains(scene.auraBitmaps[2]));
        tap(780, 115);
        tap(780, 115);
        assertTrue(drawnBitmaps().contains(scene.auraBitmaps[1]));
    }
}
