/*
 * A player unit built on Hero's shared state machine. The constructor stores the scene, animation,
 * frame table and stat bytes, then derives combat values through setState. spawn resets per-life
 * status, sets the scan window and starts walking. update adds player-side decisions on top of
 * Hero.update each tick: phases 0 and 1 probe the scene with findTargetDistance and switch to
 * phase 2 when a target is found. spawn must run before update, because minRange, maxRange and hp
 * are set there.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;

/*
 * Gameplay entity class: the player's unit, the counterpart of BattleUnit. It walks right,
 * stops where an enemy is within its range and attacks it. A mode 0 unit (unit 0, the worker)
 * takes no part in the fight: it patrols behind the player's base and brings power back.
 */
public class Fighter extends Hero {

    public Fighter(GameScene scene, Animation anim, byte[][] frameTable, Bitmap[] causeFrames, byte kind, byte[] stats, int spawnIndex) {
        // Three popups, one for each rank that Hero.spawnEffects chooses with a modulus of 3.
        pickups = new ScorePopup[3];
        screen = scene;
        this.frameTable = frameTable;
        body = anim;
        bodyFrameCount = anim.sprites.length;
        this.kind = kind;
        this.spawnIndex = spawnIndex;
        this.stats = stats;
        // HP, attack, defence and speed come from stats and the unit's level.
        setState((byte) -1);
        // Mode 0 units patrol, mode 3 units fire missiles and every other mode strikes in melee,
        // as update branches on it.
        mode = this.stats[10];
        hitFrame = this.stats[11];
        hitSound = this.stats[16];
        height = anim.height;
        for (int i = 0; i < 3; i += 1) {
            pickups[i] = new ScorePopup(causeFrames);
        }
    }

    @Override
    public void spawn(int _tx, int _ty, byte kind) {
        super.spawn(_tx, _ty, kind);
        // The scan window runs from minRange to maxRange ahead of the unit.
        minRange = stats[6] * 100;
        maxRange = stats[7] * 100;
        fleeing = false;
        fleeTicks = 0;
        shielded = false;
        shieldTicks = 0;
        busy = false;
        // Clears any state left by a previous life's fleeing, poison or daze.
        state = -1;
        dazed = false;
        dazeLength = 0;
        // Workers start walking left (direction 1) toward the far end of their patrol; all other
        // units walk right.
        startWalk(mode == 0 ? (byte) 1 : (byte) 0);
        // maxHp was fixed by setState in the constructor, so every spawn refills to that same
        // value.
        hp = maxHp;
    }

    /**
     * Phase 0 waits, phase 1 walks right until an enemy is in range, phase 2 strikes on the
     * hitFrame frame: mode 3 fires its missiles, every other mode hits the first enemy in reach.
     */
    @Override
    public void update() {
        super.update();
        // Compared after super.update has advanced frameTick. For a 6-entry row this is true at
        // frameTick 4, one step before Hero.update would wrap the row.
        boolean lastFrame = frameTable[phase].length - 2 == frameTick;
        if (phase == 0) {
            if (lastFrame) {
                // Direction byte 0 probes to the right. A result at or above minRange is treated
                // as a target inside the window, and anything lower as none.
                targetDistance = screen.findTargetDistance(getX(), (byte) 0, kind, minRange, maxRange);
                if (targetDistance >= minRange) {
                    startAttack();
                } else {
                    startWalk((byte) 0);
                }
            }
        } else if (phase == 1) {
            if (mode == 0) {
                // Mirrored from BattleUnit's mode 0: it patrols between baseX - 270 and baseX - 30
                // and adds powerPerTrip to the player's power each time it comes back to the base.
                if ((direction == 1) && (getX() <= (screen.baseX - 270))) {
                    setDirection((byte) 0);
                } else if ((direction == 0) && (getX() >= (screen.baseX - 30))) {
                    screen.playerPower += screen.powerPerTrip;
                    screen.powerPulse = true;
                    setDirection((byte) 1);
                }
                if (lastFrame) {
                    frameTick = 0;
                }
                return;
            }
            targetDistance = screen.findTargetDistance(getX(), (byte) 0, kind, minRange, maxRange);
            // Only screenMode 2 allows the unit to attack. In any other mode the walk keeps
            // looping its frames.
            if ((targetDistance >= minRange) && (screen.screenMode == 2)) {
                startAttack();
            } else if (lastFrame) {
                frameTick = 0;
            }
        } else if (phase == 2) {
            if (frameTick == hitFrame) {
                if (mode == 3) {
                    // Only missiles that are not active are relaunched, so a strike fires nothing
                    // while every missile is still flying.
                    for (int i = 0; i < missileCount; i += 1) {
                        if (!missiles[i].active) {
                            missiles[i].respawn(getX(), getY(), facingRight);
                        }
                    }
                } else if (screen.strike(this, null, 0, 50, (byte) 0, strikeDamage) && (hitSound != -1)) {
                    GameScene.audio.playSound(hitSound, MMain.volumeAtX(getX()));
                }
            }
            if (lastFrame) {
                // Phase 0 probes again on its last frame, so the unit keeps striking for as long
                // as an enemy stays in the window.
                resetIdle();
            }
        }
    }

    /** Removal of the player's unit: the scene counts the loss and frees its place under the deploy limit. */
    @Override
    public void reset() {
        super.reset();
        // Runs after Hero.reset. Every removal path reaches the scene this way, including a fatal
        // takeHit, which calls reset virtually.
        screen.setPartnerDie(kind);
    }

    /** An enemy's hit that puts the unit off balance, as Monster type 7 does. */
    public void setScared(boolean on) {
        // Takes effect only if Hero.setFleeing's conditions hold. A player kind then runs left at
        // the boosted speed until update ends it after 100 ticks.
        setFleeing(on);
    }

    /** Takes the unit off the field without a hit. */
    public void dismiss() {
        reset();
    }

    /** Kills the unit at once. */
    public void finish() {
        hp = 0;
        reset();
    }

    /** Starts the unit's strike at once. */
    public void activate() {
        startAttack();
    }
}
