/*
 * Builds, positions, ticks and removes one enemy unit that fights in a GameScene. The constructor
 * turns a per-kind stats byte array and the scene's difficulty, kingMode, cityType and comboLevel
 * into fixed HP, attack, speed and missile settings. spawn places the unit, derives its search
 * ranges from stats and spawnIndex, clears per-life flags and chooses a first behaviour. update
 * runs once per tick: either a death countdown, or a state machine on phase (0 to 4) that calls
 * the scene's target scans, strikes and spawns and then picks the next behaviour through calls
 * such as startWalk, startAttack, resetIdle and startSpecialAttack. reset is the single removal
 * path: it counts the kill and can drop items or spawn a follow-up unit, so walking off-screen,
 * suicide hits and the end of the death countdown all pass through it.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/*
 * Gameplay entity class: enemy.
 */
public class BattleUnit extends Hero {
    /**
     * One value shared by every BattleUnit instance rather than one per unit, so the most recent
     * spawn decides it for all of them.
     */
    static int animFrame;

    /**
     * Every derived value is fixed here, once per object. HP and attack are built in three stages:
     * a base from the stats bytes, a kingMode and city multiplier, then a comboLevel cut for HP
     * only. The stats array is stored as given, and spawn and update keep reading it.
     */
    public BattleUnit(GameScene scene, Animation anim, byte[][] frameTable, Bitmap[] causeFrames, byte kind, byte[] stats, int spawnIndex) {
        // Three ScorePopup slots are created here and filled at the end of the constructor, all
        // sharing the same causeFrames array.
        pickups = new ScorePopup[3];
        screen = scene;
        this.frameTable = frameTable;
        body = anim;
        // bodyFrameCount equals the number of sprites in the animation.
        bodyFrameCount = anim.sprites.length;
        this.kind = kind;
        this.spawnIndex = spawnIndex;
        this.stats = stats;
        // isBoss comes from stats[13], but kind 31 at difficulty 9 and kind 34 at difficulty
        // 36 always get it. It selects the boss HP path and changes spawn, idle and removal
        // behaviour.
        isBoss = this.stats[13] == 1;
        if (kind == 31) {
            if (screen.difficulty == 9) {
                isBoss = true;
            }
        } else if (kind == 34) {
            if (screen.difficulty == 36) {
                isBoss = true;
            }
        }
        // A hitSound of -1 means no sound in most of update's checks. The kind 77 attack plays it
        // without that check.
        hitSound = this.stats[16];
        // levelGap is how far the scene difficulty sits above the unit's base level in stats[12].
        // Integer division truncates toward zero, so a gap of 9 gives levelDiff 1 and a gap of -4
        // gives 0.
        int levelGap = screen.difficulty - this.stats[12];
        int levelDiff = levelGap / 5;
        // Kind 22 adds the raw levelGap to its HP and takes no levelDiff scaling on attack. For
        // example, stats[0] of 3 and a gap of 7 give 90 + 100 + 7 = 197 HP before the multipliers
        // below.
        if (kind == 22) {
            maxHp = levelGap + ((30 * this.stats[0]) + 100);
            attackPower = (5 * this.stats[3]) + 5;
        } else {
            // Boss HP ignores levelDiff. It uses a large base of 2000, 3000 or 4000 picked by
            // kingMode, and any kingMode other than 0 or 1 takes the 4000 base. For example,
            // stats[0] of 2 at kingMode 1 gives 1000 + 3000 = 4000.
            if (isBoss) { //Boss HP depends on the king mode
                if (screen.kingMode == 0) {
                    maxHp = (500 * this.stats[0]) + 2000;
                } else if (screen.kingMode == 1) {
                    maxHp = (500 * this.stats[0]) + 3000;
                } else {
                    maxHp = (500 * this.stats[0]) + 4000;
                }
            } else {
                // For example, stats[0] of 2 gives a base of 160. levelDiff then decides how much
                // scaleValue adds on top.
                maxHp = (30 * this.stats[0]) + 100;
                maxHp += MMain.scaleValue(maxHp, levelDiff, 100);
            }
            // Bosses and ordinary units share this attack formula. The levelDiff term is doubled
            // for attack, while HP above uses it once.
            attackPower = (5 * this.stats[3]) + 5;
            attackPower += MMain.scaleValue(attackPower, levelDiff * 2, 100);
        }
        //Scale HP and damage by king mode (and game offset in some cities)
        if ((screen.cityType == 2) || (screen.cityType == 4)) {
            maxHp = (maxHp * (screen.kingMode + 7 + (screen.gameOffset / 20))) / 10;
            attackPower = (attackPower * (screen.kingMode + 7 + (screen.gameOffset / 20))) / 10;
        } else {
            maxHp = (maxHp * (screen.kingMode + 7)) / 10;
            attackPower = (attackPower * (screen.kingMode + 6)) / 10;
        }
        //Reduce HP by combo level
        if (screen.comboLevel > 0) {
            maxHp -= (maxHp / 20) * screen.comboLevel;
        }
        // spawn sets hp to maxHp again, so each life starts at full health, not only the first.
        hp = maxHp;
        // mode, from stats[10], picks the behaviour family that update branches on: 0 patrols, 2
        // idles instead of attacking, 3 fires missiles, 5 strikes once and is removed, 6 heals
        // enemySprite and 7 charges.
        mode = this.stats[10];
        defence = this.stats[5];
        walkSpeed = this.stats[4];
        // Mode 5 units other than kinds 43 and 61 get a random speed bonus, so units of the same
        // kind can walk at different speeds.
        if ((mode == 5) && (kind != 43) && (kind != 61)) {
            walkSpeed += MMain.randomInt(3);
        }
        // When MMain.networkChecked is false, a speed of exactly 1 is raised to 2. Other speeds
        // are left as they are.
        if (!MMain.networkChecked && (walkSpeed == 1)) {
            walkSpeed += 1;
        }
        // A negative stats[2] means the unit has no missiles. Zero or above sets hasMissiles.
        hasMissiles = this.stats[2] >= 0;
        // hitFrame is the frameTick on which attack phases release their strike or missiles. Mode
        // 6 acts on every tick after it.
        hitFrame = this.stats[11];
        height = anim.height;
        // The popup slots are filled only after every stat is set, and they depend only on
        // causeFrames.
        for (int i = 0; i < 3; i += 1) {
            pickups[i] = new ScorePopup(causeFrames);
        }
    }

