package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;

/*
 * Gameplay entity class: the player's unit, the counterpart of BattleUnit. It walks right,
 * stops where an enemy is within its range and attacks it. A mode 0 unit (unit 0, the worker)
 * takes no part in the fight: it patrols behind the player's base and brings power back.
 */
public class Fighter extends Hero {

    public Fighter(GameScene _bt, Animation anim, byte[][] frameTable, Bitmap[] causeFrames, byte kind, byte[] stats, int spawnX) {
        pickups = new ScorePopup[3];
        screen = _bt;
        this.frameTable = frameTable;
        body = anim;
        attackDelay = anim.sprites.length;
        this.kind = kind;
        targetX = spawnX;
        this.stats = stats;
        // HP, attack, defence and speed come from stats and the unit's level.
        setState((byte) -1);
        mode = this.stats[10];
        tapeCount = this.stats[11];
        shiftDepth = this.stats[16];
        height = anim.height;
        for (int i = 0; i < 3; i += 1) {
            pickups[i] = new ScorePopup(causeFrames);
        }
    }

    @Override
    public void spawn(int _tx, int _ty, byte kind) {
        super.spawn(_tx, _ty, kind);
        // The scan window runs from sprintSpeed to kickForce ahead of the unit.
        sprintSpeed = stats[6] * 100;
        kickForce = stats[7] * 100;
        blocking = false;
        blockTicks = 0;
        stunned = false;
        stunLeft = 0;
        busy = false;
        state = -1;
        dying = false;
        retreatLimit = 0;
        startAttackPhase(mode == 0 ? (byte) 1 : (byte) 0);
        hp = maxHp;
    }

    /**
     * Phase 0 waits, phase 1 walks right until an enemy is in range, phase 2 strikes on the
     * tapeCount frame: mode 3 fires its segments, every other mode hits the first enemy in reach.
     */
    @Override
    public void update() {
        super.update();
        boolean lastFrame = frameTable[phase].length - 2 == frameTick;
        if (phase == 0) {
            if (lastFrame) {
                pullRange = screen.findTargetDistance(getX(), (byte) 0, kind, sprintSpeed, kickForce);
                if (pullRange >= sprintSpeed) {
                    startRecover();
                } else {
                    startAttackPhase((byte) 0);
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
            pullRange = screen.findTargetDistance(getX(), (byte) 0, kind, sprintSpeed, kickForce);
            if ((pullRange >= sprintSpeed) && (screen.screenMode == 2)) {
                startRecover();
            } else if (lastFrame) {
                frameTick = 0;
            }
        } else if (phase == 2) {
            if (frameTick == tapeCount) {
                if (mode == 3) {
                    for (int i = 0; i < partLength; i += 1) {
                        if (!segments[i].active) {
                            segments[i].respawn(getX(), getY(), facingRight);
                        }
                    }
                } else if (screen.findTarget(this, null, 0, 50, (byte) 0, speed) && (shiftDepth != -1)) {
                    GameScene.audio.playSound(shiftDepth, MMain.volumeAtX(getX()));
                }
            }
            if (lastFrame) {
                resetIdle();
            }
        }
    }

    /** Removal of the player's unit: the scene counts the loss and frees its place under the deploy limit. */
    @Override
    public void reset() {
        super.reset();
        screen.setPartnerDie(kind);
    }

    /** An enemy's hit that puts the unit off balance, as Monster type 7 does. */
    public void setActive(boolean on) {
        setBlocking(on);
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
        startRecover();
    }
}
