package com.melnetix.nakedking1googleF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;

public class GameScene extends GameView {
    public static String[] priceTexts;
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
     * Five rows of three values each.
     */
    static final int[][] stageParams = {
            {20, 14, 1},
            {30, 19, 3},
            {30, 19, 3},
            {25, 14, 2},
            {30, 19, 3},
    };

    /**
     * Rows differ in length, from 4 to 7 values, so no fixed width may be assumed.
     */
    static final byte[][] optionOffsets = {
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
     * Each row is x, y pairs: the first holds 7 points and the second 6.
     */
    static final int[][] slotCoords = {
            {-320, -70, -180, 0, -160, -180, 0, 50, 100, -180, 160, 0, 280, -70},
            {-260, -100, -120, -20, 80, -180, 80, 60, 200, -60, 320, 20},
    };

    Bitmap[] unitImages;
    Bitmap[] enemyImages;
    Bitmap[] effectImages;
    Bitmap overlayImage;
    Bitmap[] resultImages;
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
    byte menuIndex;
    byte menuPage;
    byte popupType;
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
    byte gameState;
    byte previousState;
    byte menuState;
    byte subState;
    byte dialogState;
    int resultPhase;
    int resultStep;
    int pauseMenuStep;
    int continueStep;
    int stateTimer;
    int blinkTimer;
    int shakeTimer;
    int shakeX;
    int shakeY;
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
    byte resultPage;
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
    int barrierCount;
    int effectCount;
    int particleCount;
    int textCount;
    byte[] itemSlots;
    byte gameMode;
    int starCount;
    int selectedUnit;
    int unitListOffset;
    int unitListScroll;
    int selectedSlot;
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
    int partyLimit;
    int partyOffset;
    char[] messageChars;
    boolean itemBought;
    boolean itemFailed;
    int shopCursor;
    int buyEffectTimer;
    int shopPage;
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
    SpriteFrame[][] bossSpriteCache;
    SpriteFrame[][] effectSpriteCache;
    byte[] allySpriteKeys;
    byte[] bossSpriteKeys;
    byte[] effectSpriteKeys;
    int allySpriteCount;
    int bossSpriteCount;
    int effectSpriteCount;
    boolean spritesLoaded;
    int frameCount;
    int animFrame;
    Decoration[] decorations;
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
    ArrayList<String> rankLines;
    byte listState;
    int maxStage;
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
    Decoration selectedDecoration;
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
    public byte selectedStage;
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
    int allyCount;
    int enemyCount;
    Shot[] shots;
    EnemyUnit[] enemies;
    AllyUnit[] allies;
    EnemyUnit selectedEnemy;
    AllyUnit selectedAlly;
    Commander commander;
    Bullet activeBullet;
    Bullet[] bullets;
    Bullet[] bossBullets;
    Explosion[] explosions;
    Effect[] effects;
    Particle[] particles;
    Barrier[] barriers;
    FloatingText[] floatingTexts;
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
    int[] inventory = new int[6];
    char[] titleChars = null;
    /**
     * Nine slots, where -1 marks an empty one.
     */
    byte[] unitSlots = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    int[] medalCounts = new int[3];
    byte[] itemSlotUnits = {-1, -1, -1, -1};
    Bitmap partyImage = null;
    int hintTimer = 0;
    int hintX = 0;
    int hintY = 0;
    boolean showHint = false;
    boolean stageLocked = false;
    final int[] chargeTimers = new int[40];
    final byte[] party = new byte[5];
    final byte[] slotCounts = {-1, -1, -1, -1, -1};
    final int[] partyXp = new int[4];
    final int[] partyXpAcc = new int[4];
    final int[] partyLevelUps = new int[4];
    final byte[] partyTargets = {-1, -1, -1, -1, -1, -1};
    int[] queue = null;
    boolean[] cellMarked = new boolean[9];
    boolean[] pressedKeys = new boolean[4];
    boolean[] checked;
    boolean touching;
    float downX;
    float downY;
    float upX;

    public GameScene(Context context) {
        super(context);
        // Only the first of the five checked flags starts true.
        boolean[] flags = new boolean[5];
        flags[0] = true;
        checked = flags;
        touching = false;
        downX = 0.0F;
        downY = 0.0F;
        upX = 0.0F;
    }

    // Moves the unit of the selected slot into the first free party place.
    private void addUnitToParty() {
        if (MMain.ownedUnits[selectedSlot] > 0) {
            if (unitSlots[selectedSlot] != -1) {
                // When partySize is above partyLimit, nothing changes, not even partyState.
                if (partySize <= partyLimit) {
                    // Place 0 of party is never filled here. If no place from 1 up holds -1, the
                    // unit stays in its slot.
                    int index = 1;
                    while (index < party.length) {
                        if (party[index] != -1) {
                            index++;
                            continue;
                        }
                        party[index] = (byte) selectedUnit;
                        unitSlots[selectedSlot] = -1;
                        partySize++;
                        MMain.log("KEY--IN------->PID[" + index + "] : " + (int) party[index]);
                        // unitSounds holds two entries per unit and the first is played here. A
                        // negative id means no sound.
                        byte soundId = GameData.unitSounds[selectedUnit * 2];
                        if (soundId >= 0) {
                            sound.play(soundId, false);
                        }
                        break;
                    }
                    // partyState becomes 1 even when no free place was found, as long as partySize
                    // is above 1.
                    if (partySize > 1) {
                        partyState = 1;
                    }
                    return;
                }
            } else {
                // partyState 3 marks a slot that is empty or not owned.
                partyState = 3;
            }
        } else {
            partyState = 3;
        }
    }

    private void buyItem(byte item) {
        // itemTable holds three bytes per item, with cost at offset 1 and required level at offset
        // 2. inventory[4] holds gold.
        byte cost = GameData.itemTable[item * 3 + 1];
        byte requiredLevel = GameData.itemTable[item * 3 + 2];
        int gold = inventory[4];
        // The level check applies only in mode 0. Other modes buy by gold alone.
        if (playerLevel < requiredLevel && gameMode == 0) {
            showMessage(messages[3], messageX, messageY);
        } else if (gold >= cost) {
            // inventory and MMain.itemCounts change together and are saved at once, so they stay
            // in step.
            inventory[item]++;
            MMain.itemCounts[item]++;
            inventory[4] = gold - cost;
            MMain.itemCounts[4] = inventory[4];
            saveData();
            itemBought = true;
            buyEffectTimer = 0;
            sound.play(13, false);
        } else {
            showPopup(11, (byte) 1);
        }
    }

    // Returns the unit of the given party place to its owned slot.
    private void removeUnitFromParty(int index) {
        // index is zero-based over party places from 1, so 0 reads party[1]. The unit goes back to
        // the first slot whose owned unit equals it. If none matches, it stays in the party and
        // partySize is unchanged.
        byte unit = party[index + 1];
        if (unit != -1) {
            for (int slot = 0; slot < unitSlots.length; slot++) {
                if (unit == MMain.ownedUnits[slot]) {
                    unitSlots[slot] = unit;
                    party[index + 1] = -1;
                    partySize--;
                    return;
                }
            }
        }
    }

    private void setUnitCreate(int slot) {
        selectedPartySlot = (byte) slot;
        // Unlike removeUnitFromParty, slot indexes party directly with no offset.
        byte unit = party[selectedPartySlot];
        if (selectedItem > -1) {
            // With an item picked, a zero charge timer means the item boosts a summon, and a
            // running timer means it resets the cooldown.
            if (chargeTimers[selectedPartySlot] == 0) {
                if (canBoostSummon(unit)) {
                    inventory[selectedItem]--;
                    MMain.itemCounts[selectedItem]--;
                    saveData();
                    if (selectedItem == 3) {
                        // Item 3 summons unitStats[unit][9] * 8 - 4 units at once, so a value of 2
                        // gives 12.
                        summonUnit((int) unit, GameData.unitStats[unit][9] * 8 - 4);
                    } else {
                        summonUnit((int) unit, 1);
                        partyTargets[selectedPartySlot] = (byte) selectedItem;
                    }
                }
                // The selection is dropped and itemUseCount is raised even when the check failed
                // and no item was spent. Each use takes 30 from the final score.
                selectedItem = -1;
            } else {
                if (canResetCooldown(unit)) {
                    inventory[selectedItem]--;
                    MMain.itemCounts[selectedItem]--;
                    saveData();
                    partyTargets[selectedPartySlot] = (byte) selectedItem;
                }
                selectedItem = -1;
            }
            itemUseCount++;
        } else if (isSummonReady(unit)) {
            summonUnit((int) unit, 1);
        }
    }

    // Distance from x to the nearest target in range for the given side, or -1 if there is none.
    public int findTargetDistance(int x, byte side, byte attackerType, int minRange, int maxRange) {
        int index = 0;
        boolean blocked = true;
        int distance;
        if (side == 0) {
            int barrier = 0;
            boolean found;
            while (true) {
                if (barrier >= barrierCount) {
                    found = false;
                    distance = -1;
                    break;
                }
                // Only barriers of side 2 or 3 stop this side. The edge is the barrier's left
                // face, so x 500 and width 40 give 480. Any such barrier whose edge is at or
                // before x + maxRange counts, and attacker type 17 passes through all of them.
                if (barriers[barrier].active && (barriers[barrier].side == 2 || barriers[barrier].side == 3)) {
                    int edge = barriers[barrier].x - barriers[barrier].width / 2;
                    if (edge <= x + maxRange && attackerType != 17) {
                        distance = Math.abs(edge - x);
                        found = true;
                        break;
                    }
                }
                barrier++;
            }
            if (!found) {
                // The scan returns the first enemy in array order that this attacker may hit. An
                // enemy in the window that it may not hit sets distance to -1, and the scan goes
                // on. The window runs from x + minRange to 60 past x + maxRange.
                for (; index < enemyCount; index++) {
                    // Type 21 enemies are never targeted.
                    if (enemies[index] != null && enemies[index].alive && enemies[index].type != 21) {
                        int enemyX = enemies[index].getX();
                        if (x + minRange <= enemyX && enemyX <= x + maxRange + 60) {
                            // Attacker 17 facing a type 40 enemy also calls trigger(true) on it
                            // before the distance is returned.
                            if (attackerType == 17 && enemies[index].type == 40) {
                                enemies[index].trigger(true);
                                return Math.abs(enemyX - x);
                            }
                            // Enemy types 42 and 47 are never hit here. Type 46 is hit only in
                            // phase 1, and 44 and 45 only by attackers 18 or 20. Type 43 is hit
                            // only by 5, 6 or 12. Type 53 is hit by anyone while not hidden, and
                            // by 18 or 20 while hidden. Every other type is hit by anyone but 17.
                            if (enemies[index].type != 42 && enemies[index].type != 47) {
                                if (enemies[index].type == 46) {
                                    if (enemies[index].phase == 1) {
                                        return Math.abs(enemyX - x);
                                    }
                                    distance = -1;
                                } else if (enemies[index].type != 44 && enemies[index].type != 45) {
                                    if (enemies[index].type == 43) {
                                        if (attackerType == 5 || attackerType == 6 || attackerType == 12) {
                                            return Math.abs(enemyX - x);
                                        }
                                        distance = -1;
                                    } else if (enemies[index].type == 53) {
                                        if (!enemies[index].hidden) {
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
        if (side == 1) {
            int barrier = 0;
            while (true) {
                if (barrier >= barrierCount) {
                    blocked = false;
                    distance = -1;
                    break;
                }
                // For side 1 only barriers of side 1 or 3 block, measured at their right face. The
                // listed attacker types walk through barriers.
                if (barriers[barrier].active && (barriers[barrier].side == 1 || barriers[barrier].side == 3)) {
                    int edge = barriers[barrier].x + barriers[barrier].width / 2;
                    if (x - maxRange <= edge && attackerType != 40 && attackerType != 42 && attackerType != 46
                            && attackerType != 47 && attackerType != 44 && attackerType != 54
                            && attackerType != 70 && attackerType != 71) {
                        distance = Math.abs(edge - x);
                        break;
                    }
                }
                barrier++;
            }
            // When a barrier was hit, blocked stays true and the barrier distance is returned
            // without scanning allies.
            if (!blocked) {
                for (; index < allyCount; index++) {
                    // Frozen allies are skipped. The window runs from x - maxRange - 60 to x -
                    // minRange.
                    if (allies[index] != null && allies[index].alive && !allies[index].status.frozen) {
                        int allyX = allies[index].getX();
                        if (x - maxRange - 60 <= allyX && allyX <= x - minRange) {
                            // Ally type 0 is hit only by attacker 40, and attacker 40 hits nothing
                            // else. Types 11 and 13 are hit by anyone while not hidden.
                            if (allies[index].type == 0) {
                                if (attackerType == 40) {
                                    return Math.abs(allyX - x);
                                }
                            } else if (allies[index].type != 11 && allies[index].type != 13) {
                                // Attackers 51, 25 and 52 hit only allies whose stance is not 2.
                                // Attackers 42, 46, 47 and 70 hit allies whose action is not 5 or
                                // who are not hidden. Attacker 53 hits only ally types 17, 18 and
                                // 20, and 71 hits all but type 69.
                                if (attackerType != 51 && attackerType != 25 && attackerType != 52) {
                                    if (attackerType != 42 && attackerType != 46 && attackerType != 47
                                            && attackerType != 70) {
                                        if (attackerType == 53) {
                                            if (allies[index].type == 17 || allies[index].type == 18
                                                    || allies[index].type == 20) {
                                                return Math.abs(allyX - x);
                                            }
                                        } else if (attackerType == 71) {
                                            if (allies[index].type != 69) {
                                                return Math.abs(allyX - x);
                                            }
                                        } else if (attackerType != 40) {
                                            return Math.abs(allyX - x);
                                        }
                                    } else {
                                        if (allies[index].action != 5) {
                                            return Math.abs(allyX - x);
                                        }
                                        if (!allies[index].hidden) {
                                            return Math.abs(allyX - x);
                                        }
                                    }
                                } else if (allies[index].stance != 2) {
                                    return Math.abs(allyX - x);
                                }
                            } else {
                                if (!allies[index].hidden) {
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
        // A side other than 0 or 1 has no targets.
        return -1;
    }

    /**
     * With checkBarriers false, barriers are ignored and any living ally except type 0 in the
     * window counts. With it true, a side 1 or 3 barrier whose right face is within maxRange is
     * returned first; otherwise only ally types 17, 18 and 20 count. Frozen allies are not
     * excluded here.
     */
    public int findAllyDistance(boolean checkBarriers, int x, int minRange, int maxRange) {
        boolean blocked = true;
        int index = 0;
        int distance;
        search: {
            if (checkBarriers) {
                for (int barrier = 0; barrier < barrierCount; barrier++) {
                    if (barriers[barrier].active && (barriers[barrier].side == 1 || barriers[barrier].side == 3)) {
                        int edge = barriers[barrier].x + barriers[barrier].width / 2;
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
            for (; index < allyCount; index++) {
                if (allies[index] != null && allies[index].alive && allies[index].type != 0) {
                    int allyX = allies[index].getX();
                    if (x - maxRange - 60 <= allyX && allyX <= x - minRange) {
                        if (!checkBarriers) {
                            return Math.abs(allyX - x);
                        }
                        if (allies[index].type == 17 || allies[index].type == 18 || allies[index].type == 20) {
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
        allySpriteCount = 0;
        bossSpriteCount = 0;
        effectSpriteCount = 0;
        // The caches hold 15 ally, 5 boss and 20 effect entries. A key of -1 marks a free entry.
        allySpriteCache = new SpriteFrame[15][];
        allySpriteKeys = new byte[15];
        for (int i = 0; i < 15; i++) {
            allySpriteKeys[i] = -1;
        }
        bossSpriteCache = new SpriteFrame[5][];
        bossSpriteKeys = new byte[5];
        for (int i = 0; i < 5; i++) {
            bossSpriteKeys[i] = -1;
        }
        effectSpriteCache = new SpriteFrame[20][];
        effectSpriteKeys = new byte[20];
        for (; index < 20; index++) {
            effectSpriteKeys[index] = -1;
        }
    }

    protected void setState(byte state) {
        int index = 0;
        // Setting the current state again does nothing, so a running state keeps its timers. Touch
        // flags are cleared so a press made in the old state is not read by the new one.
        if (gameState != state) {
            gameState = state;
            pressed = false;
            released = false;
            touchTime = 0;
            if (state == 5) {
                pauseMenuStep = 1;
                retryCount = 0;
            } else if (state == 7) {
                continueStep = 1;
                // retryCount stops at 6 and is zeroed only on entering state 5.
                if (retryCount < 6) {
                    retryCount++;
                }
                sound.play(8, false);
            } else {
                // States 3 and 6 return right after their setup, so none of the scoring below runs
                // for them.
                if (state == 3) {
                    for (int e = 0; e < enemyCount; e++) {
                        if (enemies[e] != null && enemies[e].alive) {
                            enemies[e].stop();
                        }
                    }
                    // Rank 0 is forced when fewer units than spawnLimit were spawned.
                    if (spawnedCount < spawnLimit) {
                        clearRank = 0;
                    }
                    if (gameMode == 0) {
                        if (stageData[4] == -1) {
                            overlayImage = MMain.loadImage("ui_rui0");
                        }
                    } else {
                        overlayImage = MMain.loadImage("ui_rui0");
                    }
                    if (rankLevel < 4) {
                        coins += MMain.random(3) + 10;
                    }
                    resultStep = 0;
                    frameCount = 0;
                    setVib((byte) 4);
                    sound.stop();
                    return;
                }
                if (state == 6) {
                    for (int a = 0; a < allyCount; a++) {
                        if (allies[a] != null && allies[a].alive) {
                            allies[a].stop();
                        }
                    }
                    resultImages = MMain.loadImages(ImageNames.resultFrames, 0, 5);
                    resultPhase = 0;
                    resultDelay = 0;
                    frameCount = 0;
                    setVib((byte) 4);
                    sound.stop();
                    // All inventory counts are copied into MMain.itemCounts before saveData so the
                    // save sees the same values.
                    for (; index < inventory.length; index++) {
                        MMain.itemCounts[index] = inventory[index];
                    }
                    if (rankLevel < 4) {
                        coins += MMain.random(3) + 3;
                    }
                    saveData();
                    return;
                }
                if (state == 4) {
                    if (overlayImage != null) {
                        overlayImage = null;
                        System.gc();
                    }
                    resultPage = 1;
                    resultStep = 1;
                    frameCount = 0;
                    if (gameMode == 0) {
                        // For example, elapsedTime 180 gives (240 - 180) / 10 = 6, and 240 or more
                        // gives 0. Other modes always get 10.
                        timeBonus = elapsedTime >= 240 ? 0 : (240 - elapsedTime) / 10;
                    } else {
                        timeBonus = 10;
                    }
                    // For example, 40 kills, 5 losses, level 10 and 2 items give 35 * 52 - 60 =
                    // 1760. Difficulty 0 scales that to 1408 and difficulty 2 to 2112, both by
                    // integer division. The floor of 1000 applies after scaling.
                    score = (killCount - lostCount) * (playerLevel / 5 + 50) - itemUseCount * 30;
                    if (difficulty == 0) {
                        score = score * 8 / 10;
                    } else if (difficulty == 2) {
                        score = score * 12 / 10;
                    }
                    if (score < 1000) {
                        score = 1000;
                    }
                    if (gameMode == 0) {
                        // In mode 0 gold is score / 100 capped at 50, so 1760 gives 17. bonusGold
                        // is added after the cap, so the total can exceed 50.
                        rewardGold = score / 100 > 50 ? 50 : score / 100;
                    } else {
                        rewardGold = MMain.random(6) + 5;
                    }
                    // Under 210 gives 3 stars, 210 to 239 gives 2, and 240 or more gives 1.
                    starCount = 1;
                    if (elapsedTime < 210) {
                        starCount = 3;
                    } else if (elapsedTime < 240) {
                        starCount = 2;
                    }
                    if (hasMission) {
                        if (missionType == 0) {
                            // Result 2 means the mission was met and 3 means it was not. Type 0
                            // needs a score of at least the target, type 1 an elapsed time of at
                            // most the target, and any other type kills of at least the target.
                            missionResult = missionTarget <= score ? (byte) 2 : (byte) 3;
                        } else if (missionType == 1) {
                            missionResult = missionTarget >= elapsedTime ? (byte) 2 : (byte) 3;
                        } else {
                            missionResult = missionTarget <= killCount ? (byte) 2 : (byte) 3;
                        }
                    }
                    rewardGold += bonusGold;
                    addReward((byte) 4, rewardGold);
                    if (gameMode == 0) {
                        // A positive stageData[4] names a reward unit. A match at rewardUnits[i]
                        // is written to entry i + 1 of both unitSlots and MMain.ownedUnits. Either
                        // way the method returns here, so hasUnlockReward is not read for such a
                        // stage.
                        if (stageData[4] > 0) {
                            resultPage = 0;
                            resultStep = 1;
                            for (; index < GameData.rewardUnits.length; index++) {
                                if (GameData.rewardUnits[index] == stageData[4]) {
                                    unitSlots[index + 1] = MMain.ownedUnits[index + 1] = stageData[4];
                                    return;
                                }
                            }
                            return;
                        }
                        if (hasUnlockReward) {
                            resultPage = 0;
                            resultStep = 1;
                            sound.play(22, false);
                        }
                    } else if ((gameMode == 2 || gameMode == 4) && specialStageIndex > -1) {
                        // Modes 2 and 4 mark the stage cleared and save only when
                        // specialStageIndex is 0 or more.
                        GameData.clearedStages[specialStageIndex] = 1;
                        saveStages(true);
                    }
                } else if (state == 11) {
                    missionResult = 0;
                    resultTimer = 0;
                    frameCount = 0;
                    if (missionType == 1) {
                        // Minutes and seconds are not zero padded, so 125 gives "TIME 2 : 5".
                        resultText = "TIME " + Integer.toString(missionTarget / 60) + " : "
                                + Integer.toString(missionTarget % 60);
                    } else if (missionType == 0) {
                        resultText = "SCORE " + Integer.toString(missionTarget);
                    } else {
                        resultText = "KILL " + Integer.toString(missionTarget);
                    }
                    tipText = "TIP : " + tips[MMain.random(tips.length - 1)];
                }
            }
        }
    }

    // Builds the spawn queue of a wave from the given unit types.
    public void setupWave(byte waveType, byte baseCount, byte extraRange, byte[] types) {
        int base = baseCount;
        int index = 0;
        this.waveType = waveType;
        waveCursor = -1;
        waveSpawned = 0;
        waveTick = 0;
        // The old queue is dropped before the new one is allocated.
        queue = null;
        System.gc();
        // With extraRange above 1 the size is baseCount plus a random value. Values of 0 or 1 use
        // baseCount alone.
        waveSize = extraRange > 1 ? base + MMain.random(extraRange) : base;
        queue = new int[waveSize];
        int offset = MMain.random(3);
        for (; index < queue.length; index++) {
            // Only types[0] to types[2] are used, cycling from a random start, so types needs at
            // least three entries. Offset 1 and size 4 give types[1], types[2], types[0],
            // types[1], each plus 21.
            queue[index] = types[(index + offset) % 3] + 21;
            System.out.print("[" + queue[index] + "]");
        }
    }
}
