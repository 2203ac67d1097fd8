/*
 * Runs one battle scene, from the stage intro pan through the lobby and shop menus, the battle,
 * the clear or mode 6 ending and the result pages; screenMode decides what each update and each
 * draw does. onEnter loads the shared bitmap sets and effect pools and calls reset, which builds a
 * stage from stageData: buildings, boss, info cards, starting enemies and an optional mission.
 * startBattle then clears the per-battle counters and queues the first enemy wave. Every frame
 * onUpdate advances the timers, and the charge timers make placeUnit and spawnEnemyUnit create
 * allies and enemies; drawBackground renders the same fields. chargeTimers, bagCounts, slotTypes
 * and the party XP arrays are shared by the touch handler, the key handler, the update loop and
 * the save methods, and bagCounts is copied to and from MMain.offsets around each save.
 */
package com.melnetix.nakedking1googleF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Region;
import android.media.AudioManager;
import android.view.MotionEvent;
import java.util.ArrayList;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Game scene that draws the battle field, the lobby and shop menus, the result screens and the
 * in-game menu popups.
 */
public class GameScene extends GameView {
    /**
     * Side values passed to findTargetDistance. SIDE_LEFT searches rightwards for enemies and for
     * enemy-side barriers. SIDE_RIGHT searches leftwards for allies and for player-side barriers.
     */
    static final byte SIDE_LEFT = 0;
    static final byte SIDE_RIGHT = 1;
    static final int DEFAULT_LIMIT = 50;
    static final byte PHASE_INTRO = 0;
    static final byte PHASE_BATTLE = 1;
    static final byte PHASE_RESULT = 2;
    static final byte OPTION_OFF = 0;
    static final byte OPTION_ON = 1;
    static final byte TIER_NONE = 0;
    static final byte TIER_LOW = 1;
    static final byte TIER_MID = 2;
    static final byte TIER_HIGH = 3;

    static final String[] coinChargeTexts = {
            "코인을 충전하시겠습니까?\n현금",
            "원이 결제됩니다.",
    };

    /**
     * One row per map stage, read by the stage-select popup. Rows 0 to 6 list the enemy ids
     * previewed for selectedStage on normal maps, each drawn as unit icon id + 22. Row 7 holds one
     * boss id per castle node, read as stageUnits[7][selectedStage]. Rows differ in length, so the
     * preview loop uses each row's own length.
     */
    static final byte[][] stageUnits = {
            {19, 0, 1, 15, 9},
            {20, 3, 4, 15, 8},
            {21, 3, 16, 2, 12},
            {18, 7, 2, 10},
            {20, 7, 5, 13},
            {23, 6, 5, 9, 11},
            {22, 6, 17, 12, 14},
            {35, 42, 34, 45, 46, 51, 53},
    };

    /**
     * Map node offsets from the grid centre, stored as x, y pairs. Row 0 holds seven nodes (14
     * values) for the normal map and for the progress map of result page 3. Row 1 holds six nodes
     * (12 values) for the castle map of city types 2 and 4. The drawing code and the touch hit
     * tests read the same pairs, so moving a node here also moves its tap areas.
     */
    static final int[][] stageNodeCoords = {
            {-320, -70, -180, 0, -160, -180, 0, 50, 100, -180, 160, 0, 280, -70},
            {-260, -100, -120, -20, 80, -180, 80, 60, 200, -60, 320, 20},
    };

    Bitmap[] unitImages;
    Bitmap[] enemyImages;
    Bitmap[] effectImages;
    Bitmap backBitmap;
    Bitmap[] countdownBitmaps;
    Bitmap[] buttonImages;
    Bitmap[] iconImages;
    Bitmap panelImage;
    Bitmap gaugeImage;
    Bitmap[] numberImages;
    SpriteFrame[] allySprites;
    SpriteFrame[] enemySprites;
    char[] nameChars;
    int nameLength;
    byte[] stageData;
    byte[] stageFlags;
    int cameraX;
    int cameraY;
    int scrollX;
    int scrollY;
    int scrollSpeed;
    int scrollTarget;
    MMain main;
    boolean isPaused;
    boolean isMuted;
    boolean isReady;
    byte popupType;
    byte menuPage;
    int touchX;
    int touchY;
    int dragX;
    int dragY;
    int cursorX;
    int cursorY;
    byte cursorMode;
    int castleHp;
    int castleMaxHp;
    int enemyCastleHp;
    int score;
    int enemyCastleMaxHp;
    int mana;
    int maxMana;
    int manaRegen;
    int retryCount;
    byte missionResult;
    int missionType;
    int missionTarget;
    int bonusGold;
    int heroX;
    int heroY;
    int heroHp;
    int[] heroStats;
    byte playerLevel;
    byte rankLevel;
    int experience;
    byte vibration;
    int soundVolume;
    byte screenMode;
    byte previousState;
    byte menuState;
    byte subState;
    byte dialogState;
    int resultPage;
    int resultStep;
    int fadeOutTimer;
    int stateTimer;
    int blinkTimer;
    int shakeTimer;
    boolean soundOn;
    boolean vibrationOn;
    boolean tutorialDone;
    int goldTarget;
    int displayedGold;
    boolean isLoading;
    boolean hasUnlockReward;
    boolean isBossStage;
    boolean hasMission;
    byte[] unlockedStages;
    byte waveType;
    byte waveState;
    byte waveCursor;
    int spawnTimer;
    int lostCount;
    int killCount;
    int timeBonus;
    int rewardGold;
    int rewardExp;
    int displayedScore;
    int displayedTime;
    int elapsedTime;
    int timeLimit;
    char[] scoreChars;
    char[] goldChars;
    boolean isCleared;
    boolean isFailed;
    int clearTimer;
    int resultTimer;
    int manaTimer;
    int heroSkillTimer;
    int heroSkillCooldown;
    int kingX;
    int kingY;
    int kingHp;
    int kingMaxHp;
    int kingFrame;
    int kingState;
    int selectedItem;
    int itemCooldown;
    int itemUseCount;
    byte itemState;
    int spawnedCount;
    int spawnTick;
    int spawnLimit;
    int bossCount;
    int bossTimer;
    int bossIndex;
    int buildingCount;
    int particleCount;
    int textCount;
    byte[] itemSlots;
    byte gameMode;
    int starCount;
    int selectedUnit;
    int unitListOffset;
    int unitListScroll;
    int cursorIndex;
    int slotX;
    int slotY;
    byte slotState;
    byte slotPage;
    int listX;
    int listY;
    int listWidth;
    int listHeight;
    byte[] slotFlags;
    int partySize;
    int partyCursor;
    /**
     * addUnitToParty accepts a unit only while partySize is at most this value. partySize starts
     * at 1 for the slot 0 unit, so places 1 to 4 can all fill. A further add then finds no free
     * place and changes nothing.
     */
    int partyLimit = 4;
    int partyOffset;
    char[] messageChars;
    boolean itemBought;
    boolean itemFailed;
    int shopCursor;
    int buyEffectTimer;
    int shopScroll;
    int shopX;
    int shopY;
    int resultDelay;
    byte difficulty;
    int comboCount;
    int comboTimer;
    boolean showCombo;
    int maxCombo;
    SpriteFrame[][] allySpriteCache;
    SpriteFrame[][] enemySpriteCache;
    SpriteFrame[][] effectSpriteCache;
    byte[] allySpriteKeys;
    byte[] enemySpriteKeys;
    byte[] effectSpriteKeys;
    int allySpriteCount;
    int enemySpriteCount;
    int effectSpriteCount;
    boolean spritesLoaded;
    int frameCount;
    int animFrame;
    boolean isTutorial;
    byte tutorialStep;
    byte tutorialPage;
    byte tutorialState;
    int tutorialTimer;
    int tutorialX;
    int tutorialY;
    Bitmap[] tutorialImages;
    byte bonusMode;
    int bonusTick;
    int coins;
    Bitmap[] cardBitmaps;
    int rankCount;
    int rankPage;
    int rankTimeout;
    byte listState;
    int selectedStage;
    int listOffset;
    Bitmap listImage;
    byte partyState;
    byte partyMode;
    int partyX;
    int partyY;
    byte dragState;
    byte dragSlot;
    int dragStartX;
    int dragStartY;
    boolean isDragging;
    boolean isDropped;
    int dropX;
    int specialStageIndex;
    int dropY;
    boolean showHelp;
    boolean showInfo;
    Bitmap infoImage;
    int infoTimer;
    boolean infoVisible;
    int skillX;
    int skillY;
    int skillTimer;
    int skillCooldown;
    int skillRange;
    int skillDamage;
    int skillLevel;
    int skillFrame;
    byte skillState;
    byte selectedPartySlot;
    boolean skillReady;
    int skillCost;
    int waveSize;
    int waveSpawned;
    int waveTick;
    public byte selectedChapter;
    SpriteFrame[] skillSprites;
    int skillSpriteCount;
    byte clearRank;
    Bitmap[] skillImages;
    Bitmap[] stageImages;
    int stageX;
    int stageY;
    int stageScroll;
    boolean stageSelected;
    int stageCount;
    int stageCursor;
    int coinTarget;
    int unitCount;
    int enemyCount;
    FloatingSprite[] floatingEffects;
    Fighter[] units;
    BattleUnit selectedEnemy;
    Fighter activeUnit;
    BounceSprite activeBullet;
    BounceSprite[] bossBullets;
    FloatingSprite[] bigSprites;
    BurstSprite[] burstEffects;
    Bitmap[] backgroundImages;
    Bitmap[] castleImages;
    Bitmap[] kingImages;
    Bitmap[] heroImages;
    Bitmap[] bossImages;
    Bitmap[] uiImages;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    Bitmap[] cardImages = null;
    char[] textBuffer = null;
    /**
     * Bag counts. Indices 0 to 3 are the four battle items and index 4 is the gold shown in the
     * menus and spent in the shop. resetState fills the array from MMain.offsets, and it is copied
     * back before each save so both stay equal.
     */
    int[] bagCounts = new int[6];
    char[] titleChars = null;
    /**
     * One entry per cell of the 3 x 3 owned-unit grid. An entry holds the cell's unit id while
     * that unit is free to join the party, and -1 while it is in the party or the cell is empty.
     * onEnter fills it from MMain.ownedUnits, addUnitToParty clears an entry and
     * removeUnitFromParty restores it.
     */
    byte[] availableUnits = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    int[] medalCounts = new int[3];
    byte[] itemSlotUnits = {-1, -1, -1, -1};
    Bitmap partyImage = null;
    int hintTimer = 0;
    int hintX = 0;
    int hintY = 0;
    boolean showHint = false;
    boolean stageLocked = false;
    /** Unit ids of the party slots, -1 for an empty slot. */
    final byte[] slotTypes = new byte[5];
    /**
     * Battle XP owed to each of party places 1 to 4 (index = place - 1). Each finished summon of
     * that place adds 6 in city types 0 and 2 and 3 elsewhere, stopping once the value reaches
     * 200. Result page 2 drains it into partyXpAcc, and the result commit adds half of what is
     * left to the unit.
     */
    final int[] partyXp = new int[4];
    /**
     * Level shown for each party place on the result page. startBattle seeds it from
     * MMain.unitLevels, the XP drain raises it on each level-up, and saveStats writes it back as
     * the unit's level.
     */
    final int[] partyLevelUps = new int[4];
    /**
     * Spawn queue of the current wave. Each entry is an enemy kind (table type + 21), and nextStep
     * tries to summon the entries in turn. setupWave allocates a new array for every wave.
     */
    int[] queue = null;
    boolean[] pressedKeys = new boolean[4];
    /**
     * Flags of which the constructor, and every popup close in the handlers, leave only entry 0
     * set.
     */
    boolean[] checkList;
    boolean touching;
    float downX;
    float downY;
    float upX;

    /**
     * Starts with five check flags, only the first one set, and with no touch in progress. All
     * stage data is built later, by onEnter and reset.
     */
    public GameScene(Context context) {
        super(context);
        boolean[] flags = new boolean[5];
        flags[0] = true;
        checkList = flags;
        touching = false;
        downX = 0.0F;
        downY = 0.0F;
        upX = 0.0F;
    }

    // Moves the unit of the selected slot into the first free party place.
    private void addUnitToParty() {
        // A cell takes part only when its owned unit id is positive and the unit is not already in
        // the party. Either failure sets partyState 3 and adds nothing.
        if (MMain.ownedUnits[cursorIndex] > 0) {
            if (availableUnits[cursorIndex] != -1) {
                if (partySize <= partyLimit) {
                    // Place 0 holds the king unit, so the search for a free place starts at 1. The
                    // unit stored is selectedUnit, which loadUnitPreview set from this same cell
                    // when the cursor reached it.
                    int index = 1;
                    while (index < slotTypes.length) {
                        if (slotTypes[index] != -1) {
                            index++;
                            continue;
                        }
                        slotTypes[index] = (byte) selectedUnit;
                        availableUnits[cursorIndex] = -1;
                        partySize++;
                        MMain.printLog("KEY--IN------->PID[" + index + "] : " + slotTypes[index]);
                        // unitSounds holds two bytes per unit, and the first is the sound played
                        // when the unit joins. A negative byte means the unit has no such sound.
                        byte soundId = GameData.unitSounds[selectedUnit * 2];
                        if (soundId >= 0) {
                            audio.play(soundId, false);
                        }
                        break;
                    }
                    // partyState 1 is set whenever the party holds more than the slot 0 unit, even
                    // when the loop above found no free place.
                    if (partySize > 1) {
                        partyState = 1;
                    }
                    return;
                }
            } else {
                partyState = 3;
            }
        } else {
            partyState = 3;
        }
    }

    private void buyItem(byte item) {
        // itemPrices holds three bytes per item, with cost at offset 1 and required level at offset
        // 2. inventory[4] holds gold.
        byte cost = GameData.itemPrices[item * 3 + 1];
        byte requiredLevel = GameData.itemPrices[item * 3 + 2];
        int gold = bagCounts[4];
        // The level requirement is only enforced in gameMode 0, where difficulty must have reached
        // the item's required level; otherwise the message at popupMessages[3] is shown and
        // nothing is bought.
        if (difficulty < requiredLevel && gameMode == 0) {
            showDialog(popupMessages[3], dialogX, dialogY);
        } else if (gold >= cost) {
            // A purchase raises the item in both the bag and the saved counts, writes the reduced
            // gold to both, and saves. With 500 gold and a cost of 120, for example, 380 gold
            // remains.
            bagCounts[item]++;
            MMain.offsets[item]++;
            bagCounts[4] = gold - cost;
            MMain.offsets[4] = bagCounts[4];
            saveGameData();
            itemBought = true;
            buyEffectTimer = 0;
            audio.play(13, false);
        } else {
            // Popup 11 offers the coin shop: its yes button in onTouchEvent calls
            // game.startScreen(1).
            showPopup(11, (byte) 1);
        }
    }

    // Returns the unit of the given party place to its owned slot.
    private void removeUnitFromParty(int index) {
        // index is the 0-based party place, so place 0 here is slotTypes[1]. Slot 0 is never
        // removed this way.
        byte unit = slotTypes[index + 1];
        if (unit != -1) {
            // The unit returns to the first grid cell that owns the same id. If no cell matches,
            // the place keeps its unit and partySize is unchanged.
            for (int slot = 0; slot < availableUnits.length; slot++) {
                if (unit == MMain.ownedUnits[slot]) {
                    availableUnits[slot] = unit;
                    slotTypes[index + 1] = -1;
                    partySize--;
                    return;
                }
            }
        }
    }

    private void usePartySlot(int slot) {
        // slot is 0 to 4, the index shared by slotTypes, chargeTimers and partyItemBuffs.
        // trySummon reads selectedPartySlot to pick the charge timer, so it must be set first.
        selectedPartySlot = (byte) slot;
        byte unit = slotTypes[selectedPartySlot];
        if (selectedItem > -1) {
            // An idle slot uses the selected item as a boosted summon. The item is taken from the
            // bag and saved as soon as canBoostSummon agrees, before trySummon checks the power.
            if (chargeTimers[selectedPartySlot] == 0) {
                if (canBoostSummon(unit)) {
                    bagCounts[selectedItem]--;
                    MMain.offsets[selectedItem]--;
                    saveGameData();
                    if (selectedItem == 3) {
                        // Item 3 starts the charge timer at stat 9 x 8 - 4, close to the point
                        // where onUpdate completes a charge; with stat 9 of 5 it starts at 36. The
                        // other items start at 1 and leave their index in partyItemBuffs, which
                        // onUpdate later passes to placeUnit for the new unit.
                        trySummon(unit, GameData.unitStats[unit][9] * 8 - 4);
                    } else {
                        trySummon(unit, 1);
                        partyItemBuffs[selectedPartySlot] = (byte) selectedItem;
                    }
                }
                selectedItem = -1;
            } else {
                // A slot that is already charging can only take the item through tryUseKey, and
                // the item is spent only when that returns true.
                if (tryUseKey(unit)) {
                    bagCounts[selectedItem]--;
                    MMain.offsets[selectedItem]--;
                    saveGameData();
                    partyItemBuffs[selectedPartySlot] = (byte) selectedItem;
                }
                selectedItem = -1;
            }
            // Counted on every item attempt, whether or not the item was used; setState(4) takes
            // 30 score points for each.
            itemUseCount++;
        } else if (canSummon(unit)) {
            // With no item selected this is a plain summon, whose charge timer starts at 1.
            trySummon(unit, 1);
        }
    }

    // Distance from x to the nearest target in range for the given side, or -1 if there is none.
    public int findTargetDistance(int x, byte side, byte attackerType, int minRange, int maxRange) {
        // For side 0 the first pass looks for a living enemy-side barrier (subtype 2 or 3) whose
        // left face is at most maxRange ahead of x. For example centerX 500 and width 100 give a
        // face at 450, which x 300 with maxRange 200 reaches, so 150 is returned. Attacker type 17
        // ignores barriers.
        int index = 0;
        boolean blocked = true;
        int distance;
        if (side == SIDE_LEFT) {
            int barrier = 0;
            boolean found;
            while (true) {
                if (barrier >= buildingCount) {
                    found = false;
                    distance = -1;
                    break;
                }
                if (buildings[barrier].alive && (buildings[barrier].subtype == 2 || buildings[barrier].subtype == 3)) {
                    int edge = buildings[barrier].centerX - buildings[barrier].width / 2;
                    if (edge <= x + maxRange && attackerType != 17) {
                        distance = Math.abs(edge - x);
                        found = true;
                        break;
                    }
                }
                barrier++;
            }
            if (!found) {
                // With no barrier in reach, enemies count when they lie from x + minRange to x +
                // maxRange + 60; x 100, minRange 0 and maxRange 50 give 100 to 210. The first
                // enemy that passes its kind rule returns its distance, and the loop goes on past
                // those that fail.
                for (; index < enemyCount; index++) {
                    // Kind 21 is never a target of this search.
                    if (enemies[index] != null && enemies[index].inPlay && enemies[index].kind != 21) {
                        int enemyX = enemies[index].getX();
                        if (x + minRange <= enemyX && enemyX <= x + maxRange + 60) {
                            // Attacker 17 facing a type 40 enemy also sets it fleeing
                            // before the distance is returned.
                            if (attackerType == 17 && enemies[index].kind == 40) {
                                enemies[index].setFleeing(true);
                                return Math.abs(enemyX - x);
                            }
                            // Kinds 42 and 47 are never returned here, and kind 46 only while its
                            // phase is 1.
                            if (enemies[index].kind != 42 && enemies[index].kind != 47) {
                                if (enemies[index].kind == 46) {
                                    if (enemies[index].phase == 1) {
                                        return Math.abs(enemyX - x);
                                    }
                                    distance = -1;
                                } else if (enemies[index].kind != 44 && enemies[index].kind != 45) {
                                    // Kind 43 is only found by attacker types 5, 6 and 12. A
                                    // hidden kind 53 is only found by types 18 and 20. Every other
                                    // kind is found by any attacker except type 17.
                                    if (enemies[index].kind == 43) {
                                        if (attackerType == 5 || attackerType == 6 || attackerType == 12) {
                                            return Math.abs(enemyX - x);
                                        }
                                        distance = -1;
                                    } else if (enemies[index].kind == 53) {
                                        if (!enemies[index].body.hidden) {
                                            return Math.abs(enemyX - x);
                                        }
                                        if (attackerType == 18 || attackerType == 20) {
                                            return Math.abs(enemyX - x);
                                        }
                                        distance = -1;
                                    } else {
                                        if (attackerType != 17) {
                                            return Math.abs(enemyX - x);
                                        }
                                        distance = -1;
                                    }
                                } else {
                                    if (attackerType == 18 || attackerType == 20) {
                                        return Math.abs(enemyX - x);
                                    }
                                    distance = -1;
                                }
                            } else {
                                distance = -1;
                            }
                        }
                    }
                }
                return distance;
            }
            return distance;
        }
        // For side 1 the barriers are player-side ones (subtype 1 or 3), measured at their right
        // face. The attacker types listed in the condition below pass through barriers and go
        // straight to the ally search.
        if (side == SIDE_RIGHT) {
            int barrier = 0;
            while (true) {
                if (barrier >= buildingCount) {
                    blocked = false;
                    distance = -1;
                    break;
                }
                if (buildings[barrier].alive && (buildings[barrier].subtype == 1 || buildings[barrier].subtype == 3)) {
                    int edge = buildings[barrier].centerX + buildings[barrier].width / 2;
                    if (x - maxRange <= edge && attackerType != 40 && attackerType != 42 && attackerType != 46
                            && attackerType != 47 && attackerType != 44 && attackerType != 54
                            && attackerType != 70 && attackerType != 71) {
                        distance = Math.abs(edge - x);
                        break;
                    }
                }
                barrier++;
            }
            if (!blocked) {
                for (; index < unitCount; index++) {
                    // Shielded allies are skipped. The window runs from x - maxRange - 60 to x -
                    // minRange.
                    if (units[index] != null && units[index].inPlay && !units[index].shielded) {
                        int allyX = units[index].getX();
                        if (x - maxRange - 60 <= allyX && allyX <= x - minRange) {
                            // Ally kind 0 is only targeted by attacker type 40, and kinds 11 and
                            // 13 only while their body is visible.
                            if (units[index].kind == 0) {
                                if (attackerType == 40) {
                                    return Math.abs(allyX - x);
                                }
                            } else if (units[index].kind != 11 && units[index].kind != 13) {
                                // Attacker types 51, 25 and 52 take any ally whose phase is not 2.
                                if (attackerType != 51 && attackerType != 25 && attackerType != 52) {
                                    // Types 42, 46, 47 and 70 take an ally that is not in state 5,
                                    // or one that is visible. Type 53 takes only allies of kind
                                    // 17, 18 or 20, type 71 any kind but 69, and type 40 none of
                                    // these. Every other type takes any ally in the window.
                                    if (attackerType != 42 && attackerType != 46 && attackerType != 47
                                            && attackerType != 70) {
                                        if (attackerType == 53) {
                                            if (units[index].kind == 17 || units[index].kind == 18
                                                    || units[index].kind == 20) {
                                                return Math.abs(allyX - x);
                                            }
                                        } else if (attackerType == 71) {
                                            if (units[index].kind != 69) {
                                                return Math.abs(allyX - x);
                                            }
                                        } else if (attackerType != 40) {
                                            return Math.abs(allyX - x);
                                        }
                                    } else {
                                        if (units[index].state != 5) {
                                            return Math.abs(allyX - x);
                                        }
                                        if (!units[index].body.hidden) {
                                            return Math.abs(allyX - x);
                                        }
                                    }
                                } else if (units[index].phase != 2) {
                                    return Math.abs(allyX - x);
                                }
                            } else {
                                if (!units[index].body.hidden) {
                                    return Math.abs(allyX - x);
                                }
                                distance = -1;
                            }
                        }
                    }
                }
            }
            return distance;
        }
        // Any other side value finds nothing.
        return -1;
    }

    /**
     * With checkBarriers false, barriers are ignored and any living ally except type 0 in the
     * window counts. With it true, a side 1 or 3 barrier whose right face is within maxRange is
     * returned first; otherwise only ally types 17, 18 and 20 count. Shielded allies are not
     * excluded here.
     */
    public int findAllyDistance(boolean checkBarriers, int x, int minRange, int maxRange) {
        boolean blocked = true;
        int index = 0;
        int distance;
        // Breaking out of the labelled block keeps blocked true, so a barrier in reach is returned
        // without looking at allies.
        search: {
            if (checkBarriers) {
                for (int barrier = 0; barrier < buildingCount; barrier++) {
                    if (buildings[barrier].alive && (buildings[barrier].subtype == 1 || buildings[barrier].subtype == 3)) {
                        int edge = buildings[barrier].centerX + buildings[barrier].width / 2;
                        if (x - maxRange <= edge) {
                            distance = Math.abs(edge - x);
                            break search;
                        }
                    }
                }
            }
            blocked = false;
            distance = -1;
        }
        if (!blocked) {
            for (; index < unitCount; index++) {
                // Ally kind 0 is never counted by this search.
                if (units[index] != null && units[index].inPlay && units[index].kind != 0) {
                    int allyX = units[index].getX();
                    if (x - maxRange - 60 <= allyX && allyX <= x - minRange) {
                        if (!checkBarriers) {
                            return Math.abs(allyX - x);
                        }
                        if (units[index].kind == 17 || units[index].kind == 18 || units[index].kind == 20) {
                            return Math.abs(allyX - x);
                        }
                    }
                }
            }
            return distance;
        }
        return distance;
    }

    public void initSpriteCache() {
        int index = 0;
        // Must run before getUnitFrames or getCachedFrames is used, and again after releaseArrays,
        // which sets all six cache arrays to null. Each count restarts at 0, so old entries are
        // overwritten as new ids arrive.
        allySpriteCount = 0;
        enemySpriteCount = 0;
        effectSpriteCount = 0;
        // The caches hold 15 ally, 5 enemy and 20 effect entries. A key of -1 marks a free entry.
        allySpriteCache = new SpriteFrame[15][];
        allySpriteKeys = new byte[15];
        for (int i = 0; i < 15; i++) {
            allySpriteKeys[i] = -1;
        }
        enemySpriteCache = new SpriteFrame[5][];
        enemySpriteKeys = new byte[5];
        for (int i = 0; i < 5; i++) {
            enemySpriteKeys[i] = -1;
        }
        effectSpriteCache = new SpriteFrame[20][];
        effectSpriteKeys = new byte[20];
        for (; index < 20; index++) {
            effectSpriteKeys[index] = -1;
        }
    }

    protected void setState(byte state) {
        int index = 0;
        // A call with the current mode does nothing, so the entry work below runs once per change.
        // Each change also clears the press flags and touchTime.
        if (screenMode != state) {
            screenMode = state;
            pressed = false;
            released = false;
            touchTime = 0;
            // Mode 5 starts the closing iris. onUpdate raises fadeOutTimer each tick and re-enters
            // this scene once it passes 10, while drawBackground shrinks the circle from radius
            // 270 at 1 to 30 at 9.
            if (state == 5) {
                fadeOutTimer = 1;
                retryCount = 0;
            } else if (state == 7) {
                fadeOutTimer = 1;
                if (retryCount < 6) {
                    retryCount++;
                }
                audio.play(8, false);
            } else {
                // Mode 3 halts every enemy, loads the image shown when no reward unit is pending,
                // adds a coin bonus while rankLevel is below 4, starts shake row 4 and stops the
                // sound.
                if (state == 3) {
                    for (int e = 0; e < enemyCount; e++) {
                        if (enemies[e] != null && enemies[e].inPlay) {
                            enemies[e].stop();
                        }
                    }
                    // clearRank falls to 0 when fewer than spawnLimit units were spawned.
                    if (spawnedCount < spawnLimit) {
                        clearRank = 0;
                    }
                    if (gameMode == 0) {
                        // In gameMode 0 the image is loaded only when the stage has no reward unit
                        // (stageData[4] of -1); otherwise drawBackground draws the reward banner
                        // instead.
                        if (stageData[4] == -1) {
                            backBitmap = MMain.loadBitmap("ui_rui0");
                        }
                    } else {
                        backBitmap = MMain.loadBitmap("ui_rui0");
                    }
                    if (rankLevel < 4) {
                        coins += MMain.randomInt(3) + 10;
                    }
                    resultStep = 0;
                    frameCount = 0;
                    startShake((byte) 4);
                    audio.stop();
                    return;
                }
                // Mode 6 halts every ally, loads five countdown digits, commits the bag to
                // MMain.offsets and saves. Its coin bonus is randomInt(3) + 3 while rankLevel is
                // below 4.
                if (state == 6) {
                    for (int a = 0; a < unitCount; a++) {
                        if (units[a] != null && units[a].inPlay) {
                            units[a].stop();
                        }
                    }
                    countdownBitmaps = MMain.loadBitmapsRange(ResourceTable.cntNames, 0, 5);
                    resultPage = 0;
                    resultDelay = 0;
                    frameCount = 0;
                    startShake((byte) 4);
                    audio.stop();
                    for (; index < bagCounts.length; index++) {
                        MMain.offsets[index] = bagCounts[index];
                    }
                    if (rankLevel < 4) {
                        coins += MMain.randomInt(3) + 3;
                    }
                    saveGameData();
                    return;
                }
                // Mode 4 computes the result figures (time bonus, score, gold, stars and mission
                // outcome) and pays the gold before any result page is shown.
                if (state == 4) {
                    if (backBitmap != null) {
                        backBitmap = null;
                        System.gc();
                    }
                    resultPage = 1;
                    resultStep = 1;
                    frameCount = 0;
                    if (gameMode == 0) {
                        // For example, playSeconds 180 gives (240 - 180) / 10 = 6, and 240 or more
                        // gives 0. Other modes always get 10.
                        timeBonus = playSeconds >= 240 ? 0 : (240 - playSeconds) / 10;
                    } else {
                        timeBonus = 10;
                    }
                    // Score is net kills times (level / 5 + 50), less 30 per item use. 30 kills, 5
                    // deaths, level 10 and 2 item uses give 25 x 52 - 60 = 1240. Difficulty 0
                    // keeps 80 percent, difficulty 2 adds 20 percent, and any score under 1000
                    // becomes 1000.
                    score = (killCount - deadCount) * (playerLevel / 5 + 50) - itemUseCount * 30;
                    if (difficulty == 0) {
                        score = score * 8 / 10;
                    } else if (difficulty == 2) {
                        score = score * 12 / 10;
                    }
                    if (score < 1000) {
                        score = 1000;
                    }
                    if (gameMode == 0) {
                        // gameMode 0 pays score / 100 gold, capped at 50, so 3200 pays 32 and 7000
                        // pays 50. Other modes pay randomInt(6) + 5.
                        rewardGold = score / 100 > 50 ? 50 : score / 100;
                    } else {
                        rewardGold = MMain.randomInt(6) + 5;
                    }
                    // Stars follow playSeconds: under 210 gives three, under 240 gives two,
                    // otherwise one.
                    starCount = 1;
                    if (playSeconds < 210) {
                        starCount = 3;
                    } else if (playSeconds < 240) {
                        starCount = 2;
                    }
                    if (hasMission) {
                        // missionResult 2 means met and 3 means failed. Type 0 needs the score to
                        // reach the target, type 1 needs playSeconds at or under it, and type 2
                        // needs killCount to reach it.
                        if (missionType == 0) {
                            missionResult = missionTarget <= score ? (byte) 2 : (byte) 3;
                        } else if (missionType == 1) {
                            missionResult = missionTarget >= playSeconds ? (byte) 2 : (byte) 3;
                        } else {
                            missionResult = missionTarget <= killCount ? (byte) 2 : (byte) 3;
                        }
                    }
                    resultState = missionResult;
                    // A mission met pays its bonus with the stage's gold, as the result page shows.
                    bonusGold = hasMission && missionResult == 2 ? bonusValue : 0;
                    rewardGold += bonusGold;
                    addCollected((byte) 4, rewardGold);
                    // The battle's earned gold is added to the stored total (the ranking's Best), which saveStats keeps.
                    MMain.totalGold += rewardGold;
                    if (gameMode == 0) {
                        // A positive stageData[4] names a reward unit. A match at rewardUnits[i]
                        // is written to entry i + 1 of both availableUnits and MMain.ownedUnits. Either
                        // way the method returns here, so hasUnlockReward is not read for such a
                        // stage.
                        if (stageData[4] > 0) {
                            resultPage = 0;
                            resultStep = 1;
                            for (; index < GameData.rewardUnits.length; index++) {
                                if (GameData.rewardUnits[index] == stageData[4]) {
                                    availableUnits[index + 1] = MMain.ownedUnits[index + 1] = stageData[4];
                                    return;
                                }
                            }
                            return;
                        }
                        if (hasUnlockReward) {
                            resultPage = 0;
                            resultStep = 1;
                            audio.play(22, false);
                        }
                    } else if ((gameMode == 2 || gameMode == 4) && itemSlot > -1) {
                        // Modes 2 and 4 mark the rolled item owned and save only when
                        // itemSlot is 0 or more.
                        GameData.ownedSkins[itemSlot] = 1;
                        writeEtcData(true);
                    }
                } else if (state == 11) {
                    // Mode 11 is the mission intro. Its text shows the target without zero
                    // padding, so a time target of 185 reads "TIME 3 : 5".
                    missionResult = 0;
                    resultTimer = 0;
                    frameCount = 0;
                    if (missionType == 1) {
                        resultText = "TIME " + Integer.toString(missionTarget / 60) + " : "
                                + Integer.toString(missionTarget % 60);
                    } else if (missionType == 0) {
                        resultText = "SCORE " + Integer.toString(missionTarget);
                    } else {
                        resultText = "KILL " + Integer.toString(missionTarget);
                    }
                    // The tip index comes from MMain.randomInt(tipTexts.length - 1).
                    footerText = "TIP : " + tipTexts[MMain.randomInt(tipTexts.length - 1)];
                }
            }
        }
    }

