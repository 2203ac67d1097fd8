/*
 * A plain holder whose fields drawing code reads directly, keeping the references it is given
 * without checks.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;

/*
 * One frame of a sprite: the bitmap and the offset added to the draw position.
 */
public class SpriteFrame {

	Bitmap bitmap;
	int x;
	int y;

	public SpriteFrame(Bitmap bitmap, int x, int y) {
		this.bitmap = bitmap;
		this.x = x;
		this.y = y;
	}
}
