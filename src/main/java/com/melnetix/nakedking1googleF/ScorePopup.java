/*
 * Animates one popup bitmap that drifts sideways at a constant speed, follows a table of vertical
 * offsets and fades out. start picks a random index that sets both the table row and the
 * horizontal speed. Each advance then moves, steps and fades the popup until it turns itself
 * inactive, and draw renders the current frame centred on x, y at the current alpha.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class ScorePopup {

	int x;
	int y;
	Bitmap[] frames;
	byte frameIndex;
	int alpha;
	boolean active;
	byte variant;

	int speed;
	boolean rightward;
	int trajectoryLength;
	int trajectoryIndex;
	int[] trajectory;
	int step;

	/**
	 * Each row lists per-step y offsets, starting negative, so the popup moves up and then down;
	 * start only ever picks row (index + offset) % 3.
	 */
	final static int[][] trajectoryTable = {

			{ -20, -10, -5, 0, 5, 10, 30 },
			{ -30, -15, -10, -5, 0, 5, 10, 30 },
			{ -24, -12, -6, -3, 0, 5, 10, 15, 20, 30 },

			{ -20, -15, -10, -5, 0, 5, 10, 15, 30 },
			{ -15, -8, -4, -2, 0, 2, 5, 10, 20 },
			{ -35, -25, -15, -8, -4, -2, 0, 2, 5, 10, 15, 20, 30 },

			{ -40, -20, -10, -5, -2, 0, 2, 5, 15, 20, 30 },
			{ -25, -15, -10, -5, 0, 5, 10, 15, 20, 30 },
			{ -50, -25, -10, -5, -2, 0, 0, 2, 5, 10, 20, 20, 40 },

			{ -20, -10, -5, 0, 5, 10, 30 },
			{ -60, -30, -15, -8, -4, -2, 0, 2, 4, 10, 20, 40, 80 },

			{ -50, -30, -20, -10, -5, -2, 0, 2, 5, 10, 15, 20, 30, 40, 40 },
			{ -30, -15, -7, -2, 0, 2, 5, 10, 20, 40 }, { -20, -10, -5, 0, 5, 10, 30 },
			{ -40, -20, -10, -5, -2, 0, 2, 5, 15, 20, 30 },
			{ -25, -15, -10, -5, 0, 5, 10, 15, 20, 30 },
			{ -20, -15, -5, 0, 10 },

			{ -50, -30, -20, -10, -5, -2, 0, 2, 5, 10, 15, 20, 30, 40, 40 },
			{ -40, -20, -10, -5, -2, 0, 2, 5, 15, 20, 30 },
			{ -25, -15, -10, -5, 0, 5, 10, 15, 20, 30 },
			{ -50, -25, -10, -5, -2, 0, 0, 2, 5, 10, 20, 20, 40 }

	};

	public ScorePopup(Bitmap[] frames) {

		this.frames = frames;
	}

	/**
	 * Stops one step before the row ends, so the last offset is never applied: a 7-entry row runs
	 * 6 advances, leaving alpha at 255 - 6 * 20 = 135.
	 */
	public void advance() {

		translate(speed, trajectory[step]);

		step++;

		if (step >= trajectoryLength - 1)
			active = false;

		alpha -= 20;
	}

	public void setFrame(byte frame) {

		frameIndex = frame;
	}

	public void translate(int dx, int dy) {

		x += dx;
		y += dy;
	}

	public void start(int startX, int startY, byte startFrame, byte tableOffset) {

		trajectoryIndex = (MMain.randomInt(10));
		active = true;

		step = 0;

		this.x = startX;
		this.y = startY;
		this.variant = startFrame;

		this.trajectory = trajectoryTable[(trajectoryIndex + tableOffset) % 3];
		alpha = 255;
		trajectoryLength = trajectory.length;

		// Even indices move right at 2 + 2i and odd ones move left at -(1 + 2i): index 4 gives 10,
		// index 3 gives -7.
		rightward = trajectoryIndex % 2 == 0;
		speed = rightward ? (2 + trajectoryIndex * 2) : (-(1 + trajectoryIndex * 2));
	}

	public void draw(Canvas g) {

		DrawUtils.drawBitmapAlignedAlpha(g, x - frames[frameIndex].getWidth() / 2,
				y - frames[frameIndex].getHeight() / 2, frames[frameIndex], 0, 0, alpha);
	}
}
