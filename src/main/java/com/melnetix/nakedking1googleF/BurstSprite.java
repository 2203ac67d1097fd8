/*
 * A reusable burst effect: launch places it and resets age, alpha and scale, update ages it by one
 * tick, reshapes its scale and fades its alpha at a rate chosen by kind, and draw renders
 * frames[kind] at that scale and alpha.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class BurstSprite {


	boolean alive;

	boolean visible; 
	GameScene scene;
	Animation linkedAnimation;
	Bitmap[] frames;
	
	SpriteFrame overlay;
	int posX;
	int posY;
	int alpha;
	int age;
	byte kind;
	float scale;

public BurstSprite( Bitmap[] frames){
	
	this.frames = frames;


	alive = false;
}

public void update() {


	age++;
	
	// Kinds 2, 4 and 5 fade by 5 and last 47 updates (250-5*47=15, below 20); the others fade by
	// 12 and last 20 updates.
	if(kind==4 || kind==5 || kind==2) {
		alpha -= 5;
		if(age<5)
			scale = 1.4f+ age*0.05f;
		else if(age> 10)
			scale = 1.6f-  age*0.002f;
	} else { 
		alpha -= 12;
		// Fast kinds swell to 1.4 at age 2, then shrink, reaching 0.6 by age 20.
		if(age<3)
			scale = 1.2f+ age*0.1f;
		else
			scale = 1.4f-  age*0.04f;
	}
		
		if(alpha < 20) {
			alive = false;
			
			if(linkedAnimation!=null){
				linkedAnimation.setActive(false);
				
			}
		}
		
}

public void move(int x, int y){
	posX += x;
	posY +=y;
}

public void launch(int x, int y, byte kind) {

	age = 0;
	alive = true;
	this.kind = kind;
	posX= x;
	posY= y;
	
	alpha = 250;
	scale = 1.2f;

}



public void draw(Canvas canvas) {
				// kind selects the bitmap, so it must be below frames.length.
				DrawUtils.drawScaledBitmap(canvas, posX, posY, frames[kind], scale, alpha);
}

public void release() {
	frames = null;

}
}
