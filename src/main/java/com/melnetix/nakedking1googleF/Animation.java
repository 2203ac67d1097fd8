/*
 * Draws one frame of a SpriteFrame array at (x, y) through DrawUtils, picking plain, flipped,
 * translucent or fading drawing from the fixed, facingRight, translucent and fadeStep flags. The
 * other methods set the position, frame index and flags that draw reads. Fading is counted per
 * draw call, so its speed follows how often draw is called, and setActive restarts it.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class Animation {

	public static void init() {
	}

	int bitmapIndex;
	int frame;

	SpriteFrame[] sprites;
	Bitmap[] frames;
	int y;
	int x;

	byte mode;
	
	/**
	 * Offset from some coordinate
	 */
	int offsetX, offsetY;
	
	int right;
	
	int height;
	boolean active;
	boolean hidden;
	boolean facingRight;
	boolean fixed;
	int depth;
	
	int baseline;
   
	/**
	 * Decremental alpha value
	 */
	int fadeStep = 0;
	int width;
	
	final int translucentAlpha = 100;
	boolean translucent = false;

	int alpha = 255;
	
	public Animation(SpriteFrame[] sprite, int extraWidth, boolean active, int depth, boolean fixed, int fadeStep) {
		alpha = 255;
		this.sprites = sprite;
		this.setActive(active);
		this.depth = depth; 	
		this.fixed = fixed;
		this.frame = 0;
		// Needs a non-empty sprite array; the size comes from the first frame, and right is that
		// width plus extraWidth.
		width = sprite[0].bitmap.getWidth();
		height = sprite[0].bitmap.getHeight();
		this.right = width + extraWidth;
		baseline = 20;
		this.fadeStep = fadeStep;

		alpha = 255;
	}
	
	/**
	 * Leaves width, height, right, depth and fadeStep at their defaults; because fixed is true,
	 * draw only consults the facing and translucent flags for these.
	 */
	public Animation(SpriteFrame[] sprite, boolean facingRight) {
		alpha = 255;
		this.sprites = sprite;
		this.active = true;
		this.fixed = true;
		this.facingRight = facingRight;
	}
	
	public void setFrame(int frame ) {
		this.frame = frame;
	}
	
	public void setOffset(int x, int y) {
		this.offsetX = x;
		this.offsetY = y;
	}
	
	public void draw(Canvas g) {
		// A frame index at or past the array's end draws nothing, while a negative one would
		// throw; inactive or hidden animations draw nothing.
		if (sprites.length > frame && active && !hidden) {
        	final SpriteFrame spt = sprites[frame];
      
        	if (fixed) {
        		if (facingRight) {
        			if (translucent) {
        				// Translucent fixed sprites always use translucentAlpha, not the fading alpha.
        				DrawUtils.drawSpriteAlpha(g, x, y, spt, translucentAlpha);
        			} else {
        				DrawUtils.drawSprite(g, x, y, spt);
        			}
        		} else {
        			if (translucent) {
        				DrawUtils.drawFlippedSpriteAlpha(g, x, y, spt, translucentAlpha);
        			} else {
        				DrawUtils.drawFlippedSprite(g, x, y, spt);
        			}
        		}
        	} else {
        		// Non-fixed animations ignore facingRight and translucent; a fadeStep of 0 draws
        		// fully opaque and a negative one draws nothing at all.
        		if (fadeStep == 0) {
        			DrawUtils.drawSprite(g, x, y, spt);
        		} else {
        			if (fadeStep > 0) {
            			// Each draw call spends fadeStep of alpha: with fadeStep 10, the 25th call
            			// draws at alpha 5, and from the 26th (alpha -5) nothing is drawn, though
            			// alpha keeps falling.
            			alpha -= fadeStep;
            			if (alpha > 0) {
            				DrawUtils.drawSpriteAlpha(g, x, y, spt, alpha);
            			}
        			}
        		}
        	}
		}
	}
	
	public void setTranslucent(boolean translucent) {
		this.translucent = translucent;
	}
	public Bitmap getCurrentBitmap() {
		return frames[bitmapIndex];
	}
	public void setBitmapIndex(int bitmapIndex) {
		this.bitmapIndex = bitmapIndex;
	}
	public void setFacingRight(boolean facingRight) {
		this.facingRight = facingRight;
	}
	public int getY() {
		return y;
	}
	public void shiftOffsetX(int offset) {
		offsetX += offset;
	}
	public void setActive(boolean active) {
		this.active = active;
		// Resets the fade, so reactivating a faded animation shows it at full alpha again.
		alpha = 255;
	}
	public int getX() {
		return x;
	}
	public void shiftOffsetY(int offset) {
		offsetY += offset;
	}
	public void setHidden(boolean value) {
		this.hidden = value;
	}
	public void setX(int x) {
		this.x = x;
	}
	public void setY(int y) {
		this.y = y;
	}
	public void moveX(int xd) {
		this.x += xd;
	}
	public void moveY(int yd) {
		this.y += yd;
	}
}
