/*
 * A shared state machine for every battlefield unit, player and enemy alike. setState turns the
 * stat bytes into maxHp, attackPower, defence and walkSpeed, while phase and frameTick drive both
 * animation and movement. update is the per-tick entry point: it advances frameTick, counts down
 * the timed statuses, runs updateStates for movement unless the unit is dazed, and maps the
 * frameTable row for the current phase onto body's frame. The status setters change state, busy
 * and walkSpeed and pick a walk direction, treating kind below 21 as the player side. loadModels
 * must run before takeHit, heal or startAttack, since all three index effects.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;

public class Hero {
    static final int spriteCount = 3;
    /**
     * -1 means none and 0-2 are the setState bonuses. 3 is fleeing, 5 poisoned and 6 dazed. States
     * 1 and 6 also block fleeing and daze, and state 1 blocks poison.
     */
    byte state;
    byte nextState;
    /**
     * Per-frame y offsets for phase 4, indexed by frameTick and chosen in startLeap.
     */
    int[] leapArc;
    protected int walkSpeed;
    protected int minRange;
    protected int maxRange;
    protected int sliceTimer;
    protected int hitFrame;
    protected int targetDistance;
    protected int guardLevel;
    protected int hitSound;
    protected int bonusAmount;
    protected int spawnDelay;
    protected int coolDown;
    protected int bodyFrameCount;
    int spawnIndex;
    int invincibleTicks;
    int fleeTicks;
    int shieldTicks;
    int damageTimer;
    int poisonTicks;
    int dazeLength;
    boolean invincible;
    boolean busy;
    boolean fleeing;
    boolean shielded;
    boolean showDamage;
    boolean helpShown;
    boolean poisoned;
    boolean showHpBar;
    int markCount;
    GameView game;
    GameScene screen;
    Animation body;
    Monster[] missiles;
    ScorePopup[] pickups;
    FloatingSprite[] effects;
    SpriteFrame[] models;
    Bitmap[] frameBitmaps;
    BounceSprite[] particles;
    Bitmap shadowBitmap;
    protected static byte typeCode;
    /**
     * Holds only the last value passed to setPosX. getX reads the body, so after moveBy the two
     * differ.
     */
    protected int posX;
    protected int posY;
    protected int spawnCount;
    protected int pushCount;
    protected int hitCount;
    protected int retreatX;
    protected boolean hasMissiles;
    protected boolean inPlay;
    protected boolean hurt;
    /**
     * Index 0 feeds maxHp, 3 attackPower, 4 walkSpeed and 5 defence. Index 14 names the optional
     * third effect, where a negative value means none.
     */
    protected byte[] stats;
    protected byte kind;
    /**
     * 0 is right, and setDirection makes it facingRight. 1 is left.
     */
    protected byte direction;
    /**
     * 0 idle, 1 walk, 2 attack, 3 special, 4 leap, 5 double-speed move, 7 frame held at 0, 8 timed
     * wait. It also selects the row of frameTable.
     */
    protected byte phase;
    protected int height;
    protected int width;
    protected int partCount;
    protected int mode;
    protected int bodyWidth;
    protected int age;
    protected int frameTick;
    protected int maxHp;
    protected int attackPower;
    protected int defence;
    protected int hurtTicks;
    protected int holdTicks;
    protected int startX, startY;
    protected int missileCount;
    protected int hp;
    protected int strikeDamage;
    protected int damage;
    protected int deathTicks;
    protected int walkLoops;
    protected int pauseFrames;
    protected int comboCount;
    protected boolean facingLeft;
    protected boolean facingRight;
    boolean dazed;
    boolean provoked;
    protected boolean isBoss;
    /**
     * One row of frame numbers per phase. update reads frameTable[phase][frameTick].
     */
    protected byte[][] frameTable;

    /**
     * Takes the unit out of play, clears the hurt, damage-display, fleeing and poison state, and
     * drops up to three pickups. The shield, daze and invincibility flags are not changed here.
     */
    public void reset() {
        this.hurt = false;
        this.deathTicks = 0;
        this.frameTick = 0;
        setInPlay(false);
        spawnEffects(3);
        this.busy = false;
        this.state = -1;
        this.nextState = -1;
        this.showDamage = false;
        this.damageTimer = 0;
        this.fleeing = false;
        this.fleeTicks = 0;
        this.poisoned = false;
        this.poisonTicks = 0;
    }

    /**
     * Recomputes everything from the stats each time, so calling it again discards earlier
     * bonuses, and it ends by refilling hp. Example: stats[0]=2 and stats[3]=4 give maxHp 160 and
     * attackPower 25. State 0 doubles the attack part to 45 and adds 2 to walkSpeed.
     */
    public void setState(byte state) {
        this.state = state;
        this.maxHp = (this.stats[0] * 30) + 100;
        this.attackPower = (this.stats[3] * 5) + 5;
        this.defence = this.stats[5];
        this.walkSpeed = this.stats[4];
        // Any state outside 0..2 keeps the base values and leaves busy unchanged.
        if (this.state >= 0 && this.state <= 2) {
            this.busy = true;
            switch (this.state) {
                case 0:
                    this.attackPower = ((this.stats[3] * 5) * 2) + 5;
                    this.walkSpeed = this.stats[4] + 2;
                    break;
                case 1:
                    this.maxHp = (this.stats[0] * 30) + 100;
                    this.maxHp += MMain.scaleValue(this.maxHp, 30, 100);
                    this.defence = this.stats[5] + 4;
                    break;
                case 2:
                    // 400 ticks, which update counts down before clearing invincible and busy.
                    this.invincibleTicks = 400;
                    this.invincible = true;
                    break;
            }
        }
        // A speed of 1 becomes 2. A speed of 0 stays 0, which makes setFleeing refuse to start.
        if (this.walkSpeed == 1) {
            this.walkSpeed++;
        }
        // Player-side kinds get a bonus from MMain.unitLevels. City types 2 and 4 scale both hp
        // and attack, and the others add twice the entry to maxHp, so an entry of 5 adds 10 hp.
        if (this.kind < 21) {
            if (this.screen.cityType == 2 || this.screen.cityType == 4) {
                this.maxHp += MMain.scaleValue(this.maxHp, MMain.unitLevels[this.kind], 100);
                this.attackPower += MMain.scaleValue(this.attackPower, MMain.unitLevels[this.kind], 100);
            } else {
                this.maxHp += MMain.unitLevels[this.kind] * 2;
            }
            // Kind 15 gets 200 invincible ticks only when state 2 has not already granted 400.
            if (this.kind == 15 && GameData.ownedSkins[2] == 1) {
                if (!this.invincible) {
                    this.invincibleTicks = 200;
                    this.invincible = true;
                }
            } else if (this.kind == 19 && GameData.ownedSkins[1] == 1) {
                this.attackPower += MMain.scaleValue(this.attackPower, 10, 100);
            }
        }
        this.hp = this.maxHp;
    }

    public void heal(int amount) {
        this.hp += amount;
        if (this.hp > this.maxHp) {
            this.hp = this.maxHp;
        }
        this.showDamage = true;
        this.damageTimer = 0;
        if (!this.effects[1].active) {
            this.effects[1].launchRising(getX(), getY() - (this.height / 2));
        }
        // The x*25 and y*10 offsets scatter the shot around the unit, starting 50 to its left and
        // rising from half its height.
        int x = MMain.randomInt(5);
        int y = MMain.randomInt(5);
        this.screen.spawnShot((getX() - 50) + (x * 25), (getY() - (this.height / 2)) - (y * 10), (byte) 0);
    }

    /**
     * Damage is damageBase minus defence plus randomInt(3), or 0 when defence is larger. Example:
     * 40 against defence 5 gives 35 plus the random part. Non-bosses die on a hit that empties hp.
     * Otherwise certain kinds react by walking.
     */
    public void takeHit(int damageBase, int spawnCnt) {
        this.hurt = true;
        this.hurtTicks = 0;
        this.startX = getX();
        this.startY = getY() - this.height;
        if (damageBase - this.defence < 0) {
            this.damage = 0;
        } else {
            this.damage = (damageBase - this.defence) + MMain.randomInt(3);
        }
        // Kind 46 takes a third of the damage while it is walking.
        if (this.kind == 46 && this.phase == 1) {
            this.damage /= 3;
        }
        this.effects[0].launch(getX(), getY() + 1);
        // A killing hit on a non-boss drops pickups and resets, and the early return skips the
        // kind reactions below. A boss stays in play at hp 0, and deathTicks becomes 1 only if it
        // was still 0.
        if (this.hp - this.damage <= 0) {
            this.hp = 0;
            if (!this.isBoss) {
                spawnEffects(spawnCnt);
                reset();
                return;
            } else if (this.deathTicks == 0) {
                this.deathTicks = 1;
            }
        } else {
            this.hp -= this.damage;
            this.showDamage = true;
            this.damageTimer = 0;
            spawnEffects(spawnCnt);
            // For a boss with maxHp 1000, a hit leaving it under 100 shows help 11 once through
            // helpShown. A hit leaving it under 500 calls playStageMusic(1) on every such hit
            // until then, unless autoMode is on.
            if (this.isBoss && !this.helpShown) {
                if (this.hp < this.maxHp / 10) {
                    GameView.setKingHelp(11);
                    this.helpShown = true;
                    GameScene.audio.playMusicIfEnabled(40, false, 0.7f);
                } else if (this.hp < this.maxHp / 2 && !this.screen.autoMode) {
                    this.screen.playStageMusic(1);
                }
                // Boss kind 75 sometimes summons a kind 76 unit 160 above itself when hit.
                if (this.kind == 75 && MMain.randomInt(6) < 2) {
                    this.screen.spawnEnemyUnit((byte) 76, 6, getX(), getY() - 160, -1);
                }
            }
        }
        // These kinds turn to walk right when hit unless they are already walking. The condition
        // is that their scrolled x lies left of a point a quarter of the area width before
        // enemyBaseX, with 40 extra for 31 and 34. A random value of 1 gives walkLoops (1+3)*2 =
        // 8.
        if (this.kind == 31 || this.kind == 34) {
            if (this.phase != 1) {
                int randomValue = MMain.randomInt(2);
                if (getX() + this.screen.scrollOffset < this.screen.enemyBaseX - (GameView.areaWidth / 4) + 40) {
                    startWalk((byte) 0);
                    this.walkLoops = (randomValue + 3) * 2;
                }
            }
        } else if (this.kind == 26 || this.kind == 27 || this.kind == 39) {
            if (this.phase != 1) {
                int randomValue2 = MMain.randomInt(2);
                if (getX() + this.screen.scrollOffset < this.screen.enemyBaseX - (GameView.areaWidth / 4)) {
                    startWalk((byte) 0);
                    this.walkLoops = (randomValue2 + 5) * 2;
                }
            }
        } else if (this.kind == 8) {
            // Kind 8 always turns left when hit outside phase 1.
            if (this.phase != 1) {
                int randomValue3 = MMain.randomInt(2);
                startWalk((byte) 1);
                this.walkLoops = (randomValue3 + 5) * 2;
            }
        } else if (this.kind == 77 && !this.provoked) {
            this.provoked = true;
        }
    }

    /**
     * Places the unit and clears per-life flags. hp, phase and statuses are left to the subclass,
     * as Fighter.spawn does.
     */
    public void spawn(int x, int y, byte kind) {
        setInPlay(true);
        setPosX(x);
        setPosY(y);
        this.kind = kind;
        this.hurt = false;
        this.helpShown = false;
        this.provoked = false;
        this.hurtTicks = 0;
        this.age = 0;
    }

    public void setFleeing(boolean block) {
        if (block) {
            // Switching on needs a moving unit that is not mode 2, not kind 76, not already
            // fleeing and not in state 1 or 6. Player kinds then run left and enemy kinds right.
            if (this.walkSpeed > 0 && this.state != 1 && this.state != 6 && this.mode != 2 && this.kind != 76 && !this.fleeing) {
                this.state = 3;
                this.busy = true;
                this.fleeing = true;
                this.fleeTicks = 0;
                this.walkSpeed = this.stats[4] + 4;
                if (this.kind < 21) {
                    startWalk((byte) 1);
                } else {
                    startWalk((byte) 0);
                }
                GameScene.audio.playWithStreamVolume(10, false);
            }
        } else {
            this.fleeing = false;
            this.fleeTicks = 0;
            this.busy = false;
            this.state = -1;
            this.walkSpeed = GameView.identity(this.stats[4]);
            if (this.kind < 21) {
                startWalk((byte) 0);
            } else {
                startWalk((byte) 1);
            }
        }
    }

    /**
     * shieldTicks is set on both branches. A repeated on call only refreshes the timer, and update
     * calls setShielded(false, 0) once the timer reaches 0.
     */
    public void setShielded(boolean stun, int time) {
        if (stun) {
            if (!this.shielded) {
                this.shielded = true;
                this.body.setTranslucent(true);
            }
        } else {
            this.shielded = false;
            this.body.setTranslucent(false);
        }
        this.shieldTicks = time;
    }

    /**
     * Each Monster takes the animation that addAnimation just appended, at slot animationCount -
     * 1. It also takes the current attackPower, so setState must run first.
     */
    public void loadMissiles(SpriteFrame[] sprites, byte[] attackData, int[] apparance, Bitmap[] images) {
        this.missileCount = attackData[3];
        this.missiles = new Monster[this.missileCount];
        for (int i = 0; i < this.missileCount; i++) {
            this.screen.addAnimation(sprites, 0, false, true, 0);
            this.missiles[i] = new Monster(this.screen, this.screen.animations[this.screen.animationCount - 1], attackData, apparance, images, this.attackPower);
        }
    }

    public void update() {
        this.frameTick++;
        // The flag clears once damageTimer reaches 9.
        if (this.showDamage && ++this.damageTimer > 8) {
            this.showDamage = false;
        }
        if (this.invincible) {
            this.invincibleTicks--;
            // Ends on the tick the counter drops below 0, so 400 gives 401 ticks. It also clears
            // busy and translucency.
            if (this.invincibleTicks < 0) {
                this.invincible = false;
                this.busy = false;
                this.body.setTranslucent(false);
            }
            // Every tenth tick spawns a type 2 shot, scattered the way heal scatters its shot.
            if (this.invincibleTicks % 10 == 0) {
                int x = MMain.randomInt(5);
                int y = MMain.randomInt(5);
                this.screen.spawnShot((getX() - 50) + (x * 25), (getY() - (this.height / 3)) - (y * 10), (byte) 2);
            }
        }
        if (this.fleeing) {
            this.fleeTicks++;
            if (this.fleeTicks > 100) {
                setFleeing(false);
            }
        }
        if (this.poisoned) {
            this.poisonTicks--;
            // Example: poisonTicks 45 runs 46 ticks at 5 each, 230 damage in all. takeDamage only
            // subtracts, so hp can fall below 0 here.
            takeDamage(5);
            if (this.poisonTicks < 0) {
                setPoisoned(false);
            }
        }
        if (this.shielded) {
            this.shieldTicks--;
            if (this.shieldTicks <= 0) {
                setShielded(false, 0);
            }
        }
        // Dazed units skip updateStates, so they neither move nor age. A dazed unit whose hp has
        // reached 0 is reset.
        if (this.dazed) {
            this.holdTicks++;
            if (this.holdTicks > this.dazeLength) {
                setDazed(false, 0);
            } else if (this.hp <= 0) {
                reset();
            }
        } else {
            updateStates();
        }
        // Mode 0 units offset the row value by 2 for one facing: kind 0 when facing right, other
        // mode 0 kinds when facing left. A value of 1 on kind 0 facing right gives frame 3. This
        // branch never wraps frameTick, which is why Fighter resets it on the last frame.
        if (this.mode == 0) {
            if (this.kind == 0) {
                if (this.facingRight) {
                    setFrame(this.frameTable[this.phase][this.frameTick] + 2);
                } else {
                    setFrame(this.frameTable[this.phase][this.frameTick]);
                }
            } else if (this.facingRight) {
                setFrame(this.frameTable[this.phase][this.frameTick]);
            } else {
                setFrame(this.frameTable[this.phase][this.frameTick] + 2);
            }
        } else if (this.dazed) {
            setFrame(0);
        } else if (this.frameTick > this.frameTable[this.phase].length - 1) {
            this.frameTick = 0;
        } else {
            setFrame(this.frameTable[this.phase][this.frameTick]);
        }
        this.body.setFacingRight(this.facingRight);
    }

    public void setDirection(byte dir) {
        this.direction = dir;
        this.facingRight = dir == 0;
        this.body.setFacingRight(this.facingRight);
    }

    public void takeDamage(int amount) {
        this.hp -= amount;
    }

    public void setPoisoned(boolean taunt) {
        if (taunt) {
            // Kinds 69 and 76, state 1, shielded units, mode 2 units and units already poisoned
            // are immune.
            if (this.kind != 69 && this.kind != 76 && this.state != 1 && !this.shielded && this.mode != 2 && !this.poisoned) {
                // -1 cuts any invincibility short, because the next update sees the counter below
                // 0 and clears it.
                this.invincibleTicks = -1;
                this.poisoned = true;
                this.state = 5;
                this.busy = true;
                int randomValue = MMain.randomInt(3);
                // Duration and speed share one random value. With value 1 the unit is poisoned for
                // 45 ticks, gets +3 speed and walks left.
                this.poisonTicks = (randomValue * 5) + 40;
                this.walkSpeed = GameView.identity(this.stats[4]) + 2 + randomValue;
                // Player kinds either stand idle or walk left. Enemy kinds keep their current
                // phase.
                if (this.kind < 21) {
                    if (randomValue == 0) {
                        resetIdle();
                    } else {
                        startWalk((byte) 1);
                    }
                }
                GameScene.audio.playWithStreamVolume(10, false);
            }
        } else {
            this.poisoned = false;
            this.poisonTicks = 0;
            this.state = -1;
            this.busy = false;
            this.walkSpeed = this.stats[4];
            if (this.kind < 21) {
                startWalk((byte) 0);
            } else {
                startWalk((byte) 1);
            }
        }
    }

    /**
     * States 1, 3 and 6, modes 2 and 7, and kinds 32 and 76 are immune. A boss is dazed only when
     * the random value is at least 4. dazeLength is (random + extra) * 5, so 2 and 3 give 25
     * ticks, and update releases the unit once holdTicks passes it.
     */
    public void setDazed(boolean retreat, int extra) {
        if (retreat) {
            if (this.state != 1 && this.state != 6 && this.state != 3 && this.mode != 2 && this.mode != 7 && this.kind != 32 && this.kind != 76) {
                int randomValue = MMain.randomInt(5);
                if (!this.isBoss || randomValue >= 4) {
                    this.dazed = true;
                    this.state = 6;
                    this.busy = true;
                    this.holdTicks = 1;
                    this.dazeLength = (randomValue + extra) * 5;
                    resetIdle();
                }
            }
        } else {
            this.dazed = false;
            this.state = -1;
            this.busy = false;
            this.holdTicks = 0;
            // On release, kinds below 21 face right and all other kinds face left.
            resetIdle();
            if (this.kind < 21) {
                setDirection((byte) 0);
            } else {
                setDirection((byte) 1);
            }
        }
    }

    /**
     * effects[0] is the effect takeHit launches and effects[1] the rising one heal launches.
     * effects[2] exists only when stats[14] is not negative, yet startAttack for kinds 18, 20, 31
     * and 34 and startSpecialAttack for 64 and 73 use it. Each effect takes the animation that
     * addAnimation just appended.
     */
    public void loadModels() {
        if (this.stats[14] >= 0) {
            this.partCount = 3;
        } else {
            this.partCount = 2;
        }
        this.effects = new FloatingSprite[this.partCount];
        this.models = MMain.createSpriteOffset("ef13");
        this.screen.addAnimation(this.models, 0, false, false, 80);
        this.effects[0] = new FloatingSprite(this.screen, this.screen.animations[this.screen.animationCount - 1], (byte) 13);
        this.models = MMain.createSpriteOffset("ef26");
        this.screen.addAnimation(this.models, 0, false, false, 20);
        this.effects[1] = new FloatingSprite(this.screen, this.screen.animations[this.screen.animationCount - 1], (byte) 26);
        if (this.stats[14] >= 0) {
            this.models = MMain.createCenteredSprite(ResourceTable.efNames[this.stats[14]]);
            this.screen.addAnimation(this.models, 0, false, false, 30);
            this.effects[2] = new FloatingSprite(this.screen, this.screen.animations[this.screen.animationCount - 1], this.stats[14]);
        }
        // models serves only as a scratch holder during loading.
        this.models = null;
        System.gc();
    }

    /**
     * Sets phase 1 and the direction and restarts the frame row. A few kinds also get a walkLoops
     * count; kind 46 at difficulty 50 gets 15 - 5 = 10.
     */
    public void startWalk(byte direction2) {
        this.phase = 1;
        setDirection(direction2);
        if (this.kind == 42) {
            this.walkLoops = 120;
        } else if (this.kind == 44) {
            this.walkLoops = MMain.randomInt(20) + 30;
        } else if (this.kind == 46) {
            this.walkLoops = 15 - (this.screen.difficulty / 10);
        } else if (this.kind == 47) {
            this.walkLoops = 100;
        } else if (this.kind == 45) {
            this.walkLoops = MMain.randomInt(5) + 3;
        } else if (this.kind == 58) {
            this.walkLoops = 20;
        } else if (this.kind == 67) {
            this.walkLoops = 3;
        } else if (this.kind == 65 || this.kind == 66 || this.kind == 69 || this.kind == 70 || this.kind == 71 || this.kind == 72) {
            this.walkLoops = MMain.randomInt(3) + 10;
        } else if (this.kind == 59) {
            this.walkLoops = MMain.randomInt(5) + 2;
        }
        this.frameTick = 0;
    }

    /**
     * Stage 0 builds three missiles from bossWeapons[0][0..2]. Stage 1 builds six, three of weapon
     * [1][0] followed by three of [1][1]. Any other stage leaves missiles unchanged. Each missile
     * captures attackPower as it stands now.
     */
    public void loadBossMissiles(int stage) {
        byte type2;
        if (stage == 0) {
            this.missileCount = 3;
            this.missiles = new Monster[this.missileCount];
            for (int i = 0; i < this.missileCount; i++) {
                byte type3 = GameData.bossWeapons[stage][i];
                byte[] attackPattern = GameData.attackPatterns[type3];
                SpriteFrame[] sprites = MMain.createCenteredSprite(ResourceTable.mslNames[type3]);
                this.screen.addAnimation(sprites, 0, false, true, 0);
                this.missiles[i] = new Monster(this.screen, this.screen.animations[this.screen.animationCount - 1], attackPattern, GameData.missileSpeeds[type3], this.screen.getImageSet(GameData.attackPatterns[type3][5]), this.attackPower);
            }
        } else if (stage == 1) {
            this.missileCount = 6;
            this.missiles = new Monster[this.missileCount];
            for (int i2 = 0; i2 < this.missileCount; i2++) {
                if (i2 < 3) {
                    type2 = GameData.bossWeapons[stage][0];
                } else {
                    type2 = GameData.bossWeapons[stage][1];
                }
                byte[] attackPattern2 = GameData.attackPatterns[type2];
                SpriteFrame[] sprites2 = MMain.createCenteredSprite(ResourceTable.mslNames[type2]);
                this.screen.addAnimation(sprites2, 0, false, true, 0);
                this.missiles[i2] = new Monster(this.screen, this.screen.animations[this.screen.animationCount - 1], attackPattern2, GameData.missileSpeeds[type2], this.screen.getImageSet(GameData.attackPatterns[type2][5]), this.attackPower);
            }
        }
    }

    /** Holds a living unit where it stands once the battle is decided. */
    public void stop() {
        this.hurt = false;
        // A shield with Integer.MAX_VALUE ticks, which update lowers by one per tick, keeps the
        // unit translucent-free but blocks setPoisoned and escape.
        this.shielded = true;
        this.shieldTicks = Integer.MAX_VALUE;
    }

    public void setInPlay(boolean slow) {
        this.inPlay = slow;
        this.body.setActive(slow);
    }

    public void escape() {
        // Replaces the unit with a kind 69 unit at the same x. getX still reads the body after
        // reset.
        if (this.kind != 69 && this.kind != 76 && this.state != 1 && !this.shielded) {
            reset();
            this.screen.placeUnit((byte) 69, (byte) -1, getX());
        }
    }

    public void setFrame(int frame) {
        this.body.frame = frame;
    }

    public int getX() {
        return this.body.getX();
    }

    public void setPosX(int x) {
        this.posX = x;
        this.body.setX(x);
    }

    public int getY() {
        return this.body.getY();
    }

    public void setPosY(int y) {
        this.posY = y;
        this.body.setY(y);
    }

    public void resetIdle() {
        this.phase = 0;
        this.frameTick = 0;
        this.retreatX = getY() - 2;
    }

    public void moveBy(int x) {
        this.body.moveX(x);
    }

    public void startAttack() {
        this.phase = 2;
        // The swing's damage is taken from attackPower now, so later changes to attackPower don't
        // affect this strike.
        this.strikeDamage = this.attackPower;
        this.frameTick = 0;
        if (this.kind == 67) {
            GameScene.audio.playWithStreamVolume(24, false);
        }
        if (this.kind == 18 || this.kind == 20 || this.kind == 31 || this.kind == 34) {
            this.effects[2].launch(getX(), (getY() - this.height) - 50);
        }
    }

    public void shiftBy(int offsetY) {
        this.body.moveY(offsetY);
    }

    public void startSpecialAttack() {
        if (this.phase != 3) {
            this.phase = 3;
            this.frameTick = 0;
            if (this.kind == 64 || this.kind == 73) {
                this.effects[2].launchRising(getX(), (getY() - this.height) - 50);
            }
        }
    }

    /**
     * A popup that is already active is skipped, so fewer than count popups may start.
     */
    public void spawnEffects(int count) {
        for (int i = 0; i < count; i++) {
            int rank = MMain.randomInt(5) % 3;
            if (!this.pickups[rank].active) {
                this.pickups[rank].start(getX(), getY() - 20, (byte) 0, (byte) i);
                this.pickups[rank].setFrame((byte) rank);
            }
        }
    }

    public void startWait() {
        // update returns to idle once holdTicks passes 100.
        this.phase = 8;
        this.holdTicks = 0;
    }

    public void startLeap() {
        this.phase = 4;
        this.holdTicks = 0;
        this.leapArc = GameData.leapArcs[MMain.randomInt(3)];
    }

    public void boostSpeed() {
        this.provoked = true;
        this.walkSpeed = this.stats[4] + 5;
    }

    public void updateStates() {
        this.age++;
        if (this.kind == 56) {
            // Help 13 appears at ages 850, 1850 and so on. Kind 57 gets help 14 at 550, 1250 and
            // so on.
            if (this.age % 1000 == 850) {
                GameScene.setKingHelp(13);
            }
        } else if (this.kind == 57 && this.age % 700 == 550) {
            GameScene.setKingHelp(14);
        }
        // The hurt flag clears on the 11th tick after the hit.
        if (this.hurt) {
            this.hurtTicks++;
            if (this.hurtTicks > 10) {
                this.hurt = false;
                this.hurtTicks = 0;
            }
        }
        switch (this.phase) {
            case 1:
                if (this.direction == 0) {
                    // Walking right moves in screen modes 2 and 3, while walking left moves only
                    // in mode 2. Mode 2 units other than kind 69 step once per pass of the row, at
                    // frameTick 1.
                    if (this.screen.screenMode == 2 || this.screen.screenMode == 3) {
                        if (this.mode != 2 || this.kind == 69) {
                            moveBy(this.walkSpeed);
                        } else if (this.frameTick == 1) {
                            moveBy(this.walkSpeed);
                        }
                    }
                } else if (this.direction == 1 && this.screen.screenMode == 2) {
                    if (this.mode == 2) {
                        if (this.kind == 69) {
                            moveBy(-this.walkSpeed);
                        } else if (this.frameTick == 1) {
                            moveBy(-this.walkSpeed);
                        }
                    } else if (this.kind == 43) {
                        if (this.frameTick == 3) {
                            moveBy(-this.walkSpeed);
                        }
                    } else if (this.kind == 35) {
                        if (this.frameTick > 8) {
                            moveBy(-this.walkSpeed);
                        }
                    } else if (this.kind == 32) {
                        // Kind 32 hops. Frames 6-10 rise 300 each, and frame 10 also lunges ten
                        // steps forward, or three back once it is 200 past baseX. Frames 11-15
                        // drop the same 1500, and frame 15 shakes the screen and plays a sound.
                        if (6 <= this.frameTick && this.frameTick <= 10) {
                            if (this.frameTick == 10) {
                                if (getX() < this.screen.baseX + 200) {
                                    moveBy(this.walkSpeed * 10);
                                } else {
                                    moveBy(-this.walkSpeed * 3);
                                }
                            }
                            shiftBy(-300);
                        } else if (11 <= this.frameTick && this.frameTick <= 15) {
                            if (this.frameTick == 15) {
                                this.screen.startShake((byte) 3);
                                GameScene.audio.playWithStreamVolume(17, false);
                            }
                            shiftBy(300);
                        }
                    } else if (this.kind != 58) {
                        moveBy(-this.walkSpeed);
                    }
                }
                // Every fifth tick a trail effect launches 15 behind the unit's facing.
                if (this.stats[14] == 1 && this.age % 5 == 0) {
                    if (this.facingRight) {
                        this.effects[2].launch(getX() - GameView.identity(15), getY() - GameView.identity(10));
                    } else {
                        this.effects[2].launch(getX() + GameView.identity(15), getY() - GameView.identity(10));
                    }
                }
                return;
            case 2:
                if (this.kind == 45) {
                    // While attacking, kind 45 sinks by a fifth of GROUND_Y each tick.
                    shiftBy(GameConstants.GROUND_Y / 5);
                    return;
                }
                return;
            case 3:
            case 6:
            default:
                return;
            case 4:
                // A leap moves one walk step per tick and follows leapArc vertically.
                if (this.direction == 0) {
                    moveBy(this.walkSpeed);
                } else if (this.direction == 1) {
                    moveBy(-this.walkSpeed);
                }
                int tempvalue = this.leapArc[this.frameTick];
                // stop at the ground line instead of moving further down
                if (getY() >= GameConstants.GROUND_Y) {
                    setPosY(GameConstants.GROUND_Y);
                    return;
                } else {
                    shiftBy(tempvalue);
                    return;
                }
            case 5:
                if (this.direction == 0) {
                    moveBy(this.walkSpeed * 2);
                    return;
                } else if (this.direction == 1) {
                    moveBy((-this.walkSpeed) * 2);
                    return;
                } else {
                    return;
                }
            case 7:
                // Phase 7 pins frameTick to 0, holding the row's first frame.
                this.frameTick = 0;
                return;
            case 8:
                this.holdTicks++;
                if (this.holdTicks > 100) {
                    resetIdle();
                    return;
                }
                return;
        }
    }

    public void release() {
        // Afterwards effects is null, so the unit must not be updated, hit or healed again.
        this.effects = null;
        if (this.missiles != null) {
            for (int i = 0; i < this.missileCount; i++) {
                if (this.missiles[i] != null) {
                    this.missiles[i].release();
                }
                this.missiles[i] = null;
            }
        }
        if (this.frameBitmaps != null) {
            for (int i2 = 0; i2 < this.frameBitmaps.length; i2++) {
                if (this.frameBitmaps[i2] != null) {
                    this.frameBitmaps[i2].recycle();
                }
                this.frameBitmaps[i2] = null;
            }
            this.frameBitmaps = null;
        }
        if (this.shadowBitmap != null) {
            this.shadowBitmap.recycle();
        }
        this.shadowBitmap = null;
        System.gc();
    }
}