    /**
     * This handles removal of the unit: bonus count, superclass reset, a kind-specific drop or
     * spawn, then the boss-offset update.
     */
    @Override
    public void reset() {
        // killCount rises on every reset, whatever branch follows, and before the superclass
        // reset runs.
        screen.killCount = screen.killCount + 1;
        // Hero's reset runs before the kind-specific branches, and those branches still read
        // getX() and getY() to place drops and follow-up units.
        super.reset();

        // The branches are exclusive, so a unit with isBoss only changes the scene state and
        // never drops items or spawns on removal.
        if (isBoss) {
            // Removing a boss moves the scene to state 3. This happens whether it died or left by
            // any other path that calls reset.
            screen.setState((byte) 3);
        } else if (kind == 24) {
            // Kind 24 only leaves a kind 37 behind once stageNo exceeds 3. Earlier stages fall
            // straight through to the enemySprite check with no drop.
            if (screen.stageNo > 3) {
                screen.spawnEnemyUnit((byte) 37, 21, getX(), getY(), -1);
            }
        } else if (kind == 27) {
            // Kind 27 leaves a kind 22 on every stage, with no stageNo check. All these follow-ups
            // appear at the removed unit's own position.
            screen.spawnEnemyUnit((byte) 22, 6, getX(), getY(), -1);
        } else if (kind == 28) {
            if (screen.stageNo > 5) {
                screen.spawnEnemyUnit((byte) 39, 23, getX(), getY(), -1);
            }
        } else if (kind == 29) {
            if (screen.stageNo > 3) {
                screen.spawnEnemyUnit((byte) 38, 22, getX(), getY(), -1);
            }
        } else if (kind == 50) {
            // Kind 50 always leaves a kind 29 at its position and, like the other spawning kinds,
            // never drops an item.
            screen.spawnEnemyUnit((byte) 29, 13, getX(), getY(), -1);
        } else {
            // Values below 10 drop a chosen item, 10 to 14 drop item 4, and anything higher drops
            // nothing. Because random is below 10 in the first branch, random % 4 can reach every
            // item from 0 to 3.
            int random = MMain.randomInt(300);
            if (random < 10) {
                //Item choice widens with difficulty
                int item = 4;
                // Item choice by difficulty: below 4 gives item 0 or 4; 4 to 8 always gives 0; 9
                // to 14 gives 0 or 1; 15 to 19 gives 0 to 2; 20 and above gives 0 to 3. For
                // example, a roll of 6 at difficulty 12 gives 6 % 2 = 0.
                if (screen.difficulty < 4) {
                    // Below difficulty 4, an even roll gives item 0 and an odd roll keeps item 4.
                    // For example, at difficulty 17 a roll of 7 gives 7 % 3 = 1.
                    if (random % 2 == 0) {
                        item = 0;
                    }
                } else if (screen.difficulty < 9) {
                    item = 0;
                } else if (screen.difficulty < 15) {
                    item = random % 2;
                } else if (screen.difficulty < 20) {
                    item = random % 3;
                } else {
                    item = random % 4;
                }
                // Items drop at the unit's x only. dropItem takes no y.
                screen.dropItem(item, getX());
            } else if (random < 15) {
                // Rolls from 10 to 14 drop item 4 on every difficulty.
                screen.dropItem(4, getX());
            }
            // Mode 5 units also launch a ground effect on removal, on top of any item drop above.
            if (mode == 5) {
                // Sound 23 plays before the ground effects, whatever kind the mode 5 unit is.
                GameScene.audio.playWithStreamVolume(23, false);
                // Kind 43 adds a type 0 effect and a type 1 ground effect at GROUND_Y. Other mode
                // 5 kinds launch only a type 0 ground effect.
                if (kind == 43) {
                    screen.addEffect(getX(), GameConstants.GROUND_Y, (byte) 0);
                    screen.spawnGroundEffect(getX(), GameConstants.GROUND_Y, (byte) 1);
                } else {
                    screen.spawnGroundEffect(getX(), GameConstants.GROUND_Y, (byte) 0);
                }
            }
        }
        // If this unit is the scene's enemySprite, it is marked out of play. Mode 6 units and kind
        // 54, which read enemySprite in update, check inPlay and stop treating it as their target.
        if (screen.enemySprite == this) {
            screen.enemySprite.setInPlay(false);
        }
        // The boss offset updates last, after any drops and spawns made during this reset.
        screen.updateBossOffset();
    }

