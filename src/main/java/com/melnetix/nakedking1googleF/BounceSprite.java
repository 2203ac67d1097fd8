/*
 * Animates a sprite by looping through its frames, centred on posX and posY, with the caller
 * running one step method per tick. start() goes with advance() and launch() goes with flyAway().
 * Each of those resets tick and frameIndex, sets the position and marks the sprite active. Both
 * step methods share tick and frameIndex and clear the active flag when their motion ends, and
 * advance() also reports the item to the GameScene passed to the first constructor.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Sprite with two motions. advance() pops it up and back down through BOUNCE_OFFSETS and then
 * credits an item to the controller. flyAway() drifts it sideways and then speeds it upward until it
 * leaves the top of the screen.
 */
public class BounceSprite
{
    static final byte STATE_OFF = 0;
    static final byte STATE_ON = 1;
    static final byte STATE_SHAKE = 2;

    // vertical step applied on each tick of the pop-up bounce
    static final int[] BOUNCE_OFFSETS = { -50, -35, -20, -10, -5, -2, 0, 2, 5, 10, 20, 35, 50, 50 };
    byte itemKind;
    int tick;
    int frameIndex;
    int frameCount;
    Bitmap[] frames;
    boolean active;
    int posX;
    int posY;
    int arcX;
    int riseSpeed;
    int sideX;
    int riseStart;
    GameScene controller;
    int spareX;
    int spareY;
    int spareWidth;
    int spareHeight;
    int anchorX;
    int anchorY;
    byte spareMode;
    int spareTimer;
    int spareCount;
    int spareSpeed;
    int spareDelay;
    boolean spareFlag;
    byte spareKind;
    boolean spareToggle;

    public BounceSprite(final GameScene controller, final Bitmap[] frames) {
        this.controller = controller;
        this.frames = frames;
        // frameCount caches the array length for wrapping. draw() reads frames[frameIndex], so the
        // array must not be empty.
        this.frameCount = this.frames.length;
        this.setActive(false);
        this.tick = 0;
    }

    public BounceSprite(final Bitmap[] frames) {
        this.frames = frames;
        this.frameCount = this.frames.length;
        this.setActive(false);
        this.tick = 0;
    }

    public void draw(final Canvas canvas) {
        // Integer halving centres the bitmap: a 41 px wide frame at posX 100 is drawn from x 80.
        DrawUtils.drawImage(canvas, this.posX - this.frames[this.frameIndex].getWidth() / 2, this.posY - this.frames[this.frameIndex].getHeight() / 2, this.frames[this.frameIndex]);
    }

    public void setActive(final boolean active) {
        this.active = active;
    }

    public void flyAway() {
        // Frames advance one per call and wrap to 0 after the last one.
        this.frameIndex = ((this.frameIndex < this.frameCount - 1) ? (this.frameIndex + 1) : 0);
        if (this.tick > this.riseStart) {
            // Speed grows by 2 before each move, so successive rise ticks lift the sprite 2, 4, 6
            // px while arcX is added horizontally.
            this.riseSpeed += 2;
            translate(this.arcX, -this.riseSpeed);
            if (this.posY < 0) {
                GameView.audio.playSoundLooped(13, false, 0.1f);
                this.setActive(false);
            }
        }
        else {
            translate(sideX, -4);
        }
        ++this.tick;
    }

    public void moveX(final int dx) {
        this.posX += dx;
    }

    public void moveY(final int dy) {
        this.posY += dy;
    }

    public void advance() {
        this.frameIndex = ((this.frameIndex < this.frameCount - 1) ? (this.frameIndex + 1) : 0);
        // Ticks 0 to 12 move the sprite. The next call, at tick 13, deactivates it and credits the
        // item.
        if (this.tick < BounceSprite.BOUNCE_OFFSETS.length - 1) {
            this.moveY(BounceSprite.BOUNCE_OFFSETS[this.tick]);
        }
        else {
            this.setActive(false);
            int count;
            // Kind 4 credits 2 in city types 1 and 3, and 5 elsewhere. Every other kind credits 1.
            if (this.controller.cityType == 1 || this.controller.cityType == 3) {
                count = 1;
                if (itemKind == 4) {
                    count = 2;
                }
            }
            else {
                count = 1;
                if (itemKind == 4) {
                    count = 5;
                }
            }
            this.controller.addCollected(itemKind, count);
        }
        ++this.tick;
    }

    public void setPosition(final int posX, final int posY) {
        this.posX = posX;
        this.posY = posY;
    }

    public void start(final byte itemKind, final int posX, final int posY) {
        this.tick = 0;
        this.itemKind = itemKind;
        this.frameIndex = 0;
        this.setActive(true);
        this.setPosition(posX, posY);
    }

    public void launch(final int posX, final int posY) {
        this.tick = 0;
        this.riseSpeed = 0;
        // During the rise arcX carries the sprite toward the horizontal centre: with gridX 640 and
        // posX 140, arcX is 100, so the sprite reaches the centre after 5 rise ticks.
        this.arcX = (GameView.gridX - posX) / 5;
        final int nextInt = MMain.randomInt(5);
        // Before rising, the sprite drifts outward: for random n, sideX is -1-2n left of centre
        // and 2n right of centre.
        if (posX < GameView.gridX) {
            this.sideX = -1 - nextInt * 2;
        }
        else {
            this.sideX = nextInt * 2;
        }
        // Drifts at 4 px per tick for 5 to 17 ticks before the rise begins.
        this.riseStart = nextInt * 3 + 5;
        this.frameIndex = 0;
        this.setActive(true);
        this.setPosition(posX, posY);
    }

    public void translate(final int dx, final int dy) {
        this.setPosition(this.posX + dx, this.posY + dy);
    }
}