    // Builds the spawn queue of a wave from the given unit types.
    public synchronized void setupWave(byte waveType, byte baseCount, byte extraRange, byte[] types) {
        // Called from startBattle for the first wave and from nextStep for each boss wave.
        int base = baseCount;
        int index = 0;
        this.waveType = waveType;
        // The queue cursor and counters restart, and the old queue is dropped before the new one
        // is made.
        waveCursor = -1;
        queueIndex = 0;
        waveSpawned = 0;
        waveTick = 0;
        queue = null;
        System.gc();
        // An extraRange above 1 adds randomInt(extraRange) entries; 0 or 1 gives exactly
        // baseCount.
        waveSize = extraRange > 1 ? base + MMain.randomInt(extraRange) : base;
        queue = new int[waveSize];
        // A random rotation picks which of the three types comes first, and the rest follow in
        // turn: types {2, 5, 7} with offset 1 give 26, 28, 23, 26, 28 and so on. types must hold
        // at least three entries.
        int offset = MMain.randomInt(3);
        for (; index < queue.length; index++) {
            queue[index] = types[(index + offset) % 3] + 21;
            System.out.print("[" + queue[index] + "]");
        }
    }
    byte kingMode;
    byte cityType;
    int helpArrowTimer;
    boolean dragging;
    byte keys;
    boolean finishedMove;
    int droppedItemCount;
    int frameCounter;
    BattleUnit[] enemies;
    SpriteFrame[] frames;
    Animation[] animations;
    int animationCount;
    int gameOffset;
    int skillCharges;
    int comboIndex;
    BattleUnit enemySprite;
    int activeSkillUnit;
    Hero cursorSprite;
    int baseX;
    int stageNumber;
    FloatingSprite arenaEffect;
    Bitmap[] blockImages;
    Bitmap[] framesV;
    Bitmap[] statusIcons;
    Bitmap[] badgeBitmaps;
    Bitmap[] flagBitmaps;
    Bitmap[] faceImages;
    Bitmap[] battleUiBitmaps;
    Bitmap[] uiBitmaps;
    Bitmap[] auraBitmaps;
    Bitmap[] panelBitmaps;
    Bitmap backdropImage;
    
    public void placeUnit(byte unitId, byte gridY, int forceX) {
        // monStartX is the spawn x. A forceX other than -1 is used as given.
        int monStartX ;
		// A forceX of -1 derives x from baseX. With baseX 100 and spawnOffsets 10, x is 130.
		if(forceX == -1) {
			monStartX = baseX+GameData.spawnOffsets[unitId]*3;
		} else {
			monStartX = forceX;
		}

		// Ally stats come from the same enemyStats table that the enemy spawns read.
		byte[] stats = GameData.enemyStats[unitId];
		// Each party slot holding this unit id counts one more live unit, shown on the battle bar;
		// setPartnerDie takes it off again.
		for(int i= 0; i < slotCounts.length; i++) {
			if(slotTypes[i] == unitId) {
				slotCounts[i]++;
			}
		}
		// Reuse an inactive unit of the same type if one exists.
		for(int i = 0; i < unitCount; i++) {
			// A unit of the same kind that is out of play is respawned in place, so unitCount does
			// not grow and no new frames are loaded.
			if(units[i] == null||units[i].inPlay||units[i].kind!= unitId) {
				continue;
			}
			// unitCount%5 cycles spawns through five rows. With unitCount 7 the row is GROUND_Y+10.
			units[i].spawn(monStartX, GameConstants.GROUND_Y + (unitCount%5*5), unitId);
			// The second argument is applied as the unit's state. onUpdate passes the slot's
			// partyItemBuffs entry, which is -1 when no item was used.
			units[i].setState(gridY);
            // Ids 0x0b and 0x0d get a timed state of 300 or 600 and a skillCharges of 3 or 1. At
            // difficulty 15 they also start king help.
            if(unitId == 0x0b||unitId == 0x0d) {
                activeSkillUnit = unitId;
                units[i].setShielded(true,unitId == 0x0b? 300 : 600);
                if(difficulty == 15) {
                    setKingHelp(0x05);
                    helpArrowTimer = 1;
                }
                skillCharges = unitId == 0x0b? 3 : 1;
            }
			return;
		}
        // Otherwise the first empty one of the 100 unit entries gets a new Fighter; with all 100
        // filled, nothing is created.
        for(int i = 0; i < 100; i++) {
            if(units[i] != null) {
                continue;
            }
            // Ids below 21 take their frames from the ally sprite cache, the others through
            // getMonsterFrames.
            if(unitId < 21) {
                frames = getUnitFrames((byte) 1,unitId);
            } else {
                frames = getMonsterFrames(unitId); 
            }           
            addAnimation(frames, 0, false, true, 0);             
            // addAnimation runs first, and this constructor then reads animations[animationCount-1].
            units[i] = new Fighter(this, animations[animationCount-1], GameData.phaseFrames[unitId],blockImages,unitId,stats, i);

            units[i].spawn(monStartX, GameConstants.GROUND_Y+(unitCount%5*5), unitId);
            units[i].setState(gridY);
            units[i].loadModels();
            // A non-negative stats[2] is the unit's missile pattern id. Unit 19 with skin 1 owned
            // uses pattern 42 instead.
            if(stats[2] >= 0) {
                byte imageId = stats[2];
                if(unitId == 19&&GameData.ownedSkins[1]==1) {
                    imageId = 42;
                }
                byte[] ms = GameData.attackPatterns[imageId];
                frames = getCachedFrames((byte) 0,imageId);
                units[i].loadMissiles(frames,ms,GameData.missileSpeeds[imageId] , getImageSet(ms[5]));
            }
            if(unitId == 0x0b||unitId == 0x0d) {
                activeSkillUnit = unitId;
                units[i].setShielded(true,unitId == 0x0b? 300 : 600);
                if(difficulty == 15) {
                    setKingHelp(0x05);
                    helpArrowTimer = 1;
                }
                skillCharges = unitId == 0x0b? 3 : 1;
            }            
            frames = null;
            
            System.gc(); 

            // unitCount bounds every loop over units, so it grows only when a new entry is filled.
            unitCount++;
            break;
        }   

        // encounterPlan holds two bytes per unit: a sound id, then a chance out of 10. A unit
        // whose chance byte is 4 plays its sound when randomInt(10) is below 4. Unit 0x45 plays
        // sound 26 on every placement.
        int f2 = unitId << 1;
        int f3 = f2 + 1;
        if(unitId == 0x45) {
            audio.play(26,false);
        } else if(f2 >= 0 && MMain.randomInt(10) < GameData.encounterPlan[f3]) {
            audio.play(GameData.encounterPlan[f2],false);
        }
    }

    public void spawnBoss(byte unitId, int spawnIndex) {
        int beginY = GameConstants.GROUND_Y;
        // The boss starts two screen widths to the right, beyond the first view.
        int beginX = MMain.screenWidth * 2;

        byte[] stats = GameData.enemyStats[unitId];
        // Boss frames are created fresh from monFrameNames and are not taken from a sprite cache.
        frames = MMain.createSprites(ResourceTable.monFrameNames[unitId],GameData.frameAnchors[unitId], stats[1]);
        addAnimation(frames, 0, false, true,0);
        // This always fills slot 0, which replaces any earlier boss.
        enemies[0] = new BattleUnit(this,animations[animationCount-1],GameData.phaseFrames[unitId],blockImages,unitId,stats,spawnIndex);
        if(stats[2] >= 0) {
            byte shotId = stats[2];
            byte[] shotStats = GameData.attackPatterns[shotId];
            // Kinds 0x44 and 0x49 carry boss missile sets 0 and 1. Other bosses load their
            // pattern's cached missile frames with a second animation.
            if(unitId == 0x44) {
                enemies[0].loadBossMissiles(0);
            } else if(unitId == 0x49) {
                enemies[0].loadBossMissiles(1);
            } else {
                frames = getCachedFrames((byte) 0, shotId);
                addAnimation(frames, 0, false, true,1);
                enemies[0].loadMissiles(frames, shotStats,GameData.missileSpeeds[shotId], getImageSet(shotStats[5]));
            }
        } 
        // Starts two screen widths to the right. With a width of 800 and spawnOffsets 5, x is
        // 1585.
        enemies[0].spawn(beginX -  GameData.spawnOffsets[unitId]*3, beginY + 20, unitId);             
        enemies[0].loadModels();
        // Kind 0x35 starts shielded with a value of 300.
        if(unitId == 0x35) {
            enemies[0].setShielded(true , 300);
        } 
        // Cleared after reset set it, so on a boss stage the intro pan stays at the far end until
        // a menu key in mode 0 sets it again.
        finishedMove = false ;   
        // Spawn indices up to 6 also load two dialog images and store the index in comboIndex.
        if(spawnIndex <= 6){
            dialogBitmaps = MMain.loadBitmapsRange(ResourceTable.uiDlgNames, 0,2);
            comboIndex = spawnIndex;
        }
        arenaEffect = new FloatingSprite(MMain.loadBitmap("ef5"),(byte)5);
        // reset zeroes enemyCount before this call, so the boss in slot 0 counts as one enemy.
        enemyCount ++;
    }

    public void spawnEnemyUnit(byte unitId, int actionSpeed, int x, int y, int mark) {
        
		// Kind 0x2c ignores the given y and uses randomInt(2) x 30 + 150; kind 0x2d always uses
		// 70.
		if(unitId == 0x2c){
		    y = MMain.randomInt(2)*30+150;
		} else if (unitId == 0x2d){
		    y = 70;
		}


        // Reuse an inactive enemy of the same type if one exists.
        for(int i = 0; i < enemyCount; i++) {
            if(enemies[i] == null||enemies[i].inPlay ||enemies[i].kind != unitId) {
                continue;
            }
        
            enemies[i].spawn(x, y, unitId);
            // A positive mark shields the enemy with that value; 0 or -1 leaves it unshielded.
            if(mark>0){
                enemies[i].setShielded(true,mark);
            }
            // actionSpeed is a chargeTimers index. Zeroing it stops that kind's charge, so
            // onUpdate does not spawn it again until trySummon starts the timer anew. An index
            // outside the array is ignored.
            if(actionSpeed >= 0&& actionSpeed < chargeTimers.length) {
                chargeTimers[actionSpeed] = 0;
            }
            return;
        }
        for(int i = 0; i < 100; i++) {
            if(enemies[i] == null) {                   
                byte[] stats = GameData.enemyStats[unitId];
                frames = getUnitFrames((byte) 2, unitId);
                addAnimation(frames, 0, false, true,0);

                // The image set given to the enemy depends on its kind: kinds 40 to 47, 58, 59 and
                // 0x46 use framesV, kinds 0x41 and 72 use badgeBitmaps, and the rest use
                // blockImages.
                if(40<=unitId&&unitId<= 47 ||unitId == 58||unitId == 59||unitId == 0x46) {
                    enemies[i] = new BattleUnit(this, animations[animationCount-1], GameData.phaseFrames[unitId],framesV,unitId,stats,i);
                } else if(unitId == 0x41 ||unitId == 72) {
                    enemies[i] = new BattleUnit(this, animations[animationCount-1], GameData.phaseFrames[unitId],badgeBitmaps,unitId,stats,i);
                } else {
                    enemies[i] = new BattleUnit(this, animations[animationCount-1], GameData.phaseFrames[unitId],blockImages,unitId,stats,i);
                }
            
                enemies[i].loadModels();
                
                if(stats[2] >=0) {
                    byte imageId = stats[2];
                    byte[] patStats = GameData.attackPatterns[imageId];
                    frames = getCachedFrames((byte) 0,imageId);
                    addAnimation(frames, 0, false, true,0);
                    // This writes the enemy's attackPower into byte 2 of the shared attackPatterns
                    // row before the missiles load, so later readers of that row see the written
                    // value.
                    patStats[2] = (byte)enemies[i].attackPower;
                    enemies[i].loadMissiles(frames,patStats,GameData.missileSpeeds[imageId],getImageSet(patStats[5]));
                }
                enemies[i].spawn(x, y, unitId);
                
                if(mark>0){
                    enemies[i].setShielded(true,mark);
                }    
                if(actionSpeed >= 0&& actionSpeed < chargeTimers.length) {
                    chargeTimers[actionSpeed] = 0;
                }                
                frames = null;
                System.gc(); 
                // enemyCount bounds every loop over enemies and grows only when a new entry is
                // made.
                enemyCount++;
                break;
            }
        }
        
    }
    
   	
	@Override
    public void onEnter(int arg) {
		// Entry reads the saved progress into difficulty and kingMode, resets the party to the
		// slot 0 unit, loads every shared bitmap set and effect pool, and then builds the stage
		// through reset.
		frameCounter = 0;
		dragging = false;
        // Entry shows the stage intro pan (mode 0); the pan's end calls resetState for the lobby.
        screenMode = 0;
		initSpriteCache();
        
        // City type 0 resumes at MMain.stageReached, city type 1 always plays difficulty 0 with
        // kingMode 2, and city type 2 plays a floor of the current tier. Other city types keep the
        // difficulty set before entry, as the stage map does for type 3.
        if(cityType == 0) {
            difficulty = MMain.stageReached ;
            kingMode = MMain.kingMode;   
        } else if(cityType == 1) {
            difficulty = 0;
            kingMode = 2;
        } else if(cityType == 2) {
            // The clamp keeps stageNumber at or below 5*20+19 = 119. dungeonTier 2 with dungeonFloor 47
            // gives 47.
            if(MMain.dungeonTier >= 5) {
                MMain.dungeonTier = 5;
            }
            stageNumber = MMain.dungeonTier*20+ MMain.dungeonFloor%20;
            castleStage = gameOffset = stageNumber;
            // A saved kingMode of 0 becomes 1 here and any other value becomes 2; reset uses it to
            // split the starting power.
            kingMode = MMain.kingMode == 0 ? (byte)1 : (byte)2;

        }
        partySize = 1;
        for(int i = 0; i < slotTypes.length; i++) {
            slotTypes[i] = -1;
        }
        slotTypes[0] = 0;

        // The saved key level, read by deployLimit, by the base building image and by the key
        // upgrade popup.
        keys = MMain.touchX;

        // Each pool of ten effects shares one bitmap array. addEffect, spawnFloating and
        // spawnGroundEffect each start the first idle member of their pool.
        burstEffects = new BurstSprite[10];

        Bitmap[] temp1 = MMain.loadBitmaps(ResourceTable.efGroupA);
        for(int i = 0; i < 10; i++) {
            burstEffects[i ] = new BurstSprite(temp1);
        }
        
        bigSprites = new FloatingSprite[10];
        temp1 = MMain.loadBitmaps(ResourceTable.efGroupB);
        for(int i = 0; i < 10; i++) {
            bigSprites[i ] = new FloatingSprite(temp1);
        }
        
        
        floatingEffects = new FloatingSprite[10];
        temp1 = MMain.loadBitmaps(ResourceTable.efGroupC);
        for(int i = 0; i < 10; i++) {
            floatingEffects[i ] = new FloatingSprite(temp1);
        }
                
        panelBitmaps = MMain.loadBitmaps(ResourceTable.uiMixedNames);

        // The image sets start at imageSetStarts entries 0 to 4. getImageSet hands missile types 0
        // to 3 the blockImages, badgeBitmaps, flagBitmaps and faceImages loaded here.
        badgeBitmaps = MMain.loadBitmapsFrom(ResourceTable.cpNames,GameData.imageSetStarts[0] );

        blockImages = MMain.loadBitmapsFrom(ResourceTable.cpNames, GameData.imageSetStarts[1]);

        framesV = MMain.loadBitmapsFrom(ResourceTable.cpNames,GameData.imageSetStarts[4]);

        flagBitmaps = MMain.loadBitmapsFrom(ResourceTable.cpNames, GameData.imageSetStarts[2]);
        
        faceImages = MMain.loadBitmapsFrom(ResourceTable.cpNames, GameData.imageSetStarts[3]);
        
        battleUiBitmaps = MMain.loadBitmaps(ResourceTable.uiUiNames);
        
        
        statusIcons = MMain.loadBitmaps(ResourceTable.bufNames);

        uiBitmaps = MMain.loadBitmaps(ResourceTable.uiUiNames);
        auraBitmaps = MMain.loadBitmaps(ResourceTable.uiSuNames);

        // Six item sprites, item i taking startParams[i * 3] frames. Index 4 is the coin whose
        // frames the gold counters animate.
        items = new BounceSprite[6];
        for(int i = 0; i < items.length; i++) {
            items[i] =       new BounceSprite(this, MMain.loadBitmapsRange(ResourceTable.itemNames[i],0,GameData.startParams[i*3]));
        }
        
        // Only positive ownedUnits values fill an entry. Other entries keep -1. ownedUnits must
        // not be longer than the nine availableUnits.
        for(int i = 0; i < MMain.ownedUnits.length; i++){
            if(MMain.ownedUnits[i] > 0 ){
                availableUnits[i] = MMain.ownedUnits[i];
            }
        }
            // Queued key events are cleared before the stage is built.
            drainKeyQueue();
            reset();
    }

	


    
    public void dropItem(int i, int touchX) {
        // An item cannot restart while it is running, and items stop after 20 drops.
        if(items[i].active|| droppedItemCount >=20) {
            return;
        }
        items[i].start((byte)i,touchX,GameConstants.GROUND_Y);
        droppedItemCount++;
    }
    /**
     * Starts the first burst effect that is not alive; when all ten are alive, the effect is
     * dropped.
     */
    public void addEffect(int x, int y, byte z) {
        for(int i1 = 0; i1 < 10; i1++) {
            if(!burstEffects[i1 ].alive) {
                burstEffects[i1].launch( x,y,z);
                break;
            }
        }
    }




	Bitmap[] guideBitmaps;

	Bitmap backdrop;

	Bitmap logoBitmap;

	Bitmap[] bannerBitmaps;

	SpriteFrame[] frameSets;

	SpriteFrame[] buildingFrames;

	char[] dialogText2;

	int dialogPos;


	int spriteCount;

	/**
	 * Capacity of animations. reset sets it to 800 before creating that array, and the draw and
	 * pan loops run up to it.
	 */
	int animationCapacity;

	int slotCount2;

	int scoreDelta;

	boolean backPressed;

	int hudOffsetY;

	/** Vertical offset of the lobby and shop menus while they slide in. */
	int menuOffsetY;

	int resultScore;

	/**
	 * Mission outcome copied from missionResult: 0 for none, 2 for met, 3 for failed, as drawn on
	 * result page 1.
	 */
	byte resultState;

	int missionGoal;

	/**
	 * Gold bonus for meeting the rolled mission, shown on the mission intro and paid with the
	 * stage gold.
	 */
	int bonusValue;

	int[] levelItems;


	/**
	 * Castle stage number, kept equal to gameOffset when a castle stage is chosen.
	 */
	int castleStage;

	/** Row of the shake table in use, or -1 when the screen does not shake. */
	byte shakeType;

	int shakeFrame;


	byte stageIndex;

	int actionTimer;


	int fadeTimer;

	int closeTimer;

	int dialogTimer;

	boolean powerPulse;

	int guideIndex;

	boolean bossStage;

	boolean missionActive;


	int coinsEarned;

	String resultText;

	char[] bannerText;

	int bannerTimer;

	int missionTimer;

	int activeSkill;

	int skillCount;

	int targetX;

	int scrollLimit;


	int portraitStep;

	int textProgress;


	int upgradeProgress;

	byte unitGrade;

	int portraitX;

	int portraitY;

	/** Frame sequence of the portrait animation, ended by -1. */
	byte[] portraitFrames;

	int pageCount;

	char[] descriptionText;

	boolean upgrading;

	boolean showCredits;

	int bounceY;


	boolean skipDim;

	/**
	 * Full height of the in-game popup; openGameMenu sets it to 460.
	 */
	int popupHeight;

	/**
	 * Current open height of the popup, grown and shrunk by onUpdate. The drawing clips the popup
	 * body to it.
	 */
	int popupSpan;

	/**
	 * The highlighted row of the in-game menu. A second tap on the same row acts on it; when the
	 * close animation ends, rows 0 to 3 open the key upgrade, stage map, ranking and options
	 * popups.
	 */
	int menuRow;

	Bitmap[] hudImages;



	/** Ranking entries, three strings per rank; the second is the name and the third the score. */
	ArrayList<String> rankLines;


	int clearedStage;

	byte titleIndex;

	byte cardPage;

	int slideTimer;

	byte upgradeUnit;

	int rewardIndex;

	boolean inDialog;

	Animation portrait;

	int playerPower;

	int deployLimit;

	int selectedShopItem;

	Bitmap[] stageMapImages;

	Bitmap[] optionImages;

	Monster[] attackers;


	Hero hero;



	BounceSprite[] items;


	InfoCard[] cardList;


	Paint scenePaint = new Paint();

	Bitmap[] dialogBitmaps = null;

	char[] charBuffer = null;

	char[] creditChars = null;


	/**
	 * Lobby stat bar values. Each grows by one per frame towards the selected unit's stat and is
	 * clamped at that bar's maximum.
	 */
	int[] statBars = new int[3];

	Bitmap dialogFace = null;

	int shakeX = 0;

	int shakeY = 0;

	boolean debugPaint = false;

	/**
	 * XP shown in the result page bars for party places 1 to 4. startBattle seeds it from
	 * MMain.unitExp, and it returns to 0 on each level-up.
	 */
	final int[] partyXpAcc = new int[4];

	final int[] partyLevels = new int[4];

	/**
	 * Draws the whole scene for the current screen mode.
	 *
	 * @param canvas render target for the current frame
	 */
	@Override
	protected void drawBackground(Canvas canvas) {
		// nothing is drawn while a redraw is pending
		if (drawPending) {
			return;
		}

		// The shake that startShake starts and the update runs (shakeRow, shakeStep).
		shakeType = shakeRow;
		shakeFrame = shakeStep;
		if (shakeType > -1) {
			// shakeTable rows store one x, y pair per frame, so frame 2 reads entries 4 and 5.
			shakeX = GameData.shakeTable[shakeType][shakeFrame * 2];
			this.shakeY = GameData.shakeTable[shakeType][shakeFrame * 2 + 1];
		}

		// The frame is cleared to black first, so anything outside the iris circle below stays
		// black.
		DrawUtils.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK);
		// Modes 5 and 0 clip the field to a circle centred at gridX. Mode 5 shrinks it by 30 per
		// tick of fadeOutTimer; mode 0 grows it with closeTimer, reaching 300 at 10. A loading
		// mark shows once the fade passes 7.
		if (screenMode == 5) {
			if (fadeOutTimer > 7) {
				DrawUtils.drawLoading(canvas, gridX, MMain.screenHeight - 50, fadeOutTimer);
			}
			canvas.save();
			clipPath.reset();
			clipPath.addCircle(gridX, MMain.screenHeight / 2, (10 - fadeOutTimer) * 30, Path.Direction.CW);
			canvas.clipPath(clipPath, Region.Op.INTERSECT);
		} else if (screenMode == 0) {
			canvas.save();
			clipPath.reset();
			clipPath.addCircle(gridX, MMain.screenHeight / 2, closeTimer * 30, Path.Direction.CCW);
			canvas.clipPath(clipPath, Region.Op.INTERSECT);
		} else if (fadeTimer > 0) {
			if (fadeTimer > 7) {
				DrawUtils.drawLoading(canvas, gridX, MMain.screenHeight - 50, fadeTimer);
			}
			canvas.save();
			clipPath.reset();
			clipPath.addCircle(gridX, MMain.screenHeight / 2, (10 - fadeTimer) * 30, Path.Direction.CW);
			canvas.clipPath(clipPath, Region.Op.INTERSECT);
		} else if (screenMode == 6) {
			if (actionTimer > 210) {
				DrawUtils.drawLoading(canvas, gridX, MMain.screenHeight - 50, actionTimer);
			}
			canvas.save();
			clipPath.reset();
			clipPath.addCircle(gridX, MMain.screenHeight / 2, identity(400 - actionTimer * 2), Path.Direction.CW);
			canvas.clipPath(clipPath, Region.Op.INTERSECT);
		}

		// Only shake row 3 also shifts the ground layer, and it moves it opposite to the sky
		// layer.
		int shakeOffsetX = (shakeType == 3 ? shakeX : 0);

		// The two stage background images tile the width. The upper layer is drawn three times at
		// scale 2 and moves at a fifth of scrollX; the ground layer is drawn four times and moves
		// with the full scrollX. tileWidth doubles the scaled width to match the scale of 2.
		if (dialogBitmaps != null) {

			int tileWidth = dialogBitmaps[0].getScaledWidth(canvas) * 2;
			for (int i = 0; i < 3; i++) {
				if (dialogBitmaps != null)
					DrawUtils.drawScaledBitmapAligned(canvas, viewLeft + tileWidth * i + shakeX - scrollX / 5 - 2, hudOffsetY + (viewTop + this.shakeY), dialogBitmaps[0], 2.0f, 1, 1);
			}

			for (int i = 0; i < 4; i++) {
				if (dialogBitmaps != null)
					DrawUtils.drawScaledBitmapAligned(canvas, viewLeft + tileWidth * i - scrollX - shakeOffsetX - 2, hudOffsetY + (gridY + 360 + this.shakeY), dialogBitmaps[1], 2.0f, 1, 2);
			}
		}

		// Buildings, their six particles and their turret shot particles are drawn before the
		// units, so units appear in front of them.
		Monster group = null;
		for (int i = 0; i < buildingCount; i++) {
			if (buildings != null && buildings[i] != null && buildings[i].alive) {
				buildings[i].draw(canvas);
			}
			for (int j = 0; j < 6; j++) {
				if (buildings[i] != null && buildings[i].particles[j] != null && buildings[i].particles[j].active) {
					buildings[i].particles[j].draw(canvas);
				}
			}

			if (buildings != null && buildings[i] != null) {
				group = buildings[i].turretShot;
			}
			if (group != null && group.particles != null) {
				for (int j = 0; j < 3; j++) {
					if (group.particles[j].active) {
						group.particles[j].draw(canvas);
					}
				}
			}
		}

		for (int i = 0; i < 10; i++) {
			if (bigSprites[i].active) {
				bigSprites[i].draw(canvas);
			}
		}

		// The iris of modes 5 and 0 is lifted here, so it clips the field but not the HUD. Mode 6
		// and the menu fade keep their clip until the battle HUD has been drawn.
		if (screenMode == 5 || screenMode == 0) {
			canvas.restore();
		}

		// Battle HUD showing power and the deployed count against deployLimit. powerPulse draws
		// the power one frame larger and is then cleared.
		if (screenMode == 2 && !inDialog) {

			DrawUtils.drawBitmapAligned(canvas, 50, 50, battleUiBitmaps[13], 1, 0);
			if (powerPulse) {
				DrawUtils.drawAlignedDigits(canvas, 150, 50, playerPower, 1, 0.9f, (byte) 0);
				powerPulse = false;
			} else {
				DrawUtils.drawAlignedDigits(canvas, 150, 50, playerPower, 1, 0.8f, (byte) 0);
			}

			if (battleUiBitmaps != null)
				DrawUtils.drawBitmapAligned(canvas, 50, 100, battleUiBitmaps[31], 1, 0);
			DrawUtils.drawAlignedDigits(canvas, 140, 100, deployedCount, 0, 0.7f, (byte) 2);

			DrawUtils.drawScaledBitmapAligned(canvas, 130, 90, GameView.tileBitmaps[40], 0.6f, 1, 1);
			DrawUtils.drawAlignedDigits(canvas, 160, 100, deployLimit, 0, 0.7f, (byte) 1);
		}

		// During the intro only enemy bodies are drawn, since no allies have been placed yet.
		if (screenMode == 0) {
			for (int i = 0; i < enemyCount; i++) {
				if (enemies != null && enemies[i] != null && enemies[i].inPlay) {
					enemies[i].body.draw(canvas);
				}
			}
		} else if (screenMode == 1) {

			// A positive slideTimer dims the lobby behind the sliding shop banner; otherwise the
			// menu background is drawn.
			if (slideTimer > 0) {
				DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, 150);
			} else {
				DrawUtils.drawScaledBitmapAligned(canvas, gridX, menuOffsetY + gridY, auraBitmaps[0], 2.2f, 0, 0);
				DrawUtils.drawBitmapAligned(canvas, gridX, menuOffsetY + (gridY + 160), auraBitmaps[28], 0, 1);
			}