    /**
     * This places the unit, derives its two ranges from stats and its spawn index, clears per-life
     * state and picks the first behaviour.
     */
    @Override
    public void spawn(int _tx, int _ty, byte dir) {
        // Hero's spawn runs first. facingRight is then forced to false, which overrides whatever
        // the superclass set. Only kinds 21 and 77 set it again below.
        super.spawn(_tx, _ty, dir);
        facingRight = false;
        // For example, with GROUND_Y - _ty equal to 400, kind 44 gets minRange 220 and maxRange
        // 370.
        if (kind == 44) {
            // For kind 44 both ranges come from the spawn height, and maxRange is always exactly
            // 150 more than minRange.
            minRange = GameConstants.GROUND_Y - _ty - 180;
        } else {
            // % binds before * here, so the offset is (spawnIndex % 3) * 2: 0, 2 or 4. For example,
            // stats[6] of 2 and spawnIndex 5 give 200 + 4 = 204.
            minRange = (stats[6] * 100) + (spawnIndex % 3 * 2);
        }
        if (kind == 44) {
            maxRange = GameConstants.GROUND_Y - _ty - 180 + 150;
        } else {
            // For example, stats[7] of 3 and spawnIndex 5 give 300 + 2 * 15 = 330.
            maxRange = (stats[7] * 100) + (spawnIndex % 3 * 15);
        }
        // These per-life flags are cleared before the behaviour branch, which may set shielded or
        // start a phase of its own.
        fleeing = false;
        fleeTicks = 0;
        shielded = false;
        shieldTicks = 0;
        busy = false;
        state = -1;
        dazed = false;
        dazeLength = 0;
        provoked = false;
        //Initial behaviour depends on the kind
        if (kind == 21) {
            facingRight = true;
            startWalk((byte) 0);
        } else if ((mode == 7) || (kind == 43) || (kind == 54)) {
            resetIdle();
        } else if ((60 <= kind) && (kind <= 63)) {
            resetIdle();
        } else if ((kind == 44) || (kind == 65) || (kind == 66) || (kind == 69) || (kind == 70) || (kind == 71) || (kind == 72)) {
            // These kinds are given direction 0 on a random roll below 5. Otherwise they keep the
            // direction passed to super.spawn.
            if (MMain.randomInt(10) < 5) {
                setDirection((byte) 0);
            }
            if (kind == 72) {
                // Kind 72 also starts with a 30-tick shield, on top of the random direction above.
                setShielded(true, 30);
            }
        } else if (kind == 33) {
            // This shield length is long enough to cover the whole fight in practice, so kind 33
            // acts mostly through its shield timer in phase 0.
            setShielded(true, 10000);
        } else if (kind == 53) {
            // Kind 53 starts shielded for 300 ticks and gets no start call, so its first phase is
            // the one set by the superclass spawn.
            setShielded(true, 300);
        } else if (kind == 59) {
            startWalk((byte) 0);
        } else if (kind == 76) {
            startLeap();
        } else if (kind == 77) {
            // Kind 77 picks a random facing, opens with an attack and is shielded for 30 ticks.
            facingRight = (MMain.randomInt(5) % 2) == 0;
            startAttack();
            setShielded(true, 30);
        } else if (!isBoss) {
            startWalk((byte) 1);
        }
        // animFrame is static, so each spawn overwrites the value shared by every unit. The result
        // is 20, 25, 30, 35 or 40 when the sum is non-negative. For example, frameCounter 12 and
        // spawnIndex 6 give 18 % 5 = 3, which yields 35.
        animFrame = 20 + (((screen.frameCounter + spawnIndex) % 5) * 5);
        // hp is restored after the behaviour calls, so no start call can leave a fresh unit below
        // full health.
        hp = maxHp;
    }

    /**
     * Draws a bar 10 pixels above the top of the body, 3 pixels tall and centred on x: 50 wide for
     * bosses, 30 for others. A full-width background rectangle is drawn first, then the filled
     * part, whose width scaleValue derives from hp and maxHp.
     */
    public void drawHealthBar(Canvas g) {
        int maxHeight = isBoss ? 50 : 30;
        int curHeight = MMain.scaleValue(maxHeight, hp, maxHp);
        if (maxHeight > 0) {
            DrawUtils.fillRect(g, getX() - (maxHeight / 2), getY() - body.height - 10, maxHeight, 3, -16777216);
            DrawUtils.fillRectOpaque(g, getX() - (maxHeight / 2), getY() - body.height - 10, curHeight, 3, -65536);
        }
    }

    boolean lastFrame;  //True on the second-to-last frame of the current phase

