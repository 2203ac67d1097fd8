package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;

public class GameScene extends GameView {
    Bitmap[] enemyBitmaps;
    Bitmap[] uiBitmaps;
    Bitmap bgBitmap;
    Bitmap[] effectBitmaps;
    SpriteFrame[] frameSets;
    SpriteFrame[] cardSprites;
    byte[] levelCounts;
    int queueCount;
    int activeSpriteCount;
    int slotCount;
    int scoreDelta;
    MMain main;
    boolean isPaused;
    boolean resultPending;
    int livingCount;
    int helpState;
    int currentCombo;
    int bonusValue;
    int stepCounter;
    int frameCounter;
    byte difficulty;
    byte keys;
    int gameOffset;
    byte bgIndex;
    int bgFrame;
    byte sceneState;
    byte difficulty2;
    byte tileSet;
    byte helpIndex2;
    int actionTimer;
    int animStep;
    int bonusValue2;
    int closeTimer;
    int dialogTimer;
    int idleStart;
    int dialogTimer2;
    boolean idleStarted;
    int pendingTicks;
    boolean autoPlay;
    boolean finishedMove;
    boolean hasNextStage;
    byte[] bossData;
    byte stepCount;
    int deployedCount;
    int activeIndex;
    int bonusFlashing;
    int focusedIndex;
    int cardsUsed;
    int bagSlot;
    int cooldown;
    int baseX;
    int baseY;
    int animStep2;
    int cooldownLimit;
    int effectCount;
    int playerRow;
    int bossRow;
    int rowHeight;
    byte[] stageLayout;
    byte cityType;
    int goldEarned;
    int baseY2;
    byte kingMode;
    int slotCountLimit;
    int helpCount;
    Animation[] sprites2;
    boolean specialBgmPlaying;
    boolean normalBgmPlaying;
    int basicSummonCount;
    int enemyPower;
    int altPower;
    int hitLimit;
    byte keySlot;
    byte introState;
    int scrollOffset;
    int headCount;
    int enemyCount;
    Monster[] attackers;
    BattleUnit[] enemies;
    Effect[] units;
    BattleUnit enemySprite;
    Effect activeUnit;
    Hero heroUnit;
    FloatingSprite arenaEffect;
    FloatingSprite[] bigSprites;
    FloatingSprite[] altCards;
    BurstSprite[] hitList;
    BounceSprite[] bullets;
    Building[] dataSlots;
    InfoCard[] cardList;
    Bitmap[] heroBitmaps;
    Bitmap[] unitBitmaps;
    Bitmap[] badgeBitmaps;
    Bitmap[] itemBitmaps;
    Bitmap[] numberBitmaps;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    Bitmap[] dialogBitmaps = null;
    /**
     * Per-stage totals for six item kinds. addCollected also adds to the saved totals.
     */
    int[] collectedItems = new int[6];
    /**
     * Cooldown per summon slot. Kinds below 21 share keySlot; kind k from 21 upward uses slot k -
     * 16, so kind 21 uses slot 5.
     */
    final int[] chargeTimers = new int[40];

    /**
     * Adds an animation at index slotCount. When all activeSpriteCount slots are taken, nothing is
     * added and slotCount stays unchanged.
     */
    public void addProjectile(SpriteFrame[] frames, int kind, boolean mirrored, boolean loop, int layer) {
        if (slotCount < activeSpriteCount) {
            sprites2[slotCount] = new Animation(frames, kind, mirrored, slotCount, loop, layer);
            slotCount++;
        }
    }

