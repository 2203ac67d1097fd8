/*
 * A short-lived sprite that either fades in place at a per-kind rate or drifts upward while fading
 * by 7 per update. Each launch method sets position, alpha and the drifting flag. The frame
 * launches also pick frameIndex, while the others move and activate the linked animation. update
 * grows the scale and lowers alpha, and draw uses frames[frameIndex] bottom-aligned when frames is
 * set, otherwise the single bitmap.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Fading sprite; its draw alpha also times it. It starts at 250 (200 for launchFrameRising),
 * and the sprite and its linked animation go inactive once the alpha drops below 10.
 */
public class FloatingSprite {
	boolean active;
	boolean visible;
	Bitmap bitmap;
	GameScene scene;
	Animation linkedAnimation;
	Bitmap[] frames;

	SpriteFrame overlay;
	int posX;
	int posY;

	int alpha;
	byte kind;
	/** Per-kind amount the alpha drops each update when not drifting */
    int[] decayRates = {30,30,30,20,  30,60,10,5, 20,20, 20,20,5,80,   50,20,20,20,  20,5, 10,10,10,10,10,10,
            10,10,10,10,10,10,10,1,  10,10,10,10,10,10}; 

	boolean drifting;
	int frameIndex;

	float scale;

	public FloatingSprite(Bitmap bitmap, byte kind){
		this.bitmap = bitmap;
		this.kind = kind;
		active = false;
	}

	public FloatingSprite(GameScene scene, 
			Animation linkedAnimation, byte kind){
		this.scene = scene;
		this.linkedAnimation = linkedAnimation;
		this.kind = kind;
		active = false;
	}

	public FloatingSprite( Bitmap[] frames){
		this.frames = frames;
		// Kind 24 has a decay rate of 10, so a sprite from launchFrame fades from 250 below 10 in
		// 25 updates.
		kind = 24;
		scale = 1.0f;
		active = false;
	}

	public void update() {
		if(active) {
			// The first two constructors leave scale at 0, so it only grows by 0.02 per update
			// once a frame or scaled launch or the frames constructor sets it.
			if(scale>0)
				scale += 0.02f;
			if(drifting) {
				
				// Drifting from 250 takes 35 updates and climbs 175 pixels; from
				// launchFrameRising's 200 it takes 28 updates and climbs 140.
				alpha -= 7;
				
				if(alpha < 10) {
						active = false;
						if(linkedAnimation!=null)
							linkedAnimation.setActive(false);
					}
				
				translate(0, -5);
			} 
			else {
	
				// kind indexes decayRates, which has 40 entries, so kind must be below 40.
				alpha -= decayRates[kind];
					
					
					if(alpha < 10){
								
						active = false;
						
						if(linkedAnimation!=null){
							linkedAnimation.setActive(false);
						}
					}
								
			}
		}
	}

	public void launch(int x, int y) {
			
		active = true;
		posX = x;
		posY = y;
		
		alpha = 250;
		if(linkedAnimation!=null) {
			linkedAnimation.setX(x);
			linkedAnimation.setY(y);
			linkedAnimation.setActive(true);
		}
		
		drifting = false;
		
		
	}
	
	/**
	 * Unlike launch, this leaves the linked animation untouched.
	 */
	public void launchFrame(int x, int y, int frame) {
		
		active = true;
		posX = x;
		posY = y;
		frameIndex = frame;
		alpha = 250;

		scale = 1.0f;
		
		drifting = false;
	}

	/**
	 * The single-bitmap path ignores scale.
	 */
	public void draw(Canvas canvas) {
		
		if(frames!= null)
			DrawUtils.drawScaledBitmapBottom(canvas, posX, posY, frames[frameIndex], scale, alpha);
		else
			DrawUtils.drawBitmapAlignedAlpha(canvas, posX, posY, bitmap, 0, 0, alpha);
		
	}

	public void release() {
		if(bitmap !=null)
			bitmap.recycle();
		bitmap = null;

	}
	
	
	public void launchRising(int x, int y) {
		

		active = true;
		posX = x;
		posY = y;
		alpha = 250;
		if(linkedAnimation!=null) {
			linkedAnimation.setX(x);
			linkedAnimation.setY(y);
			linkedAnimation.setActive(true);
		}
		
		
		drifting = true;
	}
	
	public void launchFrameRising(int x, int y, int frame) {
		

		active = true;
		posX = x;
		posY = y;
		alpha = 200;
		scale = 1.0f;
		frameIndex = frame;
		
		
		drifting = true;
	}
	
	/**
	 * Same as launchRising, but it also resets scale to 1.0, so the sprite grows as it drifts.
	 */
	public void launchScaled(int x, int y) {
		
		active = true;
		posX = x;
		posY = y;
		scale = 1.0f;
		alpha = 250;
		
		if(linkedAnimation!=null) {
			linkedAnimation.setX(x);
			linkedAnimation.setY(y);
			linkedAnimation.setActive(true);
		}
		drifting = true;
	}

	/**
	 * Moves the linkedAnimation by the same offset so both stay aligned.
	 */
	public void translate(int x, int y) {
		posX += x;
		posY += y;
		
		if(linkedAnimation!=null) {
			linkedAnimation.moveX(x);
			linkedAnimation.moveY(y);
		}
	}

}