    /**
     * While deathTicks is positive only the death effects run. Otherwise the current phase decides
     * the action, usually on its last frame or on the hitFrame frame.
     */
    @Override
    public void update() {
        // A positive deathTicks replaces all other behaviour. The counter rises by one each tick,
        // an effect burst fires whenever it reaches a multiple of 5, and reset runs once it passes
        // 50. Removal, drops and spawns therefore come only after the burst sequence.
        if (deathTicks > 0) {
            //Death sequence: effects every 5 ticks, removed after 50
            deathTicks += 1;
            if (deathTicks > 50) {
                reset();
            } else if (deathTicks % 5 == 0) {
                spawnEffects(3);
                // skip picks one of several positions spread across the body. For example, height
                // 100 and skip 2 put the effect at x - 33 + 40 = x + 7. Its y moves with
                // GameView.stateFrames % 5, in steps of height / 5.
                int skip = MMain.randomInt(5);
                // When the scene has no arena effect, the item still drops and only the visual
                // burst is skipped.
                if (screen.arenaEffect != null) {
                    screen.arenaEffect.launch(getX() - (height / 3) + (skip * (height / 5)), getY() + (height / 5) - ((GameView.stateFrames % 5) * (height / 5)));
                }
                // Each burst also drops item 4, spread along x. For example, height 100 and skip 2
                // give x - 25 + 24 = x - 1.
                screen.dropItem(4, getX() - (height / 4) + (skip * (height / 8)));
            }
        } else {
            // Hero's own per-tick update runs first. lastFrame and every phase branch below are
            // then computed from the frameTick and phase it leaves.
            super.update();
            // For example, a phase with 8 frames in frameTable sets lastFrame only when frameTick
            // is 6.
            lastFrame = frameTable[phase].length - 2 == frameTick;
            // goingFor is the scene's enemySprite, read once per tick. Mode 6 units and kind 54
            // use it as the unit they attack toward and heal.
            BattleUnit goingFor = screen.enemySprite;
            if (phase == 0) {
                // Kind 57 checks this window on every phase 0 tick, not just the last frame. Each
                // tick in the window starts a special attack and spawns a kind 45 at enemyBaseX
                // and the top of the area. For example, age 1355 gives 1355 % 700 = 655 and fires.
                if ((kind == 57) && (650 < (age % 700)) && ((age % 700) < 660)) {
                    startSpecialAttack();
                    screen.spawnEnemyUnit((byte) 45, 29, screen.enemyBaseX, GameView.areaTop, -1);
                } else {
                    if (lastFrame) {
                        // stretchRange widens only the far edge of the search, by a third of the
                        // area width, and only for kind 43.
                        int stretchRange = 0;
                        if (kind == 43) {
                            stretchRange = GameView.areaWidth / 3;
                        }
                        if (kind == 72) {
                            // Kind 72 measures distance to allies through findAllyDistance, with
                            // provoked changing the search. Every other kind scans for targets.
                            targetDistance = screen.findAllyDistance(provoked, getX(), minRange, maxRange + stretchRange);
                        } else {
                            targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange + stretchRange);
                        }
                        // A scan result above minRange only acts when screenMode is 2.
                        if (targetDistance > minRange) {
                            if (screen.screenMode == 2) {
                                // In screenMode 2 with a target beyond minRange, the unit acts by
                                // mode: 2 idles again, 5 walks in direction 1 (kind 45 attacks
                                // instead), and 6 acts around goingFor. Units in other modes act
                                // by kind.
                                if (mode == 2) {
                                    resetIdle();
                                } else if (mode == 5) {
                                    if (kind == 45) {
                                        startAttack();
                                    } else {
                                        startWalk((byte) 1);
                                    }
                                } else if (mode == 6) {
                                    // With no goingFor the unit idles. If goingFor is out of play
                                    // or kind 58, nothing happens. Within maxRange it attacks only
                                    // when goingFor is hurt or fleeing. Farther away it walks in
                                    // direction 0 when goingFor has the larger x and in direction
                                    // 1 otherwise.
                                    if (goingFor != null) {
                                        if (goingFor.inPlay && (goingFor.kind != 58)) {
                                            if (Math.abs(getX() - goingFor.getX()) < maxRange) {
                                                if (goingFor.hp < goingFor.maxHp) {
                                                    startAttack();
                                                } else if (goingFor.fleeing) {
                                                    startAttack();
                                                }
                                            } else if ((goingFor.getX() - getX()) > 0) {
                                                startWalk((byte) 0);
                                            } else {
                                                startWalk((byte) 1);
                                            }
                                        }
                                    } else {
                                        resetIdle();
                                    }
                                } else if (kind == 59) {
                                    startWalk((byte) 1);
                                } else if (kind == 72) {
                                    // Kind 72 walks in direction 0 until it is 100 past baseX,
                                    // then turns to direction 1 and attacks.
                                    if (getX() < screen.baseX + 100) {
                                        startWalk((byte) 0);
                                    } else {
                                        setDirection((byte) 1);
                                        startAttack();
                                    }
                                } else if (kind == 73) {
                                    // Kind 73 mixes special and normal attacks by a random roll.
                                    // Rolls below 2 give the special.
                                    if (MMain.randomInt(10) < 2) {
                                        startSpecialAttack();
                                    } else {
                                        startAttack();
                                    }
                                } else if (kind == 64) {
                                    // Kind 64 uses its special late in each 300-tick cycle. For
                                    // example, age 560 gives 260 and a special attack, while age
                                    // 500 gives 200 and a normal one.
                                    if ((250 < (age % 300)) && ((age % 300) < 300)) {
                                        startSpecialAttack();
                                    } else {
                                        startAttack();
                                    }
                                } else {
                                    // Kinds 66 and 71 turn to direction 1 before attacking. The
                                    // other kinds that reach here attack in their current
                                    // direction.
                                    if ((kind == 66) || (kind == 71)) {
                                        setDirection((byte) 1);
                                    }
                                    startAttack();
                                }
                            }
                        } else if (isBoss) {
                            if (kind == 31) {
                                startWalk((byte) 1);
                            } else if ((kind == 30) || (kind == 32) || (kind == 35)) {
                                // Kinds 30, 32 and 35 rescan with the far edge pushed out by 400.
                                // They walk only if that wider scan finds something beyond
                                // minRange.
                                targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange + 400);
                                if (targetDistance > minRange) {
                                    startWalk((byte) 1);
                                }
                            } else if (kind == 56) {
                                targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange + 400);
                                if (targetDistance > minRange) {
                                    startWalk((byte) 1);
                                }
                            } else if (kind == 57) {
                                targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange + 200);
                                if (targetDistance > minRange) {
                                    startWalk((byte) 1);
                                }
                            } else if (kind == 33) {
                                // Kind 33 calls respawn on missile 0 whenever playSeconds is a
                                // multiple of 30, without checking whether the missile is active.
                                // Every last frame within that second qualifies.
                                if ((screen.playSeconds % 30) == 0) {
                                    missiles[0].respawn(getX(), getY(), false);
                                }
                            } else if (kind == 34) {
                                // Kind 34 stays put until playSeconds passes 120, then walks in
                                // direction 1 on each later last frame.
                                if (screen.playSeconds > 120) {
                                    startWalk((byte) 1);
                                }
                            } else if (kind == 67) {
                                // This fires only after age 1000, in ages 751 to 769 of each
                                // 800-tick cycle, and only when the unit is further than maxRange
                                // past baseX.
                                if ((age > 1000) && (750 < (age % 800)) && ((age % 800) < 770) && (getX() > screen.baseX + maxRange)) {
                                    GameScene.audio.playWithStreamVolume(24, false);
                                    startWalk((byte) 1);
                                }
                            } else if (kind == 68) {
                                // Both age checks run on the same tick. When both hold, startSpecialAttack
                                // is called after startWalk.
                                if ((age > 2000) && (1750 < (age % 1800)) && ((age % 1800) < 1770) && (getX() > screen.baseX + maxRange)) {
                                    startWalk((byte) 1);
                                }
                                if ((age % 300) < 8) {
                                    startSpecialAttack();
                                }
                            } else if (kind == 73) {
                                // Kind 73 works like kind 67 but only after age 3000, in ages 651
                                // to 669 of each 700-tick cycle, with sound 38. The close-contact
                                // check below still runs on every last frame.
                                if ((age > 3000) && (650 < (age % 700)) && ((age % 700) < 670) && (getX() > screen.baseX + maxRange)) {
                                    GameScene.audio.playWithStreamVolume(38, false);
                                    startWalk((byte) 1);
                                }
                                // A search width of 0 to 200 makes any positive result a close
                                // contact, which is split evenly between a special attack and an attack.
                                targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, 0, 200);
                                if (targetDistance > 0) {
                                    if (MMain.randomInt(10) < 5) {
                                        startSpecialAttack();
                                    } else {
                                        startAttack();
                                    }
                                }
                            } else if (kind == 75) {
                                // Kind 75 walks in direction 1 on every last frame with no target
                                // beyond minRange.
                                startWalk((byte) 1);
                            }
                        } else if (kind == 45) {
                            // Kind 45 with no target only moves on a random roll below 2.
                            // Otherwise it stays idle.
                            if (MMain.randomInt(10) < 2) {
                                startWalk((byte) 1);
                            }
                        } else if ((kind == 65) || (kind == 66) || (kind == 69) || (kind == 70) || (kind == 71)) {
                            // These kinds wander on a roll below 2. They head in direction 1 when
                            // past enemyRowX, and otherwise keep walking the way they face.
                            if (MMain.randomInt(10) < 2) {
                                if (getX() > screen.enemyRowX) {
                                    startWalk((byte) 1);
                                } else {
                                    startWalk(facingRight
                                            ? (byte) 1 : (byte) 0);
                                }
                            }
                        } else if (kind == 72) {
                            // A provoked kind 72 walks in direction 0 while at or before baseX and
                            // in direction 1 after it. An unprovoked one scans for allies up to
                            // 400 away and retreats in direction 1 only when one is found and it
                            // is more than 200 past baseX.
                            if (provoked) {
                                if (getX() <= screen.baseX) {
                                    startWalk((byte) 0);
                                } else {
                                    startWalk((byte) 1);
                                }
                            } else {
                                targetDistance = screen.findAllyDistance(provoked, getX(), minRange, 400);
                                if (targetDistance >= minRange) {
                                    if (getX() > screen.baseX + 200) {
                                        startWalk((byte) 1);
                                    }
                                } else if (MMain.randomInt(10) < 2) {
                                    if (getX() < screen.baseX + 200) {
                                        startWalk((byte) 0);
                                    } else {
                                        startWalk(facingRight
                                                ? (byte) 1 : (byte) 0);
                                    }
                                }
                            }
                        } else if (kind == 54) {
                            // Kind 54 attacks a hurt goingFor within maxRange. When goingFor is
                            // far and at a smaller x it walks in direction 1, and when far at a
                            // larger x it does nothing.
                            if ((goingFor != null) && (goingFor.inPlay)) {
                                if (Math.abs(getX() - goingFor.getX()) < maxRange) {
                                    if (goingFor.hp < goingFor.maxHp) {
                                        startAttack();
                                    }
                                } else if ((getX() - goingFor.getX()) > 0) {
                                    startWalk((byte) 1);
                                }
                            } else {
                                resetIdle();
                            }
                        } else if (kind == 59) {
                            resetIdle();
                        } else if ((kind != 42) && (kind != 43) && (kind != 46) && (kind != 47)) {
                            // Kinds 23, 26 and 27 hide their body on contact while moving, and a
                            // hidden body stays idle here instead of walking on.
                            if (!body.hidden) {
                                startWalk((byte) 1);
                            }
                        }
                        // frameTick is zeroed after every last-frame decision, even when a start
                        // call ran. With no call, the phase 0 animation simply loops.
                        frameTick = 0;
                    }
                    if (kind == 33) {
                        // This runs on every phase 0 tick, not only the last frame, and fires at
                        // most once per 200 state frames while missile 0 is free.
                        if (shielded && ((GameView.stateFrames % 200) == 0) && !missiles[0].active) {
                            missiles[0].respawn(getX(), getY(), false);
                        }
                    }
                }
            } else if (phase == 1) {
                // In phase 1 direction 0, only the cases below act. A unit that matches none of
                // them keeps walking until the shared last-frame block further down.
                if (direction == 0) {
                    if (mode == 0) {
                        // Mode 0 patrols between enemyBaseX + 30 and enemyBaseX + 270 and adds powerPerTrip to
                        // the enemy's power (enemyPower) each time it reaches the lower end.
                        if (getX() >= (screen.enemyBaseX + 30 + 240)) {
                            setDirection((byte) 1);
                        }
                    } else if ((kind == 31) || (kind == 34) || (kind == 27) || (kind == 39) || (kind == 26)) {
                        // These kinds turn back and idle once they pass twice the view width minus
                        // 100, or when walkLoops runs out first.
                        if (getX() > (MMain.viewWidth * 2) - 100) {
                            resetIdle();
                            setDirection((byte) 1);
                        } else if (lastFrame) {
                            walkLoops -= 1;
                            if (walkLoops <= 0) {
                                resetIdle();
                                setDirection((byte) 1);
                            }
                        }
                    } else if (kind == 44) {
                        // Kind 44 scans with both bounds at -maxRange and attacks when the result
                        // reaches minRange.
                        targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, -maxRange, -maxRange);
                        if (targetDistance >= minRange) {
                            startAttack();
                        }
                    } else if ((kind == 65) || (kind == 66) || (kind == 70) || (kind == 71)) {
                        // These kinds scan the same way as kind 44, but turn to direction 1 before
                        // attacking.
                        targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, -maxRange, -maxRange);
                        if (targetDistance >= minRange) {
                            setDirection((byte) 1);
                            startAttack();
                        }
                    }
                } else if (direction == 1) {
                    if (mode == 0) {
                        // For example, with enemyBaseX 100 the patrol turns at x 130 or less,
                        // adding power there, and turns back at x 370 or more.
                        if (getX() <= (screen.enemyBaseX + 30)) {
                            screen.enemyPower += screen.powerPerTrip;
                            setDirection((byte) 0);
                        }
                    } else if ((mode == 7) || (kind == 45)) {
                        // Mode 7 units and kind 45 walking in direction 1: kind 70 attacks on a
                        // target in range. Kind 67 can also attack, and every unit in this group
                        // except kind 70 returns to idle once walkLoops is used up.
                        if (kind == 70) {
                            targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange);
                            if (targetDistance >= minRange) {
                                startAttack();
                            }
                        } else {
                            if (kind == 67) {
                                targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange);
                                if (targetDistance >= minRange) {
                                    startAttack();
                                }
                            }
                            if (walkLoops <= 0) {
                                resetIdle();
                            }
                        }
                    } else if (kind == 72) {
                        targetDistance = screen.findAllyDistance(provoked, getX(), minRange, maxRange);
                        if (targetDistance >= minRange) {
                            startAttack();
                        }
                    } else if (kind == 76) {
                        // Kind 76 removes itself through reset as soon as its narrow strike lands.
                        // The kill count still rises and an item may drop.
                        if (screen.strike(this, null, 20, 100, (byte) 3, attackPower)) {
                            reset();
                        }
                    } else {
                        if (kind == 59) {
                            // Kind 59 scans with a zero range. All other kinds here use their own
                            // minRange and maxRange.
                            targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, 0, 0);
                        } else {
                            targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange);
                        }
                        if (targetDistance >= minRange) {
                            if (screen.screenMode == 2) {
                                if (mode == 2) {
                                    resetIdle();
                                } else if (mode == 6) {
                                    if (goingFor != null) {
                                        if (goingFor.inPlay && (goingFor.kind != 58)) {
                                            // Same support logic as the phase 0 mode 6 case,
                                            // except a fleeing but unhurt goingFor does not
                                            // trigger an attack here.
                                            if (Math.abs(goingFor.getX() - getX()) < maxRange) {
                                                if (goingFor.hp < goingFor.maxHp) {
                                                    startAttack();
                                                }
                                            } else if ((goingFor.getX() - getX()) > 0) {
                                                startWalk((byte) 0);
                                            } else {
                                                startWalk((byte) 1);
                                            }
                                        }
                                    } else {
                                        resetIdle();
                                    }
                                } else if ((kind != 32) && (kind != 58)) {
                                    startAttack();
                                }
                            }
                        } else if (getX() + screen.scrollOffset < (GameView.areaLeft - 100)) {
                            reset();
                        }
                        if ((kind == 23) || (kind == 26) || (kind == 27)) {
                            // Kinds 23, 26 and 27 strike with zero damage. On contact they go idle
                            // and hide their body, which stops the phase 0 walk-on check from
                            // moving them.
                            if (screen.strike(this, null, 0, 50,
                                    (byte) 5, 0)) {
                                resetIdle();
                                body.setHidden(true);
                            }
                        }
                    }
                }
                // walkLoops drops by one on every last frame of phase 1, so it counts animation
                // loops. For kinds 31, 34, 27, 39 and 26 in direction 0, the check above also
                // decrements it on the same frame.
                if (lastFrame) {
                    frameTick = 0;
                    walkLoops -= 1;
                    // On every walk loop, kind 32 strikes a 200-wide area for 10 damage, then
                    // attacks if a target is beyond minRange and idles otherwise.
                    if (kind == 32) {
                        screen.strike(this, null, 200, 50, (byte) 3, 10);
                        targetDistance = screen.findTargetDistance(getX(), (byte) 1, kind, minRange, maxRange);
                        if (targetDistance > minRange) {
                            startAttack();
                        } else {
                            resetIdle();
                        }
                    } else if (kind == 44) {
                        // walkLoops must go below zero, not just reach it. Kind 44 then walks
                        // again the way it faces instead of stopping.
                        if (walkLoops < 0) {
                            startWalk(facingRight ? (byte) 1 : (byte) 0);
                        }
                    } else if (kind == 58) {
                        // When its loops run out, kind 58 spawns a kind 59 just below GROUND_Y at
                        // its x, then removes itself through reset.
                        if (walkLoops < 0) {
                            screen.spawnEnemyUnit((byte) 59, -1, getX(),
                                    GameConstants.GROUND_Y + GameView.identity(20), -1);
                            reset();
                        }
                    } else if (kind == 59) {
                        // Kind 59 in direction 1 restarts its walk animation on every loop and
                        // never stops here. In direction 0 it idles once walkLoops goes below
                        // zero.
                        if (direction == 0) {
                            if (walkLoops < 0) {
                                resetIdle();
                            }
                        } else {
                            frameTick = 0;
                        }
                    } else if ((kind == 65) || (kind == 66) || (kind == 67)
                            || (kind == 69) || (kind == 70) || (kind == 71) || (kind == 72)) {
                        if (walkLoops < 0) {
                            resetIdle();
                        }
                    }
                }
            } else if (phase == 2) {
                if (lastFrame) {
                    // Mode 5 units strike once at the end of their attack and then remove
                    // themselves through reset. Kind 41 uses strike type 1, and kind 59 uses a
                    // width of 50 instead of 100.
                    if (mode == 5) {
                        if (kind == 41) {
                            screen.strike(this, null, 100, 100,
                                    (byte) 1, attackPower);
                        } else if (kind == 59) {
                            screen.strike(this, null, 50, 100, (byte) 3, attackPower);
                        } else {
                            screen.strike(this, null, 100, 100, (byte) 3, attackPower);
                        }
                        reset();
                    } else if (mode == 7) {
                        // Mode 7 charges end by walking in direction 1 again, except kind 67,
                        // which idles.
                        if (kind == 67) {
                            resetIdle();
                        } else {
                            startWalk((byte) 1);
                        }
                    } else if (kind == 77) {
                        // A provoked kind 77 always idles after an attack. An unprovoked one idles
                        // only on a roll below 2, and otherwise its attack phase keeps running.
                        if (provoked) {
                            resetIdle();
                        } else if (MMain.randomInt(5) < 2) {
                            resetIdle();
                        }
                    } else {
                        resetIdle();
                    }
                } else if (mode == 3) {
                    // hitFrame, from stats[11], is the attack frame on which shots or hits are
                    // released.
                    if (frameTick == hitFrame) {
                        if (kind == 35) {
                            // Kind 35 only releases its missiles when the close hit misses, but
                            // the vibration happens either way.
                            if (!screen.strike(this, null, 20, 50, (byte) 1, strikeDamage)) {
                                // Every free missile slot up to missileCount is launched from the
                                // unit's position in the current facing.
                                for (int i = 0; i < missileCount; i += 1) {
                                    if (!missiles[i].active) {
                                        missiles[i].respawn(getX(), getY(), facingRight);
                                    }
                                }
                            }
                            // The shake comes after the missile check and does not depend on
                            // whether the strike hit.
                            screen.startShake((byte) 3);
                        } else if (kind == 68) {
                            //Projectile slot depends on remaining HP
                            int fire = 0;
                            if (hp < (maxHp / 4)) {
                                fire = 2;
                            } else if (hp < (maxHp / 2)) {
                                fire = 0;
                            } else if (hp < (maxHp * 7 / 10)) {
                                fire = 1;
                            }
                            if (!missiles[fire].active) {
                                missiles[fire].respawn(getX(), getY(), facingRight);
                            }
                        } else if (kind == 73) {
                            // Missile 2 launches at a random horizontal offset. For example, a
                            // roll of 3 puts it at x + 10 with yOffset 36.
                            if (!missiles[2].active) {
                                int fire = MMain.randomInt(5);
                                missiles[2].respawn(getX() - 50 + (fire * 20), getY(), facingRight);
                                missiles[2].yOffset = 30 + (fire * 2);
                            }
                        } else if (kind == 75) {
                            if (!missiles[0].active) {
                                // Kind 75 places missile 0 at y 0, targetDistance behind its own
                                // x, using the distance from the last scan.
                                missiles[0].respawn(getX() - targetDistance, 0, facingRight);
                            }
                        } else {
                            for (int i = 0; i < missileCount; i += 1) {
                                if (!missiles[i].active) {
                                    if (missiles[i].type == 13) {
                                        // Type 13 missiles line up behind the unit, each slot
                                        // identity(30) farther back, with a random vertical
                                        // jitter.
                                        missiles[i].respawn(getX() - (GameView.identity(30) * i),
                                                getY() + (MMain.randomInt(5) * GameView.identity(5)), facingRight);
                                    } else if ((missiles[i].type == 3) || (missiles[i].type == 14)) {
                                        // Types 3 and 14 spread along x, with slot 1 at x +
                                        // identity(100) - identity(160), and start above the top
                                        // at y 0 down to a random multiple of -120.
                                        missiles[i].respawn(getX() + GameView.identity(100) - (GameView.identity(160) * i), -MMain.randomInt(5) * 120, facingRight);
                                    } else if (missiles[i].type == 1) {
                                        // The speed comes from the latest targetDistance scan and is
                                        // set before the launch.
                                        missiles[i].setSpeed(targetDistance + GameView.identity(30));
                                        missiles[i].respawn(getX(), getY(), facingRight);
                                    } else {
                                        missiles[i].respawn(getX(), getY(), facingRight);
                                    }
                                }
                            }
                        }
                    }
                    // Every fifth frame of a kind 73 attack fires at most one extra shot, in the
                    // first free slot of 0 and 1. The break stops after a single launch.
                    if ((kind == 73) && ((frameTick % 5) == 0)) {
                        for (int i = 0; i < 2; i += 1) {
                            if (!missiles[i].active) {
                                int fire = MMain.randomInt(5);
                                missiles[i].respawn(getX() - 50 + (fire * 20), getY(),
                                        facingRight);
                                missiles[i].yOffset = 30 + (fire * 4);
                                break;
                            }
                        }
                    }
                } else if (mode == 6) {
                    // The test is strictly greater, so the heal and the unblocking repeat on every
                    // tick after hitFrame until the phase ends, not just once.
                    if (frameTick > hitFrame) {
                        // The strike reaches as far as maxRange, then goingFor is healed by
                        // attackPower and any fleeing state on it is cleared. The heal effect
                        // launches only when effects[2] is idle.
                        screen.strike(this, null, maxRange, 100, (byte) 1, strikeDamage);
                        if ((goingFor != null) && goingFor.inPlay) {
                            goingFor.heal(attackPower);
                            if (goingFor.fleeing) {
                                goingFor.setFleeing(false);
                            }
                            if (!effects[2].active) {
                                effects[2].launch(goingFor.getX(), goingFor.getY() - goingFor.height - 50);
                            }
                        }
                    }
                } else if (mode == 1) {
                    if (frameTick == hitFrame) {
                        if ((kind != 30) && (kind != 32) && (kind != 33) && (kind != 35)
                                && (kind != 56) && (kind != 57)) {
                            // Kind 55 always strikes out to minRange and shakes the screen, then
                            // rolls once. The same roll decides both the scare and the missile
                            // volley.
                            if (kind == 55) {
                                screen.strike(this, null, minRange, 50, (byte) 1, strikeDamage);
                                screen.startShake((byte) 0);
                                // A roll below 2 scares activeUnit when its kind is below 17. A
                                // roll above 16 fires every free missile.
                                int fire = MMain.randomInt(20);
                                final Fighter goingFor2 = screen.activeUnit;
                                if ((goingFor2 != null) && (goingFor2.kind < 17)) {
                                    if (fire < 2) {
                                        goingFor2.setScared(true);
                                    }
                                }
                                if (fire > 16) {
                                    for (int i = 0; i < missileCount; i += 1) {
                                        if (!missiles[i].active) {
                                            missiles[i].respawn(getX(), getY(), facingRight);
                                        }
                                    }
                                    screen.startShake((byte) 3);
                                }
                                if (hitSound != -1) {
                                    GameScene.audio.playSound(hitSound, MMain.volumeAtX(getX()));
                                }
                            } else if (kind == 77) {
                                // Kind 77 plays hitSound on every attack. On a roll below 1 it
                                // also spawns a kind 76 at GROUND_Y, 50 pixels ahead in its
                                // facing, with an effect and a shake.
                                GameScene.audio.playSound(hitSound, MMain.volumeAtX(getX()));
                                if (MMain.randomInt(15) < 1) {
                                    int btx = getX() + (facingRight ? 50 : -50);
                                    screen.spawnEnemyUnit((byte) 76, 60, btx, GameConstants.GROUND_Y, -1);
                                    screen.addEffect(btx, GameConstants.GROUND_Y, (byte) 0);
                                    screen.startShake((byte) 1);
                                }
                            } else if (screen.strike(this, null, 0, 50, (byte) 1, strikeDamage)) {
                                if (hitSound != -1) {
                                    GameScene.audio.playSound(hitSound, MMain.volumeAtX(getX()));
                                }
                            }
                        } else {
                            // Kinds 30, 32, 33, 35, 56 and 57 always strike a 50-wide area with
                            // type 3 and a shake, whatever the result.
                            screen.strike(this, null, 50, 50, (byte) 3, strikeDamage);
                            screen.startShake((byte) 3);
                            if (kind == 56) {
                                // Kind 56 adds a missile volley only in ages 901 to 949 of each
                                // 1000-tick cycle. Each free slot starts identity(80) further
                                // along x, at a random height above the top.
                                if ((900 < (age % 1000)) && ((age % 1000) < 950)) {
                                    GameScene.audio.playWithStreamVolume(25, false);
                                    for (int i = 0; i < missileCount; i += 1) {
                                        if (!missiles[i].active) {
                                            missiles[i].respawn(getX() - GameView.identity(100)
                                                    + GameView.identity(80) * i,
                                                    -MMain.randomInt(5) * 40, facingRight);
                                        }
                                    }
                                }
                            } else if (kind == 58) {
                                screen.spawnEnemyUnit((byte) 45, 29, screen.enemyBaseX, GameView.areaTop, -1);
                            }
                            if (hitSound != -1) {
                                GameScene.audio.playSound(hitSound, MMain.volumeAtX(getX()));
                            }
                        }
                    }
                } else if (mode == 7) {
                    if (frameTick == hitFrame) {
                        if (kind == 67) {
                            // Kind 67 hits with its normal damage and sound 24.
                            screen.strike(this, null, 50, 50, (byte) 1, strikeDamage);
                            GameScene.audio.playWithStreamVolume(24, false);
                        } else {
                            // This hit deals five times the normal strikeDamage value.
                            screen.strike(this, null, 50, 50, (byte) 1, strikeDamage * 5);
                            GameScene.audio.playWithStreamVolume(16, false);
                        }
                    }
                } else if (kind == 45) {
                    if (screen.strike(this, null, 100, 100, (byte) 1, strikeDamage)) {
                        GameScene.audio.playWithStreamVolume(23, false);
                        reset();
                    }
                }
            } else if (phase == 3) {
                if (lastFrame) {
                    // The last frame of phase 3 always returns to idle before any kind-specific
                    // work. That work runs only on earlier frames.
                    resetIdle();
                } else if (kind == 73) {
                    if (frameTick == hitFrame) {
                        // Kind 73 calls in a kind 72 on the ground 300 to 900 behind it in steps
                        // of 150. It also effects and hits units within 300 of lastHitEnemyX.
                        int btx = getX() - 300 - (MMain.randomInt(5) * 150);
                        screen.spawnEnemyUnit((byte) 72, 56, btx, GameConstants.GROUND_Y, -1);
                        screen.addEffect(btx, GameConstants.GROUND_Y, (byte) 3);
                        screen.addEffect(screen.lastHitEnemyX, getY(), (byte) 4);
                        screen.hitUnitsInRange(screen.lastHitEnemyX, 300, (byte) 1);
                        GameScene.audio.playWithStreamVolume(38, false);
                    }
                } else if (frameTick == hitFrame) {
                    if (kind == 57) {
                        // space is a tenth of the distance from baseX. For example, 600 gives
                        // space 60. A roll of 3 then fires two shots, because 3 % 2 + 1 = 2, with
                        // speeds 240 + 180 = 420 and 240 + 240 = 480.
                        int space = ((getX() - screen.baseX) / 10);
                        int fire = MMain.randomInt(5);
                        for (int i = 0; i < fire % 2 + 1; i += 1) {
                            if (!missiles[i].active) {
                                missiles[i].setSpeed(space * 4 + (fire + i) * space);
                                missiles[i].respawn(getX() - GameView.identity(100),
                                        getY() - GameView.identity(50), facingRight);
                                GameScene.audio.playWithStreamVolume(24, false);
                            }
                        }
                    } else if (kind == 64) {
                        // Kind 64 strikes out to maxRange and launches effects[2] above activeUnit
                        // when it is in play.
                        screen.strike(this, null, maxRange, 50, (byte) 3, attackPower);
                        final Fighter goingFor3 = screen.activeUnit;
                        if ((goingFor3 != null) && goingFor3.inPlay) {
                            effects[2].launch(goingFor3.getX(), goingFor3.getY() - goingFor3.height - 50);
                        }
                    } else if (kind == 68) {
                        // Kind 68 spawns a kind 71 at its own height, 500 or more past baseX in
                        // steps of 100, and passes 15 as the last argument where other spawns pass
                        // -1.
                        int btx = screen.baseX + 500 + (MMain.randomInt(10) * 100);
                        screen.spawnEnemyUnit((byte) 71, 6, btx, getY(), 15);
                        screen.addEffect(btx, getY(), (byte) 3);
                    }
                }
            } else if (phase == 4) {
                // Phase 4 waits for its last frame, then walks in direction 1.
                if (lastFrame) {
                    startWalk((byte) 1);
                }
            }
        }
    }
}
