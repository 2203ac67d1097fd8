/*
 * A projectile or falling attack whose behaviour is chosen by the byte table passed in. The game
 * constructor reads type, speed, offsets, target side and sound. It registers each effect
 * animation with the GameScene and builds optional score popups. respawn or reset places and
 * activates it. Each update then advances step through frames and runs the branch for its type,
 * which calls game.strike and, on a hit or on reaching the ground, deactivates it with particles,
 * shake, sound and ground effects. After every branch it moves horizontally by moveSpeed. Position
 * is kept both in posX/posY and in body, and getX/getY read body.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;

public class Monster {
    GameScene game;
    ScorePopup[] particles;
    Animation body;
    /**
     * Index into frames. update raises it to frames.length - 1 and then holds it there.
     */
    int step;
    SpriteFrame[] sprites;
    /**
     * Frame index set on body at each update. respawn zeroes it.
     */
    int pose;
    int duration;
    int[] frames;
    int moveSpeed;
    int posX;
    int posY;
    boolean moveRight;
    int phase;
    int health;
    boolean active;
    int damage;
    byte type;
    /**
     * Hits counted by type 2, which stops at a difficulty-dependent cap.
     */
    int hitCount;
    /**
     * Number of FloatingSprite slots, from data[4] and data[9].
     */
    int effectSlots;
    int attackRange;
    int fallSpeed;
    int timer;
    FloatingSprite[] effects = null;
    /**
     * Type 4 charge counter: 0 while waiting for contact, then 1 to 19 while shaking before
     * detonation.
     */
    int chargeCount;
    byte kind;
    byte[] data;
    Bitmap image;
    int soundId;
    byte targetSide;
    /**
     * Stays 0 unless data[4] >= 0, so periodic launches need the three data[4] effects.
     */
    int attackPeriod;
    int strength;
    int delay;
    // Vertical offset that BattleUnit kind 73 gives each shot after launching it.
    int yOffset;

    /**
     * This form sets only the animation, data table and three popups. game, frames and effects
     * stay unset, so update() and launchEffect() cannot run on it.
     */
    public Monster(Animation animation, Bitmap[] bitmaps, byte[] data) {
        this.body = animation;
        this.data = data;
        this.particles = new ScorePopup[3];
        for (int i = 0; i < 3; i++) {
            this.particles[i] = new ScorePopup(bitmaps);
        }
    }

    /**
     * Data layout: [0] type, [1] speed, [2] base damage, [4] and [9] optional effect indexes
     * (negative means none), [6]/[7] position offsets, [8] targetSide, [10] sound id.
     */
    public Monster(GameScene gameScene, Animation animation, byte[] data, int[] frames, Bitmap[] bitmaps, int damage) {
        this.game = gameScene;
        this.body = animation;
        this.data = data;
        this.phase = 1;
        this.type = data[0];
        // Example: data[1]=3 gives 6 per update. setSpeed replaces this value.
        this.moveSpeed = data[1] * 2;
        // respawn later recomputes these as data[6] * 2 + x and data[7] * 3 + y.
        this.posX = data[6];
        this.posY = data[7] * 3;
        this.targetSide = data[8];
        this.soundId = data[10];
        this.frames = frames;
        // fallSpeed stays 0 when frames[0] <= 0, so falling types only move vertically if
        // fallSpeed is set elsewhere.
        if (this.frames[0] > 0) {
            this.fallSpeed = this.frames[0] * 3;
        }
        if (damage > 0) {
            this.damage = damage;
        } else {
            // Without an explicit damage, difficulty adds one point per ten. For example, data[2]
            // = 10 at difficulty 25 gives 12.
            this.damage = data[2] + (gameScene.difficulty / 10);
        }
        // Slot count is 0, 1, 3 or 4. The data[9] effect, when present, always takes the last
        // slot, effectSlots - 1.
        this.effectSlots = 0;
        // Example: data[4] = 2 and data[9] = 5 give 4 slots; data[4] = -1 and data[9] = 5 give 1
        // slot.
        if (data[4] >= 0) {
            this.effectSlots = 3;
        }
        if (data[9] >= 0) {
            this.effectSlots++;
        }
        if (this.effectSlots > 0) {
            this.effects = new FloatingSprite[this.effectSlots];
        }
        if (data[4] >= 0) {
            this.sprites = MMain.createCenteredSprite(ResourceTable.efNames[data[4]]);
            for (int i2 = 0; i2 < 3; i2++) {
                // Each addAnimation appends a slot, and the effect binds to the newest one
                // (animationCount - 1). Adding before constructing keeps each effect on its own
                // sprites.
                gameScene.addAnimation(this.sprites, 0, false, false, 30);
                this.effects[i2] = new FloatingSprite(gameScene, gameScene.animations[gameScene.animationCount - 1], data[4]);
            }
            // launchEffect(0) then fires on every third step.
            this.attackPeriod = 3;
        }
        if (data[9] >= 0) {
            this.sprites = MMain.createCenteredSprite(ResourceTable.efNames[data[9]]);
            if (this.type == 4) {
                // Type 4 passes 80 as the last addAnimation argument, and all other types pass 20.
                gameScene.addAnimation(this.sprites, 0, false, false, 80);
            } else {
                gameScene.addAnimation(this.sprites, 0, false, false, 20);
            }
            this.effects[this.effectSlots - 1] = new FloatingSprite(gameScene, gameScene.animations[gameScene.animationCount - 1], data[9]);
            // sprites is cleared only after a data[9] effect, so with data[4] alone it keeps
            // referring to that effect's sprites.
            this.sprites = null;
        }
        this.particles = null;
        if (bitmaps != null) {
            this.particles = new ScorePopup[3];
            for (int i3 = 0; i3 < 3; i3++) {
                this.particles[i3] = new ScorePopup(bitmaps);
            }
        }
        System.gc();
    }

    public int getX() {
        return this.body.getX();
    }

    /** mode 0 launches the first idle effect, 1 launches the last one, anything else launches it rising. */
    public void launchEffect(int mode) {
        // Mode 0 scans only slots 0 to 2, so it needs data[4] >= 0. If all three are active,
        // nothing is launched.
        if (mode == 0) {
            for (int i2 = 0; i2 < 3; i2++) {
                if (!this.effects[i2].active) {
                    this.effects[i2].launch(getX(), getY());
                    return;
                }
            }
        } else if (mode == 1) {
            // Slot effectSlots - 1 is the data[9] effect when one exists, otherwise the third
            // data[4] effect.
            this.effects[this.effectSlots - 1].launch(getX(), getY());
        } else {
            this.effects[this.effectSlots - 1].launchRising(getX(), getY());
        }
    }

    public void reset(int x, int y, byte kind) {
        setActive(true);
        this.step = 0;
        // Unlike respawn, this leaves pose, hitCount, chargeCount and the body frame unchanged and
        // plays no sound. The offsets also go through GameView.identity instead of being scaled by
        // 2 and 3.
        this.posX = GameView.identity(this.data[6]) + x;
        this.posY = GameView.identity(this.data[7]) + y;
        this.body.setX(this.posX);
        this.body.setY(this.posY);
        this.kind = kind;
    }

    public void respawn(int x, int y, boolean moveRight) {
        setActive(true);
        this.step = 0;
        this.pose = 0;
        this.hitCount = 0;
        this.chargeCount = 0;
        this.posX = (this.data[6] * 2) + x;
        this.posY = (this.data[7] * 3) + y;
        this.body.setX(this.posX);
        this.body.setY(this.posY);
        this.body.setFrame(0);
        this.moveRight = moveRight;
        // Types 3 and 14 skip the launch sound. They instead play sound 20 in update when their y
        // is between 0 and 10.
        if (this.soundId >= 0 && this.type != 3 && this.type != 14) {
            GameScene.audio.play(this.soundId, false);
        }
    }

    public void setActive(boolean active) {
        this.body.active = active;
        this.active = active;
    }

    public int getY() {
        return this.body.getY();
    }

    public void move(int dx) {
        this.posX += dx;
        this.body.moveX(dx);
    }

    public void update() {
        Hero activeUnit;
        // Types 1 and 10 read frames[step], so the clamp keeps that index in range.
        if (this.step < this.frames.length - 1) {
            this.step++;
        }
        this.body.setFrame(this.pose);
        this.body.setFacingRight(this.moveRight);
        // targetSide 0 applies side reactions to the enemy sprite and 1 to the active unit.
        // Ground-impact calls pass targetSide + 2.
        if (this.targetSide == 0) {
            activeUnit = this.game.enemySprite;
        } else {
            activeUnit = this.game.activeUnit;
        }
        // Behaviour depends on the monster type read from its data table
        if (this.type == 0 || this.type == 18 || this.type == 15 || this.type == 16 || this.type == 7 || this.type == 13) {
            // strike returns true on a hit, which deactivates these types. Type 7 also makes a
            // unit with kind below 17 flee. Type 18 dazes the unit for 10 only when
            // MMain.randomInt(15) yields below 1.
            if (this.game.strike(null, this, 30, 150, this.targetSide, this.damage)) {
                setActive(false);
                if (this.type == 7) {
                    if (activeUnit != null && activeUnit.kind < 17) {
                        activeUnit.setFleeing(true);
                    }
                } else if (this.type == 18 && MMain.randomInt(15) < 1 && activeUnit != null) {
                    activeUnit.setDazed(true, 10);
                }
            }
        } else if (this.type == 6) {
            moveY(this.fallSpeed);
            // At or below the ground, type 6 strikes with a wider range and deactivates whether or
            // not it hits. In the air it deactivates only on a hit.
            if (getY() >= GameConstants.GROUND_Y) {
                this.game.strike(null, this, 20, 50, this.targetSide, this.damage);
                setActive(false);
            } else if (this.game.strike(null, this, 10, 50, this.targetSide, this.damage)) {
                setActive(false);
            }
        } else if (this.type == 12) {
            moveY(this.fallSpeed);
            // Type 12 lands only after passing GROUND_Y + 20. In the air, a hit launches the last
            // effect instead of the rising one.
            if (getY() > GameConstants.GROUND_Y + 20) {
                this.game.strike(null, this, 50, 100, this.targetSide, this.damage);
                spawnParticles(3);
                this.game.startShake((byte) 2);
                setActive(false);
                GameScene.audio.play(23, false);
                this.game.addEffect(getX(), GameConstants.GROUND_Y, (byte) 0);
                this.game.spawnGroundEffect(getX(), GameConstants.GROUND_Y, (byte) 1);
                if (this.data[9] >= 0) {
                    launchEffect(2);
                }
            } else if (this.game.strike(null, this, 30, 100, this.targetSide, this.damage)) {
                spawnParticles(3);
                launchEffect(1);
                GameScene.audio.play(23, false);
                setActive(false);
            }
        } else if (this.type == 9) {
            // Type 9 always deals 5. A unit in mode 2 stops it, kinds 11 and 13 flee unless
            // shielded, and other units flee unless they are kind 17 or already fleeing. In every
            // other case the projectile stays active and keeps striking on later updates.
            if (this.game.strike(null, this, 20, 100, this.targetSide, 5)) {
                if (activeUnit != null) {
                    if (activeUnit.mode == 2) {
                        setActive(false);
                    } else if (activeUnit.kind == 11 || activeUnit.kind == 13) {
                        if (!activeUnit.shielded) {
                            activeUnit.setFleeing(true);
                            setActive(false);
                        }
                    } else if (!(activeUnit.kind == 17 || activeUnit.fleeing)) {
                        activeUnit.setFleeing(true);
                        setActive(false);
                    }
                }
                GameScene.audio.play(23, false);
            } else if (getX() < 0) {
                setActive(false);
            }
        } else if (this.type == 2) {
            if (this.game.strike(null, this, 10, 100, this.targetSide, this.damage)) {
                this.hitCount++;
                // A hit on the active unit while it is in mode 2 sets hitCount to 5, which reaches
                // the cap at either difficulty.
                if (this.targetSide == 1 && activeUnit != null && activeUnit.mode == 2) {
                    this.hitCount = 5;
                }
                spawnParticles(1);
                GameScene.audio.play(23, false);
            }
            // Difficulty 99 allows 2 hits, otherwise 5. The step >= 8 limit can only fire when
            // frames has at least 9 entries, because step stops at frames.length - 1.
            int maxHits = this.game.difficulty == 99 ? 2 : 5;
            if (this.hitCount >= maxHits) {
                setActive(false);
            } else if (getX() > this.game.enemyBaseX) {
                setActive(false);
            } else if (this.step >= 8) {
                setActive(false);
            }
            // This trail effect is added on every update, including the one that deactivates the
            // projectile.
            this.game.addEffect(getX(), getY() + 50, (byte) 6);
        } else if (this.type == 4) {
            if (this.chargeCount == 0) {
                // A strike with damage 0 only probes for contact on side targetSide + 2, and a
                // contact starts the charge.
                if (this.game.strike(null, this, 40, 100, (byte) (this.targetSide + 2), 0)) {
                    this.chargeCount = 1;
                }
            } else {
                // Shake left and right while charging
                move((this.chargeCount % 2 * 2) - 1);
                this.chargeCount++;
                if (this.chargeCount >= 20) {
                    this.game.strike(null, this, 150, 100, (byte) (this.targetSide + 2), this.damage);
                    spawnParticles(3);
                    launchEffect(1);
                    // Shake strength is damage / 20, capped at 3. For example, damage 45 gives 2
                    // and damage 70 gives 3.
                    int vibLevel = this.damage / 20;
                    if (vibLevel > 3) {
                        vibLevel = 3;
                    }
                    this.game.startShake((byte) vibLevel);
                    this.game.skillCharges++;
                    MMain.vibrate(150);
                    setActive(false);
                    GameScene.audio.play(23, false);
                    this.game.addEffect(getX(), GameConstants.GROUND_Y, (byte) 0);
                    this.game.spawnGroundEffect(getX(), GameConstants.GROUND_Y, (byte) 1);
                    if (this.data[9] >= 0) {
                        launchEffect(2);
                    }
                    this.chargeCount = 0;
                }
            }
        } else if (this.type == 5) {
            if (this.game.strike(null, this, 0, 50, this.targetSide, this.damage)) {
                setActive(false);
            }
        } else if (this.type == 1 || this.type == 10) {
            // The fall speed follows the frames table. With frames {0,4,8}, step 1 falls 8 px and
            // step 2 falls 16 px, then stays at 16.
            this.fallSpeed = this.frames[this.step] * 2;
            moveY(this.fallSpeed);
            if (getY() >= GameConstants.GROUND_Y) {
                spawnParticles(3);
                if (this.data[9] >= 0) {
                    launchEffect(2);
                }
                int vibLevel = this.damage / 20;
                if (vibLevel > 3) {
                    vibLevel = 3;
                }
                this.game.startShake((byte) vibLevel);
                MMain.vibrate(100);
                setActive(false);
                if (this.type == 1) {
                    this.game.strike(null, this, 100, 100, (byte) (this.targetSide + 2), this.damage);
                    GameScene.audio.play(23, false);
                    // y spreads impacts over three heights using x % 3. For example, x = 100 gives
                    // remainder 1, so y = GROUND_Y. A negative x gives a negative remainder in
                    // Java.
                    this.game.addEffect(getX(), GameConstants.GROUND_Y - 20 + ((getX() % 3) * 20), (byte) 0);
                } else if (this.type == 10) {
                    // Type 10 deals no damage on landing and spawns enemy unit 58 instead.
                    this.game.spawnEnemyUnit((byte) 58, -1, getX(), GameConstants.GROUND_Y + 50, -1);
                }
            }
        } else if (this.type == 8) {
            // Type 8 falls a fixed 5 px per update and ignores fallSpeed.
            moveY(5);
            if (getY() >= GameConstants.GROUND_Y - 50) {
                this.game.strike(null, this, 300, 100, (byte) (this.targetSide + 2), this.damage);
                spawnParticles(3);
                launchEffect(1);
                this.game.skillCharges++;
                this.game.startShake((byte) 3);
                setActive(false);
                GameScene.audio.play(8, false);
                this.game.addEffect(getX(), GameConstants.GROUND_Y, (byte) 2);
                this.game.spawnGroundEffect(getX(), GameConstants.GROUND_Y, (byte) 1);
            }
        } else if (this.type == 17 || this.type == 19) {
            moveY(this.fallSpeed);
            if (getY() >= GameConstants.GROUND_Y - 50) {
                this.game.strike(null, this, 100, 100, (byte) (this.targetSide + 2), this.damage);
                spawnParticles(3);
                this.game.startShake((byte) 2);
                setActive(false);
                GameScene.audio.play(23, false);
                // Type 19 uses ground effect variant 2, type 17 variant 1.
                this.game.addEffect(getX(), GameConstants.GROUND_Y - 20 + ((getX() % 3) * 20), this.type == 19 ? (byte) 2 : (byte) 1);
            }
        } else if (this.type == 3 || this.type == 14) {
            moveY(this.fallSpeed);
            if (getY() > GameConstants.GROUND_Y + 20) {
                this.game.strike(null, this, 100, 100, (byte) (this.targetSide + 2), this.damage);
                spawnParticles(3);
                this.game.startShake((byte) 2);
                setActive(false);
                GameScene.audio.play(23, false);
                if (this.type == 3) {
                    this.game.addEffect(getX(), (GameConstants.GROUND_Y - 20) + ((getX() % 3) * 20), (byte) 0);
                } else {
                    this.game.addEffect(getX(), (GameConstants.GROUND_Y - 20) + ((getX() % 3) * 20), (byte) 1);
                }
                if (this.data[9] >= 0) {
                    launchEffect(2);
                }
            } else {
                if (getY() >= 0 && getY() <= 10) {
                    GameScene.audio.play(20, false);
                }
                if (this.game.strike(null, this, 60, 120, (byte) (this.targetSide + 2), this.damage)) {
                    spawnParticles(3);
                    GameScene.audio.play(23, false);
                    setActive(false);
                }
            }
        } else if (this.type == 11) {
            moveY(this.fallSpeed);
            if (getY() >= GameConstants.GROUND_Y) {
                this.game.strike(null, this, 100, 50, (byte) (this.targetSide + 2), this.damage);
                spawnParticles(3);
                this.game.startShake((byte) 2);
                MMain.vibrate(100);
                setActive(false);
                GameScene.audio.play(23, false);
                this.game.skillCharges++;
                launchEffect(1);
            }
        }
        // Horizontal movement runs after every branch, including on the update that deactivated
        // the object.
        if (this.moveRight) {
            move(this.moveSpeed);
        } else {
            move(-this.moveSpeed);
        }
        // step starts counting at 1. Once it holds at a multiple of attackPeriod, launchEffect(0) fires
        // every update.
        if (this.effects != null && this.attackPeriod > 0 && this.step % this.attackPeriod == 0) {
            launchEffect(0);
        }
    }

    public void moveY(int dy) {
        this.posY += dy;
        this.body.moveY(dy);
    }

    /**
     * Afterwards spawnParticles does nothing, but launchEffect must not be called.
     */
    public void release() {
        if (this.effects != null) {
            this.effects = null;
        }
        if (this.particles != null) {
            this.particles = null;
        }
        System.gc();
    }

    public void setSpeed(int duration) {
        this.duration = duration;
        // Integer division replaces the data[1] * 2 speed. For example, duration 100 over 8 frames
        // gives 12 per update.
        this.moveSpeed = duration / this.frames.length;
    }

    public void spawnParticles(int count) {
        if (this.particles != null) {
            for (int i2 = 0; i2 < count; i2++) {
                // The slot comes from MMain.randomInt(5) % 3. A busy slot is simply skipped, so
                // fewer than count popups may start. The popup's frame matches its slot index.
                int randomInt = MMain.randomInt(5) % 3;
                if (!this.particles[randomInt].active) {
                    this.particles[randomInt].start(this.body.getX(), this.body.getY(), (byte) 2, (byte) i2);
                    this.particles[randomInt].setFrame((byte) randomInt);
                }
            }
        }
    }
}
