package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;

/**
 * Fading sprite whose timer doubles as draw alpha. It starts at 250 (200 for launchFrameRising),
 * and the sprite and its listener go inactive once the timer drops below 10.
 */
public class FloatingSprite {
	boolean active;
	boolean visible;
	Bitmap bitmap;
	GameScene sheet;
	Animation listener;
	Bitmap[] frames;

	SpriteFrame overlay;
	int posX;
	int posY;

	int timer;
	byte kind;
	/** Per-kind amount the timer drops each update when not drifting */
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

	public FloatingSprite(GameScene sheet, 
			Animation listener, byte kind){
		this.sheet = sheet;
		this.listener = listener;
		this.kind = kind;
		active = false;
	}

	public FloatingSprite( Bitmap[] frames){
		this.frames = frames;
		kind = 24;
		scale = 1.0f;
		active = false;
	}

	public void update() {
		if(active) {
			// Scale grows only once a launch has set it above zero. Sprites built without frames
			// stay at 0 unless launchScaled runs.
			if(scale>0)
				scale += 0.02f;
			if(drifting) {
				
				// The drifting fade is a fixed 7 per update while rising 5 pixels, so 250 drops
				// below 10 on the 35th update.
				timer -= 7;
				
				if(timer < 10) {
						active = false;
						if(listener!=null)
							listener.setActive(false);
					}
				
				translate(0, -5);
			} 
			else {
	
				// kind indexes decayRates, so it must be 0..39. The frames constructor's kind 24
				// loses 10 per update, so 250 lasts 25 updates.
				timer -= decayRates[kind];
					
					
					if(timer < 10){
								
						active = false;
						
						if(listener!=null){
							listener.setActive(false);
						}
					}
								
			}
		}
	}

	public void launch(int x, int y) {
			
		active = true;
		posX = x;
		posY = y;
		
		timer = 250;
		if(listener!=null) {
			listener.setX(x);
			listener.setY(y);
			listener.setActive(true);
		}
		
		// Cleared so update uses the per-kind decay, not the rising fade.
		drifting = false;
		
		
	}
	
	public void launchFrame(int x, int y, int frame) {
		
		active = true;
		posX = x;
		posY = y;
		frameIndex = frame;
		timer = 250;

		scale = 1.0f;
		
		drifting = false;
	}

	public void draw(Canvas canvas) {
		
		if(frames!= null)
			DrawUtils.drawScaledBitmapBottom(canvas, posX, posY, frames[frameIndex], scale, timer);
		else
			DrawUtils.drawBitmapAlignedAlpha(canvas, posX, posY, bitmap, 0, 0, timer);
		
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
		timer = 250;
		if(listener!=null) {
			listener.setX(x);
			listener.setY(y);
			listener.setActive(true);
		}
		
		
		drifting = true;
	}
	
	public void launchFrameRising(int x, int y, int frame) {
		

		active = true;
		posX = x;
		posY = y;
		timer = 200;
		scale = 1.0f;
		frameIndex = frame;
		
		
		drifting = true;
	}
	
	public void launchScaled(int x, int y) {
		
		active = true;
		posX = x;
		posY = y;
		scale = 1.0f;
		timer = 250;
		
		if(listener!=null) {
			listener.setX(x);
			listener.setY(y);
			listener.setActive(true);
		}
		drifting = true;
	}

	/**
	 * Moves the listener by the same offset so both stay aligned.
	 */
	public void translate(int x, int y) {
		posX += x;
		posY += y;
		
		if(listener!=null) {
			listener.moveX(x);
			listener.moveY(y);
		}
	}

}