    /**
     * Resolves one strike and applies its damage. The striking body comes from target if it is
     * non-null, otherwise from attacker, so at least one of them must be non-null. targetType 0
     * hits the first enemy in range and 2 hits all of them; 1 and 3 do the same for units; 4 and 5
     * only claim a building. The result says whether anything was hit or claimed.
     */
    public boolean findTarget(Hero target, Monster attacker, int distance,
                              int heightOffset, byte targetType, int damage) {
        boolean canAttack = false;
        boolean isHit = false;
        Animation effect = null;
        if (target != null) {
            effect = target.body;
        } else if (attacker != null) {
            effect = attacker.body;
        }
        int pos_x = effect.getX();
        int pos_y = effect.getY();
        int ry = effect.right;
        if (targetType == 0 || targetType == 2) {
            for (int idx = 0; idx < enemyCount; idx++) {
                if (enemies[idx] != null && enemies[idx].alive && enemies[idx].kind != 21
                        && !enemies[idx].body.hidden) {
                    int att_x = enemies[idx].getX();
                    int att_y = enemies[idx].getY();
                    int enemyWidth = enemies[idx].body.right;
                    // The enemy counts as in range when the striker's front edge (half its width
                    // plus identity(distance)) reaches the enemy's near edge less an identity(30)
                    // margin. It must also not be behind pos_x minus identity(distance), and its y
                    // must lie strictly within heightOffset of pos_y.
                    if (ry / 2 + pos_x + identity(distance) >= att_x - enemyWidth / 2 - identity(30)
                            && att_x >= pos_x - identity(distance)
                            && pos_y - heightOffset < att_y
                            && att_y < pos_y + heightOffset) {
                        // Kinds 42 and 47 are hit only by attacker types 4, 11 and 8 (see the
                        // final else). Each other kind below has its own rule for who may hit it.
                        if (enemies[idx].kind != 42 && enemies[idx].kind != 47) {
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
                                if (target != null) {
                                    if (target.mode == 6) {
                                        enemies[idx].setBlocking(true);
                                        canAttack = true;
                                    }
                                } else if (attacker != null && attacker.type == 18) {
                                    canAttack = true;
                                }
                            } else if (enemies[idx].kind == 53) {
                                if (target != null) {
                                    if (!enemies[idx].stunned) {
                                        canAttack = true;
                                    }
                                } else if (enemies[idx].stunned) {
                                    if (attacker.type == 4 || attacker.type == 8 || attacker.type == 2
                                            || attacker.type == 3 || attacker.type == 14 || attacker.type == 11) {
                                        enemies[idx].setStunned(false, 0);
                                        canAttack = true;
                                    }
                                } else {
                                    canAttack = true;
                                }
                            } else if (enemies[idx].kind == 33) {
                                if (attacker != null && (attacker.type == 3 || attacker.type == 14
                                        || attacker.type == 4 || attacker.type == 8 || attacker.type == 11)) {
                                    // The stun is cleared before the halving test, so these
                                    // attacker types always deal full damage to kind 33.
                                    enemies[idx].setStunned(false, 0);
                                }
                                if (enemies[idx].stunned) {
                                    damage /= 2;
                                }
                                canAttack = true;
                            } else if (enemies[idx].kind != 25 && enemies[idx].kind != 29
                                    && enemies[idx].kind != 38) {
                                canAttack = true;
                                if (target != null && target.mode == 6) {
                                    // A hero in mode 6 aborts the whole strike here, before any
                                    // damage is applied.
                                    return false;
                                }
                            } else {
                                canAttack = true;
                                if (attacker != null && attacker.type == 1) {
                                    // Kinds 25, 29 and 38 take 1.5x from attacker type 1: 10
                                    // becomes 10 + 5 = 15.
                                    damage += damage / 2;
                                }
                            }
                        } else if (attacker != null && (attacker.type == 4 || attacker.type == 11
                                || attacker.type == 8)) {
                            canAttack = true;
                        }
                        if (canAttack) {
                            enemies[idx].attack(damage, 2);
                            enemySprite = enemies[idx];
                            // enemySprite and baseY2 keep the last enemy hit and its x.
                            baseY2 = att_x;
                            if (attacker != null) {
                                // Attacker types 4, 1 and 8 leave isHit false after an enemy hit,
                                // so their strike still goes on to the buildings below. Every
                                // other hit skips the buildings.
                                if (attacker.type != 4 && attacker.type != 1 && attacker.type != 8) {
                                    if (attacker.type != 3 && attacker.type != 14) {
                                        if (attacker.type == 17) {
                                            enemies[idx].setRetreat(true, 3);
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

            // Buildings with subtype 2 or 3 are the ones this side can damage. They are only
            // reached when no enemy hit set isHit.
            if (!isHit) {
                for (int idx = 0; idx < effectCount; idx++) {
                    if (dataSlots[idx].alive
                            && (dataSlots[idx].subtype == 2 || dataSlots[idx].subtype == 3)) {
                        int centerX = dataSlots[idx].centerX;
                        int shadowWidth = dataSlots[idx].width;
                        boolean inRange = false;
                        if (attacker != null) {
                            if (attacker.type != 3 && attacker.type != 14 && attacker.type != 11) {
                                if (ry / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                        && shadowWidth / 2 + centerX >= pos_x - ry / 2 - identity(distance)) {
                                    inRange = true;
                                }
                            } else if (ry / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                    && shadowWidth / 2 + centerX >= pos_x - ry / 2 - identity(distance)
                                    && attacker.getY() > GameConstants.GROUND_Y - dataSlots[idx].height) {
                                inRange = true;
                            }
                        }
                        if (target != null && ry / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                && centerX + shadowWidth / 2 >= pos_x - ry / 2 - identity(distance)) {
                            inRange = true;
                        }
                        if (inRange) {
                            // Multipliers stack: attacker type 4 against a building whose type is
                            // not 0 deals 3x, and type 8 deals 2x. A target whose bodyWidth is 4
                            // doubles the damage again.
                            if (target != null && target.bodyWidth == 4) {
                                damage *= 2;
                            }
                            if (attacker != null) {
                                if (attacker.type == 4) {
                                    if (dataSlots[idx].type != 0) {
                                        damage *= 3;
                                    }
                                } else if (attacker.type == 8 && dataSlots[idx].type != 0) {
                                    damage *= 2;
                                }
                            }
                            dataSlots[idx].hit(damage, 2);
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
            for (int idx = 0; idx < headCount; idx++) {
                if (units[idx] != null && units[idx].alive && !units[idx].body.hidden) {
                    int att_x = units[idx].getX();
                    int att_y = units[idx].getY();
                    // This mirrors the enemy test: the unit's far half-edge must reach pos_x minus
                    // half the width, identity(distance) and identity(30). The unit's x must not
                    // pass pos_x plus identity(distance).
                    if (units[idx].body.right / 2 + att_x >= pos_x - ry / 2 - identity(distance) - identity(30)
                            && identity(distance) + pos_x >= att_x
                            && pos_y - heightOffset < att_y
                            && att_y < pos_y + heightOffset) {
                        if (target != null) {
                            // A kind 40 hero only damages kind 0 units, and it stops at the first
                            // one.
                            if (target.kind == 40) {
                                if (units[idx].kind == 0) {
                                    units[idx].attack(damage, 2);
                                    isHit = true;
                                    break;
                                }
                            } else if (target.kind == 54) {
                                // Kind 54 marks a hit without dealing damage, so the building pass
                                // is skipped and the result stays false.
                                canAttack = false;
                                isHit = true;
                            } else if (target.kind == 64) {
                                canAttack = true;
                                isHit = true;
                                units[idx].attack(damage, 1);
                                // Kind 64 keeps going through every unit in range, damaging each
                                // with type 1 and setting its taunt.
                                units[idx].setTaunt(true);
                            } else if (units[idx].kind != 0) {
                                // A hero in mode 7 dismisses the first unit in range instead of
                                // damaging it.
                                if (target.mode == 7) {
                                    canAttack = true;
                                    units[idx].dismiss();
                                    if (target.kind == 67) {
                                        canAttack = true;
                                        isHit = true;
                                    }
                                    break;
                                }
                                canAttack = true;
                                // Helping or stunned units still register the hit but take zero
                                // damage.
                                if (!units[idx].helping && !units[idx].stunned) {
                                    units[idx].attack(damage, 2);
                                } else {
                                    units[idx].attack(0, 2);
                                }
                                isHit = true;
                                // Kind 69 never becomes activeUnit.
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
                            if (attacker.type == 15) {
                                // Attacker type 15 finishes only the first unit in range (unless
                                // that unit's mode is 2). Type 16 finishes every unit in range.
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
                                units[idx].setRetreat(true, 3);
                                canAttack = true;
                                isHit = true;
                            } else if (units[idx].kind != 0) {
                                canAttack = true;
                                if (units[idx].helping) {
                                    units[idx].attack(0, 2);
                                } else if (units[idx].stunned) {
                                    // A stunned unit is only damaged by attacker types 3 and 14,
                                    // which clear the stun first. Other types register the hit
                                    // without damage and set the result to false.
                                    if (attacker.type != 3 && attacker.type != 14) {
                                        canAttack = false;
                                    } else {
                                        units[idx].setStunned(false, 0);
                                        units[idx].attack(damage, 2);
                                    }
                                } else {
                                    units[idx].attack(damage, 2);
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

            // Buildings with subtype 1 or 3 are the ones the enemy side can damage.
            if (!isHit) {
                for (int idx = 0; idx < effectCount; idx++) {
                    if (dataSlots[idx].alive
                            && (dataSlots[idx].subtype == 1 || dataSlots[idx].subtype == 3)) {
                        int centerX = dataSlots[idx].centerX;
                        int shadowWidth = dataSlots[idx].width;
                        boolean inRange = false;
                        if (target != null && ry / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                && shadowWidth / 2 + centerX >= pos_x - ry / 2 - identity(distance)) {
                            inRange = true;
                        }
                        if (attacker != null) {
                            if (attacker.type != 3 && attacker.type != 14) {
                                if (ry / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                        && centerX + shadowWidth / 2 >= pos_x - ry / 2 - identity(distance)) {
                                    inRange = true;
                                }
                            } else if (ry / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                                    && centerX + shadowWidth / 2 >= pos_x - ry / 2 - identity(distance)
                                    && attacker.getY() > GameConstants.GROUND_Y - dataSlots[idx].height) {
                                inRange = true;
                            }
                        }
                        if (inRange) {
                            if (target != null) {
                                if (target.kind == 40) {
                                    // A kind 40 hero reaching a building ends the strike with
                                    // false, before any damage is applied.
                                    return false;
                                }
                                if (target.bodyWidth == 4) {
                                    // On this side a bodyWidth of 4 triples the damage, not
                                    // doubles it.
                                    damage *= 3;
                                }
                            }
                            dataSlots[idx].hit(damage, 2);
                            canAttack = true;
                            if (targetType == 1) {
                                return canAttack;
                            }
                        }
                    }
                }
            }
            return canAttack;
        }
        // Claims a type 3 building that is neutral (subtype 0) or already held by this side
        // (subtype 1). The striker snaps to its centre. Each building takes at most 3 claims,
        // counted in timerCount.
        if (targetType == 4) {
            for (int idx = 0; idx < effectCount; idx++) {
                if (dataSlots[idx].type == 3
                        && (dataSlots[idx].subtype == 0 || dataSlots[idx].subtype == 1)) {
                    int centerX = dataSlots[idx].centerX;
                    int shadowWidth = dataSlots[idx].width;
                    if (ry / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                            && shadowWidth / 2 + centerX >= pos_x - ry / 2 - identity(distance)
                            && dataSlots[idx].alive && dataSlots[idx].timerCount < 3) {
                        effect.setX(centerX);
                        dataSlots[idx].subtype = 1;
                        dataSlots[idx].timerCount++;
                        return true;
                    }
                }
            }
            return false;
        }
        // The same claim for the other side, which marks the building subtype 2.
        if (targetType == 5) {
            for (int idx = 0; idx < effectCount; idx++) {
                if (dataSlots[idx].type == 3
                        && (dataSlots[idx].subtype == 0 || dataSlots[idx].subtype == 2)) {
                    int centerX = dataSlots[idx].centerX;
                    int shadowWidth = dataSlots[idx].width;
                    if (ry / 2 + pos_x + identity(distance) >= centerX - shadowWidth / 2
                            && shadowWidth / 2 + centerX >= pos_x - ry / 2 - identity(distance)
                            && dataSlots[idx].alive && dataSlots[idx].timerCount < 3) {
                        effect.setX(centerX);
                        dataSlots[idx].subtype = 2;
                        dataSlots[idx].timerCount++;
                        return true;
                    }
                }
            }
        }
        return false;
    }

    protected void reset() {
        int i;
        sceneState = 0;
        audio.stopAll();
        closeTimer = 0;
        queueCount = 0;
        activeSpriteCount = 0;
        scoreDelta = 0;
        slotCount = 0;
        stepCounter = 0;
        frameCounter = 0;
        dialogTimer = 0;
        idleStart = 0;
        goldEarned = 0;
        slotCountLimit = 0;
        idleStarted = false;
        resultPending = false;
        helpDirty = false;
        bgFrame = 0;
        actionTimer = 0;
        animStep = 0;
        baseY2 = 0;
        pendingTicks = 0;
        scrollOffset = 0;
        bonusFlashing = 0;
        activeIndex = -1;
        focusedIndex = -1;
        cardsUsed = 0;
        bagSlot = 0;
        livingCount = 0;
        helpCount = 0;
        basicSummonCount = 0;
        // the king mode decides how the starting power is split between the two pools
        if (kingMode == 0) {
            enemyPower = 400;
            altPower = 300;
        } else if (kingMode == 1) {
            enemyPower = 350;
            altPower = 350;
        } else if (kingMode == 2) {
            enemyPower = 300;
            altPower = 400;
        }
        enemyCount = 0;
        activeUnit = null;
        enemySprite = null;
        for (i = 0; i < chargeTimers.length; i++) {
            chargeTimers[i] = 0;
        }
        bgIndex = -1;

        // Cities 2 and 4 index the stage bytes by gameOffset from source 1; the others use
        // difficulty from source 0.
        if (cityType != 2 && cityType != 4) {
            levelCounts = MMain.loadFrameBytes(difficulty, 0);
        } else {
            levelCounts = MMain.loadFrameBytes(gameOffset, 1);
        }
        // levelCounts layout: [0] difficulty2, [1] tileSet, [2] helpIndex2, [3] boss table index
        // or -1, [5] stage layout index, [6] animation frame index or -1.
        difficulty2 = levelCounts[0];
        tileSet = levelCounts[1];
        helpIndex2 = levelCounts[2];
        bossData = null;
        System.gc();
        if (levelCounts[3] != -1) {
            bossData = GameData.monsterTable[levelCounts[3]];
            // Boss data holds four bytes per step, so 20 bytes give 5 steps.
            stepCount = (byte) (bossData.length / 4);
        }
        // This must be set before the addProjectile calls below. reset zeroes activeSpriteCount,
        // and with 0 the slot guard drops every add.
        activeSpriteCount = 800;
        sprites2 = new Animation[activeSpriteCount];
        enemies = new BattleUnit[100];
        units = new Effect[100];
        loadDialogImages();

        int img;
        if (helpIndex2 == 0 || helpIndex2 == 2) {
            img = 23;
        } else if (helpIndex2 == 1 || helpIndex2 == 3) {
            img = 24;
        } else {
            img = 25;
        }
        attackers = new Monster[3];
        for (i = 0; i < 3; i++) {
            addProjectile(MMain.createSprite2(ResourceTable.mslNames[img]), 0, false, false, 0);
            // sprites2[slotCount - 1] is the animation that addProjectile added just above.
            attackers[i] = new Monster(this, sprites2[slotCount - 1],
                GameData.attackPatterns[img], GameData.attackRanges[img],
                getImageSet(GameData.attackPatterns[img][5]),
                GameData.attackPatterns[img][2]);
        }

        stageLayout = GameData.stageTable[levelCounts[5]];
        effectCount = 0;
        // A first pass counts the non-empty rows (those not -1) to size dataSlots. effectCount is
        // then reset and reused as the fill index, and it ends equal to that count again.
        for (i = 0; i < stageLayout.length; i++) {
            if (stageLayout[i] != -1) {
                effectCount++;
            }
        }

        dataSlots = new Building[effectCount];
        playerRow = 0;
        bossRow = effectCount - 1;

        effectCount = 0;
        rowHeight = 426;
        int rxMoveto = 0;

        // Positions use the row index, not the slot index, so empty rows still leave gaps: a
        // building on row 3 sits at 3 * 426 = 1278.
        for (int row = 0; row < stageLayout.length; row++) {
            if (stageLayout[row] != -1) {
                int groundType;
                if (row == 0) {
                    // Only the first row's type is offset by keys.
                    groundType = stageLayout[row] + keys;
                } else {
                    groundType = stageLayout[row];
                }
                byte[] pData;
                if (row == 0) {
                    pData = GameData.npcTable[groundType];
                } else {
                    pData = GameData.npcTable[groundType];
                }

                bgBitmap = MMain.loadBitmap(ResourceTable.bldNames[pData[3]]);
                if (pData[0] == 0) {
                    // Base rows: subtype 1 is the near base at row * 426 + 240 (baseX). Subtype 2
                    // is the far base (baseY). Row 6 gives cooldownLimit 2556 and baseY 2316.
                    // Layouts longer than 7 rows put baseY at two and a half screen widths
                    // instead.
                    if (pData[1] == 1) {
                        rxMoveto = rowHeight * row + 240;
                        baseX = rxMoveto;
                    } else if (pData[1] == 2) {
                        if (stageLayout.length > 7) {
                            cooldownLimit = animStep2 = MMain.screenWidth * 2;
                            rxMoveto = MMain.screenWidth * 2 + MMain.screenWidth / 2;
                            baseY = rxMoveto;
                        } else {
                            cooldownLimit = animStep2 = rowHeight * row;
                            rxMoveto = rowHeight * row - 240;
                            baseY = rxMoveto;
                        }
                    }
                } else {
                    rxMoveto = row * rowHeight;
                }

                dataSlots[effectCount++] = new Building(this, bgBitmap, pData,
                    rxMoveto, badgeBitmaps, (byte) groundType);
                bgBitmap = null;

                // A negative pData[4] means the building has no animation.
                byte monNum = pData[4];
                if (monNum >= 0) {
                    cardSprites = loadFrames((byte) 0, monNum);
                    dataSlots[effectCount - 1].setAnimation(cardSprites, GameData.attackPatterns[monNum],
                        GameData.attackRanges[monNum],
                        getImageSet(GameData.attackPatterns[monNum][5]));
                }
            }
            rxMoveto++;
        }

        cooldown = MMain.screenWidth;
        introState = -1;
        autoPlay = false;
        finishedMove = true;
        if (cityType != 2 && cityType != 4) {
            // bossIds holds pairs of (stage, banner). The first pair matching difficulty turns on
            // autoPlay.
            for (i = 0; i < GameData.bossIds.length / 2; i++) {
                if (GameData.bossIds[i * 2] == difficulty) {
                    autoPlay = true;
                    spawnBanner(GameData.bossIds[i * 2 + 1], i);
                    break;
                }
            }
        } else if ((gameOffset + 1) % 20 == 0) {// every 20th stage
            // gameOffset 19 is the first such stage and reads magicBytes[0]; 39 reads
            // magicBytes[1].
            autoPlay = true;
            spawnBanner(GameData.magicBytes[gameOffset / 20], 7);
        }

        byte[] cardInfo = null;
        slotCountLimit = 0;
        cardList = null;
        System.gc();
        // Each matching itemTable entry holds three bytes per card, so 12 bytes make 4 cards. With
        // no match, cardList stays null and no cards are built.
        for (i = 0; i < GameData.eventIds.length; i++) {
            if (difficulty == GameData.eventIds[i]) {
                cardInfo = GameData.itemTable[i];
                slotCountLimit = cardInfo.length / 3;
                cardList = new InfoCard[slotCountLimit];
                break;
            }
        }

        byte[] cardData;
        for (i = 0; i < slotCountLimit; i++) {
            byte monType = cardInfo[i * 3];
            cardData = new byte[3];
            System.arraycopy(cardInfo, i * 3, cardData, 0, 3);
            // The card's first byte is the monster type used in the bitmap name.
            cardList[i] = new InfoCard(i, cardData,
                MMain.loadBitmap("mon_m" + monType + "_0"),
                enemyBitmaps[35],
                enemyBitmaps[36],
                enemyBitmaps[37]);
        }

        byte[] Counter;
        byte mtype;
        if (levelCounts[6] != -1) {
            Counter = GameData.animationFrames[levelCounts[6]];
        } else {
            Counter = null;
        }

        if (Counter != null) {
            int counter = Counter.length;
            // spacing between the spawned sprites along the lane
            int table_id = (baseY - baseX) / (counter + 1);

            for (i = 0; i < counter; i++) {
                // Stored values are offset by 21 into sprite kinds. mtype + 5 - 21 is the same
                // charge slot that trySummon uses for kinds from 21 upward.
                mtype = (byte) (Counter[i] + 21);
                int type;
                if (mtype == 45) {
                    type = baseY + (i + 1) * table_id;
                    spawnSprite(mtype, mtype + 5 - 21, MMain.randomInt(5) * 5 + type,
                        tickCount, -1);
                } else if (mtype == 40) {
                    // Kind 40 is placed 2000 apart past baseY rather than spread between the
                    // bases.
                    type = baseY + (i + 1) * 2000 - MMain.randomInt(5) * 5;
                    spawnSprite(mtype, mtype + 5 - 21, type,
                        i % 5 * 3 + GameConstants.GROUND_Y, -1);
                } else {
                    type = baseX + (i + 1) * table_id;
                    // Other kinds spread forward from baseX with up to 40 of jitter. Their y is
                    // staggered by 0, 3, 6, 9, 12 in a cycle of five.
                    spawnSprite(mtype, mtype + 5 - 21, MMain.randomInt(5) * 10 + type,
                        i % 5 * 3 + GameConstants.GROUND_Y, -1);
                }
            }
        }

        // random stays 100 unless cityType is 0 and autoPlay is off, so only those stages can roll
        // hasNextStage.
        int random = 100;

        hasNextStage = false;
        if (cityType == 0 && !autoPlay) {
            random = MMain.randomInt(100);
        }
        if (random <= 30) {
            hasNextStage = true;
            helpState = random % 2 + 1;
            if (helpState == 0) {
                currentCombo = random * 10 + 1000;
                bonusValue = random / 2 + 10;
            } else if (helpState == 1) {
                // With difficulty 23 and random 12: 23 / 5 * 15 + 150 = 210, then 222, and
                // bonusValue 14.
                currentCombo = difficulty / 5 * 15 + 150;
                if (currentCombo > 360) {
                    currentCombo = random + 360;
                } else {
                    currentCombo = random + currentCombo;
                }
                bonusValue = currentCombo / 15;
            } else if (helpState == 2) {
                // With difficulty 23 and random 17: 7 + 48 = 55, and bonusValue 16.
                currentCombo = random % 10 + (difficulty + 25);
                bonusValue = currentCombo / 5 + 5;
            }
        }

        if (helpChars != null) {
            helpChars = null;
        }
        cardSprites = null;
        System.gc();
    }

    /**
     * kind must lie in 0..5. The amount goes to both the stage and saved totals, and a save is
     * requested.
     */
    public void addCollected(byte kind, int amount) {
        collectedItems[kind] += amount;
        MMain.savedItems[kind] += amount;
        GameView.requestSave(true);
    }

    public void playStageMusic(int mode) {
        if (mode == 0) {
            // Mode 0 sometimes swaps the stage track for track 50; any other mode stops all audio
            // first.
            if (MMain.randomInt(10) < 3) {
                audio.playMusic(50, true, 0.3F);
            } else {
                audio.playMusic(GameData.stageMusic[helpIndex2], true, 0.3F);
            }
            normalBgmPlaying = true;
        } else {
            audio.stopAll();
            audio.playMusic(MMain.randomInt(4) + 40, true, 0.3F);
            specialBgmPlaying = true;
        }
    }

    public void spawnFloating(int x, int y, byte kind) {
        // Uses the first inactive sprite among the first 10. When all are busy the request is
        // dropped.
        for (int i = 0; i < 10; i++) {
            if (!bigSprites[i].active) {
                bigSprites[i].launch(x, y, kind);
                break;
            }
        }
    }

    public void drawButtonRects(Canvas canvas) {
        Paint rectPaint = new Paint();
        rectPaint.setColor(-65536);
        rectPaint.setAlpha(150);
        for (int i = 24; i < 29; i++) {
            int left = ResourceTable.rectTable[i][0];
            if (!MMain.fullWidth) {
                // Without full width the rects are centred on an 800-wide layout. A 960 screen
                // shifts them by 80.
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
     * cooldown, power, then kinds 11 and 13 need activeIndex -1. A negative kind is always
     * refused.
     */
    public boolean canSummon(byte kind) {
        boolean allowed = false;
        if (kind >= 0) {
            if (deployedCount >= hitLimit) {
                if (!helpOpen) {
                    setKingHelp(10);
                }
            } else if (chargeTimers[keySlot] > 0) {
                if (kind == 0) {
                    // Repeated basic-summon taps only show help 12 on every tenth failure.
                    helpCount++;
                    if (helpCount > 9) {
                        setKingHelp(12);
                        helpCount = 0;
                    }
                } else if (!helpOpen) {
                    setKingHelp(7);
                }
            } else if (enemyPower < GameData.unitStats[kind][8] * 25 + 75) {
                if (kind == 0) {
                    helpCount++;
                    if (helpCount > 9) {
                        setKingHelp(12);
                        helpCount = 0;
                    }
                } else if (!helpOpen) {
                    setKingHelp(8);
                }
            } else if (kind != 11 && kind != 13 || activeIndex == -1) {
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
            power = this.enemyPower;
        } else {
            power = altPower;
        }
        int slot;
        if (kind < 21) {
            slot = this.keySlot;
        } else {
            slot = kind + 5 - 21;
        }
        boolean summoned;
        // The cooldown starts and power is spent only when both power and the slot allow it.
        if (power >= GameData.unitStats[kind][8] * 25 + 75 && chargeTimers[slot] == 0) {
            chargeTimers[slot] = cooldownTicks;
            int remaining = power - (GameData.unitStats[kind][8] * 25 + 75);
            if (kind < 21) {
                this.enemyPower = remaining;
            } else {
                altPower = remaining;
            }
            // Only kinds below 21 count toward the deploy limit that canSummon checks.
            if (kind < 21) {
                deployedCount++;
            }
            summoned = true;
        } else {
            summoned = false;
        }
        return summoned;
    }
}