			// Page 0 is the unit page: the selected unit's preview, the stat bars, the owned-unit
			// grid, the four party places and the start and shop buttons.
			if (menuPage == 0) {
				if (auraBitmaps != null)
					DrawUtils.drawBitmapAligned(canvas, gridX - 240, menuOffsetY + 50, auraBitmaps[titleIndex + 19], 0, 1);
				if (auraBitmaps != null)
					DrawUtils.drawBitmapAligned(canvas, originX - 100, menuOffsetY + (originY - 200 + identity(15)), auraBitmaps[6], 1, 1);

				// Unit details show only once the slide-in has nearly finished, that is, once
				// menuOffsetY is above -5.
				if (menuOffsetY > -5) {

					final int levelY = gridY - 220;
					// With no portrait, as for an empty cell, only the description is typed, one
					// more character per frame.
					if (portrait == null) {

						this.textProgress++;

						DrawUtils.drawWrappedChars(canvas, descriptionText, textProgress, gridX - 480, menuOffsetY + (gridY + 130), MMain.screenWidth / 2 - 60, 34, -9233407);
					} else {

						// portraitStep walks the action script that loadUnitPreview filled and
						// ended with -1, returning to frame 0 at the end.
						portraitStep++;
						if (previewActions[portraitStep] == -1) {
							portraitStep = 0;
						}

						portrait.setFrame(previewActions[portraitStep]);
						portrait.draw(canvas);
						DrawUtils.drawBitmapAligned(canvas, originX, menuOffsetY + (gridY - 200), dialogFace, 0, 2);

						DrawUtils.drawBitmapAligned(canvas, gridX - 260, levelY + menuOffsetY, GameView.tileBitmaps[42], 1, 0);
						DrawUtils.drawAlignedDigits(canvas, gridX - 200, levelY + menuOffsetY, MMain.unitLevels[selectedUnit] + 1, 0, 0.7f, (byte) 1);
						DrawUtils.drawBitmapAligned(canvas, gridX - 140, levelY + menuOffsetY, auraBitmaps[unitGrade + 24], 1, 0);

						this.textProgress++;
						DrawUtils.drawWrappedChars(canvas, descriptionText, textProgress, gridX - 480, menuOffsetY + (gridY + 100), 360, 32, -9233407);

						final int rowY = gridY + 80;
						// upgradeType -1 means the unit has no evolution, so no evolve area is
						// drawn.
						if (upgradeType != -1) {
							if (upgrading) {
								// While evolving, the bar shows upgradeProgress out of 100, which
								// onUpdate raises by one per frame.
								int barWidth = MMain.scaleValue(210, upgradeProgress, 100);
								if (auraBitmaps != null)
									DrawUtils.drawStatusBar(canvas, gridX - 500, menuOffsetY + (viewTop + rowY - 60), auraBitmaps[12], auraBitmaps[15], barWidth);

								DrawUtils.drawAlignedDigits(canvas, gridX - 400, menuOffsetY + rowY - 60, upgradeProgress, 0, 0.7f, (byte) 0);
							} else {
								// upgradeTable holds two entries per unit, with unit ids starting at
								// 1, so unit 3 reads index 5. selectedUnit must be at least 1.
								if (MMain.unitLevels[selectedUnit] >= MMain.upgradeTable[(selectedUnit - 1) * 2 + 1]) {
									// The evolve button pulses between scale 2.5 and 2.59 once the
									// unit's level reaches the threshold; otherwise it is drawn
									// plain.
									DrawUtils.drawScaledBitmapAligned(canvas, originX, menuOffsetY + (rowY - 30), auraBitmaps[30], stateFrames % 10 * 0.01f + 2.5f, 0, 0);
								} else {
									DrawUtils.drawScaledBitmapAligned(canvas, originX, menuOffsetY + (rowY - 30), auraBitmaps[5], 2.5f, 0, 0);
								}

								final int iconX = gridX - 40;

								DrawUtils.drawBitmapAligned(canvas, gridX - 260, menuOffsetY + rowY - 35, GameView.tileBitmaps[42], 1, 0);
								DrawUtils.drawAlignedDigits(canvas, gridX - 200, menuOffsetY + rowY - 35, MMain.upgradeTable[(selectedUnit - 1) * 2 + 1] + 1, 0, 0.7f, (byte) 1);

								DrawUtils.drawScaledBitmapAligned(canvas, iconX, rowY + menuOffsetY, auraBitmaps[8], 1.0f, 0, 0);
								DrawUtils.drawUnitIcon(canvas, upgradeType, iconX, menuOffsetY + rowY - 40, 0.8f, false);
							}
						}
					}
				}

				// Bar 0 shows stat 0 against 50 when stat 10 is 2, and against 20 otherwise. Bars
				// 1 and 2 show stats 3 and 5 against 15. Each bar's shown value grows by one per
				// frame until it reaches the stat.
				final int barX = gridX - 260;
				final int barY = gridY - 180;
				for (int i = 0; i < statBars.length; i++) {

					int statIndex = 0;
					int statMax = 0;
					if (i == 0) {
						statIndex = 0;
						if (GameData.unitStats[selectedUnit][10] == 2) {
							statMax = 50;
						} else {
							statMax = 20;
						}
					} else if (i == 1) {
						statIndex = 3;
						statMax = 15;
					} else if (i == 2) {
						statIndex = 5;
						statMax = 15;
					}

					if (statBars[i] < GameData.unitStats[selectedUnit][statIndex]) {
						statBars[i]++;
					}

					if (statBars[i] > statMax) {
						statBars[i] = statMax;
					}

					final int barWidth = MMain.scaleValue(210, statBars[i], statMax);

					// Rows step down by barY / 5, so a barY of 180 spaces them 36 apart.
					DrawUtils.drawStatusBar(canvas, barX + 100, barY / 5 * i + (viewTop + barY + menuOffsetY), auraBitmaps[12], auraBitmaps[i + 13], barWidth);
					DrawUtils.drawBitmapAligned(canvas, barX, viewTop + barY + menuOffsetY + barY / 5 * i, auraBitmaps[i + 16], 1, 1);
				}

				// The XP bar needs level x 10 + 50 points, so a level 3 unit fills at 80.
				final int expY = gridY - 40;
				final int exp = MMain.unitExp[selectedUnit];
				final int expMax = MMain.unitLevels[selectedUnit] * 10 + 50;
				final int expWidth = MMain.scaleValue(220, exp, expMax);

				DrawUtils.drawBitmapAligned(canvas, barX, expY + menuOffsetY, auraBitmaps[32], 1, 1);
				DrawUtils.drawStatusBar(canvas, barX + 100, expY + menuOffsetY, auraBitmaps[12], auraBitmaps[31], expWidth);

				DrawUtils.drawScaledBitmapAligned(canvas, barX + 175, menuOffsetY + (expY - 25), GameView.tileBitmaps[40], 0.5f, 1, 1);
				DrawUtils.drawAlignedDigits(canvas, barX + 180, menuOffsetY + (expY - 15), exp, 0, 0.6f, (byte) 2);
				DrawUtils.drawAlignedDigits(canvas, barX + 205, menuOffsetY + (expY - 15), expMax, 0, 0.6f, (byte) 1);

				// The owned units form a 3-column grid in which each cell steps by slot size plus
				// gap. Cell 4 is column 1, row 1.
				final int slotWidth = identity(112);
				final int slotHeight = identity(142);
				final int slotGap = identity(18);
				final int gridLeft = gridX + 80;
				final int gridTop = gridY - 320;
				for (int i = 0; i < MMain.ownedUnits.length; i++) {
					final int slotX = gridLeft + (slotWidth + slotGap) * (i % 3);
					final int slotY = menuOffsetY + ((slotHeight + slotGap) * (i / 3) + gridTop);

					final byte unit = MMain.ownedUnits[i];
					if (unit > 0) {
						if (battleUiBitmaps != null)
							DrawUtils.drawBitmapAligned(canvas, slotX, slotY, battleUiBitmaps[6], 1, 1);

						// The label is the summon cost, stat 8 x 25 + 75; a stat 8 of 2 costs 125.
						DrawUtils.drawAlignedDigits(canvas, slotX + slotWidth / 2, slotY + 15, GameData.unitStats[unit][8] * 25 + 75, 1, 0.5f, (byte) 0);
					} else if (battleUiBitmaps != null) {
						DrawUtils.drawBitmapAligned(canvas, slotX, slotY, battleUiBitmaps[7], 1, 1);
					}

					if (unit > 0) {
						// A unit already in the party is drawn with the last argument true, unlike
						// a free one.
						if (availableUnits[i] != -1) {
							DrawUtils.drawUnitIcon(canvas, unit, slotX + slotWidth / 2, slotHeight / 2 + slotY - 20, 0.8f, false);
						} else {
							DrawUtils.drawUnitIcon(canvas, unit, slotX + slotWidth / 2, slotHeight / 2 + slotY - 20, 0.8f, true);
						}
					} else {
						DrawUtils.drawScaledBitmapAligned(canvas, slotX + slotWidth / 2, slotWidth / 2 + slotY + 30, battleUiBitmaps[2], 2.0f, 0, 0);
					}

					// The cursor frame cycles through three images with frameCounter.
					if (i == cursorIndex) {
						DrawUtils.drawScaledBitmapAligned(canvas, slotX + slotWidth / 2, slotWidth / 2 + slotY + 30, battleUiBitmaps[frameCounter % 3 + 3], 1.2f, 0, 0);
					}
				}

				// While the tutorial is below step 5, a blinking hint points at the cursor cell if
				// its unit is free, except for the last cell.
				if (MMain.tutorialStep < 5 && -1 < cursorIndex && cursorIndex < availableUnits.length - 1 && availableUnits[cursorIndex] != -1) {
					if (stateFrames % 10 < 8) {
						DrawUtils.drawBitmapAligned(canvas, slotWidth / 2 + (slotWidth + slotGap) * (cursorIndex % 3) + gridLeft, (slotHeight + slotGap) * (cursorIndex / 3) + gridTop + menuOffsetY + slotWidth + 80, battleUiBitmaps[24], 0, 2);
					} else {
						DrawUtils.drawBitmapAligned(canvas, slotWidth / 2 + (slotWidth + slotGap) * (cursorIndex % 3) + gridLeft, (slotHeight + slotGap) * (cursorIndex / 3) + gridTop + menuOffsetY + slotWidth + 80, battleUiBitmaps[25], 0, 2);
					}
				}

				final int partyX = gridX - 40;
				final int partyY = gridY + 200;

				// Party places 1 to 4, 130 px apart. An empty place draws the empty frame.
				for (int i = 1; i < 5; i++) {
					if (slotTypes[i] > 0) {
						DrawUtils.drawBitmapAligned(canvas, partyX + (i - 1) * 130, partyY + menuOffsetY, auraBitmaps[9], 1, 1);
						DrawUtils.drawUnitIcon(canvas, slotTypes[i], (i - 1) * 130 + partyX + 60, menuOffsetY + partyY + 15, 0.9f, false);
					} else {
						DrawUtils.drawBitmapAligned(canvas, partyX + (i - 1) * 130, partyY + menuOffsetY, auraBitmaps[10], 1, 1);
					}
				}

				final int buttonY = gridY + 320;
				// The start button uses its bright image only when the party holds more than the
				// slot 0 unit, the same test the start taps make.
				if (partySize > 1) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX - 380, buttonY + menuOffsetY, auraBitmaps[1], 2.7f, 0, 2);
				} else {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX - 380, buttonY + menuOffsetY, auraBitmaps[2], 2.5f, 0, 2);
				}
				DrawUtils.drawScaledBitmapAligned(canvas, gridX - 160, buttonY + menuOffsetY, auraBitmaps[4], 2.5f, 0, 2);
				if (MMain.eventActive || MMain.eventCount > 1) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX - 160, menuOffsetY + buttonY - 70, auraBitmaps[35], 1.0f, 0, 2);
				}

				if (auraBitmaps != null)
					DrawUtils.drawBitmapAligned(canvas, gridX - 640, viewTop + 20, auraBitmaps[11], 1, 1);

			} else if (menuPage == 2) {
				// slideTimer counts from 1 to 5 while the shop banner drops 200 px per step into
				// place. The shop contents wait until it is 0.
				if (slideTimer > 0) {
					if (slideTimer < 5)
						slideTimer++;
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, menuOffsetY + (gridY - 1000 + slideTimer * 200), auraBitmaps[37], 1.7f, 0, 0);

				} else {
					final int titleOffset = identity(30);

					if (auraBitmaps != null)
						DrawUtils.drawBitmapAligned(canvas, gridX, menuOffsetY + (titleOffset + viewTop), auraBitmaps[titleIndex + 19], 0, 1);


					// Page 0 of the shop lists the four items. Cells are 180 + gap wide and
					// centred, so with a gap of 20 cell 0 is centred at gridX - 300.
					if (cardPage == 0) {
						for (int i = 0; i < 4; i++) {
							final int gap = identity(20);
							final int itemX = (180 + gap) * i + (gridX + gap / 2 - (180 + gap) * 2) + 90;
							int itemY = (gridY - 160) + menuOffsetY;

							if (i == selectedShopItem) {
								DrawUtils.drawScaledBitmapAligned(canvas, itemX, itemY, auraBitmaps[7], 1.5f, 0, 0);
							} else {
								DrawUtils.drawScaledBitmapAligned(canvas, itemX, itemY, auraBitmaps[8], 1.5f, 0, 0);
							}

							if (i == selectedShopItem) {
								DrawUtils.drawScaledBitmapAligned(canvas, itemX, itemY - 10, items[i].frames[0], 1.2f, 0, 0);
							} else {
								DrawUtils.drawScaledBitmapAligned(canvas, itemX, itemY - 10, items[i].frames[0], 1.1f, 0, 0);
							}

							itemY += 40;
							// Prices come from itemPrices[i * 3 + 1], the same bytes that buyItem
							// charges.
							DrawUtils.drawAlignedDigits(canvas, itemX, itemY, GameData.itemPrices[i * 3 + 1], 1, 0.8f, (byte) 0);

							final int bagWidth = identity(120);
							final int bagGap = identity(10);

							final int bagX = (bagGap + bagWidth) * i + (gridX + bagGap / 2 - (bagWidth + bagGap) * 2) + bagWidth / 2;
							int bagY = (gridY + 250) + menuOffsetY;

							if (auraBitmaps != null)
								DrawUtils.drawBitmapAligned(canvas, bagX, bagY, auraBitmaps[9], 0, 0);

							if (items != null)
								DrawUtils.drawBitmapAligned(canvas, bagX, bagY, items[i].frames[0], 0, 0);

							// The bag count is drawn only when at least one of the item is held.
							if (bagCounts[i] > 0) {
								bagY += 30;
								DrawUtils.drawAlignedDigits(canvas, bagX, bagY, bagCounts[i], 0, 0.6f, (byte) 0);
							}
						}
					}


					if (cardPage == 0) {
						DrawUtils.setScaledTextSize(25);
						DrawUtils.drawMultilineText(canvas, itemHelpTexts[selectedShopItem], gridX, gridY + menuOffsetY, 25, -9233407);

						// The buy button image depends on MMain.isKorean.
						DrawUtils.drawScaledBitmapAligned(canvas, gridX + 320, menuOffsetY + (gridY + 100), auraBitmaps[MMain.isKorean ? 34 : 33], 2.0f, 0, 0);

						if (MMain.eventActive || MMain.eventCount > 1) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX + 320, gridY + 100 + menuOffsetY - 20, auraBitmaps[35], 1.0f, 0, 2);
						}

						if (!MMain.fullVersion) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX - 320, menuOffsetY + (gridY + 100), auraBitmaps[39], 1.0f, 0, 0);
						}
					} else if (cardPage == 1) {

						// Page 1 is the coin shop. Product i shows i + 1 coins, its coin amount
						// from coinProducts[i], and a price label from coinProducts[i + 5] with a
						// locale currency sign.
						for (int i = 0; i < 4; i++) {

							final int gap = identity(20);
							int productX = (180 + gap) * i + (gridX + gap / 2 - (180 + gap) * 2) + 90;
							final int productY = (gridY - 160) + menuOffsetY;

							DrawUtils.drawScaledBitmapAligned(canvas, productX, productY, auraBitmaps[10], 1.2f, 0, 0);

							for (int j = 0; j < i + 1; j++) {
								DrawUtils.drawBitmapAligned(canvas, j * 30 + (productX - i * 15), menuOffsetY + productY - 10, items[4].frames[(stateFrames + i) % 3], 0, 0);
							}
							DrawUtils.drawAlignedDigits(canvas, productX + 10, menuOffsetY + productY + 40, GameData.coinProducts[i], 1, 0.8f, (byte) 0);
							if (MMain.isKorean) {
								DrawUtils.drawTextAligned(canvas, productX, gridY - 50 + menuOffsetY, "\uffe6" + Integer.toString(GameData.coinProducts[i + 5]), -16777216, 2);
							} else {
								DrawUtils.drawTextAligned(canvas, productX, gridY - 50 + menuOffsetY, "$" + Integer.toString(GameData.coinProducts[i + 5]), -16777216, 2);
							}

							DrawUtils.setScaledTextSize(22);
							// Products 1 to 3 carry bonus labels of 15, 20 and 33 percent.
							if (i > 0) {
								DrawUtils.drawScaledBitmapAligned(canvas, productX + 50, menuOffsetY + productY - 70, auraBitmaps[38], 0.8f, 0, 0);
								int bonusPercent = 15;
								if (i == 2)
									bonusPercent = 20;
								else if (i == 3)
									bonusPercent = 33;

								productX += 50;
								DrawUtils.drawTextAligned(canvas, productX, productY + menuOffsetY - 60, bonusPercent + "%", -1, 2);
							}
						}

						if (MMain.eventActive || MMain.eventCount > 1) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX - 200, menuOffsetY + (gridY + 50), auraBitmaps[35], 1.0f, 0, 2);
							DrawUtils.setScaledTextSize(25);
							if (stateFrames % 20 < 15) {
								DrawUtils.drawTextAligned(canvas, gridX - 130, menuOffsetY + (gridY + 30), eventTexts[MMain.eventActive ? 0 : 1], -9750757, 0);
							}
						}

						// Builds without the full version show the same notice, either as one line
						// in the locale's language or as two English lines.
						if (!MMain.fullVersion) {
							DrawUtils.setScaledTextSize(25);
							if (MMain.isKorean) {
								DrawUtils.drawTextAligned(canvas, gridX, menuOffsetY + (gridY + 20), "15,000\ucf54\uc778 \uc774\uc0c1 \uad6c\ub9e4\uc2dc \uc815\uc2dd\ud310\uc73c\ub85c \uc790\ub3d9 \uc804\ud658\ub429\ub2c8\ub2e4", -94207, 2);
							} else {
								DrawUtils.drawTextAligned(canvas, gridX, menuOffsetY + (gridY + 20), "If you purchase more than 15,000 coins, ", -94207, 2);
								DrawUtils.drawTextAligned(canvas, gridX, menuOffsetY + (gridY + 50), "it will be converted to the full version.", -94207, 2);
							}
						}
					}

					// The gold total is shown on both shop pages next to the animated coin.
					DrawUtils.drawBitmapAligned(canvas, gridX - 100, menuOffsetY + (gridY + 120), items[4].frames[frameCounter % 3], 0, 0);
					DrawUtils.drawAlignedDigits(canvas, gridX - 70, menuOffsetY + (gridY + 120), bagCounts[4], 1, 1.0f, (byte) 1);

					if (auraBitmaps != null) {
						if (partySize > 1) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX - 380, menuOffsetY + (gridY + 260), auraBitmaps[1], 2.0f, 0, 0);
						} else {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX - 380, menuOffsetY + (gridY + 260), auraBitmaps[2], 2.0f, 0, 0);
						}
						DrawUtils.drawScaledBitmapAligned(canvas, gridX + 380, menuOffsetY + (gridY + 260), auraBitmaps[3], 2.0f, 0, 0);
					}

					// The purchase confirmation drawn over the shop. onTouchEvent built
					// creditChars from the price and the product.
					if (showCredits) {
						DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, 100);
						DrawUtils.drawScaledBitmap(canvas, gridX, gridY, GameView.tileBitmaps[43], 1.25f, 255);
						DrawUtils.drawWrappedChars(canvas, creditChars, creditChars.length, gridX - 200, gridY - 100, 360, 36, -11922678);
						DrawUtils.drawBitmapAligned(canvas, gridX - 150, gridY + 160, GameView.tileBitmaps[49], 0, 2);
						DrawUtils.drawBitmapAligned(canvas, gridX + 150, gridY + 160, GameView.tileBitmaps[50], 0, 2);
					}
				}
			}
		} else if (screenMode == 2 || screenMode == 11 || screenMode == 3 || screenMode == 6) {
			// Battle, mission intro, clear and mode 6 share the field: effects, animations, status
			// panels and the HUD.
			for (int i = 0; i < 10; i++) {
				if (burstEffects[i].alive) {
					burstEffects[i].draw(canvas);
				}
			}

			for (int i = 0; i < animationCapacity; i++) {
				if (animations[i] != null && animations[i].active) {
					animations[i].draw(canvas);
				}
			}

			int allyPanelX = gridX - 280;

			// The panels at the top show the last ally hit by an enemy and the last enemy hit,
			// both set in strike, each with an HP bar clipped to a width scaled against 70.
			if (activeUnit != null && activeUnit.inPlay) {
				final int hp = activeUnit.hp;
				final int maxHp = activeUnit.maxHp;

				DrawUtils.drawScaledBitmapAligned(canvas, allyPanelX, viewTop + 5, battleUiBitmaps[15], 1.2f, 0, 1);
				DrawUtils.drawUnitIcon(canvas, activeUnit.kind, allyPanelX, viewTop + 15, 0.7f, false);

				final int hpWidth = MMain.scaleValue(70, hp, maxHp);
				canvas.save();
				DrawUtils.clipArea(canvas, allyPanelX - 35, viewTop + 100, hpWidth, 20);
				if (hpWidth > 0) {
					allyPanelX -= 35;
					DrawUtils.drawBitmapAligned(canvas, allyPanelX, viewTop + 100, battleUiBitmaps[16], 1, 1);
				}
				canvas.restore();
			}

			int enemyPanelX = gridX + 280;
			if (enemySprite != null && enemySprite.inPlay) {
				final int hp = enemySprite.hp;
				final int maxHp = enemySprite.maxHp;

				DrawUtils.drawScaledBitmapAligned(canvas, enemyPanelX, viewTop + 5, battleUiBitmaps[15], 1.2f, 0, 1);
				DrawUtils.drawUnitIcon(canvas, enemySprite.kind, enemyPanelX, viewTop + 15, 0.7f, false);
				final int hpWidth = MMain.scaleValue(70, hp, maxHp);

				canvas.save();
				DrawUtils.clipArea(canvas, enemyPanelX - 35, viewTop + 100, hpWidth, 20);
				if (hpWidth > 0) {
					enemyPanelX -= 35;
					DrawUtils.drawBitmapAligned(canvas, enemyPanelX, viewTop + 100, battleUiBitmaps[16], 1, 1);
				}
				canvas.restore();
			}

			for (int i = 0; i < unitCount; i++) {
				final Fighter ally = units[i];
				if (ally != null) {
					// An ally's pickups and missile particles are drawn even after the ally has
					// left play.
					for (int j = 0; j < 3; j++) {
						if (ally.pickups[j] != null && ally.pickups[j].active) {
							ally.pickups[j].draw(canvas);
						}
					}

					if (ally.missiles != null) {
						for (int k = 0; k < ally.missileCount; k++) {
							Monster unitGroup = ally.missiles[k];
							if (unitGroup.particles != null) {
								for (int j = 0; j < 3; j++) {
									if (unitGroup.particles[j] != null && unitGroup.particles[j].active) {
										unitGroup.particles[j].draw(canvas);
									}
								}
							}
						}
					}

					if (ally != null && ally.inPlay) {

						// Damage numbers rise 4 px and fade 25 alpha per tick: a damageTimer of 4
						// draws 16 px higher at alpha 155. From 3 on, the digits shrink to 0.5.
						if (ally.showDamage) {
							DrawUtils.drawScaledDigits(canvas, ally.getX(), ally.getY() - ally.height - ally.damageTimer * 4, ally.damage, 0, (byte) 0, 255 - ally.damageTimer * 25, ally.damageTimer > 2 ? 0.5f : 0.7f);
						}

						// The status icon is chosen by the unit's state. An out-of-range state is
						// caught and logged.
						if (ally.busy && ally.state > -1) {
							try {
								if (statusIcons[ally.state] != null) {
									DrawUtils.drawBitmapAlpha(canvas, ally.getX() - 20, ally.getY() - ally.height - 30, statusIcons[ally.state], stateFrames * 2 % 100 + 100);
								}
							} catch (ArrayIndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			for (int i = 0; i < enemyCount; i++) {
				final BattleUnit enemy = enemies[i];
				if (enemy != null) {

					for (int j = 0; j < 3; j++) {
						if (enemy.pickups[j] != null && enemy.pickups[j].active) {
							enemy.pickups[j].draw(canvas);
						}
					}

					if (enemy.missiles != null) {
						for (int k = 0; k < enemy.missileCount; k++) {
							final Monster unitGroup = enemy.missiles[k];
							if (unitGroup.particles != null) {
								for (int j = 0; j < 3; j++) {
									if (unitGroup.particles[j] != null && unitGroup.particles[j].active) {
										unitGroup.particles[j].draw(canvas);
									}
								}
							}
						}
					}

					if (enemy != null && enemy.inPlay) {

						if (enemy.showDamage) {
							DrawUtils.drawScaledDigits(canvas, enemy.getX(), enemy.getY() - enemy.height - enemy.damageTimer * 4, enemy.damage, 0, (byte) 0, 255 - enemy.damageTimer * 25, 0.5f);
						}

						if (enemy.busy && enemy.state > -1 && enemy.state < statusIcons.length && statusIcons[enemy.state] != null) {
							DrawUtils.drawBitmapAlpha(canvas, enemy.getX(), enemy.getY() - enemy.height - 50, statusIcons[enemy.state], stateFrames * 2 % 100 + 100);
						}

						// Bosses carry an HP bar and their HP in digits. Kinds 36 and 56 place the
						// bar at half their height.
						if (enemy.isBoss) {

							final int barY;

							// these two unit types carry their bar at half height
							if (enemy.kind != 36 && enemy.kind != 56) {
								barY = enemy.getY() - enemy.height;
							} else {
								barY = enemy.getY() - enemy.height / 2;
							}

							final int hpWidth = MMain.scaleValue(130, enemy.hp, enemy.maxHp);
							DrawUtils.drawUnitStatusBar(canvas, enemy.getX(), barY - 15, battleUiBitmaps[0], battleUiBitmaps[1], hpWidth);
							DrawUtils.drawAlignedDigits(canvas, enemy.getX(), barY - 36, enemy.hp, 2, 0.6f, (byte) 0);
						}

						// On a boss stage the arena effect shows while an enemy is in its death
						// ticks.
						if (bossStage && enemies[i].deathTicks > 0 && this.arenaEffect != null) {
							this.arenaEffect.draw(canvas);
						}
					}
				}
			}

			for (int i = 0; i < 6; i++) {
				if (items[i] != null && items[i].active) {
					items[i].draw(canvas);
				}
			}

			// The particles of the three meteor attackers.
			for (int i = 0; i < 3; i++) {
				final Monster sharedGroup = attackers[i];
				if (sharedGroup != null && sharedGroup.particles != null) {
					for (int j = 0; j < 3; j++) {
						if (sharedGroup.particles[j] != null && sharedGroup.particles[j].active) {
							sharedGroup.particles[j].draw(canvas);
						}
					}
				}
			}

			for (int i = 0; i < 10; i++) {
				if (floatingEffects[i].active) {
					floatingEffects[i].draw(canvas);
				}
			}

			if (battleUiBitmaps != null) {
				// City types 2 and 4 show the castle header, split into groups of 20: gameOffset
				// 45 shows 3-6.
				if (cityType != 2 && cityType != 4) {
					DrawUtils.drawBitmapAligned(canvas, gridX, viewTop + 5, battleUiBitmaps[17], 2, 1);
					DrawUtils.drawDigits(canvas, gridX + 20, viewTop + 7, stageIndex + 1, 2, (byte) 1, -1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 60, viewTop + 30, battleUiBitmaps[18], 1, 0);
					DrawUtils.drawDigits(canvas, gridX + 110, viewTop + 7, stageData[1] + 1, 2, (byte) 1, -1);
				} else {
					DrawUtils.drawBitmapAligned(canvas, gridX + 80, viewTop + 5, battleUiBitmaps[19], 2, 1);
					DrawUtils.drawDigits(canvas, gridX + 100, viewTop + 7, gameOffset / 20 + 1, 2, (byte) 1, -1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 140, viewTop + 30, battleUiBitmaps[18], 1, 0);
					DrawUtils.drawDigits(canvas, gridX + 190, viewTop + 7, gameOffset % 20 + 1, 2, (byte) 1, -1);
				}
			}

			// Mission HUD: type 1 counts down to the goal, and type 2 shows kills against the
			// goal.
			if (missionActive) {
				if (missionType == 1) {
					// Remaining time is clamped at 0 once playSeconds passes the goal.
					DrawUtils.drawTime(canvas, gridX - 60, viewTop + 80, missionGoal - playSeconds < 0 ? 0 : missionGoal - playSeconds, 0.5f, 0);
				} else if (missionType == 2) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX - 20, viewTop + 70, GameView.tileBitmaps[40], 0.7f, 1, 1);
					DrawUtils.drawAlignedDigits(canvas, gridX - 10, viewTop + 80, killCount, 0, 0.8f, (byte) 2);
					DrawUtils.drawAlignedDigits(canvas, gridX + 15, viewTop + 80, missionGoal, 0, 0.8f, (byte) 1);
				}
			}

			final int barLeft = gridX - 560;
			final int barBottom = MMain.screenHeight - 18;
			final int hintY;
			final int hintX;
			// Outside the mission intro, the party bar and the item or skill pad are drawn. In the
			// intro, the help arrow uses a fixed offset of 112, 18.
			if (screenMode != 11) {

				for (int i = 0; i < 5; i++) {
					final byte unit = slotTypes[i];
					if (unit >= 0) {

						DrawUtils.drawBitmapAligned(canvas, barLeft + i * 130, barBottom, battleUiBitmaps[6], 1, 2);

						// A slot's cost and charge. chargeTimers[i] counts up to stat 9 x 8, and
						// the fill is scaled to 110 px against it.
						final int cost = GameData.unitStats[unit][8] * 25 + 75;
						final int chargeTime = GameData.unitStats[unit][9] * 8;

						DrawUtils.drawAlignedDigits(canvas, barLeft + 56 + i * 130, barBottom - battleUiBitmaps[6].getHeight() + 20, cost, 1, 0.5f, (byte) 0);

						final int chargeHeight = MMain.scaleValue(110, chargeTimers[i], chargeTime);

						if (chargeHeight > 0) {
							canvas.save();
							DrawUtils.clipArea(canvas, barLeft + 3 + i * 130, barBottom - chargeHeight - 3, 106, chargeHeight);
							DrawUtils.drawBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 3, battleUiBitmaps[10], 0, 2);
							canvas.restore();

						} else if (playerPower >= cost) {
							DrawUtils.drawBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 2, battleUiBitmaps[22], 0, 2);
						}

						final int readyTime = GameData.unitStats[unit][9] * 8;
						// A ready flash shows in the last three ticks of the charge: a readyTime
						// of 40 draws it at 37, 38 and 39, with the extra image at 38.
						if (readyTime - 4 < chargeTimers[i] && chargeTimers[i] < readyTime && battleUiBitmaps != null) {
							DrawUtils.drawBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 56, battleUiBitmaps[12], 0, 0);
							if (chargeTimers[i] == readyTime - 2)
								DrawUtils.drawBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 56, battleUiBitmaps[11], 0, 0);
						}

						// The icon is dimmed while power is short, and for units 11 and 13 while a
						// skill unit is already active.
						DrawUtils.drawUnitIcon(canvas, unit, i * 130 + barLeft + 56, barBottom - 112 + 10, 0.9f, playerPower < cost ? true : unit == 11 || unit == 13 ? activeSkillUnit != -1 : false);

						DrawUtils.drawAlignedDigits(canvas, i * 130 + barLeft + 56, barBottom - 56 - 30, this.slotCounts[i], 0, 0.6f, (byte) 2);
						if (partyItemBuffs[i] >= 0 && statusIcons != null) {
							DrawUtils.drawBitmapAligned(canvas, barLeft + 2 + i * 130 + 56, barBottom - 112 - identity(20), statusIcons[partyItemBuffs[i]], 0, 0);
						}
					} else if (battleUiBitmaps != null) {
						DrawUtils.drawBitmapAligned(canvas, barLeft + i * 130, barBottom, battleUiBitmaps[7], 1, 2);
						DrawUtils.drawScaledBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 56, battleUiBitmaps[2], 2.0f, 0, 0);
					}
				}

				final int padX = gridX + 400;
				final int padY = gridY + 250;

				// With a skill unit active, the pad shows skill charges out of 3 for unit 11 and
				// out of 1 otherwise, faded once a skill is used. Otherwise it shows the four item
				// buttons.
				if (activeSkillUnit != -1) {
					if (skillUsed == 0) {
						DrawUtils.drawBitmapAligned(canvas, padX, padY, battleUiBitmaps[32], 0, 0);
					} else {
						DrawUtils.drawBitmapAlignedAlpha(canvas, padX, padY, battleUiBitmaps[32], 0, 0, 100);
					}

					if (activeSkillUnit == 11) {
						DrawUtils.drawShadowText(canvas, padX, padY, skillCharges + " / " + 3, 36, -1, 0);
					} else {
						DrawUtils.drawShadowText(canvas, padX, padY, skillCharges + " / " + 1, 36, -1, 0);
					}

				} else {

					DrawUtils.drawScaledBitmapAligned(canvas, padX, padY, battleUiBitmaps[21], 1.0f, 0, 0);
					for (int i = 0; i < 4; i++) {

						int buttonY;
						int buttonX;
						// Buttons 0 and 2 sit 60 px above and below the pad centre; buttons 1 and
						// 3 sit 120 px to its left and right.
						if (i != 0 && i != 2) {
							buttonY = padY;
							buttonX = i == 1 ? padX - 120 : padX + 120;
						} else {
							buttonY = i == 0 ? padY - 60 : padY + 60;
							buttonX = padX;
						}
						if (battleUiBitmaps != null) {
							if (i == selectedItem) {
								DrawUtils.drawBitmapAligned(canvas, buttonX, buttonY, battleUiBitmaps[20], 0, 0);
							} else {
								DrawUtils.drawBitmapAligned(canvas, buttonX, buttonY, battleUiBitmaps[8], 0, 0);
							}
						}

						if (bagCounts[i] > 0 && items != null) {
							DrawUtils.drawBitmapAligned(canvas, buttonX, buttonY, items[i].frames[0], 0, 0);
							buttonX += 25;
							buttonY += 30;
							DrawUtils.drawAlignedDigits(canvas, buttonX, buttonY, bagCounts[i], 0, 0.7f, (byte) 0);
						}
					}
				}

				// While popup 8 is open, the top-right button pulses.
				if (popupOpen && popupIndex == 8) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX + 560, 10, battleUiBitmaps[14], 1.0f + stateFrames % 10 * 0.01f, 2, 1);
					hintY = padY;
					hintX = padX;
				} else {
					DrawUtils.drawBitmapAligned(canvas, gridX + 560, 10, battleUiBitmaps[14], 2, 1);
					hintY = padY;
					hintX = padX;
				}
			} else {
				hintY = 18;
				hintX = 112;
			}

			// Info cards line up leftwards from the right edge, 150 px apart. Cards in phase 2 are
			// no longer drawn.
			for (int i = 0; i < infoCardCount; i++) {
				if (cardList[i] != null && cardList[i].phase != 2) {
					cardList[i].draw(canvas, gridX + 580 - i * 150, gridY - 220);
				}
			}

			// bannerTimer fills a 286 px bar against 100.
			if (bannerTimer > 0) {
				final int barWidth = MMain.scaleValue(286, bannerTimer, 100);
				if (panelBitmaps != null)
					DrawUtils.drawStatusBar(canvas, gridX - 143, gridY - 30, panelBitmaps[1], panelBitmaps[2], barWidth);
				if (battleUiBitmaps != null) {
					DrawUtils.drawBitmapAligned(canvas, gridX, identity(30) + gridY, battleUiBitmaps[frameCounter % 2 + 24], 0, 2);
				}
			}

			// The help arrow shows for 50 frames and then switches off.
			if (helpArrowTimer > 0) {
				if (battleUiBitmaps != null) {
					DrawUtils.drawBitmapAligned(canvas, viewLeft + MMain.screenWidth - hintX, viewTop + MMain.screenHeight - hintY, battleUiBitmaps[frameCounter / 3 % 2 + 24], 0, 0);
				}
				helpArrowTimer++;
				if (helpArrowTimer > 50) {
					helpArrowTimer = 0;
				}
			}

			// The in-game menu is drawn over a dimmed field unless skipDim is set.
			if (inDialog) {
				if (!skipDim) {
					DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, 200);
				}

				if (battleUiBitmaps != null) {
					if (cityType != 2 && cityType != 4) {
						DrawUtils.drawBitmapAligned(canvas, gridX, viewTop + 5, battleUiBitmaps[17], 2, 1);
						DrawUtils.drawDigits(canvas, gridX + 20, viewTop + 7, stageIndex + 1, 2, (byte) 1, -1);
						DrawUtils.drawBitmapAligned(canvas, gridX + 60, viewTop + 30, battleUiBitmaps[18], 1, 0);
						DrawUtils.drawDigits(canvas, gridX + 110, viewTop + 7, stageData[1] + 1, 2, (byte) 1, -1);
					} else {
						DrawUtils.drawBitmapAligned(canvas, gridX + 80, viewTop + 5, battleUiBitmaps[19], 2, 1);
						DrawUtils.drawDigits(canvas, gridX + 100, viewTop + 7, gameOffset / 20 + 1, 2, (byte) 1, -1);
						DrawUtils.drawBitmapAligned(canvas, gridX + 140, viewTop + 30, battleUiBitmaps[18], 1, 0);
						DrawUtils.drawDigits(canvas, gridX + 190, viewTop + 7, gameOffset % 20 + 1, 2, (byte) 1, -1);
					}
				}

				DrawUtils.drawScaledBitmapAligned(canvas, gridX + 480, gridY - 360, spriteBitmaps[0], 1.2f, 0, 1);
				if (!MMain.leftMenuSeen)
					DrawUtils.drawScaledBitmapAligned(canvas, gridX + 480, gridY - 330, spriteBitmaps[2], 1.0f, 0, 1);

				DrawUtils.drawScaledBitmapAligned(canvas, gridX + 590, gridY - 360, spriteBitmaps[1], 1.2f, 0, 1);
				if (MMain.rightMenuNew)
					DrawUtils.drawScaledBitmapAligned(canvas, gridX + 590, gridY - 330, spriteBitmaps[2], 1.0f, 0, 1);

				// The popup body is clipped to popupSpan, so it opens and closes vertically around
				// gridY.
				canvas.save();
				DrawUtils.clipArea(canvas, gridX - 250, gridY - popupSpan / 2, 500, popupSpan);
				DrawUtils.drawBitmapAligned(canvas, gridX, gridY, hudImages[8], 0, 0);
				canvas.restore();

				// Each menu row is a quarter of popupHeight; the highlighted row uses image i + 4.
				final int rowHeight = popupHeight / 4;
				if (popupType == 0) {

					canvas.save();

					DrawUtils.clipArea(canvas, gridX - 250, gridY - popupSpan / 2, 500, popupSpan);
					for (int i = 0; i < 4; i++) {
						if (hudImages != null) {
							if (menuRow == i)
								DrawUtils.drawBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + rowHeight * i + 50, hudImages[i + 4], 0, 0);
							else
								DrawUtils.drawBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + rowHeight * i + 50, hudImages[i], 0, 0);
						}
					}

					canvas.restore();

				} else if (popupType == 5) {
					// Key upgrade popup. Below 4 keys it shows the current and the next key card,
					// with the values keys x 4 + 14 and keys x 500 + 4000; at 1 key that is 18 and
					// 4500 now, and 22 and 5000 next. At 4 keys only the current card is shown.
					if (keys != 4) {
						for (int i = 0; i < 2; i++) {
							if (cardBitmaps != null) {
								DrawUtils.drawScaledBitmapAligned(canvas, 200 * i + (gridX - 100), gridY - popupSpan / 2 + 30, cardBitmaps[0], 1.0f, 0, 1);
								DrawUtils.drawScaledBitmapAligned(canvas, 200 * i + (gridX - 100), gridY - popupSpan / 2 + 140, cardBitmaps[keys + 1 + i], 1.0f, 0, 2);
							}

							DrawUtils.drawAlignedDigits(canvas, gridX - 100 + 200 * i - 20, gridY - popupSpan / 2 + 200, (keys + i) * 4 + 14, 0, 0.5f, (byte) 1);
							DrawUtils.drawAlignedDigits(canvas, gridX - 100 + 200 * i - 20, gridY - popupSpan / 2 + 230, (keys + i) * 500 + 4000, 0, 0.5f, (byte) 1);

							DrawUtils.drawScaledBitmapAligned(canvas, 200 * i + (gridX - 100), gridY - popupSpan / 2 + 30 - 5, cardBitmaps[keys + 6 + i], 0.8f, 0, 2);
						}

						// bonusMode 1 is the upgrade in progress, a bar of bonusTick out of 100.
						// bonusMode 0 shows the coins held against keys x 50 + 150 and the gold
						// cost keys x 300 + 400, the same amounts the touch check tests and
						// onUpdate charges; at 2 keys that is 250 coins and 1000 gold.
						if (bonusMode == 1) {
							if (cardBitmaps != null && frameCounter % 10 > 4)
								DrawUtils.drawBitmapAligned(canvas, gridX, identity(60) + (gridY - popupSpan / 2), cardBitmaps[11], 0, 0);

							DrawUtils.drawBitmapAligned(canvas, gridX, identity(60) + (gridY - popupSpan / 2), cardBitmaps[11], 0, 0);

							final int tickWidth = MMain.scaleValue(200, bonusTick, 100);
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY + 90, cardBitmaps[12], 0, 1);
							if (tickWidth > 0) {
								canvas.save();
								DrawUtils.clipArea(canvas, gridX - 100, gridY + 94, tickWidth, 12);
								DrawUtils.drawBitmapAligned(canvas, gridX, gridY + 94, cardBitmaps[14], 0, 1);
								canvas.restore();
							}
							DrawUtils.drawAlignedDigits(canvas, gridX, gridY + 70, bonusTick, 0, 0.5f, (byte) 2);
						} else if (bonusMode == 0) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + 80, cardBitmaps[11], 2.0f, 0, 0);
							final int progressWidth = MMain.scaleValue(200, coins, keys * 50 + 150);
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY + 90, cardBitmaps[12], 0, 1);
							if (progressWidth > 0) {
								canvas.save();
								DrawUtils.clipArea(canvas, gridX - 100, gridY + 90 + 4, progressWidth, 12);
								DrawUtils.drawBitmapAligned(canvas, gridX, gridY + 94, cardBitmaps[15], 0, 1);
								canvas.restore();
							}

							DrawUtils.drawAlignedDigits(canvas, gridX, gridY + 70, coins, 0, 0.5f, (byte) 2);
							DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY + 60, GameView.tileBitmaps[40], 0.4f, 1, 1);
							DrawUtils.drawAlignedDigits(canvas, gridX + 20, gridY + 70, keys * 50 + 150, 0, 0.5f, (byte) 1);
							DrawUtils.drawBitmapAligned(canvas, gridX - 40, gridY + popupSpan / 2 - 90, items[4].frames[0], 0, 0);
							DrawUtils.drawAlignedDigits(canvas, gridX, gridY + popupSpan / 2 - 90, keys * 300 + 400, 1, 0.7f, (byte) 1);

							DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY + popupSpan / 2 - 30, cardBitmaps[13], 2.0f, 0, 0);
						}

					} else {
						DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + 30, cardBitmaps[0], 1.0f, 0, 1);
						DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + 140, cardBitmaps[keys + 1], 1.0f, 0, 2);
						DrawUtils.drawAlignedDigits(canvas, gridX - 20, gridY - popupSpan / 2 + 200, keys * 4 + 14, 0, 0.5f, (byte) 1);
						DrawUtils.drawAlignedDigits(canvas, gridX - 20, gridY - popupSpan / 2 + 230, keys * 500 + 4000, 0, 0.5f, (byte) 1);

						DrawUtils.drawBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + 30 - 5, cardBitmaps[keys + 6], 0, 2);
					}

				} else if (popupType == 1) {
					// Ranking popup: 50 rows 100 px apart, offset by rankPage, the drag scroll.
					// The top three ranks use larger digits, and the player's own name is
					// highlighted.
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY, hudImages[8], 1.5f, 0, 0);
					DrawUtils.fillRect(canvas, gridX - 240, gridY - 180, 480, 450, -1355868925);
					DrawUtils.setScaledTextSize(25);
					DrawUtils.drawTextAligned(canvas, gridX - 280, gridY - 200, infoTexts[1] + MMain.userName, -9750757, 0);
					DrawUtils.drawTextAligned(canvas, gridX + 120, gridY - 200, infoTexts[2] + MMain.rankingScore(), -9750757, 0);
					if (MMain.userId != null)
						DrawUtils.drawTextAligned(canvas, gridX, gridY + 320, "No:" + MMain.userId, -5142414, 2);

					canvas.save();
					DrawUtils.clipArea(canvas, gridX - 240, gridY - 180 + 5, 480, 440);

					for (int i = 0; i < 50; i++) {
						int rowY = gridY - 120 + i * 100 + rankPage;
						DrawUtils.drawScaledBitmapAligned(canvas, gridX, rowY, battleUiBitmaps[34], 1.0f, 0, 0);
						if (i < 3) {
							DrawUtils.drawAlignedDigits(canvas, gridX - 165, rowY, i + 1, 1, 0.9f, (byte) 0);
						} else {
							DrawUtils.drawAlignedDigits(canvas, gridX - 165, rowY, i + 1, 0, 0.7f, (byte) 0);
						}

						if (rankCount > i) {
							final String rankName = rankLines.get(i * 3 + 1);
							if (rankName.equals(MMain.userName))
								DrawUtils.drawTextAligned(canvas, gridX - 130, rowY + 10, rankName, -7167, 0);
							else
								DrawUtils.drawTextAligned(canvas, gridX - 130, rowY + 10, rankName, -1, 0);
							// Each rank takes three list strings, so rank i reads its name at i *
							// 3 + 1 and its score at i * 3 + 2.
							final int rankScore = Integer.parseInt(rankLines.get(i * 3 + 2));
							rowY += 20;
							DrawUtils.drawAlignedDigits(canvas, gridX + 210, rowY, rankScore, 0, 0.5f, (byte) 2);
						}
					}
					canvas.restore();

				} else if (popupType == 2) {

					DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY, stageMapImages[0], 2.0f, 0, 0);
					DrawUtils.setScaledTextSize(24);

					// Normal cities show one node past the last cleared stage, capped at 7; castle
					// cities (types 2 and 4) always show 6. With unlockedMapCount 3 that is 4 nodes.
					// Castle names start at stageNames index 7, so stageNames needs at least 13
					// entries.
					final int length = cityType != 2 && cityType != 4 ? unlockedMapCount + 1 > 7 ? 7 : unlockedMapCount + 1 : 6;

					for (int i = 0; i < length; i++) {
						if (stageMapImages != null) {
							if (cityType != 2 && cityType != 4) {
								final int nodeX = stageNodeCoords[0][i * 2] + gridX;
								int nodeY = stageNodeCoords[0][i * 2 + 1] + gridY;
								float nodeScale;
								// The selected node is drawn at scale 1.2 and labelled with its
								// number and name.
								if (selectedStage == i) {
									nodeScale = 1.2f;
								} else {
									nodeScale = 1.0f;
								}
								// A node with a positive unlock flag uses image 2 and any other
								// node image 3. Castle nodes below dungeonTier use image 2, others
								// image 5.
								if (MMain.stageUnlockFlags[i] > 0) {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY, stageMapImages[2], nodeScale, 0, 0);
								} else {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY, stageMapImages[3], nodeScale, 0, 0);
								}

								if (selectedStage == i) {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY - 20, stageMapImages[4], 1.0f, 0, 0);
									DrawUtils.drawTextAligned(canvas, nodeX, nodeY - 20, (i + 1) + "." + stageNames[i], -11922678, 2);

									if (MMain.stageUnlockFlags[i] > 0) {
										nodeY -= 80;
										DrawUtils.drawBitmapAligned(canvas, nodeX, nodeY, battleUiBitmaps[30], 0, 0);
									}
								}

							} else {
								final int nodeX = stageNodeCoords[1][i * 2] + gridX;
								int nodeY = stageNodeCoords[1][i * 2 + 1] + gridY;
								float nodeScale;
								if (selectedStage == i) {
									nodeScale = 1.2f;
								} else {
									nodeScale = 1.0f;
								}
								if (MMain.dungeonTier > i) {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY, stageMapImages[2], nodeScale, 0, 0);
								} else {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY, stageMapImages[5], nodeScale, 0, 0);
								}

								if (selectedStage == i) {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY - 20, stageMapImages[4], 1.0f, 0, 0);
									DrawUtils.drawTextAligned(canvas, nodeX, nodeY - 20, (i + 1) + "." + stageNames[i + 7], -11922678, 2);

									if (MMain.dungeonTier > i) {
										nodeY -= 80;
										DrawUtils.drawBitmapAligned(canvas, nodeX, nodeY, battleUiBitmaps[30], 0, 0);
									}
								}
							}
						}
					}

					if (battleUiBitmaps != null) {
						DrawUtils.setScaledTextSize(32);

						if (cityType != 2 && cityType != 4) {
							DrawUtils.drawBitmapAligned(canvas, gridX + 320, gridY + 150, battleUiBitmaps[17], 2, 1);
							DrawUtils.drawDigits(canvas, gridX + 340, gridY + 150, selectedStage + 1, 2, (byte) 1, -1);
							DrawUtils.drawTextAligned(canvas, gridX + 200, gridY + 240, stageNames[selectedStage], -11922678, 2);
						} else {
							DrawUtils.drawBitmapAligned(canvas, gridX + 320, gridY + 150, battleUiBitmaps[19], 2, 1);
							DrawUtils.drawDigits(canvas, gridX + 340, gridY + 150, selectedStage + 1, 2, (byte) 1, -1);
							DrawUtils.drawTextAligned(canvas, gridX + 200, gridY + 240, stageNames[selectedStage + 7], -11922678, 2);
						}
					}

					// Normal maps preview each enemy of the stage. Castle maps show one boss icon,
					// only for nodes up to dungeonTier, with the boss name.
					if (cityType != 2 && cityType != 4) {
						for (int i = 0; i < stageUnits[selectedStage].length; i++) {
							DrawUtils.drawBitmapAligned(canvas, i * 100 + (gridX - 360), gridY + 200, battleUiBitmaps[8], 0, 0);

							DrawUtils.drawUnitIcon(canvas, stageUnits[selectedStage][i] + 22, i * 100 + (gridX - 360), gridY + 170, 0.65f, false);
						}

					} else {
						DrawUtils.drawBitmapAligned(canvas, gridX - 320, gridY + 200, battleUiBitmaps[8], 0, 0);

						if (selectedStage <= MMain.dungeonTier) {
							DrawUtils.drawUnitIcon(canvas, stageUnits[7][selectedStage] + 22, gridX - 320, gridY + 170, 0.65f, false);
						}

						DrawUtils.setScaledTextSize(28);
						DrawUtils.drawTextAligned(canvas, gridX - 240, gridY + 240, bossNames[selectedStage], -5503792, 0);
					}

				} else if (popupType == 3) {
					if (optionImages != null) {

						// The four options sit popupHeight / 5 apart; options 2 and 4 get a lock
						// overlay until they are unlocked.
						final int optionHeight = popupHeight / 5;
						DrawUtils.drawBitmapAligned(canvas, gridX, gridY - optionHeight / 2 - optionHeight, optionImages[0], 0, 0);
						DrawUtils.drawBitmapAligned(canvas, gridX, gridY - optionHeight / 2, optionImages[2], 0, 0);
						if (!MMain.secondOptionUnlocked) {
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY - optionHeight / 2, optionImages[4], 0, 0);
						}
						DrawUtils.drawBitmapAligned(canvas, gridX, optionHeight / 2 + gridY, optionImages[1], 0, 0);
						DrawUtils.drawBitmapAligned(canvas, gridX, gridY + optionHeight / 2 + optionHeight, optionImages[3], 0, 0);
						if (!MMain.fourthOptionUnlocked) {
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY + optionHeight / 2 + optionHeight, optionImages[4], 0, 0);
						}
					}
				}

				// The menu and the key upgrade popup get top and bottom caps at the current span.
				if (popupType == 0 || popupType == 5) {
					DrawUtils.drawBitmapAligned(canvas, gridX, gridY - popupSpan / 2, hudImages[9], 0, 2);
					DrawUtils.drawBitmapAligned(canvas, gridX, popupSpan / 2 + gridY, hudImages[10], 0, 1);
				}

				if (popupType == 0) {
					DrawUtils.drawBitmapAligned(canvas, gridX - 620, gridY + 270, battleUiBitmaps[28], 1, 1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 620, gridY + 270, battleUiBitmaps[29], 2, 1);
				} else {
					DrawUtils.drawBitmapAligned(canvas, gridX - 620, gridY + 270, battleUiBitmaps[33], 1, 1);
				}

				// The gold count is drawn in the corner over every menu popup.
				DrawUtils.drawBitmapAligned(canvas, 100, 10, items[4].frames[stateFrames % 3], 1, 1);
				DrawUtils.drawAlignedDigits(canvas, 150, 28, bagCounts[4], 1, 0.8F, (byte) 1);
			}
			// Pairs with the save made for mode 6 or a fade above; a frame without either made none.
			if (screenMode == 6 || fadeTimer > 0)
				canvas.restore();
		}

		bounceY = gridY;
		// Mode 3 darkens the field from tick 20, reaching alpha 100 at tick 30; tick 25 gives 50.
		if (screenMode == 3) {
			if (actionTimer > 20) {
				final int alpha = actionTimer > 30 ? 100 : (actionTimer - 20) * 10;
				DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, alpha);
			}
			// A stage with a reward unit shows its banner. In city type 0 the banner sits at the
			// last hit x or near the right edge and bounces by bounceTable. A rotating glow
			// appears from tick 10 and grows to 2.0 by tick 20, after which the dialog text is
			// typed.
			if (stageData[4] > 0) {
				if (cityType == 0) {
					final int bannerX;
					if (targetX > MMain.rightLimit) {
						bannerX = viewLeft + MMain.screenWidth - 180;
					} else {
						bannerX = targetX - 100;
					}
					bounceY = actionTimer < GameData.bounceTable[1].length ? bounceY + identity(GameData.bounceTable[1][actionTimer]) : 0;
					if (bannerBitmaps != null) {
						if (actionTimer > 10) {
							final float glowScale = actionTimer > 20 ? 2.0f : 1.0f + (actionTimer - 10) * 0.1f;
							DrawUtils.drawRotatingBitmap(canvas, bannerX, bounceY, stateFrames, glowScale, 200, GameView.tileBitmaps[55], true);
						}
						DrawUtils.drawBitmapAligned(canvas, bannerX, bounceY, bannerBitmaps[0], 0, 2);
						if (actionTimer > 20) {
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY, bannerBitmaps[2], 1, 2);
							final int textWidth = bannerBitmaps[2].getScaledWidth(canvas) - 100;
							final int textHeight = bannerBitmaps[2].getScaledHeight(canvas) - 50;
							DrawUtils.drawWrappedChars(canvas, bannerText, actionTimer - 20, gridX + 50, gridY - textHeight + textHeight / 6, textWidth, textHeight / 5, -16777216);
						}
					}
				} else {
					final float identity = actionTimer < 5 ? 1.0f + actionTimer * 0.1f : 1.5f;
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - 50, backBitmap, identity, 0, 0);
				}
			} else if (bannerBitmaps != null && rewardIndex > -1) {
				if (actionTimer > 10) {
					final float glowScale = actionTimer > 20 ? 2.0f : 1.0f + (actionTimer - 10) * 0.1f;
					DrawUtils.drawRotatingBitmap(canvas, gridX, gridY, stateFrames, glowScale, 200, GameView.tileBitmaps[55], true);
				}
				DrawUtils.drawBitmapAligned(canvas, gridX, gridY, bannerBitmaps[0], 0, 0);
				DrawUtils.fillRect(canvas, gridX - 150, gridY + 100, 300, 50, -1358954496);
				DrawUtils.setScaledTextSize(30);
				DrawUtils.drawTextAligned(canvas, gridX, gridY + 140, kingItemNames[rewardIndex], -6356481, 2);
			} else {
				// Otherwise, the image loaded on entry zooms from 1.0 to 1.5 over five ticks.
				final float identity = actionTimer < 5 ? 1.0f + actionTimer * 0.1f : 1.5f;
				DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - 50, backBitmap, identity, 0, 0);
			}
		} else if (screenMode == 4) {
			// Mode 4 draws the result pages on a dimmed panel whose scale grows with pageFrame.
			DrawUtils.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -1358954496);
			final int panelSize = identity(100);
			canvas.save();
			if (pageFrame < 6) {
				matrix.reset();
				matrix.postScale(pageFrame % 11 * 0.2f, pageFrame % 11 * 0.2f, gridX, gridY);
				canvas.setMatrix(matrix);
			}
			canvas.restore();
			float panelScale;
			// The panel grows from 1.0 at pageFrame 0 to 2.0 from 6 on; 3 gives 1.6.
			if (pageFrame > 5) {
				panelScale = 2.0f;
			} else {
				panelScale = 1.0f + pageFrame * 0.2f;
			}
			DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY, panelBitmaps[0], panelScale, 0, 0);
			// Page 0 shows either a boss stage's clear banner with two lines of dialog, or the
			// reward unit with its name and text.
			if (resultPage == 0) {
				if (bannerBitmaps != null) {
					if (bossStage) {
						float glowScale;
						if (actionTimer > 20) {
							glowScale = 2.0f;
						} else {
							glowScale = 1.0f + (actionTimer - 10) * 0.1f;
						}
						DrawUtils.drawRotatingBitmap(canvas, gridX, gridY, stateFrames, glowScale, 200, GameView.tileBitmaps[55], true);
						DrawUtils.drawScaledBitmap(canvas, gridX, gridY, bannerBitmaps[0], glowScale / 2.0f, 200);
						DrawUtils.setScaledTextSize(26);
						DrawUtils.drawTextAligned(canvas, gridX, gridY - 160, bossDialogTexts[8], -9342607, 2);
						DrawUtils.setScaledTextSize(30);
						DrawUtils.drawTextAligned(canvas, gridX, gridY - 100, bossDialogTexts[stageIndex], -11922678, 2);
					} else {
						final int lineHeight = identity(80);
						DrawUtils.setScaledTextSize(25);
						if (stateFrames % 10 > 4) {
							DrawUtils.drawTextAligned(canvas, gridX, gridY - 100, bossDialogTexts[7], -11922678, 2);
						}
						if (bannerBitmaps != null) {
							DrawUtils.drawRotatingBitmap(canvas, gridX - 160, gridY, stateFrames, panelScale, 200, GameView.tileBitmaps[55], true);
							DrawUtils.drawBitmapAligned(canvas, gridX - 160, gridY, bannerBitmaps[0], 0, 0);
							DrawUtils.drawBitmapAligned(canvas, gridX, bounceY - lineHeight / 2, bannerBitmaps[3], 1, 2);
							DrawUtils.drawBitmapAligned(canvas, gridX, identity(20) + (bounceY - lineHeight / 2), bannerBitmaps[1], 1, 1);
						}
						if (resultText != null) {
							DrawUtils.drawWrappedChars(canvas, resultText.toCharArray(), actionTimer, gridX - 240, gridY + 100, 460, 30, -5018876);
						}
					}
				}
			} else if (resultPage == 1) {
				// Page 1 shows the ranking score and time after pageFrame 10, then kills counting
				// up from 20. lineWidth is 180 once the score shows, and identity(100) before.
				int lineWidth;
				if (pageFrame > 10) {
					lineWidth = 180;
					DrawUtils.setScaledTextSize(28);
					DrawUtils.drawTextAligned(canvas, gridX, gridY - 90, infoTexts[2] + MMain.rankingScore(), -5018876, 2);
					DrawUtils.setScaledTextSize(26);
					DrawUtils.drawTextAligned(canvas, gridX - 90, gridY - 45, infoTexts[3], -10608632, 2);
					DrawUtils.drawTime(canvas, gridX - 90 + 100, gridY - 45 - 10, playSeconds, 0.6f, 2);
				} else {
					lineWidth = panelSize;
				}
				if (pageFrame > 20) {
					// The kill count runs up one per frame from pageFrame 20 until it reaches
					// killCount.
					final int shownKills = pageFrame - 20 > killCount ? killCount : pageFrame - 20;
					DrawUtils.drawTextAligned(canvas, gridX - lineWidth / 2, gridY, infoTexts[4] + Integer.toString(shownKills), -6337275, 0);
				}
				// Without a mission, the three star frames are filled. With a mission, its result
				// appears after pageFrame 30 instead of the stars.
				if (!missionActive) {
					for (int i = 0; i < 3; i++) {
						DrawUtils.drawBitmapAligned(canvas, 150 * i + (gridX - 150), gridY + 100, battleUiBitmaps[26], 0, 0);
					}
					// Stars appear at pageFrame 15, 20 and 30, each shrinking from 2.0 by 0.1
					// per frame for five frames, then snapping to 1.0. For example, 18 gives 1.7.
					// The first star needs no minimum starCount.
					if (pageFrame > 15) {
						final float starScale = pageFrame > 20 ? 1.0f : 2.0f - (pageFrame - 15) * 0.1f;
						DrawUtils.drawScaledBitmap(canvas, gridX - 150, gridY + 100, battleUiBitmaps[27], starScale, 255);
					}
					if (pageFrame > 20 && starCount > 1) {
						final float starScale = pageFrame > 25 ? 1.0f : 2.0f - (pageFrame - 20) * 0.1f;
						DrawUtils.drawScaledBitmap(canvas, gridX, gridY + 100, battleUiBitmaps[27], starScale, 255);
					}
					if (pageFrame > 30 && starCount > 2) {
						final float starScale = pageFrame > 35 ? 1.0f : 2.0f - (pageFrame - 30) * 0.1f;
						DrawUtils.drawScaledBitmap(canvas, gridX + 150, gridY + 100, battleUiBitmaps[27], starScale, 255);
					}
				} else if (pageFrame > 30) {
					if (resultState == 2) {
						DrawUtils.setScaledTextSize(28);
						if (frameCounter % 10 > 4) {
							DrawUtils.drawTextAligned(canvas, gridX, lineWidth / 4 * 2 + gridY, infoTexts[5], -13873239, 2);
						}
						DrawUtils.setScaledTextSize(25);
						DrawUtils.drawTextAligned(canvas, gridX, gridY + lineWidth / 4 * 3 - 10, infoTexts[7] + Integer.toString(bonusValue), -4230652, 2);
					} else if (resultState == 3) {
						DrawUtils.setScaledTextSize(28);
						DrawUtils.drawTextAligned(canvas, gridX, lineWidth / 4 * 3 + gridY, infoTexts[6], -9344933, 2);
					}
				}
			} else if (resultPage == 2) {
				// Page 2 counts the gold up and shows each party unit's XP bar and level.
				DrawUtils.drawBitmapAligned(canvas, gridX - 80, 50, items[4].frames[frameCounter % 3], 0, 0);
				// Coins count up one per frame until they reach rewardGold.
				final int shownCoins = pageFrame > rewardGold ? rewardGold : pageFrame;
				DrawUtils.drawAlignedDigits(canvas, gridX, 50, shownCoins, 1, 0.8f, (byte) 1);
				// Result rows follow party slots 1 to 4; partyXpAcc and partyLevelUps use slot minus
				// one.
				for (int i = 0; i < 4; i++) {
					final byte unit = slotTypes[i + 1];
					if (unit >= 0) {
						final int rowX = gridX - 160;
						int rowY = i * 90 + (gridY - 130);
						DrawUtils.drawScaledBitmapAligned(canvas, rowX, rowY, battleUiBitmaps[23], 1.0f, 0, 0);
						DrawUtils.drawUnitIcon(canvas, unit, rowX, rowY - 33, 0.65f, false);
						final int xpWidth = MMain.scaleValue(70, partyXpAcc[i], MMain.unitLevels[unit] * 10 + 50);
						if (panelBitmaps != null) {
							DrawUtils.drawStatusBar(canvas, gridX - 80, rowY, panelBitmaps[3], panelBitmaps[4], xpWidth);
						}
						DrawUtils.drawBitmapAligned(canvas, gridX + 160, rowY, GameView.tileBitmaps[42], 1, 1);
						final int levelX = gridX + 230;
						rowY += 17;
						DrawUtils.drawAlignedDigits(canvas, levelX, rowY, partyLevelUps[i] + 1, 0, 0.7f, (byte) 1);
					}
				}
			} else if (resultPage == 3) {
				// Page 3 draws the progress map, with earlier stages solid and the newly reached
				// one blinking at scale 2.
				if (stageMapImages != null && stageMapImages[0] != null) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY, stageMapImages[0], 2.0f, 0, 0);
				}
				// This covers every stage passed plus the one just reached, so stageNodeCoords[0] needs
				// stageIndex + 2 pairs and stageNames needs index stageIndex + 1.
				final int nodeCount = stageIndex + 2;
				for (int i = 0; i < nodeCount; i++) {
					if (i == nodeCount - 1) {
						// the newly reached stage blinks
						if (stateFrames / 5 % 2 == 0) {
							DrawUtils.drawScaledBitmapAligned(canvas, stageNodeCoords[0][i * 2] + gridX, stageNodeCoords[0][i * 2 + 1] + gridY, stageMapImages[3], 2.0f, 0, 0);
						}
					} else {
						DrawUtils.drawBitmapAligned(canvas, stageNodeCoords[0][i * 2] + gridX, stageNodeCoords[0][i * 2 + 1] + gridY, stageMapImages[2], 0, 0);
					}
				}
				DrawUtils.setScaledTextSize(32);
				DrawUtils.drawTextAligned(canvas, gridX, gridY + 220, stageNames[stageIndex + 1], -11922678, 2);
			}
		} else if (screenMode == 6) {
			// Mode 6 shows the image until tick 50, then a countdown. Each digit lasts 30 ticks,
			// with a two-tick blink gap, so tick 140 shows digit image 3 and tick 199 shows image
			// 4, the last of the five loaded.
			if (actionTimer < 200) {
				if (actionTimer > 50) {
					if ((actionTimer - 50) % 30 < 28 && countdownBitmaps != null) {
						DrawUtils.drawScaledBitmapAligned(canvas, gridX - 50, gridY - 20, countdownBitmaps[(actionTimer - 50) / 30], 2.0f, 0, 2);
					}
					DrawUtils.drawBitmapAligned(canvas, gridX - 100, gridY, battleUiBitmaps[29], 0, 1);
				} else if (backBitmap != null) {
					DrawUtils.drawBitmapAligned(canvas, gridX, bounceY, backBitmap, 0, 2);
				}
			}
		} else if (screenMode != 5) {
			if (screenMode == 0) {

				// The stage header slides in from 20 px up as closeTimer reaches 20.
				int slideY;
				if (closeTimer > 20) {
					slideY = 0;
				} else {
					slideY = closeTimer - 20;
				}
				if (cityType != 2 && cityType != 4) {
					DrawUtils.drawBitmapAligned(canvas, gridX, viewTop + 5 + slideY, battleUiBitmaps[17], 2, 1);
					DrawUtils.drawDigits(canvas, gridX + 20, viewTop + 7 + slideY, stageIndex + 1, 2, (byte) 1, -1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 60, viewTop + 30 + slideY, battleUiBitmaps[18], 1, 0);
					DrawUtils.drawDigits(canvas, gridX + 110, viewTop + 7 + slideY, stageData[1] + 1, 2, (byte) 1, -1);
				} else {
					DrawUtils.drawBitmapAligned(canvas, gridX + 80, viewTop + 5 + slideY, battleUiBitmaps[19], 2, 1);
					DrawUtils.drawDigits(canvas, gridX + 100, viewTop + 7 + slideY, gameOffset / 20 + 1, 2, (byte) 1, -1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 140, viewTop + 30 + slideY, battleUiBitmaps[18], 1, 0);
					DrawUtils.drawDigits(canvas, gridX + 190, viewTop + 7 + slideY, gameOffset % 20 + 1, 2, (byte) 1, -1);
				}

				// On a boss stage, once scrolled to scrollLimit, three lines of guide text show
				// for guideIndex.
				if (bossStage && guideBitmaps != null && scrollX >= scrollLimit) {
					DrawUtils.drawBitmapAligned(canvas, identity(50) + gridX, viewTop + 30, guideBitmaps[0], 0, 1);

					DrawUtils.setScaledTextSize(26);
					for (int i = 0; i < 3; i++) {
						final int textX = identity(50) + gridX;
						final int textY = viewTop + 10 + guideBitmaps[0].getHeight() / 2 - 15;
						DrawUtils.drawTextAligned(canvas, textX, identity(30) * i + textY, gameHelpTexts[guideIndex * 3 + i], -16777216, 2);
					}
				}

			} else if (screenMode == 11) {
				// Mode 11, the mission intro, grows its panel to 1.5 over five ticks.
				bounceY = gridY;
				if (panelBitmaps != null) {
					final float panelScale = missionTimer > 5 ? 1.5f : 1.0f + missionTimer * 0.1f;
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, bounceY, panelBitmaps[0], panelScale, 0, 0);
				}

				DrawUtils.setScaledTextSize(28);
				DrawUtils.drawTextAligned(canvas, gridX, gridY - 100, "<MISSION>", -11922678, 2);

				DrawUtils.setScaledTextSize(24);
				DrawUtils.drawTextAligned(canvas, gridX, gridY - 40, missionTexts[missionType], -16777216, 2);

				DrawUtils.setScaledTextSize(22);
				if (frameCounter % 10 > 4) {
					DrawUtils.drawTextAligned(canvas, gridX, gridY + 30, tapToStartText, -16777216, 2);
				}
				DrawUtils.drawTextAligned(canvas, gridX, gridY + 60, "Bonus : " + Integer.toString(bonusValue), -16777216, 2);
				DrawUtils.drawTextAligned(canvas, gridX, MMain.screenHeight - 20, footerText, -4013374, 2);
			}
		}

		// An open message popup is drawn over every mode.
		if (popupOpen) {
			DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, 100);
			DrawUtils.drawPopup(canvas);
			if (popupIndex == 8 && stateFrames % 10 > 2) {
				DrawUtils.drawBitmapAligned(canvas, gridX + 560, 10, battleUiBitmaps[14], 2, 1);
			}
		}

		// The tip slides in: off-screen left at tick 0, at -50 at tick 1, and in place from tick 2
		// to 29. Tick 30 moves it half a screen right and ends it, showing help 6 if bannerTimer
		// is running.
		if (guideActive) {
			int guideX = 0;
			if (guideTick == 30) {
				guideX = MMain.screenWidth / 2;
				guideActive = false;

				if (bannerTimer > 0 && !guideActive)
					setKingHelp(6);

			} else if (guideTick < 1) {
				guideX = -MMain.screenWidth / 2;
			} else if (guideTick < 2) {
				guideX = -50;
			} else if (guideTick < 30) {
				guideX = 0;
			}

			DrawUtils.drawTip(canvas, guideX + gridX, viewTop + 30);
			guideTick++;
		}

		// Floating text rises 5 px per tick for 30 ticks and fades from tick 15; tick 20 draws at
		// alpha 175.
		if (floatingTextTimer > 0) {
			floatingTextTimer++;
			if (floatingTextTimer > 30) {
				floatingTextTimer = 0;
			} else {
				int alpha = floatingTextTimer < 15 ? 250 : 250 - (floatingTextTimer - 15) * 15;
				DrawUtils.drawCenteredText(canvas, floatingTextX, floatingTextY - floatingTextTimer * 5, floatingText, -649215, 30, alpha);
			}
		}

		// The twenty-sprite pool is drawn last, above everything else.
		for (int i = 0; i < 20; i++) {
			if (sprites[i].active)
				sprites[i].draw(canvas);
		}

		if (debugPaint)
			MMain.printLog("END PAITNING..............");

		return;
	}
    Bitmap buildingBitmap;
    Bitmap[] effectBitmaps;
    int queueCount;
    boolean resultPending;
    int livingCount;
    int rolledMissionType;
    int rolledMissionGoal;
    int stepCounter;
    byte shakeRow;
    int shakeStep;
    byte sceneState;
    byte mapIndex;
    byte tileSet;
    byte stageTheme;
    int animStep;
    int bonusValue2;
    int idleStart;
    int dialogTimer2;
    boolean idleStarted;
    int pendingTicks;
    boolean hasBoss;
    boolean missionRolled;
    byte[] bossData;
    byte stepCount;
    int deployedCount;
    int skillUsed;
    int bagSlot;
    int cameraRight;
    int enemyBaseX;
    int enemyRowX;
    int cameraRightMax;
    int playerBaseIndex;
    int enemyBaseIndex;
    int rowWidth;
    byte[] stageLayout;
    int goldEarned;
    int lastHitEnemyX;
    int infoCardCount;
    int helpCount;
    boolean specialBgmPlaying;
    boolean normalBgmPlaying;
    int basicSummonCount;
    int enemyPower;
    byte panState;
    int scrollOffset;
    Hero heroUnit;
    Bitmap[] heroBitmaps;
    Bitmap[] unitBitmaps;
    Bitmap[] itemBitmaps;
    Bitmap[] numberBitmaps;
    int[] collectedItems = new int[6];
    /**
     * Charge timers. Entries 0 to 4 belong to the party slots, and entries 5 to 39 to enemy kinds
     * 21 to 55 at kind + 5 - 21, so kind 30 uses entry 14. 0 means idle; trySummon sets a start
     * value and onUpdate counts it up until the unit spawns.
     */
    final int[] chargeTimers = new int[40];

    /**
     * Adds an animation at index animationCount. When all animationCapacity slots are taken, nothing is
     * added and animationCount stays unchanged.
     */
    public void addAnimation(SpriteFrame[] frames, int extraWidth, boolean active, boolean fixed, int fadeStep) {
        if (animationCount < animationCapacity) {
            // Each animation is given its own index in animations as its id.
            animations[animationCount] = new Animation(frames, extraWidth, active, animationCount, fixed, fadeStep);
            animationCount++;
        }
    }

    /**
     * Resolves one strike and applies its damage. The striking body comes from striker if it is
     * non-null, otherwise from attacker, so at least one of them must be non-null. targetType 0
     * hits the first enemy in range and 2 hits all of them; 1 and 3 do the same for units; 4 and 5
     * only claim a building. The result says whether anything was hit or claimed.
     */
    public boolean strike(Hero striker, Monster attacker, int distance,
                              int heightOffset, byte targetType, int damage) {
        boolean canAttack = false;
        boolean isHit = false;
        Animation strikerBody = null;
        if (striker != null) {
            strikerBody = striker.body;
        } else if (attacker != null) {
            strikerBody = attacker.body;
        }
        // The range tests use the body's centre and take its right value as its width.
        int pos_x = strikerBody.getX();
        int pos_y = strikerBody.getY();
        int strikerWidth = strikerBody.right;
        if (targetType == 0 || targetType == 2) {
            for (int idx = 0; idx < enemyCount; idx++) {
                if (enemies[idx] != null && enemies[idx].inPlay && enemies[idx].kind != 21
                        && !enemies[idx].body.hidden) {
                    int att_x = enemies[idx].getX();
                    int att_y = enemies[idx].getY();
                    int enemyWidth = enemies[idx].body.right;
                    // An enemy counts when its left edge, with 30 px slack, is within half the
                    // striker's width plus distance ahead, when it is not more than distance
                    // behind, and when its y is within heightOffset.
                    if (strikerWidth / 2 + pos_x + identity(distance) >= att_x - enemyWidth / 2 - identity(30)
                            && att_x >= pos_x - identity(distance)
                            && pos_y - heightOffset < att_y
                            && att_y < pos_y + heightOffset) {
                        // Kinds 42 and 47 are only hit by missile types 4, 8 and 11, which the
                        // final else below handles.
                        if (enemies[idx].kind != 42 && enemies[idx].kind != 47) {
                            // Kind 46 in state 0 is only hit by missile types 4, 8 and 11; in
                            // other states anything hits it.
                            if (enemies[idx].kind == 46) {
                                if (enemies[idx].state == 0) {
                                    if (attacker != null && (attacker.type == 4 || attacker.type == 11
                                            || attacker.type == 8)) {
                                        canAttack = true;
                                    }
                                } else {
                                    canAttack = true;
                                }
                            } else if (enemies[idx].kind == 45) {
                                if (attacker != null) {
                                    canAttack = true;
                                }
                            } else if (enemies[idx].kind == 43) {
                                if (attacker != null && attacker.type == 1) {
                                    canAttack = true;
                                }
                            } else if (enemies[idx].kind == 40) {
                                if (striker != null) {
                                    if (striker.mode == 6) {
                                        enemies[idx].setFleeing(true);
                                        canAttack = true;
                                    }
                                } else if (attacker != null && attacker.type == 18) {
                                    canAttack = true;
                                }
                            } else if (enemies[idx].kind == 53) {
                                if (striker != null) {
                                    if (!enemies[idx].shielded) {
                                        canAttack = true;
                                    }
                                } else if (enemies[idx].shielded) {
                                    if (attacker.type == 4 || attacker.type == 8 || attacker.type == 2
                                            || attacker.type == 3 || attacker.type == 14 || attacker.type == 11) {
                                        enemies[idx].setShielded(false, 0);
                                        canAttack = true;
                                    }
                                } else {
                                    canAttack = true;
                                }
                            } else if (enemies[idx].kind == 33) {
                                if (attacker != null && (attacker.type == 3 || attacker.type == 14
                                        || attacker.type == 4 || attacker.type == 8 || attacker.type == 11)) {
                                    // The shield is cleared before the halving test, so these
                                    // attacker types always deal full damage to kind 33.
                                    enemies[idx].setShielded(false, 0);
                                }
                                if (enemies[idx].shielded) {
                                    damage /= 2;
                                }
                                canAttack = true;
                            } else if (enemies[idx].kind != 25 && enemies[idx].kind != 29
                                    && enemies[idx].kind != 38) {
                                canAttack = true;
                                if (striker != null && striker.mode == 6) {
                                    return false;
                                }
                            } else {
                                // Kinds 25, 29 and 38 take one and a half times the damage from
                                // missile type 1, so 40 becomes 60.
                                canAttack = true;
                                if (attacker != null && attacker.type == 1) {
                                    damage += damage / 2;
                                }
                            }
                        } else if (attacker != null && (attacker.type == 4 || attacker.type == 11
                                || attacker.type == 8)) {
                            canAttack = true;
                        }
                        if (canAttack) {
                            enemies[idx].takeHit(damage, 2);
                            enemySprite = enemies[idx];
                            // enemySprite and lastHitEnemyX keep the last enemy hit and its x.
                            lastHitEnemyX = att_x;
                            // Missile types 4, 1 and 8 leave isHit false after hitting, so the
                            // building pass below still runs and can hit a building too.
                            if (attacker != null) {
                                if (attacker.type != 4 && attacker.type != 1 && attacker.type != 8) {
                                    if (attacker.type != 3 && attacker.type != 14) {
                                        if (attacker.type == 17) {
                                            enemies[idx].setDazed(true, 3);
                                            isHit = true;
                                        } else {
                                            isHit = true;
                                        }
                                    } else {
                                        isHit = true;
                                        if (enemies[idx].kind == 72) {
                                            enemies[idx].boostSpeed();
                                        }
                                    }
                                } else {
                                    isHit = false;
                                    if (enemies[idx].kind == 72) {
                                        enemies[idx].boostSpeed();
                                    }
                                }
                            } else {
                                isHit = true;
                            }
                            // a single-target attack stops at the first enemy hit
                            if (targetType == 0) {
                                break;
                            }
                        }
                    }
                }
            }

            // Buildings are tried only when no enemy set isHit.
            if (!isHit) {
                for (int idx = 0; idx < buildingCount; idx++) {
                    if (buildings[idx].alive
                            && (buildings[idx].subtype == 2 || buildings[idx].subtype == 3)) {
                        int centerX = buildings[idx].centerX;
                        int shadowWidth = buildings[idx].width;
                        boolean inRange = false;
                        if (attacker != null) {
                            // Missile types 3, 14 and 11 reach a building only while their y is
                            // below its top, that is, greater than ground minus its height.
                            if (attacker.type != 3 && attacker.type != 14 && attacker.type != 11) {
                                if (strikerWidth / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                        && shadowWidth / 2 + centerX >= pos_x - strikerWidth / 2 - identity(distance)) {
                                    inRange = true;
                                }
                            } else if (strikerWidth / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                    && shadowWidth / 2 + centerX >= pos_x - strikerWidth / 2 - identity(distance)
                                    && attacker.getY() > GameConstants.GROUND_Y - buildings[idx].height) {
                                inRange = true;
                            }
                        }
                        if (striker != null && strikerWidth / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                && centerX + shadowWidth / 2 >= pos_x - strikerWidth / 2 - identity(distance)) {
                            inRange = true;
                        }
                        if (inRange) {
                            // Multipliers stack: attacker type 4 against a building whose type is
                            // not 0 deals 3x, and type 8 deals 2x. A striker whose bodyWidth is 4
                            // doubles the damage again. Each building takes them once.
                            int buildingDamage = damage;
                            if (striker != null && striker.bodyWidth == 4) {
                                buildingDamage *= 2;
                            }
                            if (attacker != null) {
                                if (attacker.type == 4) {
                                    if (buildings[idx].type != 0) {
                                        buildingDamage *= 3;
                                    }
                                } else if (attacker.type == 8 && buildings[idx].type != 0) {
                                    buildingDamage *= 2;
                                }
                            }
                            buildings[idx].hit(buildingDamage, 2);
                            // A single-target strike stops at the first building hit.
                            if (targetType == 0) {
                                return true;
                            }
                            canAttack = true;
                        }
                    }
                }
            }
            return canAttack;
        }
        if (targetType == 1 || targetType == 3) {
            for (int idx = 0; idx < unitCount; idx++) {
                if (units[idx] != null && units[idx].inPlay && !units[idx].body.hidden) {
                    int att_x = units[idx].getX();
                    int att_y = units[idx].getY();
                    // Unit targets mirror the enemy test: the unit's right edge, with 30 px slack,
                    // must be within reach behind the striker, and the unit not more than distance
                    // ahead.
                    if (units[idx].body.right / 2 + att_x >= pos_x - strikerWidth / 2 - identity(distance) - identity(30)
                            && identity(distance) + pos_x >= att_x
                            && pos_y - heightOffset < att_y
                            && att_y < pos_y + heightOffset) {
                        if (striker != null) {
                            // Striker kind 40 only hits the king unit (kind 0) and stops there.
                            if (striker.kind == 40) {
                                if (units[idx].kind == 0) {
                                    units[idx].takeHit(damage, 2);
                                    isHit = true;
                                    break;
                                }
                            } else if (striker.kind == 54) {
                                canAttack = false;
                                isHit = true;
                            } else if (striker.kind == 64) {
                                canAttack = true;
                                isHit = true;
                                units[idx].takeHit(damage, 1);
                                // Kind 64 keeps going through every unit in range, damaging each
                                // with type 1 and poisoning it.
                                units[idx].setPoisoned(true);
                            } else if (units[idx].kind != 0) {
                                // A striker in mode 7 dismisses the first non-king unit in range
                                // instead of damaging it.
                                if (striker.mode == 7) {
                                    canAttack = true;
                                    units[idx].dismiss();
                                    if (striker.kind == 67) {
                                        canAttack = true;
                                        isHit = true;
                                    }
                                    break;
                                }
                                canAttack = true;
                                // Invincible or shielded units still register the hit but take zero
                                // damage.
                                if (!units[idx].invincible && !units[idx].shielded) {
                                    units[idx].takeHit(damage, 2);
                                } else {
                                    units[idx].takeHit(0, 2);
                                }
                                isHit = true;
                                if (units[idx].kind != 69) {
                                    activeUnit = units[idx];
                                }
                                if (targetType == 1) {
                                    canAttack = true;
                                    isHit = true;
                                    break;
                                }
                            }
                        } else if (attacker != null) {
                            // Missile type 15 finishes the first unit in range unless its mode is
                            // 2. Type 16 finishes every unit in range, and type 17 dazes every
                            // unit in range.
                            if (attacker.type == 15) {
                                if (units[idx].mode != 2) {
                                    units[idx].finish();
                                }
                                canAttack = true;
                                isHit = true;
                                break;
                            }
                            if (attacker.type == 16) {
                                units[idx].finish();
                                canAttack = true;
                                isHit = true;
                            } else if (attacker.type == 17) {
                                units[idx].setDazed(true, 3);
                                canAttack = true;
                                isHit = true;
                            } else if (units[idx].kind != 0) {
                                canAttack = true;
                                if (units[idx].invincible) {
                                    units[idx].takeHit(0, 2);
                                } else if (units[idx].shielded) {
                                    // A shielded unit is only damaged by attacker types 3 and 14,
                                    // which clear the shield first. Other types register the hit
                                    // without damage and set the result to false.
                                    if (attacker.type != 3 && attacker.type != 14) {
                                        canAttack = false;
                                    } else {
                                        units[idx].setShielded(false, 0);
                                        units[idx].takeHit(damage, 2);
                                    }
                                } else {
                                    units[idx].takeHit(damage, 2);
                                }
                                isHit = true;
                                if (units[idx].kind != 69) {
                                    activeUnit = units[idx];
                                }
                                if (targetType == 1) {
                                    break;
                                }
                                isHit = true;
                            }
                        }
                    }
                }
            }

            // Player-side buildings (subtype 1 or 3) are tried only when no unit set isHit.
            if (!isHit) {
                for (int idx = 0; idx < buildingCount; idx++) {
                    if (buildings[idx].alive
                            && (buildings[idx].subtype == 1 || buildings[idx].subtype == 3)) {
                        int centerX = buildings[idx].centerX;
                        int shadowWidth = buildings[idx].width;
                        boolean inRange = false;
                        if (striker != null && strikerWidth / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                && shadowWidth / 2 + centerX >= pos_x - strikerWidth / 2 - identity(distance)) {
                            inRange = true;
                        }
                        if (attacker != null) {
                            if (attacker.type != 3 && attacker.type != 14) {
                                if (strikerWidth / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                        && centerX + shadowWidth / 2 >= pos_x - strikerWidth / 2 - identity(distance)) {
                                    inRange = true;
                                }
                            } else if (strikerWidth / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                    && centerX + shadowWidth / 2 >= pos_x - strikerWidth / 2 - identity(distance)
                                    && attacker.getY() > GameConstants.GROUND_Y - buildings[idx].height) {
                                inRange = true;
                            }
                        }
                        if (inRange) {
                            if (striker != null) {
                                // Striker kind 40 never damages a building, and a striker whose
                                // bodyWidth is 4 deals triple damage.
                                if (striker.kind == 40) {
                                    return false;
                                }
                                if (striker.bodyWidth == 4) {
                                    damage *= 3;
                                }
                            }
                            buildings[idx].hit(damage, 2);
                            canAttack = true;
                            // A single-target strike stops at the first building hit.
                            if (targetType == 1) {
                                return canAttack;
                            }
                        }
                    }
                }
            }
            return canAttack;
        }
        // targetType 4 claims a building of type 3 whose subtype is 0 or 1. The striker snaps to
        // its centre, the subtype becomes 1 (so enemy strikes of targetType 1 and 3 can hit it),
        // and the claim count rises. Each building takes at most three claims.
        if (targetType == 4) {
            for (int idx = 0; idx < buildingCount; idx++) {
                if (buildings[idx].type == 3
                        && (buildings[idx].subtype == 0 || buildings[idx].subtype == 1)) {
                    int centerX = buildings[idx].centerX;
                    int shadowWidth = buildings[idx].width;
                    if (strikerWidth / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                            && shadowWidth / 2 + centerX >= pos_x - strikerWidth / 2 - identity(distance)
                            && buildings[idx].alive && buildings[idx].timerCount < 3) {
                        strikerBody.setX(centerX);
                        buildings[idx].subtype = 1;
                        buildings[idx].timerCount++;
                        return true;
                    }
                }
            }
            return false;
        }
        // targetType 5 claims the same buildings for the other side, setting subtype 2.
        if (targetType == 5) {
            for (int idx = 0; idx < buildingCount; idx++) {
                if (buildings[idx].type == 3
                        && (buildings[idx].subtype == 0 || buildings[idx].subtype == 2)) {
                    int centerX = buildings[idx].centerX;
                    int shadowWidth = buildings[idx].width;
                    if (strikerWidth / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                            && shadowWidth / 2 + centerX >= pos_x - strikerWidth / 2 - identity(distance)
                            && buildings[idx].alive && buildings[idx].timerCount < 3) {
                        strikerBody.setX(centerX);
                        buildings[idx].subtype = 2;
                        buildings[idx].timerCount++;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void reset() {
        int i;
        // Rebuilds the stage from scratch: timers, power pools, animations, units, enemies,
        // buildings, boss, info cards, starting enemies and the mission roll. onEnter and the
        // stage transitions call it before startBattle.
        sceneState = 0;
        audio.stopMusic();
        // The intro iris (mode 0) opens as closeTimer counts up from 1.
        closeTimer = 1;
        // The previous stage's counters and flags are cleared. selectedItem and activeSkillUnit of
        // -1 mean that no item is chosen and no skill unit is active.
        queueCount = 0;
        animationCapacity = 0;
        scoreDelta = 0;
        animationCount = 0;
        stepCounter = 0;
        frameCounter = 0;
        dialogTimer = 0;
        idleStart = 0;
        rewardGold = 0;
        infoCardCount = 0;
        idleStarted = false;
        resultPending = false;
        helpDirty = false;
        shakeStep = 0;
        actionTimer = 0;
        animStep = 0;
        lastHitEnemyX = 0;
        pendingTicks = 0;
        scrollOffset = 0;
        scrollDir = -1;
        skillUsed = 0;
        activeSkillUnit = -1;
        selectedItem = -1;
        droppedItemCount = 0;
        bagSlot = 0;
        livingCount = 0;
        helpCount = 0;
        basicSummonCount = 0;
        // the king mode decides how the starting power is split between the two pools
        if (kingMode == 0) {
            playerPower = 400;
            enemyPower = 300;
        } else if (kingMode == 1) {
            playerPower = 350;
            enemyPower = 350;
        } else if (kingMode == 2) {
            playerPower = 300;
            enemyPower = 400;
        }
        // With no enemy counted and both hit targets cleared, the status panels stay hidden until
        // the first hit.
        enemyCount = 0;
        activeUnit = null;
        enemySprite = null;
        // All 40 charge timers stop, for party slots and enemy kinds alike.
        for (i = 0; i < chargeTimers.length; i++) {
            chargeTimers[i] = 0;
        }
        // -1 means no shake is running, so startShake accepts the next one.
        shakeRow = -1;

        // Normal cities load the stage by difficulty, castle cities by gameOffset.
        if (cityType != 2 && cityType != 4) {
            stageData = MMain.loadFrameBytes(difficulty, 0);
        } else {
            stageData = MMain.loadFrameBytes(gameOffset, 1);
        }
        // stageData layout: [0] mapIndex, [1] tileSet, [2] stageTheme, [3] boss table index
        // or -1, [5] stage layout index, [6] startingEnemies row or -1.
        stageIndex = mapIndex = stageData[0];
        tileSet = stageData[1];
        stageTheme = stageData[2];
        bossData = null;
        System.gc();
        // With no boss table (stageData[3] of -1), bossData stays null and onUpdate runs no enemy
        // waves.
        if (stageData[3] != -1) {
            bossData = GameData.monsterTable[stageData[3]];
            // Boss data holds five bytes per step, so 20 bytes give 4 steps.
            stepCount = (byte) (bossData.length / 5);
        }
        // This must be set before the addAnimation calls below. reset zeroes animationCapacity,
        // and with 0 the slot guard drops every add.
        animationCapacity = 800;
        // New arrays are made on every reset, so earlier units and enemies are simply dropped.
        animations = new Animation[animationCapacity];
        enemies = new BattleUnit[100];
        units = new Fighter[100];
        loadDialogImages();

        int img;
        // The theme picks the meteor missile graphic: themes 0 and 2 use 23, themes 1 and 3 use
        // 24, and others 25.
        if (stageTheme == 0 || stageTheme == 2) {
            img = 23;
        } else if (stageTheme == 1 || stageTheme == 3) {
            img = 24;
        } else {
            img = 25;
        }
        // Three meteor attackers are made; onUpdate relaunches them during a meteor shower.
        attackers = new Monster[3];
        for (i = 0; i < 3; i++) {
            addAnimation(MMain.createCenteredSprite(ResourceTable.mslNames[img]), 0, false, false, 0);
            // animations[animationCount - 1] is the animation that addAnimation added just above.
            attackers[i] = new Monster(this, animations[animationCount - 1],
                GameData.attackPatterns[img], GameData.missileSpeeds[img],
                getImageSet(GameData.attackPatterns[img][5]),
                GameData.attackPatterns[img][2]);
        }

        stageLayout = GameData.stageTable[stageData[5]];
        buildingCount = 0;
        // A first pass counts the non-empty rows (those not -1) to size buildings. buildingCount is
        // then reset and reused as the fill index, and it ends equal to that count again.
        for (i = 0; i < stageLayout.length; i++) {
            if (stageLayout[i] != -1) {
                buildingCount++;
            }
        }

        buildings = new Building[buildingCount];
        playerBaseIndex = 0;
        enemyBaseIndex = buildingCount - 1;

        buildingCount = 0;
        // Layout rows are 426 px apart.
        rowWidth = 426;
        int rxMoveto = 0;

        for (int row = 0; row < stageLayout.length; row++) {
            if (stageLayout[row] != -1) {
                int groundType;
                if (row == 0) {
                    // Row 0 is the player base. Its building id is offset by keys, so each key
                    // level selects the next base entry, as the upgrade's setBitmap does with
                    // bldNames[keys].
                    groundType = stageLayout[row] + keys;
                } else {
                    groundType = stageLayout[row];
                }
                byte[] pData;
                if (row == 0) {
                    pData = GameData.buildingTable[groundType];
                } else {
                    pData = GameData.buildingTable[groundType];
                }

                // pData[3] picks the building image.
                buildingBitmap = MMain.loadBitmap(ResourceTable.bldNames[pData[3]]);
                if (pData[0] == 0) {
                    // Base rows: subtype 1 is the near base at row * 426 + 240 (baseX). Subtype 2
                    // is the far base (enemyBaseX). Row 6 gives cameraRightMax 2556 and enemyBaseX 2316.
                    // Layouts longer than 7 rows put enemyBaseX at two and a half screen widths
                    // instead.
                    if (pData[1] == 1) {
                        rxMoveto = rowWidth * row + 240;
                        baseX = rxMoveto;
                    } else if (pData[1] == 2) {
                        if (stageLayout.length > 7) {
                            cameraRightMax = enemyRowX = MMain.screenWidth * 2;
                            rxMoveto = MMain.screenWidth * 2 + MMain.screenWidth / 2;
                            enemyBaseX = rxMoveto;
                        } else {
                            cameraRightMax = enemyRowX = rowWidth * row;
                            rxMoveto = rowWidth * row - 240;
                            enemyBaseX = rxMoveto;
                        }
                    }
                } else {
                    // Other buildings sit at row x 426.
                    rxMoveto = row * rowWidth;
                }

                buildings[buildingCount++] = new Building(this, buildingBitmap, pData,
                    rxMoveto, badgeBitmaps, (byte) groundType);
                buildingBitmap = null;

                // A non-negative pData[4] gives the building a turret with that missile pattern.
                byte monNum = pData[4];
                if (monNum >= 0) {
                    buildingFrames = getCachedFrames((byte) 0, monNum);
                    buildings[buildingCount - 1].setTurretShot(buildingFrames, GameData.attackPatterns[monNum],
                        GameData.missileSpeeds[monNum],
                        getImageSet(GameData.attackPatterns[monNum][5]));
                }
            }
            rxMoveto++;
        }

        // The camera's right edge starts one screen width in; slide moves it towards
        // cameraRightMax.
        cameraRight = MMain.screenWidth;
        panState = -1;
        hasBoss = false;
        finishedMove = true;
        if (cityType != 2 && cityType != 4) {
            // bossIds holds pairs of (stage, banner). The first pair matching difficulty turns on
            // hasBoss.
            for (i = 0; i < GameData.bossIds.length / 2; i++) {
                if (GameData.bossIds[i * 2] == difficulty) {
                    hasBoss = true;
                    spawnBoss(GameData.bossIds[i * 2 + 1], i);
                    break;
                }
            }
        } else if ((gameOffset + 1) % 20 == 0) {// every 20th stage
            // gameOffset 19 is the first such stage and reads dungeonBosses[0]; 39 reads
            // dungeonBosses[1].
            hasBoss = true;
            spawnBoss(GameData.dungeonBosses[gameOffset / 20], 7);
        }
        // The field, the clear results and the reward page each read whether this is a boss stage.
        bossStage = hasUnlockReward = hasBoss;
        // The king item that a boss stage's clear banner names (its image is kitemNames[mapIndex]); none otherwise.
        rewardIndex = hasBoss ? mapIndex : -1;

        byte[] cardInfo = null;
        infoCardCount = 0;
        cardList = null;
        System.gc();
        // Each matching stageCards entry holds three bytes per card, so 12 bytes make 4 cards. With
        // no match, cardList stays null and no cards are built.
        for (i = 0; i < GameData.cardStages.length; i++) {
            if (difficulty == GameData.cardStages[i]) {
                cardInfo = GameData.stageCards[i];
                infoCardCount = cardInfo.length / 3;
                cardList = new InfoCard[infoCardCount];
                break;
            }
        }

        byte[] cardData;
        for (i = 0; i < infoCardCount; i++) {
            // Byte 0 of each card is the monster type whose image the card shows.
            byte monType = cardInfo[i * 3];
            cardData = new byte[3];
            System.arraycopy(cardInfo, i * 3, cardData, 0, 3);
            cardList[i] = new InfoCard(i, cardData,
                MMain.loadBitmap("mon_m" + monType + "_0"),
                battleUiBitmaps[35],
                battleUiBitmaps[36],
                battleUiBitmaps[37]);
        }

        byte[] Counter;
        byte mtype;
        if (stageData[6] != -1) {
            Counter = GameData.startingEnemies[stageData[6]];
        } else {
            Counter = null;
        }

        if (Counter != null) {
            int counter = Counter.length;
            // spacing between the spawned sprites along the lane
            int table_id = (enemyBaseX - baseX) / (counter + 1);

            // For example, baseX 240, enemyBaseX 2316 and three enemies give a spacing of 2076 / 4
            // = 519.
            for (i = 0; i < counter; i++) {
                // Row entries are enemy types, so the kind is entry + 21. The charge index passed
                // is kind - 16, which spawnEnemyUnit zeroes.
                mtype = (byte) (Counter[i] + 21);
                int type;
                // Kind 45 is placed beyond the enemy base, at areaTop.
                if (mtype == 45) {
                    type = enemyBaseX + (i + 1) * table_id;
                    spawnEnemyUnit(mtype, mtype + 5 - 21, MMain.randomInt(5) * 5 + type,
                        areaTop, -1);
                } else if (mtype == 40) {
                    // Kind 40 is placed 2000 apart past enemyBaseX rather than spread between the
                    // bases.
                    type = enemyBaseX + (i + 1) * 2000 - MMain.randomInt(5) * 5;
                    spawnEnemyUnit(mtype, mtype + 5 - 21, type,
                        i % 5 * 3 + GameConstants.GROUND_Y, -1);
                } else {
                    type = baseX + (i + 1) * table_id;
                    spawnEnemyUnit(mtype, mtype + 5 - 21, MMain.randomInt(5) * 10 + type,
                        i % 5 * 3 + GameConstants.GROUND_Y, -1);
                }
            }
        }

        // random stays 100 unless cityType is 0 and hasBoss is off, so only those stages can roll
        // missionRolled.
        int random = 100;

        missionRolled = false;
        if (cityType == 0 && !hasBoss) {
            random = MMain.randomInt(100);
        }
        // A roll of 30 or less gives a mission. rolledMissionType is random % 2 + 1, so an even
        // roll gives type 1 (time) and an odd roll type 2 (kills).
        if (random <= 30) {
            missionRolled = true;
            rolledMissionType = random % 2 + 1;
            if (rolledMissionType == 0) {
                rolledMissionGoal = random * 10 + 1000;
                bonusValue = random / 2 + 10;
            } else if (rolledMissionType == 1) {
                // Time missions allow difficulty / 5 x 15 + 150 seconds plus the roll, with 360
                // used as the base once the sum passes 360. Difficulty 20 and a roll of 18 give
                // 210 + 18 = 228 seconds and a bonus of 15.
                rolledMissionGoal = difficulty / 5 * 15 + 150;
                if (rolledMissionGoal > 360) {
                    rolledMissionGoal = random + 360;
                } else {
                    rolledMissionGoal = random + rolledMissionGoal;
                }
                bonusValue = rolledMissionGoal / 15;
            } else if (rolledMissionType == 2) {
                // Kill missions ask for roll % 10 + difficulty + 25 kills. Difficulty 20 and a
                // roll of 17 give 52 kills and a bonus of 52 / 5 + 5 = 15.
                rolledMissionGoal = random % 10 + (difficulty + 25);
                bonusValue = rolledMissionGoal / 5 + 5;
            }
        }
        // The mission intro, the battle's goal and the results read the mission rolled above.
        missionActive = hasMission = missionRolled;
        missionType = rolledMissionType;
        missionGoal = missionTarget = rolledMissionGoal;

        // The help text of the previous stage is dropped.
        if (helpChars != null) {
            helpChars = null;
        }
        buildingFrames = null;
        System.gc();
    }

    /**
     * kind must lie in 0..5. The amount goes to both the bag and saved totals, and a save is
     * requested.
     */
    public void addCollected(byte kind, int amount) {
        bagCounts[kind] += amount;
        MMain.offsets[kind] += amount;
        GameView.writeGameData(true);
    }

    public void playStageMusic(int mode) {
        // Mode 0 is the normal track: the theme's track, or track 50 when randomInt(10) is below
        // 3. Other modes stop the music and play track 40 + randomInt(4).
        if (mode == 0) {
            if (MMain.randomInt(10) < 3) {
                audio.playMusic(50, true, 0.3F);
            } else {
                audio.playMusic(GameData.stageMusic[stageTheme], true, 0.3F);
            }
            normalBgmPlaying = true;
        } else {
            audio.stopMusic();
            audio.playMusic(MMain.randomInt(4) + 40, true, 0.3F);
            specialBgmPlaying = true;
        }
    }

    public void spawnFloating(int x, int y, byte kind) {
        // Starts the first idle big sprite; with all ten running, the request is dropped.
        for (int i = 0; i < 10; i++) {
            if (!bigSprites[i].active) {
                bigSprites[i].launchFrame(x, y, kind);
                break;
            }
        }
    }

    public void drawButtonRects(Canvas canvas) {
        Paint rectPaint = new Paint();
        rectPaint.setColor(-65536);
        rectPaint.setAlpha(150);
        // Outlines tap rectangles 24 to 28 in semi-transparent red. Without full width they shift
        // right by (screenWidth - 800) / 2, for example 240 at a width of 1280, before scaling.
        for (int i = 24; i < 29; i++) {
            int left = ResourceTable.rectTable[i][0];
            if (!MMain.fullWidth) {
                left += (MMain.screenWidth - 800) / 2;
            }
            int top = ResourceTable.rectTable[i][1];
            int right = ResourceTable.rectTable[i][2] + left;
            int bottom = ResourceTable.rectTable[i][3] + top;
            int scaledLeft = GameView.identity(left);
            int scaledTop = GameView.identity(top);
            int scaledRight = GameView.identity(right);
            int scaledBottom = GameView.identity(bottom);
            canvas.drawRect(new RectF(scaledLeft, scaledTop, scaledRight, scaledBottom), rectPaint);
        }
    }

    /**
     * The checks run in order and only the first failing one shows help: deploy limit, shared
     * cooldown, power, then kinds 11 and 13 need activeSkillUnit -1. A negative kind is always
     * refused.
     */
    public boolean canSummon(byte kind) {
        boolean allowed = false;
        if (kind >= 0) {
            if (deployedCount >= deployLimit) {
                if (!helpOpen) {
                    setKingHelp(10);
                }
            } else if (chargeTimers[selectedPartySlot] > 0) {
                // Repeated failures of the king unit (kind 0) are counted, and help 12 shows on
                // the tenth. Other kinds show their help at once unless help is already open.
                if (kind == 0) {
                    helpCount++;
                    if (helpCount > 9) {
                        setKingHelp(12);
                        helpCount = 0;
                    }
                } else if (!helpOpen) {
                    setKingHelp(7);
                }
            } else if (playerPower < GameData.unitStats[kind][8] * 25 + 75) {
                if (kind == 0) {
                    helpCount++;
                    if (helpCount > 9) {
                        setKingHelp(12);
                        helpCount = 0;
                    }
                } else if (!helpOpen) {
                    setKingHelp(8);
                }
            } else if (kind != 11 && kind != 13 || activeSkillUnit == -1) {
                // A successful king summon is counted, and a summon of another unit before two
                // king summons shows help 4.
                if (kind == 0) {
                    basicSummonCount++;
                } else if (basicSummonCount < 2 && !helpOpen) {
                    setKingHelp(4);
                }
                allowed = true;
            } else if (!helpOpen) {
                setKingHelp(16);
            }
        }
        return allowed;
    }

    public boolean trySummon(int kind, int cooldownTicks) {
        // kinds below 21 use the first power pool and the shared slot, the rest their own slot
        int power;
        if (kind < 21) {
            power = this.playerPower;
        } else {
            power = enemyPower;
        }
        int slot;
        if (kind < 21) {
            slot = this.selectedPartySlot;
        } else {
            slot = kind + 5 - 21;
        }
        boolean summoned;
        // The cost is stat 8 x 25 + 75, and the charge timer must be idle. With stat 8 of 3 the
        // cost is 150, leaving 250 of 400 power. The timer is set to cooldownTicks, and onUpdate
        // counts it up to the spawn.
        if (power >= GameData.unitStats[kind][8] * 25 + 75 && chargeTimers[slot] == 0) {
            chargeTimers[slot] = cooldownTicks;
            int remaining = power - (GameData.unitStats[kind][8] * 25 + 75);
            if (kind < 21) {
                this.playerPower = remaining;
            } else {
                enemyPower = remaining;
            }
            if (kind < 21) {
                // Only player summons count against deployLimit.
                deployedCount++;
            }
            summoned = true;
        } else {
            summoned = false;
        }
        return summoned;
    }

	/**
	 * There is one row per city type 0 to 4. Column 1 is the base deploy limit, and each key level
	 * adds 4 to it.
	 */
	static final int[][] stageParams = { { 20, 14, 1 }, { 30, 19, 3 }, { 30, 19, 3 }, { 25, 14, 2 }, { 30, 19, 3 } };
	Bitmap[] frameImages;
	Bitmap[] bitmaps;
	int[] slotValues;
	byte stageNo;
	int waveCount;
	byte animIndex;
	int waveTimer;
	boolean specialMode;
	int chargeBonus;
	boolean meteorShower;
	int quakePower;
	int missionTier;
	int flashTimer;
	int cursorCol;
	int cursorRow;
	int savedCol;
	int savedRow;
	byte scrollDir;
	int launchX;
	int playerBase;
	int enemyBase;
	int oldCard;
	int swapTimer;
	boolean swapping;
	int countUpTicks;
	int meteorTick;
	int quakeTimer;
	int meteorX;
	Animation[] spriteLists;
	boolean hasExit;
	byte nextScreen;
	byte popupMotion;
	int unlockedMapCount;
	byte bandState;
	byte newCard;
	int killTarget;
	boolean targetReached;
	// Charge timers gain one a tick: a slot is ready stat 9 x 8 ticks after its summon.
	int playerChargeSpeed = 1;
	int enemyChargeSpeed = 1;
	SpriteFrame[] cachedSprites;
	int timeLeft;
	int xpDoneTicks;
	BattleUnit currentEnemy;
	Fighter currentPartner;
	FloatingSprite hitEffect;
	Paint paint2 = new Paint();
	boolean debugLog = false;

	public void initUpgradePopup() {
		// Opens the key upgrade popup in bonusMode 0; the menu's close animation calls this for
		// row 0.
		cardBitmaps = MMain.loadBitmaps(ResourceTable.uiBldNames);
		popupType = 5;
		bonusMode = 0;
		popupMotion = 0;
		bonusTick = 0;
	}

	/** Returns the sprite frames, creating and caching them on first use. */
	public SpriteFrame[] getMonsterFrames(int i) {
		SpriteFrame[] frames;
		if (cachedSprites == null) {
			frames = MMain.createSprites(ResourceTable.monFrameNames[i], GameData.frameAnchors[i], GameData.enemyStats[i][1]);
			cachedSprites = frames;
		} else {
			frames = cachedSprites;
		}
		return frames;
	}

	/** Fills the ranking list from the server response. */
	public void loadRanking() {
		// replyText is a JSON object whose "rank" array is flat, three strings per rank.
		// rankTimeout bounds how far the drag may scroll rankPage. On a parse failure the popup
		// still opens, with no ranks.
		popupType = 1;
		rankPage = 0;
		rankCount = 0;
		rankLines = null;
		rankLines = new ArrayList<String>();
		try {
			JSONArray ranks = new JSONObject(replyText).getJSONArray("rank");
			for (int i = 0; i < ranks.length(); i++) {
				rankLines.add(ranks.getString(i));
			}
			rankCount = ranks.length() / 3;
			rankTimeout = 4600;
		} catch (Exception exception) {
			System.out.println(exception);
		}
	}

	/** Initializes stage select with map preview */
	public void initStageSelect() {
		stageMapImages = MMain.loadBitmaps(ResourceTable.uiMapNames);
		popupType = 2;
		listState = 0;
		comboCount = 0;
		unlockedMapCount = 0;
		if (cityType == 2 || cityType == 4) {
			// City types 2 and 4 take the slot count and highest stage from MMain.dungeonTier,
			// capped at 5. Other city types count the unlocked levels.
			unlockedMapCount = MMain.dungeonTier >= 5 ? 5 : MMain.dungeonTier;
			selectedStage = MMain.dungeonTier;
			if (selectedStage > 5) {
				selectedStage = 5;
			}
		} else {
			// Counts flags equal to 1, while the drawing treats any positive flag as unlocked.
			// selectedStage starts at mapIndex.
			for (int i = 0; i < MMain.stageUnlockFlags.length; i++) {
				if (MMain.stageUnlockFlags[i] == 1) {
					unlockedMapCount++;
				}
			}
			selectedStage = mapIndex;
		}
	}

	public void initOptionsPopup() {
		popupType = 3;
		popupMotion = 0;
		// Five option images, at indices 0 to 4.
		optionImages = MMain.loadBitmapsRange(ResourceTable.uiOpExtraNames, 0, 5);
	}

	public void startGame() {
		// Stores timeLimit as the stage timer and saves the extra data.
		MMain.stageTimer = timeLimit;
		timeLeft = MMain.remaining(7200, MMain.stageTimer, timeLimit);
		writeEtcData(true);
	}

	/** Handles game update frame */
	@Override
	public void onUpdate() {
		// requestDone stays 1 unless a follow-up request is sent.
		int requestDone = 1;
		int spriteIndex = 0;

		if (debugLog) {
			MMain.printLog("START RUN..............0");
		}

		// While a reply is awaited nothing else updates; only the sprite pool and the repaint at
		// the end run.
		if (awaitingReply) {
			if (replyText == null) {
				if (requestCode == 7 || requestCode == 6 || requestCode == 2) {
					++replyWaitTicks;
					// With no response for request codes 7, 6 or 2, the wait gives up after 31 frames and
					// shows popup 19.
					if (replyWaitTicks > 30) {
						awaitingReply  = false;
						replyText = null;
						replyWaitTicks = 0;
						showPopup(19, (byte) 0);
					}
				}
			} else {
				// Request 7 submits the team. With a name, a reply of "1" sends request 2 for the
				// ranking and anything else shows popup 29. Without a name, "1" first stores and
				// saves the requested name, and any other reply clears it.
				if (requestCode == 7) {
					if (MMain.userName != null) {
						if (replyText.equals("1")) {
							game.sendRequest((byte) 2, new String[] { null, null, null });
							// Leaving requestDone at 0 keeps awaitingReply set, so this block runs
							// again on the next frame for the request just sent.
							requestDone = 0;
						} else {
							showPopup(29, (byte) 0);
						}
					} else if (replyText.equals("1")) {
						MMain.userName = MMain.requestedName;
						game.savePref("username", MMain.requestedName);
						game.sendRequest((byte) 2, new String[] { null, null, null });
						requestDone = 0;
					} else {
						MMain.requestedName = null;
						showPopup(29, (byte) 0);
					}
				} else if (requestCode == 6) {
					if (replyText.equals("1")) {
						showPopup(28, (byte) 1);
					} else {
						showPopup(27, (byte) 0);
					}
				} else if (requestCode == 2) {
					if (!replyText.equals("0")) {
						loadRanking();
					} else {
						showPopup(24, (byte) 0);
					}
				}
				if (requestDone != 0) {
					awaitingReply = false;
				}
				// The wait counter restarts after any reply.
				replyWaitTicks = 0;
			}
		} else {
			++frameCounter;
			// While the menu is open, the battle is frozen: only the popup animation and the key
			// upgrade progress run.
			if (inDialog) {
				if (popupMotion == 0) {
					// Opening grows the popup by a fifth of its height per frame, so it is fully
					// open after five frames. popupMotion -1 then marks it as idle.
					popupSpan += popupHeight / 5;
					if (popupSpan >= popupHeight) {
						popupSpan = popupHeight;
						popupMotion = -1;
					}
				} else if (popupMotion == 1) {
					// Closing removes half the height per frame and stops at minus a quarter, so
					// 460 goes to 230, then 0, then -115. A back-key exit then restores the saved
					// screen and adds the pause to the clock; otherwise the highlighted row's
					// popup opens.
					popupSpan -= popupHeight / 2;
					if (popupSpan <= -popupHeight / 4) {
						popupSpan = -popupHeight / 4;
						popupMotion = -1;
						if (hasExit) {
							for (int i = 0; i < checkList.length; ++i) {
								checkList[i] = false;
							}
							checkList[0] = true;
							inDialog = false;
							screenMode = nextScreen;
							setTimer(3);
							hasExit = false;
						} else if (menuRow == 0) {
							initUpgradePopup();
						} else if (menuRow == 1) {
							initStageSelect();
						} else if (menuRow == 2) {
							loadRanking();
						} else if (menuRow == 3) {
							initOptionsPopup();
						}
					}
				} else if (popupType == 5 && bonusMode == 1) {
					// An upgrade completes after 100 ticks and pays keys x 300 + 400 gold and keys
					// x 50 + 150 coins before keys rises; at 1 key that is 700 gold and 200 coins.
					// MMain.touchX keeps the keys and MMain.moveSpeed the coins.
					++bonusTick;
					if (bonusTick >= 100) {
						bonusTick = 0;
						bonusMode = 0;
						bagCounts[4] -= keys * 300 + 400;
						MMain.offsets[4] = bagCounts[4];
						coins -= keys * 50 + 150;
						keys += 1;
						audio.playSound(22, false);
						MMain.touchX = keys;
						MMain.moveSpeed = coins;
						saveGameData();
						// deployLimit and the building bitmap both use the already incremented keys,
						// so bldNames needs an entry for every reachable keys value.
						deployLimit = stageParams[cityType][1] + keys * 4;
						buildings[0].setBitmap(MMain.loadBitmap(ResourceTable.bldNames[keys]));
					}
				}
				setRepaint(this);
				return;
			}
			// A pan runs in any mode while panState is set.
			if (panState != -1) {
				slide();
			}
			if (screenMode == 0) {
				// The intro pan starts at tick 10.
				++actionTimer;
				if (actionTimer == 10) {
					panState = 1;
				}
				for (int i = 0; i < enemyCount; ++i) {
					if (enemies[i] != null && enemies[i].inPlay) {
						enemies[i].update();
					}
				}
			} else if (screenMode == 11) {
				++missionTimer;
			} else if (screenMode == 1) {
				if (menuState == 3) {
					// Sliding in halves the offset each frame: -720 goes to -360, -180, -90, -45,
					// -23, -12, -6, -3, then stops and plays a sound.
					menuOffsetY += -(menuOffsetY / 2);
					if (menuOffsetY > -5) {
						menuState = -1;
						audio.playSound(12, false);
					}
				} else if (menuState == 2) {
					// Sliding out moves a quarter screen per frame until it is 1.5 screens up,
					// then parks one screen up. A start tap set backPressed, which starts the
					// battle or the mission intro; otherwise the page flips between the unit page
					// and the shop.
					menuOffsetY -= MMain.screenHeight / 4;
					if (menuOffsetY <= -MMain.screenHeight * 6 / 4) {
						menuOffsetY = -MMain.screenHeight;
						if (backPressed) {
							// The bag is saved before the battle starts.
							for (int i = 0; i < MMain.offsets.length; ++i) {
								MMain.offsets[i] = bagCounts[i];
							}
							writeGameData(true);
							if (missionRolled) {
								setState((byte) 11);
							} else {
								startBattle();
								setTimer(0);
							}
							backPressed = false;
						} else {
							menuState = 3;
							if (menuPage == 0) {
								menuPage = 2;
								// Leaving the unit page saves the grid cursor, so it returns on
								// the way back.
								savedCol = cursorCol;
								savedRow = cursorRow;
								cursorCol = 0;
								cursorRow = 0;
								cursorIndex = 0;
								bandState = 4;
								selectedItem = -1;
								cardPage = 0;
							} else {
								menuPage = 0;
								cursorCol = savedCol;
								cursorRow = savedRow;
								// The cursor walks a 3 by 3 grid, which matches the nine entries
								// of cellMarked and availableUnits.
								cursorIndex = cursorRow * 3 + cursorCol;
								bandState = 0;
								for (int i = 0; i < cellMarked.length; ++i) {
									cellMarked[i] = false;
								}
							}
						}
					}
				}
				// A confirmed evolve (buyPending) fills its progress to 100, then starts the swap
				// of the selected unit for the one it becomes.
				if (menuPage == 0 && buyPending && upgradeProgress < 100) {
					// upgrading drives the evolve progress bar in drawBackground.
					upgrading = true;
					if (++upgradeProgress == 100) {
						oldCard = selectedUnit;
						newCard = upgradeType;
						swapping = true;
					}
				}
				// card swap animation finished: apply the new card to the selected slot
				if (menuPage == 0 && swapping) {
					++swapTimer;
					if (swapTimer >= 100) {
						swapTimer = 0;
						swapping = false;
						upgrading = false;
						upgradeProgress = 0;
						buyPending = false;
						// A cell whose availableUnits entry is -1 replaces the first party slot holding
						// oldCard. Slot 0 is skipped.
						if (availableUnits[cursorIndex] == -1) {
							for (int i = 1; i < slotTypes.length; ++i) {
								if (slotTypes[i] == oldCard) {
									slotTypes[i] = newCard;
									break;
								}
							}
						} else {
							availableUnits[cursorIndex] = newCard;
						}
						MMain.ownedUnits[cursorIndex] = newCard;
						MMain.unitLevels[newCard] = MMain.unitLevels[oldCard];
						if (newCard > -1 && GameData.unitSounds[newCard * 2] >= 0) {
							audio.playSound(GameData.unitSounds[newCard * 2], false);
						}
						refreshDeck();
						saveGameData();
						showPopup(9, (byte) 0);
					}
				}
				// count the shown amount up towards the stored one
				int shownAmount = bagCounts[4];
				// The gap between the shown and stored gold closes in steps of 900, 90, 9 or 1. A
				// gap of 1000 moves +900, then +90, then +9, then +1.
				if (shownAmount < MMain.offsets[4]) {
					++countUpTicks;
					if (shownAmount + 900 < MMain.offsets[4]) {
						bagCounts[4] += 900;
					} else if (shownAmount + 90 < MMain.offsets[4]) {
						bagCounts[4] += 90;
					} else {
						shownAmount += 9;
						if (shownAmount < MMain.offsets[4]) {
							bagCounts[4] += 9;
						} else {
							bagCounts[4]++;
						}
					}
				}
			} else if (screenMode == 4) {
				// The page's animation frame: scores, kills, stars and coins count up from it.
				pageFrame++;
				if (resultPage == 2) {
					for (int i = 1; i < slotTypes.length; ++i) {
						byte unitType = slotTypes[i];
						// Units at level 39 or higher gain no more XP.
						if (unitType != -1 && MMain.unitLevels[unitType] < 39) {
							if (partyXp[i - 1] > 0) {
								int gain;
								// Each frame moves a fifth of the owed XP, or 1 when 5 or less is
								// left, so 40 moves 8. Reaching level x 10 + 50 resets the bar and
								// counts a level.
								if (partyXp[i - 1] > 5) {
									gain = partyXp[i - 1] / 5;
								} else {
									gain = 1;
								}
								partyXp[i - 1] -= gain;
								this.partyXpAcc[i - 1] += gain;
								if (this.partyXpAcc[i - 1] >= MMain.unitLevels[unitType] * 10 + 50) {
									this.partyXpAcc[i - 1] = 0;
									partyLevelUps[i - 1]++;
								}
							} else {
								xpDoneTicks++;
							}
						}
					}
				}
			} else if (screenMode == 2 || screenMode == 3 || screenMode == 6) {
				if (debugLog) {
					MMain.printLog("RUN CHK 0");
				}
				if (screenMode == 2) {
					// Updates playSeconds, excluding paused time.
					setTimer(1);
					if (killCount > killTarget && !targetReached) {
						startEvent(0);
					}
					boolean charging = false;
					// Party slots charge by playerChargeSpeed per tick. At stat 9 x 8 the unit is
					// placed with the slot's item buff, places 1 to 4 earn XP, and the buff
					// clears.
					for (int i = 0; i < 5; i++) {
						if (chargeTimers[i] > 0) {
							chargeTimers[i] += playerChargeSpeed;
							if (chargeTimers[i] >= GameData.enemyStats[slotTypes[i]][9] * 8) {
								chargeTimers[i] = 0;
								placeUnit(slotTypes[i], partyItemBuffs[i], -1);
								if (i > 0 && partyXp[i - 1] < 200) {
									if (cityType != 0 && cityType != 2) {
										partyXp[i - 1] += 3;
									} else {
										partyXp[i - 1] += 6;
									}
								}
								partyItemBuffs[i] = -1;
							}
							charging = true;
						}
					}
					// The player base flashes while any slot is charging.
					buildings[playerBaseIndex].flashing = charging;
					// A quake lasts 150 ticks. During a meteor shower an idle attacker is
					// relaunched every 5 ticks, cycling through three, until the counter passes
					// 50. Otherwise the screen shakes by up to 10 px on both axes when quakePower
					// is above 50, and by 5 and 2 px otherwise.
					if (quakePower > 0) {
						quakeTimer++;
						if (quakeTimer > 150) {
							quakePower = 0;
							shakeX = 0;
							shakeY = 0;
						} else if (meteorShower) {
							if (meteorTick % 5 == 0) {
								int meteorIndex = meteorTick / 5 % 3;
								if (!attackers[meteorIndex].active) {
									attackers[meteorIndex].respawn(meteorX + identity(meteorTick / 5 * 30), -MMain.randomInt(5) * 20, false);
								}
							}
							if (meteorTick++ > 50) {
								meteorShower = false;
								quakePower = 0;
							}
						} else if (quakePower > 50) {
							shakeX = frameCounter % 2 * 10;
							shakeY = frameCounter % 2 * 10;
						} else {
							shakeX = frameCounter % 2 * 5;
							shakeY = frameCounter % 2 * 2;
						}
					}
					for (int i = 0; i < 3; i++) {
						Monster missile = attackers[i];
						if (missile != null) {
							if (missile.active) {
								missile.update();
							}
							if (missile.effects != null) {
								for (int j = 0; j < missile.effects.length; j++) {
									if (missile.effects[j].active) {
										missile.effects[j].update();
									}
								}
							}
							if (missile.particles != null) {
								for (int j = 0; j < 3; j++) {
									if (missile.particles[j] != null && missile.particles[j].active) {
										missile.particles[j].advance();
									}
								}
							}
						}
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 1");
				}
				if (screenMode == 2) {
					boolean charging;
					// Enemy waves run only with boss data. nextStep summons from the queue, and
					// each enemy timer charges until stat 9 x 8 - chargeBonus; spawnEnemyUnit then
					// places the kind at the enemy base and zeroes the timer. Index 9 spawns kind
					// 25.
					if (bossData != null) {
						nextStep();
						charging = false;
						for (int i = 5; i < 40; i++) {
							if (chargeTimers[i] > 0) {
								int unitType = i + 21 - 5;
								chargeTimers[i] += enemyChargeSpeed;
								if (chargeTimers[i] >= GameData.enemyStats[unitType][9] * 8 - chargeBonus) {
									int spawnX = this.enemyBaseX - GameData.spawnOffsets[unitType] * 3;
									spawnEnemyUnit((byte) unitType, i, spawnX, enemyCount % 5 * 5 + GameConstants.GROUND_Y, -1);
								}
								charging = true;
							}
						}
					} else {
						charging = false;
					}
					buildings[enemyBaseIndex].flashing = charging;
				} else if (screenMode == 3 || screenMode == 6) {
					clearTimer++;
					// In city type 1, mode 6 leaves to the menu at tick 20. Other city types play
					// sound 14 at tick 50 and leave at 200.
					if (screenMode == 6) {
						if (cityType == 1) {
							if (clearTimer == 20) {
								audio.playSound(14, false);
								MMain.requestScene(game.menuScene, -1);
								return;
							}
						} else {
							if (clearTimer == 200) {
								audio.stopMusic();
								MMain.requestScene(game.menuScene, -1);
								return;
							}
							if (clearTimer == 50) {
								audio.playSound(14, true);
							}
						}
					} else if (screenMode == 3) {
						// Mode 3 offers the key popup at tick 10 when the coins cover the next
						// key, plays sound 15 at tick 50, and opens the results after tick 80
						// unless busy.
						if (clearTimer > 80) {
							if (!busy) {
								setState((byte) 4);
							}
						} else if (clearTimer == 10) {
							if (coins >= keys * 50 + 150) {
								showPopup(8, (byte) 0);
							}
							if (specialMode) {
								audio.playSound(58, false);
							}
						} else if (clearTimer == 50) {
							audio.playSound(15, false);
						}
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 3 tot partner : " + unitCount);
				}
				for (int i = 0; i < unitCount; i++) {
					if (units != null && units[i] != null) {
						if (units[i].inPlay) {
							units[i].update();
						}
						for (int j = 0; j < 3; j++) {
							if (units[i].pickups[j].active) {
								units[i].pickups[j].advance();
							}
						}
						if (units[i].missiles != null) {
							int j = 0;
							// A missile failure is logged and skips the rest of that unit's
							// missiles for this frame.
							try {
								for (; j < units[i].missileCount; j++) {
									Monster missile = units[i].missiles[j];
									if (missile != null) {
										if (missile.active) {
											missile.update();
										}
										if (missile.effects != null) {
											for (int k = 0; k < missile.effects.length; k++) {
												if (missile.effects[k] != null) {
													missile.effects[k].update();
												}
											}
										}
										if (missile.particles != null) {
											for (int k = 0; k < 3; k++) {
												if (missile.particles[k] != null && missile.particles[k].active) {
													missile.particles[k].advance();
												}
											}
										}
									}
								}
							} catch (Exception exception) {
								MMain.printLog("MSL EXEP : " + exception);
							}
						}
						for (int j = 0; j < units[i].partCount; j++) {
							if (units[i].effects[j] != null && units[i].effects[j].active) {
								units[i].effects[j].update();
							}
						}
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 4 tot enemy : " + enemyCount);
				}
				for (int i = 0; i < enemyCount; i++) {
					if (enemies != null && enemies[i] != null) {
						if (enemies[i].inPlay) {
							enemies[i].update();
							if (specialMode && enemies[i].damageTimer > 0) {
								hitEffect.update();
							}
						}
						for (int j = 0; j < 3; j++) {
							if (enemies[i].pickups[j] != null && enemies[i].pickups[j].active) {
								enemies[i].pickups[j].advance();
							}
						}
						if (enemies[i].missiles != null) {
							for (int j = 0; j < enemies[i].missileCount; j++) {
								Monster missile = enemies[i].missiles[j];
								if (missile != null) {
									if (missile.active) {
										missile.update();
									}
									if (missile.effects != null) {
										for (int k = 0; k < missile.effects.length; k++) {
											if (missile.effects[k] != null && missile.effects[k].active) {
												missile.effects[k].update();
											}
										}
									}
									if (missile.particles != null) {
										for (int k = 0; k < 3; k++) {
											if (missile.particles[k] != null && missile.particles[k].active) {
												missile.particles[k].advance();
											}
										}
									}
								}
							}
						}
						for (int j = 0; j < enemies[i].partCount; j++) {
							if (enemies[i].effects[j] != null && enemies[i].effects[j].active) {
								enemies[i].effects[j].update();
							}
						}
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 5");
				}
				for (int i = 0; i < 6; i++) {
					if (items != null && items[i] != null && items[i].active) {
						items[i].advance();
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 6");
				}
				for (int i = 0; i < buildingCount; i++) {
					if (buildings != null && buildings[i] != null) {
						if (buildings[i].alive) {
							buildings[i].update();
						}
						if (buildings[i].deathEffect != null && buildings[i].deathEffect.active) {
							buildings[i].deathEffect.update();
						}
						if (buildings[i].explosion != null && buildings[i].explosion.active) {
							buildings[i].explosion.update();
						}
						for (int j = 0; j < 6; j++) {
							if (buildings[i].particles[j] != null && buildings[i].particles[j].active) {
								buildings[i].particles[j].advance();
							}
						}
						if (buildings[i].turretShot != null) {
							Monster missile = buildings[i].turretShot;
							if (missile != null) {
								if (missile.active) {
									missile.update();
								}
								if (missile.effects != null) {
									for (int j = 0; j < 3; j++) {
										missile.effects[j].update();
									}
								}
								if (missile.particles != null) {
									for (int j = 0; j < 3; j++) {
										if (missile.particles[j].active) {
											missile.particles[j].advance();
										}
									}
								}
							}
						}
					}
				}
				for (int i = 0; i < 10; i++) {
					if (burstEffects[i].alive) {
						burstEffects[i].update();
					}
					if (bigSprites[i].active) {
						bigSprites[i].update();
					}
					if (floatingEffects[i].active) {
						floatingEffects[i].update();
					}
				}
				// scroll the focused entry, wrapping over five entries
				if (scrollDir == 1) {
					// The focus moves 10 per frame. At -50 it wraps to +50 and moves to the next
					// entry (4 wraps to 0), then slides back to 0 and stops.
					scrollOffset -= 10;
					if (scrollOffset <= -50) {
						scrollOffset = 50;
						int next;
						if (selectedItem == 4) {
							selectedItem = 0;
							next = 0;
						} else {
							next = selectedItem + 1;
						}
						selectedItem = next;
					} else if (scrollOffset == 0) {
						scrollDir = -1;
					}
				} else if (scrollDir == 0) {
					scrollOffset += 10;
					if (scrollOffset >= 50) {
						scrollOffset = -50;
						int next;
						if (selectedItem == 0) {
							selectedItem = 4;
							next = 4;
						} else {
							next = selectedItem - 1;
						}
						selectedItem = next;
					} else if (scrollOffset == 0) {
						scrollDir = -1;
					}
				}
				// shakeStep advances one frame per update.
				if (shakeRow != -1) {
					shakeStep++;
					// shakeTable stores two values per frame, so the animation ends after half
					// its length.
					if (shakeStep >= GameData.shakeTable[shakeRow].length / 2) {
						shakeRow = -1;
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 7");
				}
				checkCollisions();
				checkResult();
			}
			// closeTimer counts up from the 1 that reset set, opening the intro iris and sliding
			// in the header.
			if (closeTimer > 0) {
				closeTimer++;
			}
			// Leaving (5) and continue (7) close the iris over ten ticks, then enter the scene anew.
			if ((screenMode == 5 || screenMode == 7) && ++fadeOutTimer > 10) {
				fadeOutTimer = 0;
				MMain.requestScene(this, -1);
			}
			// The battle menu's right arrow closes the same iris, then enters the scene anew.
			if (fadeTimer > 0 && ++fadeTimer > 10) {
				fadeTimer = 0;
				MMain.requestScene(this, -1);
			}
			// advance to the next wave or stage
			if (waveTimer > 0) {
				// At tick 11 the next stage is set up. City type 2 raises the tier, up to 6, and
				// leaves after each 20th stage (gameOffset 19, 39 and so on); otherwise it saves
				// and rebuilds for the next floor. City type 4 leaves without raising the tier.
				// Other cities count stageNo and leave at 100.
				waveTimer++;
				if (waveTimer == 11) {
					if (cityType == 2) {
						// In city type 2, every 20th wave raises MMain.dungeonTier, capped at 6, and
						// leaves the game.
						if ((gameOffset + 1) % 20 == 0) {
							if (MMain.dungeonTier < 6) {
								MMain.dungeonTier++;
							}
							gameOffset++;
							saveStats();
							MMain.requestScene(game.menuScene, -1);
						} else {
							gameOffset++;
							saveStats();
							reset();
							loadUnitPreview();
							startBattle();
						}
					} else if (cityType == 4) {
						if ((gameOffset + 1) % 20 == 0) {
							MMain.requestScene(game.menuScene, -1);
						} else {
							gameOffset++;
							saveStats();
							reset();
							loadUnitPreview();
							startBattle();
						}
					} else if (stageNo < 100) {
						stageNo++;
						nextStep();
						if (stageNo == 100) {
							MMain.requestScene(game.menuScene, 0);
							return;
						}
						reset();
						loadUnitPreview();
						startBattle();
					}
				} else if (waveTimer > 20) {
					waveTimer = 0;
				}
			}
			// store the results and level up party units
			if (resultTimer > 0) {
				// The results commit at tick 12. The bag is saved and half of each place's owed XP
				// is added to its unit, with at most one level per commit (a level 2 unit levels
				// at 70). The stage is then rebuilt and the battle restarts.
				resultTimer++;
				if (resultTimer >= 12) {
					for (int i = 0; i < bagCounts.length; i++) {
						MMain.offsets[i] = bagCounts[i];
					}
					for (int i = 0; i < this.partyXpAcc.length; i++) {
						byte unitType = slotTypes[i + 1];
						if (unitType != -1) {
							MMain.unitExp[unitType] += partyXp[i] / 2;
							if (MMain.unitExp[unitType] >= MMain.unitLevels[unitType] * 10 + 50) {
								this.partyXpAcc[i] = 0;
								partyLevelUps[i]++;
								MMain.unitExp[unitType] = 0;
								MMain.unitLevels[unitType]++;
							}
						}
					}
					saveGameData();
					reset();
					loadUnitPreview();
					startBattle();
					resultTimer = 0;
				} else if (resultTimer == 11) {
					audio.playSound(14, true);
				} else if (resultTimer == 2) {
					audio.playSound(8, false);
				}
			}
			// flashTimer runs for 15 ticks.
			if (flashTimer > 0) {
				flashTimer++;
				if (flashTimer > 15) {
					flashTimer = 0;
				}
			}
		}

		// The sprite pool moves every frame, even while a reply is awaited.
		for (; spriteIndex < 20; spriteIndex++) {
			if (sprites[spriteIndex].active) {
				sprites[spriteIndex].flyAway();
			}
		}

		setRepaint(this);
		if (debugLog) {
			MMain.printLog("END RUN..............");
		}

	}

    /**
     * The two halves of the purchase prompt, which the coin shop joins around the price and the
     * product value.
     */
    static final String[] priceTexts;
    boolean canSkip;
    byte waveStep;
    int deadCount;
    int startTime;
    int pauseTime;
    int totalPause;
    int playSeconds;
    int bossOffset;
    boolean bonusActive;
    int cardIndex;
    boolean buyPending;
    int bonusFrame;
    int bonusBaseX;
    int activeSlot;
    Bitmap background;
    int introTimer;
    byte pendingType;
    boolean autoMode;
    int lastCard;
    int queueIndex;
    public byte netData;
    int swipeCount;
    ScorePopup[] bulletPool;
    Bitmap[] dialogBitmaps2 = null;
    int animX = 0;
    int animY = 0;
    /**
     * Live unit count per party slot, zeroed in startBattle, raised by placeUnit and lowered by
     * setPartnerDie.
     */
    final byte[] slotCounts = new byte[] { -1, -1, -1, -1, -1 };
    /**
     * Marks the grid cell that was tapped once; a second tap on a marked cell adds its unit to the
     * party.
     */
    boolean[] cellMarked = new boolean[9];
    
    static {
        priceTexts = new String[] { "\ucf54\uc778\uc744 \ucda9\uc804\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?\n\ud604\uae08", "\uc6d0\uc774 \uacb0\uc81c\ub429\ub2c8\ub2e4." };
    }
    
    public void slide() {
        int step;
        // Battle pans move a twentieth of the screen per call, and the intro pan a twentieth of
        // areaWidth; for a width of 1280 that is 64. Battle pans also count swipeCount.
        if (this.screenMode == 2) {
            step = MMain.screenWidth / 20;
            ++this.swipeCount;
        }
        else {
            step = 0;
            if (this.screenMode == 0) {
                step = this.areaWidth / 20;
            }
        }
        if (this.panState == 1) {
            // A negative step cancels the slide. The arrays below must hold at least 10 non-null
            // entries, and buildings must be non-null up to buildingCount.
            if (step < 0) {
                this.panState = -1;
                return;
            }
            // State 1 shifts everything left until cameraRight passes cameraRightMax. State 0 shifts
            // it back while cameraRight is at least the screen width.
            if (this.cameraRight <= this.cameraRightMax) {
                this.cameraRight += step;
                // Moving the camera right shifts every base, building, animation and effect left
                // by the same step, so world positions stay in step with the view.
                this.baseX -= step;
                this.enemyBaseX -= step;
                this.scrollOffset += step;
                for (int i = 0; i < this.buildingCount; ++i) {
                    if (this.buildings[i].alive) {
                        this.buildings[i].moveBy(-step);
                    }
                }
                for (int j = 0; j < this.animationCapacity; ++j) {
                    if (this.animations[j] != null && this.animations[j].active) {
                        this.animations[j].moveX(-step);
                    }
                }
                for (int k = 0; k < 10; ++k) {
                    if (this.burstEffects[k].alive) {
                        this.burstEffects[k].move(-step, 0);
                    }
                    if (this.bigSprites[k].active) {
                        this.bigSprites[k].translate(-step, 0);
                    }
                    if (this.floatingEffects[k].active) {
                        this.floatingEffects[k].translate(-step, 0);
                    }
                }
                return;
            }
            // The intro pan turns back once it reaches the far end, provided finishedMove is set.
            if (this.screenMode == 0 && this.finishedMove) {
                this.panState = 0;
            }
        }
        else if (this.panState == 0) {
            if (step < 0) {
                this.panState = -1;
                return;
            }
            if (MMain.screenWidth <= this.cameraRight) {
                this.cameraRight -= step;
                this.baseX += step;
                this.enemyBaseX += step;
                this.scrollOffset -= step;
                for (int l = 0; l < this.buildingCount; ++l) {
                    if (this.buildings[l].alive) {
                        this.buildings[l].moveBy(step);
                    }
                }
                for (int n3 = 0; n3 < this.animationCapacity; ++n3) {
                    if (this.animations[n3] != null && this.animations[n3].active) {
                        this.animations[n3].moveX(step);
                    }
                }
                for (int n4 = 0; n4 < 10; ++n4) {
                    if (this.burstEffects[n4].alive) {
                        this.burstEffects[n4].move(step, 0);
                    }
                    if (this.bigSprites[n4].active) {
                        this.bigSprites[n4].translate(step, 0);
                    }
                    if (this.floatingEffects[n4].active) {
                        this.floatingEffects[n4].translate(step, 0);
                    }
                }
                return;
            }
            // Back at the start, the intro ends and the lobby opens.
            if (this.screenMode == 0) {
                this.resetState();
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // Touches are swallowed while a redraw is pending.
        if (this.drawPending) {
            return true;
        }
        this.touching = true;
        // scale the touch position to the game's virtual screen
        final float x = motionEvent.getX() * MMain.screenHeight / MMain.displayHeight;
        final float y = motionEvent.getY() * MMain.screenHeight / MMain.displayHeight;
        // Action 0 is a press, 1 a release and 2 a move, as in MotionEvent.
        if (motionEvent.getAction() == 0) {
            // The raw press position is kept for the swipe length and the drag scrolling.
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            if (this.inDialog) {
                // In the menu, rectangle 3 toggles sound effects, playing a click when they are
                // turned on, and rectangle 4 toggles music, restarting the stage track.
                if (MMain.hitTestRect(ResourceTable.rectTable[3], x, y)) {
                    if (MMain.sfxOn) {
                        MMain.sfxOn = false;
                    }
                    else {
                        MMain.sfxOn = true;
                        this.audio.playSound(13, false);
                    }
                    this.saveSettings();
                    return true;
                }
                if (MMain.hitTestRect(ResourceTable.rectTable[4], x, y)) {
                    if (MMain.musicOff) {
                        MMain.musicOff = false;
                        if (this.autoMode) {
                            this.playStageMusic(1);
                        }
                        else {
                            this.playStageMusic(0);
                        }
                    }
                    else {
                        MMain.musicOff = true;
                        this.audio.stopMusic();
                    }
                    this.saveSettings();
                    return true;
                }
                // In the main menu, rectangle 43 starts the fade that re-enters the scene, and
                // rectangle 44 closes the menu and resumes the music.
                if (this.popupType == 0) {
                    if (MMain.hitTestRect(ResourceTable.rectTable[43], x, y)) {
                        this.fadeTimer = 1;
                        this.inDialog = false;
                    }
                    else if (MMain.hitTestRect(ResourceTable.rectTable[44], x, y)) {
                        this.inDialog = false;
                        if (this.hasBoss && this.autoMode) {
                            this.playStageMusic(1);
                        }
                        else {
                            this.playStageMusic(0);
                        }
                    }
                }
                if (this.popupOpen) {
                    // Popup 2 leaves for the menu scene on yes, popup 25 asks for a name, popup 28
                    // sends the team, and popup 36 starts purchase 5. Any other popup closes on
                    // rectangle 54. Taps outside the buttons are swallowed.
                    if (this.popupIndex == 2) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[52], x, y)) {
                            this.audio.stopMusic();
                            this.inDialog = false;
                            this.popupOpen = false;
                            MMain.requestScene(game.menuScene, -1);
                            // The extra exit call runs only when vibrateEnabled is off and stageReached is
                            // above 36.
                            if (!MMain.vibrateEnabled && MMain.stageReached > 36) {
                                game.afterExitDialog();
                            }
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[53], x, y)) {
                            this.popupOpen = false;
                            return true;
                        }
                        return true;
                    }
                    else if (this.popupIndex == 25) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[52], x, y)) {
                            this.popupOpen = false;
                            game.showInputDialog(popupMessages[25], (byte)0);
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[53], x, y)) {
                            this.popupOpen = false;
                            return true;
                        }
                        return true;
                    }
                    else if (this.popupIndex == 28) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[52], x, y)) {
                            this.popupOpen = false;
                            // slotTypes[1..4] go to rankingTeam[0..3] and their levels to [4..7].
                            // Slots with a type of 0 or less leave the previous buffer bytes
                            // untouched; slotTypes[0] is never copied.
                            for (int i = 0; i < 4; ++i) {
                                final int unitType = this.slotTypes[i + 1];
                                if (unitType > 0) {
                                    MMain.rankingTeam[i] = (byte)unitType;
                                    MMain.rankingTeam[i + 4] = MMain.unitLevels[unitType];
                                }
                            }
                            game.sendRequest((byte)7, new String[] { null, null, null });
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[53], x, y)) {
                            this.popupOpen = false;
                            MMain.requestedName = null;
                            game.showInputDialog(popupMessages[25], (byte)0);
                            return true;
                        }
                        return true;
                    }
                    else if (this.popupIndex == 36) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[52], x, y)) {
                            this.popupOpen = false;
                            game.billing.purchaseItem(5);
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[53], x, y)) {
                            this.popupOpen = false;
                            return true;
                        }
                        return true;
                    }
                    else {
                        if (MMain.hitTestRect(ResourceTable.rectTable[54], x, y)) {
                            this.popupOpen = false;
                            return true;
                        }
                        return true;
                    }
                }
                else {
                    if (this.popupType == 0) {
                        for (int j = 0; j < 4; ++j) {
                            // Menu rows are 115 px apart. A tap selects a row, and a tap on the
                            // row already selected acts: row 3 asks to leave, row 2 submits to the
                            // ranking, and rows 0 and 1 start the close animation that opens their
                            // popup.
                            if (MMain.hitTestRect(ResourceTable.rectTable[41], x, y - j * 115)) {
                                if (this.menuRow == j) {
                                    if (this.menuRow == 3) {
                                        this.showPopup(2, (byte)1);
                                    }
                                    else if (this.menuRow == 2) {
                                        // A named player sends the team straight away. An unnamed
                                        // player below stage 37 gets popup 30; otherwise popup 25
                                        // asks for a name.
                                        if (MMain.userName != null) {
                                            for (int k = 0; k < 4; ++k) {
                                                final int unitType = this.slotTypes[k + 1];
                                                if (unitType > 0) {
                                                    MMain.rankingTeam[k] = (byte)unitType;
                                                    MMain.rankingTeam[k + 4] = MMain.unitLevels[unitType];
                                                }
                                            }
                                            game.sendRequest((byte)7, new String[] { null, null, null });
                                        }
                                        else if (MMain.stageReached < 37) {
                                            this.showPopup(30, (byte)0);
                                        }
                                        else {
                                            this.showPopup(25, (byte)1);
                                        }
                                    }
                                    else {
                                        this.popupMotion = 1;
                                    }
                                }
                                this.menuRow = j;
                            }
                        }
                        // Rectangles 33 and 34 save the settings and forward key codes 9 and 8.
                        if (MMain.hitTestRect(ResourceTable.rectTable[33], x, y)) {
                            this.saveSettings();
                            this.onKeyPressed(9);
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[34], x, y)) {
                            this.saveSettings();
                            this.onKeyPressed(8);
                        }
                        return true;
                    }
                    if (MMain.hitTestRect(ResourceTable.rectTable[44], x, y)) {
                        this.audio.stopMusic();
                        this.onKeyPressed(KeyCodes.KEY_BACK);
                    }
                    if (this.popupType == 5) {
                        // Tapping while a message is open only closes the message.
                        if (this.bonusMode == 0) {
                            if (this.popupOpen) {
                                for (int l = 0; l < this.checkList.length; ++l) {
                                    this.checkList[l] = false;
                                }
                                this.checkList[0] = true;
                                this.popupOpen = false;
                                return true;
                            }
                            if (MMain.hitTestRect(ResourceTable.rectTable[46], x, y)) {
                                // A key upgrade needs fewer than 4 keys, 150 + keys x 50 coins and
                                // 400 + keys x 300 gold; the fourth key also needs the premium
                                // unlock, or popup 36 shows. Failures show popup 11 for gold, 6
                                // for coins or 18 at the maximum.
                                if (this.keys < 4) {
                                    if (this.coins >= 150 + this.keys * 50) {
                                        if (this.bagCounts[4] >= 400 + this.keys * 300) {
                                            if (this.keys < 3) {
                                                this.bonusMode = 1;
                                                this.bonusTick = 0;
                                                return true;
                                            }
                                            if (MMain.premiumUnlocked) {
                                                this.bonusMode = 1;
                                                this.bonusTick = 0;
                                                return true;
                                            }
                                            this.showPopup(36, (byte)1);
                                            return true;
                                        }
                                        else {
                                            this.showPopup(11, (byte)1);
                                        }
                                    }
                                    else {
                                        this.showPopup(6, (byte)0);
                                    }
                                }
                                else {
                                    this.showPopup(18, (byte)0);
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                    if (this.popupType != 2) {
                        return true;
                    }
                    if (this.cityType == 2 || this.cityType == 4) {
                        for (int node = 0; node < 6; ++node) {
                            final int nodeX = stageNodeCoords[1][node * 2];
                            final int nodeY = stageNodeCoords[1][node * 2 + 1];
                            final int[] array = { nodeX - 75, nodeY - 40, 150, 150 };
                            // Each node has two tap areas: the 120 px box 160 px above it enters,
                            // and the 150 px box around it selects.
                            if (MMain.hitTestRect(new int[] { nodeX - 75, nodeY - 160, 120, 120 }, x, y)) {
                                // Stage indices run from 0 up to MMain.dungeonTier - 1. Each stage is
                                // 20 offset units, e.g. stage 3 gives gameOffset 60.
                                if (this.selectedStage <= MMain.dungeonTier - 1) {
                                    this.stageMapImages = null;
                                    System.gc();
                                    this.inDialog = false;
                                    // Castle entry: gameMode 4, and gameOffset becomes
                                    // selectedStage x 20, so stage 2 starts at 40. The caches are
                                    // released and rebuilt before reset, because reset loads new
                                    // frames into them.
                                    this.setGameMode((byte)4);
                                    this.castleStage = this.gameOffset = this.selectedStage * 20;
                                    this.audio.stopMusic();
                                    this.releaseArrays();
                                    // releaseArrays drops the sprite caches, which the new stage fills again.
                                    this.initSpriteCache();
                                    this.drainKeyQueue();
                                    this.reset();
                                }
                            }
                            else if (MMain.hitTestRect(array, x, y)) {
                                this.selectedStage = node;
                            }
                        }
                        return true;
                    }
                    int visibleSlots;
                    // Visible slots are unlockedMapCount + 2, capped at 7; for example unlockedMapCount 3
                    // shows 5. stageNodeCoords[0] therefore needs at least 14 values.
                    if (this.unlockedMapCount > 5) {
                        visibleSlots = 7;
                    }
                    else {
                        visibleSlots = this.unlockedMapCount + 2;
                    }
                    for (int node = 0; node < visibleSlots; ++node) {
                        final int nodeX = stageNodeCoords[0][node * 2];
                        final int nodeY = stageNodeCoords[0][node * 2 + 1];
                        final int[] array2 = { nodeX - 75, nodeY - 40, 150, 150 };
                        if (MMain.hitTestRect(new int[] { nodeX - 75, nodeY - 160, 120, 120 }, x, y)) {
                            // A slot is entered only by tapping the enter button of the slot
                            // already selected, and only when its stageUnlockFlags entry is positive.
                            if (this.selectedStage == node && MMain.stageUnlockFlags[this.selectedStage] > 0) {
                                if (this.background != null) {
                                    this.background = null;
                                }
                                this.stageMapImages = null;
                                System.gc();
                                this.inDialog = false;
                                // Normal map entry switches to city type 3 and takes difficulty
                                // from mapStageBounds, whose pairs start at the first stage; stage
                                // 0 uses -1. onEnter keeps that difficulty for city type 3, and
                                // state 5 re-enters the scene.
                                this.setGameMode((byte)3);
                                if (this.selectedStage == 0) {
                                    this.difficulty = -1;
                                }
                                else {
                                    this.difficulty = GameData.mapStageBounds[(this.selectedStage - 1) * 2];
                                }
                                this.setState((byte)5);
                                this.audio.stopMusic();
                            }
                        }
                        else if (MMain.hitTestRect(array2, x, y)) {
                            this.selectedStage = node;
                        }
                    }
                    return true;
                }
            }
            else {
                // Outside the menu, a tap in modes 6, 3, 4, 0 and 11 acts like the menu key.
                if (this.screenMode == 6) {
                    this.onKeyPressed(KeyCodes.KEY_MENU);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 3) {
                    this.onKeyPressed(KeyCodes.KEY_MENU);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 4) {
                    this.onKeyPressed(KeyCodes.KEY_MENU);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 0) {
                    this.onKeyPressed(KeyCodes.KEY_MENU);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 11) {
                    this.onKeyPressed(KeyCodes.KEY_MENU);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 1) {
                    // Touches are ignored during an evolve.
                    if (this.buyPending) {
                        return true;
                    }
                    // The coin offer takes every touch until it is dismissed or bought.
                    if (this.introTimer > 0) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[37], x, y)) {
                            this.introTimer = 0;
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[38], x, y)) {
                            this.introTimer = 0;
                            game.billing.purchaseItem(4);
                            return true;
                        }
                        return true;
                    }
                    else if (this.popupOpen) {
                        if (this.popupIndex == 2) {
                            if (MMain.hitTestRect(ResourceTable.rectTable[52], x, y)) {
                                this.audio.stopMusic();
                                this.popupOpen = false;
                                MMain.requestScene(game.menuScene, -1);
                                return true;
                            }
                            if (MMain.hitTestRect(ResourceTable.rectTable[53], x, y)) {
                                this.popupOpen = false;
                                return true;
                            }
                            return true;
                        }
                        else if (this.popupIndex == 11) {
                            if (MMain.hitTestRect(ResourceTable.rectTable[52], x, y)) {
                                game.startScreen(1);
                                this.popupOpen = false;
                                return true;
                            }
                            if (MMain.hitTestRect(ResourceTable.rectTable[53], x, y)) {
                                this.popupOpen = false;
                                return true;
                            }
                            return true;
                        }
                        else {
                            this.popupOpen = false;
                            return true;
                        }
                    }
                    else if (this.menuPage == 0) {
                        // Unit page: rectangle 48 asks to leave, 17 starts when the party has a
                        // unit, 18 goes to the shop, and 23 is the evolve button. Any other tap
                        // checks the party places and the grid cells.
                        if (MMain.hitTestRect(ResourceTable.rectTable[48], x, y)) {
                            this.showPopup(2, (byte)1);
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[17], x, y)) {
                            if (this.partySize > 1) {
                                this.menuState = 2;
                                this.backPressed = true;
                            }
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[18], x, y)) {
                            this.menuState = 2;
                        }
                        else if (!MMain.hitTestRect(ResourceTable.rectTable[23], x, y)) {
                            for (int slot = 0; slot < 4; ++slot) {
                                if (MMain.hitTestRect(ResourceTable.rectTable[19], x - slot * 130, y)) {
                                    this.removeUnitFromParty(slot);
                                }
                            }
                            for (int cell = 0; cell < 9; ++cell) {
                                // Grid cells are 130 px apart across and 160 px apart down.
                                if (MMain.hitTestRect(ResourceTable.rectTable[8], x - cell % 3 * 130, y - cell / 3 * 160)) {
                                    if (!this.cellMarked[cell]) {
                                        for (int i = 0; i < this.cellMarked.length; ++i) {
                                            this.cellMarked[i] = false;
                                        }
                                        this.cellMarked[cell] = true;
                                        this.cursorCol = 0;
                                        this.cursorRow = 0;
                                        this.cursorIndex = cell;
                                        this.audio.playSound(9, false);
                                        this.loadUnitPreview();
                                    }
                                    else {
                                        this.addUnitToParty();
                                    }
                                }
                            }
                        }
                        else if (this.upgradeType != -1) {
                            // This guard means selectedUnit >= 1. Unit 0 would index upgradeTable at
                            // -1. Unit 2, for example, is compared against upgradeTable[3].
                            if ((this.selectedUnit - 1) * 2 + 1 > 0) {
                                if (MMain.unitLevels[this.selectedUnit] >= MMain.upgradeTable[(this.selectedUnit - 1) * 2 + 1]) {
                                    this.cardIndex = 0;
                                    this.buyPending = true;
                                }
                                else {
                                    this.showPopup(5, (byte)0);
                                }
                            }
                        }
                    }
                    else if (this.menuPage == 2) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[17], x, y)) {
                            if (this.partySize > 1) {
                                this.menuState = 2;
                                this.backPressed = true;
                            }
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[83], x, y)) {
                            if (this.cardPage == 1) {
                                this.cardPage = 0;
                                // The offer popup can only appear after stageReached 21 and while
                                // bagCounts[4] is below 1000, and even then only by chance.
                                if (MMain.stageReached > 21 && this.bagCounts[4] < 1000 && MMain.randomInt(3) > 0) {
                                    this.introTimer = 1;
                                }
                            }
                            else {
                                this.menuState = 2;
                            }
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[84], x, y)) {
                            if (!MMain.premiumUnlocked) {
                                game.billing.purchaseItem(5);
                            }
                        }
                        if (this.cardPage == 0) {
                            for (int card = 0; card < 4; ++card) {
                                // Cards are 210 px apart. A first tap selects a card, and tapping
                                // it again buys it.
                                if (MMain.hitTestRect(ResourceTable.rectTable[81], x - card * 210, y)) {
                                    if (card == this.lastCard) {
                                        this.buyItem((byte)card);
                                    }
                                    this.lastCard = card;
                                    this.selectedShopItem = card;
                                }
                            }
                            // Rectangle 82 opens the coin page.
                            if (MMain.hitTestRect(ResourceTable.rectTable[82], x, y)) {
                                this.cardPage = 1;
                            }
                        }
                        else if (this.cardPage == 1) {
                            if (!this.showCredits) {
                                // On the coin page, a card tap builds the confirmation text; yes
                                // then buys selectedItem, which holds the card index.
                                for (int card = 0; card < 4; ++card) {
                                    if (MMain.hitTestRect(ResourceTable.rectTable[81], x - card * 210, y)) {
                                        this.selectedItem = card;
                                        int price;
                                        // The base price is multiplied by fps when fps is above 1,
                                        // otherwise doubled when pauseRequested is set.
                                        // productPrices needs at least 9 entries, since index card
                                        // + 5 is read too.
                                        if (MMain.fps > 1) {
                                            price = GameData.productPrices[card] * MMain.fps;
                                        }
                                        else if (MMain.pauseRequested) {
                                            price = GameData.productPrices[card] * 2;
                                        }
                                        else {
                                            price = GameData.productPrices[card];
                                        }
                                        this.creditChars = (String.valueOf(price) + GameScene.priceTexts[0] + GameData.productPrices[card + 5] + GameScene.priceTexts[1]).toCharArray();
                                        this.showCredits = true;
                                        break;
                                    }
                                }
                            }
                            else if (MMain.hitTestRect(ResourceTable.rectTable[52], x, y)) {
                                this.showCredits = false;
                                game.billing.purchaseItem(this.selectedItem);
                            }
                            else if (MMain.hitTestRect(ResourceTable.rectTable[53], x, y)) {
                                this.showCredits = false;
                            }
                        }
                    }
                    this.touching = false;
                    return true;
                }
                else {
                    if (!this.inDialog) {
                        if (!this.dragging) {
                            // In battle, rectangle 45 opens the menu; otherwise an info card may
                            // be picked up.
                            if (!MMain.hitTestRect(ResourceTable.rectTable[45], x, y)) {
                                for (int card = 0; card < this.infoCardCount; ++card) {
                                    // Card slots are 150 px apart and tested with x + offset, so
                                    // later slots lie to the left. Only a card in phase 0 can be
                                    // picked, and only the first match is taken.
                                    if (MMain.hitTestRect(ResourceTable.rectTable[7], x + card * 150, y) && this.cardList[card] != null && this.cardList[card].phase == 0) {
                                        this.cardList[card].phase = 1;
                                        this.activeSlot = card;
                                        this.dragging = true;
                                        break;
                                    }
                                }
                            }
                            else {
                                this.openGameMenu(0);
                            }
                            for (int slot = 0; slot < 5; ++slot) {
                                // Party slot buttons are 130 px apart.
                                if (MMain.hitTestRect(ResourceTable.rectTable[24], x - slot * 130, y)) {
                                    this.usePartySlot(slot);
                                }
                            }
                            // Taps add 5 to a running bannerTimer. Reaching exactly 101, as twenty
                            // taps from 1 do, starts the bonus from baseX. Any battle tap stops a
                            // pan.
                            if (this.bannerTimer > 0) {
                                this.bannerTimer += 5;
                                if (this.bannerTimer == 101) {
                                    this.bonusActive = true;
                                    this.bonusFrame = 0;
                                    this.animX = 0;
                                    this.animY = 0;
                                    this.bonusBaseX = this.baseX;
                                }
                                this.panState = -1;
                            }
                            else if (this.panState != -1) {
                                this.panState = -1;
                            }
                            if (this.activeSkillUnit != -1) {
                                if (MMain.hitTestRect(ResourceTable.rectTable[72], x, y) && this.skillCharges > 0) {
                                    try {
                                        for (int i = 0; i < this.unitCount; ++i) {
                                            // Only the first unit of kind 5 is activated, and only
                                            // while skillUsed is 0, so repeated taps do not
                                            // stack.
                                            if (this.units != null && this.units[i] != null && this.units[i].kind == 5 && this.skillUsed == 0) {
                                                this.skillUsed = 1;
                                                this.units[i].activate();
                                                break;
                                            }
                                        }
                                    }
                                    catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                    }
                                    this.panState = -1;
                                }
                            }
                            else if (this.activeSkillUnit == -1) {
                                // Item buttons toggle the selection; an item with none in the bag
                                // cannot be chosen.
                                for (int item = 0; item < 4; ++item) {
                                    if (MMain.hitTestRect(ResourceTable.rectTable[item + 29], x, y)) {
                                        if (this.selectedItem == item) {
                                            this.selectedItem = -1;
                                        }
                                        else if (this.bagCounts[item] > 0) {
                                            this.selectedItem = item;
                                        }
                                    }
                                }
                            }
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[54], x, y)) {
                            this.cardList[this.activeSlot].phase = 2;
                            this.dragging = false;
                        }
                    }
                    this.touching = false;
                    return true;
                }
            }
        }
        else if (motionEvent.getAction() == 1) {
            this.upX = motionEvent.getX();
            // A release more than 20 raw px from the press, inside rectangle 73, pans the view: a
            // swipe right pans back, a swipe left pans forward.
            if (this.screenMode == 2 && Math.abs(this.downX - this.upX) > 20.0f && MMain.hitTestRect(ResourceTable.rectTable[73], x, y)) {
                if (this.downX < this.upX) {
                    this.panState = 0;
                    this.swipeCount = 0;
                }
                else if (this.downX > this.upX) {
                    this.panState = 1;
                    this.swipeCount = 0;
                }
            }
        }
        else if (motionEvent.getAction() == 2 && this.inDialog && this.popupType == 1 && MMain.hitTestRect(ResourceTable.rectTable[88], x, y)) {
            // Dragging in the ranking scrolls rankPage by the drag plus extraStep, upwards until
            // -rankTimeout and downwards back to 0, following the finger.
            final int extraStep = MMain.pointerCount / MMain.screenWidth * 10;
            int dragDelta;
            if (this.downY != (int)motionEvent.getY() && 10 < (dragDelta = (int)(this.downY - motionEvent.getY()))) {
                if (this.rankPage > -this.rankTimeout) {
                    this.rankPage -= extraStep + dragDelta;
                    this.downY = (int)motionEvent.getY();
                }
            }
            else if (this.downY != (int)motionEvent.getY() && -10 > (dragDelta = (int)(this.downY - motionEvent.getY())) && this.rankPage < 0) {
                this.rankPage -= dragDelta - extraStep;
                this.downY = (int)motionEvent.getY();
            }
        }
        this.touching = false;
        return true;
    }
    
    public synchronized void nextStep() {
        if (this.waveSize > this.waveSpawned) {
            // With waveStep 0 and canSkip set, the rest of the queue is marked done at once.
            if (this.waveStep == 0 && this.canSkip) {
                this.waveSpawned = this.waveSize;
            }
            else if (this.trySummon(this.queue[this.queueIndex], 1)) {
                ++this.waveSpawned;
                int queueIndex;
                if (this.queueIndex == this.waveSize - 1) {
                    queueIndex = 0;
                }
                else {
                    queueIndex = this.queueIndex + 1;
                }
                this.queueIndex = queueIndex;
            }
            else {
                int queueIndex2;
                if (this.queueIndex == this.waveSize - 1) {
                    queueIndex2 = 0;
                }
                else {
                    queueIndex2 = this.queueIndex + 1;
                }
                this.queueIndex = queueIndex2;
            }
        }
        else {
            // waveStep cycles through 1..stepCount, wrapping back to 1.
            if (this.waveStep >= this.stepCount) {
                this.waveStep = 1;
            }
            else {
                ++this.waveStep;
            }
            // Each bossData record is 5 bytes: two single values, then a 3-byte array. waveStep 3
            // reads bytes 10 to 14, so bossData needs stepCount * 5 bytes.
            final int n2 = (this.waveStep - 1) * 5;
            System.gc();
            final byte[] array = new byte[3];
            System.arraycopy(this.bossData, n2 + 2, array, 0, 3);
            this.setupWave(this.waveStep, this.bossData[n2], this.bossData[n2 + 1], array);
        }
    }
    
    public void updateBossOffset() {
        // bossOffset scales the last hit enemy's x against enemyBaseX, with kingMode x 20 + 70 as
        // the full value.
        this.bossOffset = MMain.scaleValue(this.kingMode * 20 + 70, this.lastHitEnemyX, this.enemyBaseX);
    }
    
    public void sortSprites() {
        // This exchange sort puts sprites in ascending Y order. A swap happens only when the
        // earlier slot is active, and every entry up to animationCount must be non-null.
        for (int i = 0; i < this.animationCount - 1; ++i) {
            for (int j = i + 1; j < this.animationCount; ++j) {
                if (this.animations[i].active && this.animations[i].getY() > this.animations[j].getY()) {
                    final Animation animation = this.animations[i];
                    this.animations[i] = this.animations[j];
                    this.animations[j] = animation;
                }
            }
        }
    }
    
    public void reorderUnits() {
        // One pass from the end moves each in-play unit whose stats[10] is 2 one place forward.
        // The loop then checks the moved unit again at i - 1, so a single call carries it to index
        // 0.
        for (int i = this.unitCount - 1; i > 0; --i) {
            if (this.units[i] != null && this.units[i].inPlay && this.units[i].stats[10] == 2) {
                final Fighter fighter = this.units[i];
                final Animation v = fighter.body;
                this.units[i] = this.units[i - 1];
                this.units[i].body = this.units[i - 1].body;
                this.units[i - 1] = fighter;
                this.units[i - 1].body = v;
            }
        }
    }
    
    public void setGameMode(final byte cityType) {
        // City type and game mode are always set together.
        this.cityType = cityType;
        this.gameMode = cityType;
    }
    
    public void setMain(final MMain main) {
        this.main = main;
    }
    
    public void setNetData(final int n) {
        this.netData = (byte)n;
    }
    
    public void setPartnerDie(final byte unitType) {
        // One ally loss counts against the score, frees a deploy place and lowers the live count
        // of each slot holding its type.
        ++this.deadCount;
        --this.deployedCount;
        for (int i = 0; i < this.slotCounts.length; ++i) {
            if (this.slotTypes[i] == unitType) {
                --this.slotCounts[i];
            }
        }
    }
    
    @Override
    public void setTimer(final int n) {
        // Whole seconds of the clock, divided before the cast, so every reading is taken the same
        // way and the differences between them hold.
        final int n2 = (int)(System.currentTimeMillis() / 1000);
        // 0 starts the clock, 1 updates playSeconds, 2 marks a pause and 3 adds the paused span.
        // Started at 1000, paused at 1060 and resumed at 1090, playSeconds at 1100 is 70.
        switch (n) {
            case 3: {
                this.totalPause += n2 - this.pauseTime;
                break;
            }
            case 0: {
                this.startTime = (int)(System.currentTimeMillis() / 1000);
                this.totalPause = (this.playSeconds = 0);
                this.pauseTime = 0;
                break;
            }
            case 1: {
                this.playSeconds = n2 - this.startTime - this.totalPause;
                break;
            }
            case 2: {
                this.pauseTime = n2;
                break;
            }
        }
    }
    
    public void setUnitSeen(final byte b) {
        // 1 reveals every in-play ally; any other value reveals every in-play enemy.
        if (b == 1) {
            for (int i = 0; i < this.unitCount; ++i) {
                if (this.units[i] != null && this.units[i].inPlay) {
                    this.units[i].body.setHidden(false);
                }
            }
            return;
        }
        for (int j = 0; j < this.enemyCount; ++j) {
            if (this.enemies[j] != null && this.enemies[j].inPlay) {
                this.enemies[j].body.setHidden(false);
            }
        }
    }
    
    public void startShake(final byte shakeRow) {
        // A new shake row is taken only while none is set (-1). Later calls are ignored
        // until shakeRow is cleared.
        if (this.shakeRow == -1) {
            this.shakeRow = shakeRow;
            this.shakeStep = 0;
        }
    }
    
    public void tick() {
        // The first call marks the idle start; every call counts dialogTimer.
        if (!this.idleStarted) {
            this.idleStarted = true;
            this.idleStart = 0;
        }
        ++this.dialogTimer;
    }

    // Frees the bitmaps held by the scene and clears its remaining arrays and references.
    Bitmap resultImage;
    Building[] buildings = null;
    Bitmap[] starImages;
    Bitmap[] fragMainBitmaps;
    Bitmap[] monsterFrameBitmaps;
    Bitmap[] bitmaps4 = null;


    // Recycles the loaded bitmaps, then always clears the remaining references.
    @Override
    public void onIdle() {
        try {
            int i = 0;
            if (panelBitmaps != null) {
                for (i = 0; i < panelBitmaps.length; ++i) {
                    if (panelBitmaps[i] != null) panelBitmaps[i].recycle();
                }
            }
            if (fragMainBitmaps != null) {
                for (i = 0; i < fragMainBitmaps.length; i++) {
                    if (fragMainBitmaps[i] != null) fragMainBitmaps[i].recycle();
                }
            }
            if (starImages != null) {
                for (i = 0; i < starImages.length; i++) {
                    if (starImages[i] != null) starImages[i].recycle();

                }
            }

            if (monsterFrameBitmaps != null) {
                for (i = 0; i < monsterFrameBitmaps.length; i++) {
                    if (monsterFrameBitmaps[i] != null) monsterFrameBitmaps[i].recycle();

                }
            }
            if (faceImages != null) {
                for (i = 0; i < faceImages.length; i++) {
                    if (faceImages[i] != null) faceImages[i].recycle();
                }
            }
            if (frameImages != null) {
                for (i = 0; i < frameImages.length; i++) {
                    if (frameImages[i] != null) frameImages[i].recycle();
                }
            }
            if (statusIcons != null) {
                for (i = 0; i < statusIcons.length; i++) {
                    if (statusIcons[i] != null) statusIcons[i].recycle();
                }
            }
            if (battleUiBitmaps != null) {
                for (i = 0; i < battleUiBitmaps.length; i++) {
                    if (battleUiBitmaps[i] != null) battleUiBitmaps[i].recycle();
                }
            }
            if (resultImage != null) resultImage.recycle();

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();

            releaseArrays();
        }
    }

    public void releaseArrays() {

        int i = 0;
        // Drops the bitmaps, pools and sprite caches. The loops run up to animationCapacity,
        // unitCount, enemyCount and buildingCount, so those arrays must be present; a failure is
        // printed and the rest is skipped. initSpriteCache must run before frames are loaded
        // again.
        charBuffer = null;
        bulletPool = null;

        try {

            if (backBitmap != null) backBitmap.recycle();
            if (bannerBitmaps != null) {
                for (int i2 = 0; i2 < bannerBitmaps.length; i2++) {
                    if (bannerBitmaps[i2] != null) {
                        bannerBitmaps[i2] = null;
                    }
                }
            }
            if (bitmaps4 != null) {
                for (i = 0; i < bitmaps4.length; i++) {
                    if (bitmaps4[i] != null) {
                        bitmaps4[i] = null;
                    }
                }
                bitmaps4 = null;
            }
            if (attackers != null) {
                int i3 = 0;
                // This assumes attackers holds at least three slots. A shorter array throws
                // here.
                while (i3 < 3) {
                    attackers[i3] = null;
                    i3++;
                }
                attackers = null;
            }
            for (i = 0; i < animationCapacity; i++)
                animations[i] = null;
            for (i = 0; i < unitCount; i++) {
                if (units[i] != null) units[i].release();
                units[i] = null;
            }
            for (i = 0; i < enemyCount; i++) {
                if (enemies[i] != null) enemies[i].release();
                enemies[i] = null;
            }
            for (i = 0; i < buildingCount; i++) {
                if (buildings[i] != null) buildings[i].release();
                buildings[i] = null;
            }
            allySpriteCache = null;
            allySpriteKeys = null;
            enemySpriteCache = null;
            enemySpriteKeys = null;
            effectSpriteCache = null;
            effectSpriteKeys = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
    }
    SpriteFrame[] previewFrames;
    char[] dialogText;
    int gold;
    int maxHp;
    byte lastKey;
    int bonusCount;
    boolean showTip;
    int bonusBand;
    int scoreValue;
    int dialogIndex;
    int previewStep;
    byte previewType;
    int originX;
    int originY;
    byte[] previewActions;
    int speed;
    int previewDelay;
    char[] stageDescription;
    boolean isCharging;
    int chargeTicks;
    int bonusCounter;
    int pageFrame;
    int menuY;
    int menuScroll;
    byte shopMessage;
    byte shopFlag;
    byte upgradeType;
    int itemSlot;
    int pauseThreshold;
    boolean hasMessage;
    Animation previewUnit;
    int laneCount;
    boolean isPaused2;
    public byte stage;
    Bitmap[] bonusImages;
    Bitmap[] altImages;
    int textPos;
    int lineLen;
    int[] previewCounters = new int[3];
    Bitmap previewPortrait = null;
    /**
     * -1 marks a slot with no item buff; skills are used only while the slot at keySlot is below zero.
     */
    final byte[] partyItemBuffs = {-1, -1, -1, -1, -1, -1};

    protected void resetState() {
        int index = 0;
        // Opens the lobby on the unit page, with the menu one areaHeight above the screen and
        // sliding in (menuState 3). The bag is refilled from the saved counts.
        screenMode = 1;
        menuPage = 0;
        shopFlag = 0;
        shopMessage = 0;
        menuOffsetY = -areaHeight;
        menuState = 3;
        backPressed = false;
        buyPending = false;
        selectedUnit = 0;
        dialogIndex = 0;
        cardIndex = 0;
        introTimer = 0;
        cursorCol = 0;
        cursorRow = 0;
        spawnTimer = 0;
        originX = gridX - 380;
        originY = gridY;
        slotTypes[0] = 0;
        speed = 4;
        for (; index < bagCounts.length; index++) {
            bagCounts[index] = MMain.offsets[index];
        }
        // originX and originY are set first because loadUnitPreview places the preview unit relative to
        // them.
        loadUnitPreview();
        MMain.clearPause();
    }

    /**
     * Opens the in-game menu. The screen mode is saved in nextScreen, and bonus and alternate art
     * are dropped before the 11 HUD bitmaps load, to free memory.
     */
    public void openGameMenu(int row) {
        int index = 0;
        for (int i = 0; i < checkList.length; i++) {
            checkList[i] = false;
        }
        checkList[0] = true;
        inDialog = true;
        popupType = 0;
        this.menuRow = row;
        popupMotion = 0;
        // The popup opens from 0 to 460 in five frames of 92.
        popupSpan = 0;
        popupHeight = 460;
        // The mode to return to when the menu closes through the back key.
        nextScreen = screenMode;
        helpOpen = false;
        helpCursor = 0;
        if (bonusImages != null) {
            bonusImages = null;
        }
        if (altImages != null) {
            altImages = null;
        }
        System.gc();
        // Entries 0 to 7 are the four menu rows in plain and highlighted form; entries 8 to 10 are
        // the popup body and its caps.
        hudImages = new Bitmap[11];
        for (int i = 0; i < 8; i++) {
            hudImages[i] = MMain.loadBitmap(ResourceTable.uiGmNames[i]);
        }
        for (; index < 3; index++) {
            hudImages[index + 8] = MMain.loadBitmap(ResourceTable.uiMuiNames[index]);
        }
        audio.stopMusic();
    }

    public void spawnShot(int x, int y, byte type) {
        // Starts the first idle floating effect; with all ten running, nothing starts.
        for (int i = 0; i < 10; i++) {
            if (!floatingEffects[i].active) {
                floatingEffects[i].launchFrame(x, y, type);
                break;
            }
        }
    }

    public boolean tryUseKey(byte id) {
        boolean used = false;
        // Ids 0, 11 and 13 cannot take items while charging. The king's refusals are counted and
        // the fifth shows help 12; otherwise help 9 shows. Other ids use a skill only if the slot
        // has no item buff.
        if (id != 0 && id != 11 && id != 13) {
            if (partyItemBuffs[selectedPartySlot] < 0) {
                used = useSkill(id);
            }
        } else if (!helpOpen) {
            if (id == 0) {
                helpCount++;
            }
            if (helpCount == 5) {
                setKingHelp(12);
            } else {
                setKingHelp(9);
            }
        }
        return used;
    }

    // Returns cached frames for the id, loading and caching them on a miss.
    public SpriteFrame[] getCachedFrames(byte type, int id) {
        // Hits are looked up by id in effectSpriteKeys; a miss loads from ResourceTable.mslNames[id] and appends
        // at effectSpriteCount, so the cache arrays need room for each new id. The type argument is
        // not read.
        SpriteFrame[][] effectSpriteCache = this.effectSpriteCache;
        byte[] effectSpriteKeys = this.effectSpriteKeys;
        int effectSpriteCount = this.effectSpriteCount;
        int index = 0;
        SpriteFrame[] frames;
        int found;
        while (true) {
            if (index >= effectSpriteCount + 1) {
                frames = null;
                found = 0;
                break;
            }
            if (effectSpriteKeys[index] == id) {
                frames = effectSpriteCache[index];
                found = 1;
                break;
            }
            index++;
        }
        if (found == 0) {
            frames = MMain.createCenteredSprite(ResourceTable.mslNames[id]);
            effectSpriteCache[effectSpriteCount] = frames;
            effectSpriteKeys[effectSpriteCount] = (byte) id;
            this.effectSpriteCount++;
        }
        return frames;
    }

    public void loadUnitPreview() {
        int endIndex = 0;
        portraitStep = 0;
        // The grid cell under the cursor chooses the unit.
        byte unitId = MMain.ownedUnits[cursorIndex];
        selectedUnit = unitId;
        upgradeType = -1;
        try {
            if (unitId > 0) {
                // The even index gives the evolved id; the odd index after it is the level
                // threshold that the evolve button checks.
                upgradeType = MMain.upgradeTable[(unitId - 1) * 2];
                previewActions = null;
                previewPortrait = null;
                previewFrames = null;
                portrait = null;
                System.gc();
                for (int i = 0; i < previewCounters.length; i++) {
                    previewCounters[i] = 0;
                }
                // The script must fit in 100 entries with room for the closing -1: a loop of 6, a
                // main of 10 and an end of 5 use 39.
                previewActions = new byte[100];
                for (int i = 0; i < previewActions.length; i++) {
                    previewActions[i] = -1;
                }
                // Action script: the loop pattern four times, then the main pattern, then the optional end pattern.
                byte[] loopPattern = GameData.unitPatterns[unitId][1];
                int loopIndex = 0;
                int pos = 0;
                while (loopIndex < loopPattern.length * 4) {
                    previewActions[pos] = loopPattern[loopIndex % loopPattern.length];
                    loopIndex++;
                    pos++;
                }
                byte[] mainPattern = GameData.unitPatterns[unitId][0];
                int mainIndex = 0;
                while (mainIndex < mainPattern.length) {
                    previewActions[pos] = mainPattern[mainIndex];
                    mainIndex++;
                    pos++;
                }
                byte[] endPattern = GameData.unitPatterns[unitId][2];
                if (endPattern[0] != -1) {
                    while (endIndex < endPattern.length) {
                        previewActions[pos] = endPattern[endIndex];
                        endIndex++;
                        pos++;
                    }
                }
                // Texts and name images are indexed by id - 1; an empty cell takes description 20.
                descriptionText = unitDialogTexts[unitId - 1].toCharArray();
                if (MMain.loaded) {
                    dialogFace = MMain.loadBitmap(ResourceTable.nmeNames[unitId - 1]);
                } else {
                    dialogFace = MMain.loadBitmap(ResourceTable.nmNames[unitId - 1]);
                }
                dialogIndex = 0;
                // Units 17, 19 and 15 show their alternate skin when it is owned, as in
                // getUnitFrames.
                if (unitId == 17 && GameData.ownedSkins[0] == 1) {
                    previewFrames = MMain.createSprites(ResourceTable.skinFrameNames[0], GameData.frameAnchors[unitId], GameData.enemyStats[unitId][1]);
                } else if (unitId == 19 && GameData.ownedSkins[1] == 1) {
                    previewFrames = MMain.createSprites(ResourceTable.skinFrameNames[1], GameData.frameAnchors[unitId], GameData.enemyStats[unitId][1]);
                } else if (unitId == 15 && GameData.ownedSkins[2] == 1) {
                    previewFrames = MMain.createSprites(ResourceTable.skinFrameNames[2], GameData.frameAnchors[unitId], GameData.enemyStats[unitId][1]);
                } else {
                    previewFrames = MMain.createSprites(ResourceTable.monFrameNames[unitId], GameData.frameAnchors[unitId], GameData.enemyStats[unitId][1]);
                }
                portrait = new Animation(previewFrames, 0, true, 0, false, 0);
                // The portrait sits just left of originX and 20 px above originY, which resetState
                // sets.
                portrait.setX(originX - identity(10));
                portrait.setY(originY - 20);
            } else {
                portrait = null;
                descriptionText = unitDialogTexts[20].toCharArray();
            }
        } catch (ArrayIndexOutOfBoundsException e1) {
            e1.printStackTrace();
        }
        // Grade and summon cost are read even for an empty cell, outside the try.
        unitGrade = GameData.enemyStats[unitId][12];
        previewDelay = GameData.enemyStats[unitId][8] * 25 + 75;
    }

    @Override
    public void onKeyPressed(int keyCode) {
        int lastIndex = 2;
        int index = 0;
        // The volume keys change the music stream's volume and show the system volume UI. The
        // value is kept between 0 and the stream's maximum.
        if (!keysBlocked) {
            if (keyCode == KeyCodes.KEY_VOLUME_UP) {
                int streamVolume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
                int newVolume = streamVolume < SoundManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC) ? streamVolume + 1 : streamVolume;
                SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
            } else if (keyCode == KeyCodes.KEY_VOLUME_DOWN) {
                int streamVolume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
                int newVolume = streamVolume > 0 ? streamVolume - 1 : streamVolume;
                SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, newVolume, AudioManager.FLAG_SHOW_UI);
            } else if (fadeTimer <= 1 && fadeOutTimer <= 1) {
                if (inDialog) {
                    if (keyCode == KeyCodes.KEY_BACK) {
                        // Back in the menu starts the close with hasExit, which returns to the
                        // saved screen. Back in a popup reopens the menu on that popup's row,
                        // saving the options first.
                        switch (popupType) {
                            case 0:
                                popupMotion = 1;
                                if (!hasExit) {
                                    hasExit = true;
                                }
                                break;
                            case 1:
                                openGameMenu(2);
                                break;
                            case 2:
                                openGameMenu(1);
                                break;
                            case 3:
                                saveSettings();
                                openGameMenu(3);
                                break;
                            case 5:
                                if (popupOpen) {
                                    popupOpen = false;
                                    break;
                                }
                                openGameMenu(0);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (screenMode == 6) {
                    // In mode 6 the menu key works after tick 50: city type 1 leaves, and other
                    // city types continue through state 7.
                    if (keyCode == KeyCodes.KEY_MENU && actionTimer > 50) {
                        if (cityType == 1) {
                            MMain.requestScene(game.menuScene, -1);
                        } else {
                            setState((byte) 7);
                        }
                    }
                } else if (screenMode == 3) {
                    if (keyCode == KeyCodes.KEY_MENU) {
                        // In mode 3 the menu key closes an open popup; at difficulty 21 it shows
                        // popup 13.
                        if (popupOpen) {
                            for (int i = 0; i < checkList.length; i++) {
                                checkList[i] = false;
                            }
                            checkList[0] = true;
                            popupOpen = false;
                            return;
                        }
                        if (difficulty == 21) {
                            showPopup(13, (byte) 0);
                        }
                    }
                } else if (screenMode == 4) {
                    // The bonus pages step 0 to 3 (only on boss stages below map 6), then 1,
                    // then 2, and the next press leaves to state 5. Each page needs at least 20
                    // ticks before a key is taken.
                    if (keyCode == KeyCodes.KEY_MENU && stateFrames >= 20) {
                        if (resultPage == 0) {
                            if (hasBoss && mapIndex < 6) {
                                resultPage = 3;
                                bonusImages = MMain.loadBitmapsRange(ResourceTable.logoNames, 0, 4);
                            } else {
                                resultPage = 1;
                            }
                            stateFrames = 1;
                            pageFrame = 0;
                        } else if (resultPage == 3) {
                            resultPage = 1;
                            stateFrames = 1;
                            pageFrame = 0;
                        } else if (resultPage == 1) {
                            resultPage = 2;
                            stateFrames = 1;
                            pageFrame = 0;
                        } else if (cityType == 2 || cityType == 4) {
                            // A won dungeon or castle floor goes on to the next floor (the wave timer's branch), once.
                            if (waveTimer == 0) waveTimer = 1;
                        } else {
                            // The results are committed. A cleared story stage moves the progress
                            // on and unlocks the maps before the new stage, as applyState does;
                            // past the last stage the ending plays.
                            if (cityType == 0) {
                                difficulty++;
                                if (difficulty > 99) {
                                    saveStats();
                                    MMain.requestScene(game.menuScene, 0);
                                    return;
                                }
                                // mapData holds seven bytes per difficulty, the first being the
                                // count of maps to unlock; difficulty 8 reads entry 56.
                                for (int i = 0; i < GameData.mapData[difficulty * 7]; i++) {
                                    MMain.stageUnlockFlags[i] = 1;
                                }
                            }
                            saveStats();
                            // An ad is shown on even stages above 22 when MMain.musicEnabled is
                            // false.
                            if (!MMain.musicEnabled && MMain.stageReached > 22 && MMain.stageReached % 2 == 0) {
                                game.showAd(0);
                            }
                            setState((byte) 5);
                        }
                    }
                } else if (screenMode == 0) {
                    // The intro takes the key only once the pan has reached its far end.
                    if (cameraRight >= cameraRightMax && keyCode == KeyCodes.KEY_MENU) {
                        finishedMove = true;
                    }
                } else if (screenMode == 11) {
                    // The mission intro starts the battle and the clock.
                    if (keyCode == KeyCodes.KEY_MENU) {
                        startBattle();
                        setTimer(0);
                    }
                } else if (screenMode == 1) {
                    // During an evolve, keys are ignored; while a popup is open, only the menu key
                    // acts.
                    if (!buyPending && (!popupOpen || keyCode == KeyCodes.KEY_MENU)) {
                        if (keyCode == KeyCodes.KEY_MENU) {
                            if (menuPage == 0) {
                                if (popupOpen) {
                                    for (int i = 0; i < checkList.length; i++) {
                                        checkList[i] = false;
                                    }
                                    checkList[0] = true;
                                    popupOpen = false;
                                    return;
                                }
                            } else if (menuPage == 2) {
                                if (popupOpen) {
                                    for (int i = 0; i < checkList.length; i++) {
                                        checkList[i] = false;
                                    }
                                    checkList[0] = true;
                                    popupOpen = false;
                                    return;
                                }
                                // Shop purchases by key read the price and level from startParams,
                                // a different table from buyItem's itemPrices, and change only the
                                // bag: 250 gold and a price of 100 leave 150.
                                byte price = GameData.startParams[cursorIndex * 3 + 1];
                                byte requiredLevel = GameData.startParams[cursorIndex * 3 + 2];
                                int goldLeft = bagCounts[4];
                                if (difficulty < requiredLevel) {
                                    showPopup(3, (byte) 0);
                                } else if (goldLeft >= price) {
                                    bagCounts[cursorIndex]++;
                                    bagCounts[4] = goldLeft - price;
                                    isCharging = true;
                                    chargeTicks = 0;
                                    selectedItem = cursorIndex;
                                    audio.playWithStreamVolume(13, false);
                                } else {
                                    shopMessage = 2;
                                }
                            }
                        } else if (keyCode == KeyCodes.DPAD_CENTER) {
                            // The centre key starts the battle when the party has more than the
                            // slot 0 unit.
                            if (partySize > 1) {
                                menuState = 2;
                                backPressed = true;
                            }
                        } else if (keyCode == KeyCodes.KEY_BACK) {
                            // Back slides the menu out without backPressed, which flips the page.
                            menuState = 2;
                            if (popupOpen) {
                                for (int i = 0; i < checkList.length; i++) {
                                    checkList[i] = false;
                                }
                                checkList[0] = true;
                                popupOpen = false;
                                return;
                            }
                        } else if (keyCode == KeyCodes.KEY_0) {
                            // The middle test holds only for selectedUnit of 1 or more. An upgrade
                            // then also needs MMain.unitLevels to reach the upgradeTable threshold.
                            if (menuPage == 0 && upgradeType != -1 && (selectedUnit - 1) * 2 + 1 > 0) {
                                if (MMain.unitLevels[selectedUnit] >= MMain.upgradeTable[(selectedUnit - 1) * 2 + 1]) {
                                    cardIndex = 0;
                                    buyPending = true;
                                } else {
                                    showPopup(5, (byte) 0);
                                }
                            }
                        } else if (KeyCodes.KEY_1 <= keyCode && keyCode <= KeyCodes.KEY_5) {
                            // Number keys 1 to 5 remove slotTypes[keyCode - KEY_1], so KEY_1
                            // reaches slot 0.
                            if (menuPage == 0) {
                                byte unitId = slotTypes[keyCode - KeyCodes.KEY_1];
                                if (unitId != -1) {
                                    for (; index < availableUnits.length; index++) {
                                        if (unitId == MMain.ownedUnits[index]) {
                                            availableUnits[index] = unitId;
                                            slotTypes[keyCode - KeyCodes.KEY_1] = -1;
                                            partySize--;
                                            MMain.printLog("KEY--OUT------->PID[" + index + "] : " + slotTypes[keyCode - KeyCodes.KEY_1]);
                                            return;
                                        }
                                    }
                                    return;
                                }
                            }
                        } else if (menuPage == 0) {
                            // On the unit page the cursor wraps around a 3 x 3 grid; in the shop
                            // it wraps across four columns of the same row.
                            if (keyCode == KeyCodes.DPAD_RIGHT) {
                                cursorCol = cursorCol == 2 ? 0 : cursorCol + 1;
                            } else if (keyCode == KeyCodes.DPAD_LEFT) {
                                cursorCol = cursorCol != 0 ? cursorCol - 1 : lastIndex;
                            } else if (keyCode == KeyCodes.DPAD_UP) {
                                cursorRow = cursorRow != 0 ? cursorRow - 1 : lastIndex;
                            } else if (keyCode == KeyCodes.DPAD_DOWN) {
                                cursorRow = cursorRow == 2 ? 0 : cursorRow + 1;
                            }
                            cursorIndex = cursorRow * 3 + cursorCol;
                            audio.playWithStreamVolume(9, false);
                            loadUnitPreview();
                        } else {
                            if (keyCode == KeyCodes.DPAD_RIGHT) {
                                cursorCol = cursorCol == 3 ? 0 : cursorCol + 1;
                            } else if (keyCode == KeyCodes.DPAD_LEFT) {
                                cursorCol = cursorCol == 0 ? 3 : cursorCol - 1;
                            }
                            cursorIndex = cursorRow * 4 + cursorCol;
                            audio.playWithStreamVolume(9, false);
                        }
                    }
                } else if (keyCode == KeyCodes.KEY_BACK) {
                    // In battle, back cancels a card drag by returning the card to phase 0;
                    // otherwise it opens the menu and marks the pause.
                    if (dragging) {
                        cardList[activeSlot].phase = 0;
                        dragging = false;
                    } else {
                        openGameMenu(0);
                        setTimer(2);
                    }
                }
            }
        }
    }

    public void hitUnitsInRange(int centerX, int range, byte hitType) {
        // Only hitType 1 acts: every visible ally within range / 2 of centerX flees. centerX 500
        // with range 200 covers 400 to 600.
        for (int i = 0; i < unitCount; i++) {
            if (units[i] != null && units[i].inPlay && !units[i].body.hidden) {
                int unitX = units[i].getX();
                if (centerX - range / 2 <= unitX && unitX <= range / 2 + centerX && hitType == 1) {
                    units[i].setFleeing(true);
                }
            }
        }
    }

    public boolean canBoostSummon(byte id) {
        boolean allowed = false;
        // Once deployedCount reaches deployLimit, no summon is boosted and help 10 is shown.
        if (deployedCount >= deployLimit) {
            if (!helpOpen) {
                setKingHelp(10);
            }
        } else if (id != 0 && id != 11 && id != 13) {
            if (partyItemBuffs[selectedPartySlot] < 0 && selectedItem != 3) {
                allowed = true;
            }
        } else if (!helpOpen) {
            setKingHelp(9);
        }
        return allowed;
    }

    // side 1 uses the ally cache, side 2 the enemy cache.
    public SpriteFrame[] getUnitFrames(byte side, int id) {
        // Ids 17, 19 and 15 load an alternate skin when their ownedSkins flag is 1; every
        // other id loads its normal unit frames. A miss is appended at the current count of the
        // chosen side, and only that side's count grows.
        SpriteFrame[] frames = null;
        SpriteFrame[][] cache;
        byte[] ids;
        int count;
        if (side == 1) {
            cache = this.allySpriteCache;
            ids = this.allySpriteKeys;
            count = this.allySpriteCount;
        } else if (side == 2) {
            cache = enemySpriteCache;
            ids = enemySpriteKeys;
            count = enemySpriteCount;
        } else {
            count = 0;
            ids = null;
            cache = null;
        }
        int index = 0;
        int found;
        while (true) {
            if (index >= count) {
                found = 0;
                break;
            }
            if (ids[index] == id) {
                frames = cache[index];
                found = 1;
                break;
            }
            index++;
        }
        if (found == 0 && count == ids.length) {
            // A full cache starts over; the units already made keep their frames.
            count = 0;
            if (side == 1) {
                this.allySpriteCount = 0;
            } else {
                enemySpriteCount = 0;
            }
        }
        if (found == 0) {
            if (id == 17 && GameData.ownedSkins[0] == 1) {
                frames = MMain.createSprites(ResourceTable.skinFrameNames[0], GameData.frameAnchors[id], GameData.enemyStats[id][1]);
                cache[count] = frames;
            } else if (id == 19 && GameData.ownedSkins[1] == 1) {
                frames = MMain.createSprites(ResourceTable.skinFrameNames[1], GameData.frameAnchors[id], GameData.enemyStats[id][1]);
                cache[count] = frames;
            } else if (id == 15 && GameData.ownedSkins[2] == 1) {
                frames = MMain.createSprites(ResourceTable.skinFrameNames[2], GameData.frameAnchors[id], GameData.enemyStats[id][1]);
                cache[count] = frames;
            } else {
                frames = MMain.createSprites(ResourceTable.monFrameNames[id], GameData.frameAnchors[id], GameData.enemyStats[id][1]);
                cache[count] = frames;
            }
            ids[count] = (byte) id;
            if (side == 1) {
                this.allySpriteCount++;
            } else if (side == 2) {
                enemySpriteCount++;
            }
        }
        return frames;
    }

    public byte keyToDirection(int keyCode) {
        int direction = 0;
        // Code 19 maps to 2, 20 to 3, 21 to 1, and every other code to 0.
        switch (keyCode) {
            case 19:
                direction = 2;
                break;
            case 20:
                direction = 3;
                break;
            case 21:
                direction = 1;
                break;
            default:
                break;
        }
        return (byte) direction;
    }

    protected void startBattle() {
        int slot = 1;
        // Begins the battle on the built stage: clears the per-battle counters, seeds the party XP
        // from saved values, queues the first wave, spawns the enemy worker and prepares the clear
        // banner.
        screenMode = 2;
        // stageParams holds, per cityType, the time limit, the base deploy limit and the wave count.
        // Each key adds 4 to the deploy limit, so cityType 0 with 2 keys gives 14 + 8 = 22.
        timeLeft = timeLimit = stageParams[cityType][0];
        deployLimit = stageParams[cityType][1] + keys * 4;
        waveCount = stageParams[cityType][2];
        // City types 0 and 3 use one lane, the others two.
        laneCount = cityType != 0 && cityType != 3 ? 2 : 1;
        killCount = 0;
        if (slotCounts != null) {
            for (int i = 0; i < slotCounts.length; i++) {
                slotCounts[i] = 0;
            }
        }
        if (partyXp != null) {
            for (int i = 0; i < partyXp.length; i++) {
                partyXp[i] = 0;
            }
        }
        // Result-page XP and levels start from each unit's saved values, so the bars continue from
        // where they were.
        if (partyXpAcc != null) {
            for (int i = 0; i < partyXpAcc.length; i++) {
                if (slotTypes[i + 1] != -1) {
                    partyXpAcc[i] = MMain.unitExp[slotTypes[i + 1]];
                }
            }
        }
        if (partyLevelUps != null) {
            for (int i = 0; i < partyLevelUps.length; i++) {
                if (slotTypes[i + 1] != -1) {
                    partyLevelUps[i] = MMain.unitLevels[slotTypes[i + 1]];
                }
            }
        }
        // Coins come from the saved value in MMain.moveSpeed.
        coins = MMain.moveSpeed;
        unitCount = 0;
        deployedCount = 0;
        deadCount = 0;
        bonusCount = 0;
        waveStep = 0;
        lastKey = -1;
        bossOffset = 0;
        canSkip = false;
        autoMode = false;
        hasMessage = false;
        isPaused2 = false;
        int targetIndex;
        for (targetIndex = 0; targetIndex < partyItemBuffs.length; targetIndex++) {
            partyItemBuffs[targetIndex] = -1;
        }
        bandState = -1;
        bonusBand = 0;
        showTip = MMain.randomInt(100) < 50;
        bonusActive = false;
        bannerTimer = 0;
        bonusFrame = 0;
        bonusCounter = 0;
        helpArrowTimer = 0;
        // itemSlot -1 means no castle drop on this stage.
        itemSlot = -1;
        setBand((byte) 0, (byte) -1, -1);
        // The first wave has min(15, randomInt(3) + 4 + difficulty / 10) entries and all-zero
        // types, so every entry is kind 21; difficulty 35 with a roll of 1 gives 8.
        setupWave((byte) 0, (byte) Math.min(15, MMain.randomInt(3) + 4 + difficulty / 10), (byte) 0, new byte[3]);
        // targetIndex is left at partyItemBuffs.length (6) by the loop above, so the sprite's y is
        // Layout.groundY + 6 % 5 * 5, that is groundY + 5.
        spawnEnemyUnit((byte) 21, 5, enemyBaseX - GameData.spawnOffsets[21] * 3, GameConstants.GROUND_Y + targetIndex % 5 * 5, -1);
        // On a normal city's boss stage the banner is the king item; on a reward stage it is the
        // reward unit with its grade, dialog frame and name image.
        if (cityType == 0) {
            if (hasBoss) {
                bannerBitmaps = new Bitmap[1];
                bannerBitmaps[0] = MMain.loadBitmap(ResourceTable.kitemNames[mapIndex]);
                pageFrame = 0;
            } else if (stageData[4] > 0) {
                bannerBitmaps = new Bitmap[4];
                bannerBitmaps[0] = MMain.loadBitmap(ResourceTable.monFrameNames[stageData[4]][0]);
                bannerBitmaps[1] = MMain.loadBitmap(ResourceTable.uiSuNames[GameData.enemyStats[stageData[4]][12] + 24]);
                bannerBitmaps[2] = MMain.loadBitmap("ui_dlg0");
                if (stageData[4] - 1 < ResourceTable.nmeNames.length) {
                    if (MMain.loaded) {
                        bannerBitmaps[3] = MMain.loadBitmap(ResourceTable.nmeNames[stageData[4] - 1]);
                    } else {
                        bannerBitmaps[3] = MMain.loadBitmap(ResourceTable.nmNames[stageData[4] - 1]);
                    }
                }
                int unlockedCount;
                if (MMain.ownedUnits != null) {
                    unlockedCount = 0;
                    // The count starts at index 1, so ownedUnits[0] is never counted as unlocked.
                    // It then picks the thanks text and the tip.
                    for (; slot < MMain.ownedUnits.length; slot++) {
                        if (MMain.ownedUnits[slot] > 0) {
                            unlockedCount++;
                        }
                    }
                } else {
                    unlockedCount = 0;
                }
                if (thanksTexts != null && unlockedCount < thanksTexts.length) {
                    bannerText = thanksTexts[unlockedCount].toCharArray();
                }
                if (unitTipTexts != null && unlockedCount < unitTipTexts.length) {
                    messageChars = ("[Tip] " + unitTipTexts[unlockedCount]).toCharArray();
                }
                pageFrame = 0;
            }
        } else if ((cityType == 2 || cityType == 4) && hasBoss) {
            int roll = MMain.randomInt(100);
            // dungeonDrops holds one triple per 20 steps: item type, chance and required unit.
            // gameOffset 45 reads indices 6, 7 and 8.
            int itemType = GameData.dungeonDrops[gameOffset / 20 * 3];
            int chance = GameData.dungeonDrops[gameOffset / 20 * 3 + 1];
            int requiredUnit = GameData.dungeonDrops[gameOffset / 20 * 3 + 2];
            int hasUnit;
            check: {
                // A drop happens when the roll is under the chance, the skin is not yet owned, and
                // the required unit is in party places 1 to 4.
                if (roll < chance && GameData.ownedSkins[itemType] == 0) {
                    for (int i = 1; i < slotTypes.length; i++) {
                        if (slotTypes[i] == requiredUnit) {
                            hasUnit = 1;
                            break check;
                        }
                    }
                }
                hasUnit = 0;
            }
            if (hasUnit != 0) {
                itemSlot = itemType;
                bannerBitmaps = new Bitmap[1];
                bannerBitmaps[0] = MMain.loadBitmap("ditem" + itemType);
            }
        }
        // pauseThreshold is randomInt(5) x 2 + 5.
        pauseThreshold = MMain.randomInt(5) * 2 + 5;
        audio.playWithStreamVolume(56, false);
    }

    public void setStage(byte stage) {
        this.stage = stage;
    }

    public void enterResult() {
        // Mode 12 stops the music, clears resultTimer, shows help 4 and loads its image.
        screenMode = 12;
        audio.stopMusic();
        resultTimer = 0;
        setKingHelp(4);
        resultImage = MMain.loadBitmap("ui_ss6");
    }

    @Override
    public void onKeyUpCode(int command) {}

    public void saveStats() {
        int index = 0;
        // cityType 0 records the difficulty reached and, on a boss stage, marks the first uncleared
        // flag. cityType 2 saves its progress only on every fifth step.
        if (cityType == 0) {
            MMain.stageReached = difficulty;
            if (hasBoss) {
                for (int i = 0; i < GameData.clearedStages.length; i++) {
                    if (GameData.clearedStages[i] != 1) {
                        GameData.clearedStages[i] = 1;
                        break;
                    }
                }
            }
        } else if (cityType == 2 && gameOffset % 5 == 0) {
            MMain.dungeonFloor = (byte) (gameOffset % 20);
            writeEtcData(true);
        }
        // Keys, gold, HP, coins and the bag are stored, and the party's result levels and XP
        // replace the saved ones before saving.
        MMain.touchX = keys;
        MMain.savedGold = gold;
        MMain.savedMaxHp = maxHp;
        MMain.moveSpeed = coins;
        for (int i = 0; i < bagCounts.length; i++) {
            MMain.offsets[i] = bagCounts[i];
        }
        for (int i = 0; i < partyLevelUps.length; i++) {
            if (slotTypes[i + 1] != -1) {
                MMain.unitLevels[slotTypes[i + 1]] = partyLevelUps[i];
            }
        }
        for (; index < partyXpAcc.length; index++) {
            if (slotTypes[index + 1] != -1) {
                MMain.unitExp[slotTypes[index + 1]] = partyXpAcc[index];
            }
        }
        saveGameData();
    }

    public void addGold(int amount) {
        // Changes only the saved gold, not bagCounts.
        MMain.offsets[4] += amount;
        writeGameData(true);
    }

    public char[] getCurDlg() {
        char[] line = null;
        charBuffer = null;
        System.gc();
        lineLen = 0;
        dialogPos = 0;
        // Reads one line of the dialog script from textPos up to the next newline and moves
        // textPos past it. An '@' at textPos ends the script and returns null. The script must
        // have a newline before its end.
        while (dialogText[textPos + lineLen] != '\n') {
            if (dialogText[textPos] == '@') {
                return line;
            }
            lineLen++;
        }
        charBuffer = new char[lineLen];
        System.arraycopy(dialogText, textPos, charBuffer, 0, lineLen);
        textPos += lineLen + 1;
        line = charBuffer;
        return line;
    }

    protected void loadDialogImages() {
        dialogBitmaps = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            // Each stage theme has two dialog images.
            dialogBitmaps[i] = MMain.loadBitmap(ResourceTable.bgMapNames[stageTheme][i]);
        }
    }

    public Bitmap[] getImageSet(int type) {
        // Types 0 to 4 select the block, badge, flag, face and frame image sets; any other type
        // gives null.
        Bitmap[] results;
        switch (type) {
            case 0:
                results = blockImages;
                break;
            case 1:
                results = badgeBitmaps;
                break;
            case 2:
                results = flagBitmaps;
                break;
            case 3:
                results = faceImages;
                break;
            case 4:
                results = frameImages;
                break;
            default:
                results = null;
                break;
        }
        return results;
    }

    /** Left and top of the visible field; the view starts at the display's origin. */
    int viewLeft;
    int viewTop;
    String footerText;
    String tapToStartText;
    String floatingText;
    int floatingTextTimer;
    int floatingTextX;
    int floatingTextY;
    boolean guideActive;
    int guideTick;
    /**
     * pressed, released and touchTime are cleared on each setState change.
     */
    boolean pressed;
    boolean released;
    int touchTime;
    /**
     * While busy is set, mode 3 does not open the results.
     */
    boolean busy;
    /**
     * keysBlocked makes onKeyPressed ignore every key, volume keys included.
     */
    boolean keysBlocked;

    /** The wave band is not drawn or read anywhere else. */
    void setBand(byte state, byte band, int value) {
    }

    /** The kill-target event has no further effect in the code. */
    void startEvent(int id) {
    }

    /** The owned-unit grid is read from MMain.ownedUnits when drawn; the selected unit's preview is built again. */
    void refreshDeck() {
        loadUnitPreview();
    }

    /** Hits are resolved by the units themselves (BattleUnit, Fighter, Monster). */
    void checkCollisions() {
    }

    /** Stage clear and defeat are raised by BattleUnit and Building through setState. */
    void checkResult() {
    }

    /** Only ids other than 0, 11 and 13 reach here; no skill is defined for them. */
    boolean useSkill(byte id) {
        return false;
    }

    /** Read by BattleUnit: each level takes maxHp/20 off every enemy built. */
    int comboLevel;
    /** Power income of one trip of a worker behind its base: the enemy's kind 21 (BattleUnit, enemyPower) and the player's unit 0 (Fighter, playerPower). */
    int powerPerTrip = 10;

    /** Launches the first inactive sprite of the floatingEffects pool; when all ten run, none starts. */
    public void spawnGroundEffect(int x, int y, byte kind) {
        for (int i = 0; i < 10; i++) {
            if (!floatingEffects[i].active) {
                floatingEffects[i].launchFrame(x, y, kind);
                break;
            }
        }
    }
}
