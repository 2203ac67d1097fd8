/*
 * Static drawing helpers for the game's Canvas screens: numbers built from digit tile bitmaps,
 * clocks and durations, popups, tips, status bars, mirrored sprites and several styles of text.
 * Most helpers read their images and layout from static GameView fields such as tileBitmaps, gridX
 * and gridY, and a few consult MMain flags. They share one fillPaint, digitPaint, textPaint,
 * flipMatrix and rectBuffer, so paint state set by one call can carry into the next: text size and
 * alignment persist on textPaint, while most bitmap helpers reset digitPaint. Transforms and clips
 * are wrapped in Canvas save/restore pairs, so each draw leaves the canvas matrix and clip as it
 * found them. Nothing here synchronizes access to the shared objects.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;

/**
 * Holds no instance state; every field and method is static, so the shared paints below act as
 * global drawing state.
 */
public class DrawUtils {


	public static final int COLOR_WHITE = 0xffffffff;
	public static final int COLOR_WHITE_ALT = 0xffffffff;
	public static final int COLOR_GRAY = 0xffaaaaaa;
	public static final int COLOR_DARK_GRAY = 0xff555555;
	public static final int COLOR_BLACK = 0xff000000;
	public static final int COLOR_CYAN = 0xff00ffff;
	public static final int COLOR_RED = 0xffff0000;
	public static final int COLOR_GREEN = 0xff00ff00;
	public static final int COLOR_BLUE = 0xff0000ff;
	public static final int COLOR_PALE_CYAN = 0xffcafeff;
	public static final int COLOR_YELLOW = 0xffffff00;

	/**
	 * Pixel shift added to the baseline by drawTextAligned and drawShadowText only;
	 * drawCenteredText, drawMultilineText and the char-by-char helpers ignore it.
	 */
	public static int textOffsetY = 0;

	/**
	 * Every helper shares these static Paint, Matrix and RectF objects, so each sets the paint
	 * state it relies on and most reset digitPaint when done.
	 */
	private static Paint fillPaint = new Paint();// static, single, reused

	static final int[] digitIndices = {
		12, 10, 7, 9
	};

	/**
	 * Carries alpha, dither and the grayscale filter for the bitmap helpers; most of them reset it
	 * either before drawing or after, so its state rarely outlives one call.
	 */
	static Paint digitPaint = new Paint();
	
	/**
	 * Text size, alignment, color and alpha accumulate here across calls, so a helper that does
	 * not set one of them draws with whatever the previous text call left.
	 */
	static Paint textPaint = new Paint();
	
	/**
	 * Reused by the flipped bitmap and sprite helpers; each resets or overwrites it with setScale
	 * before building its transform.
	 */
	static Matrix flipMatrix = new Matrix();

	static Typeface boldTypeface = Typeface.create(Typeface.SANS_SERIF, Typeface.BOLD);

	/**
	 * Scratch rectangle for clipArea and fillRectWithAlpha; Canvas reads its coordinates during
	 * the call, so the next caller may overwrite it.
	 */
	static RectF rectBuffer = new RectF();

	
	/**
	 * The alpha byte stays 0. Each channel is expected in 0..255, since larger values spill into
	 * the next channel. packRgb(0x12,0x34,0x56) = 0x123456.
	 */
	public static int packRgb(int r, int g, int b) {
		int rgb32 = 0;
		rgb32 |= (r << 16);
		rgb32 |= (g << 8);
		rgb32 |= (b);
		return rgb32;
	}

	
	public static void setup() {
	}

	/**
	 * The size set here stays on textPaint and is the one drawTextAligned, drawText and
	 * drawOutlinedText use, since they never set a size themselves.
	 */
	public static void setScaledTextSize(int size) {
		if (MMain.networkChecked) {
			// Two thirds, rounded down by integer division: 30 becomes 20 and 31 becomes 20.
			size = size * 2 / 3;
		}
		textPaint.setTextSize(size);
	}

	/**
	 * Draws the modal popup around (GameView.gridX, gridY): background tile 43 at 1.25x centered
	 * on that point, the message for popupIndex centered 100 px above it, then one or two buttons
	 * whose bottom edge sits 160 px below. Nothing is drawn while tileBitmaps is null.
	 */
	public static void drawPopup(Canvas canvas) {

		try {

			if (GameView.tileBitmaps != null) {

				drawScaledBitmap(	canvas, GameView.gridX , GameView.gridY , GameView.tileBitmaps[43], 1.25f, 0xff);

				drawMultilineText(canvas, GameView.popupMessages[GameView.popupIndex], GameView.gridX, GameView.gridY - 100, 28,
						0xff4a130a);


				/* draw buttons */
				if (GameView.popupTwoButtons == 1) {
					// When popupTwoButtons is 1 two buttons sit 150 px either side of center; otherwise a
					// single button is centered. MMain.loaded chooses between the two sets of
					// button tiles.
					drawBitmapAligned(canvas, GameView.gridX - 150, GameView.gridY + 160,
							GameView.tileBitmaps[MMain.loaded ? 49 : 47], 0, 2);
					
					drawBitmapAligned(canvas, GameView.gridX + 150, GameView.gridY + 160,
							GameView.tileBitmaps[MMain.loaded ? 50 : 48], 0, 2);
				} else {
					drawBitmapAligned(canvas, GameView.gridX, GameView.gridY + 160,
							GameView.tileBitmaps[MMain.loaded ? 49 : 47], 0, 2);
				}

				// Two popup indices add extras: 34 shows a counter from GameData.digestBuffer[0]
				// centered on the grid point at textPaint's current size; 11 adds tile 38,
				// centered horizontally 150 px left of center, with its bottom at gridY+80.
				if (GameView.popupIndex == 34) {
					drawTextAligned(canvas, GameView.gridX, GameView.gridY, "( " + (int) GameData.digestBuffer[0] + " / 3 )", 0xff4a130a, 2);
				} else if (GameView.popupIndex == 11) {
					drawBitmapAligned(canvas, GameView.gridX -150, GameView.gridY + 80, GameView.tileBitmaps[38], 0, 2);
				}
				
			}
			
		} catch (NullPointerException ex) {
			// Only NullPointerException is caught, for example from a null popupMessages entry;
			// whatever was drawn before the failure stays on the canvas and the method returns
			// normally.
			ex.printStackTrace();
			System.out.println("mDraw.drawPopup()");
			if (GameView.textBuffer == null)
				System.out.println("MCanvas.charPopup = null !!!!");
		}

	}



	private static void setPaintColor(Canvas canvas, int c) {
		fillPaint.setColor(c);
	}

	// --------------------------------------------------------------------------------
	public static void drawTip(Canvas canvas, int x, int y) {

		// The window, tile 45, is centered on x with its top edge at y. The text starts 160 px
		// left of x and 70 px down, wraps at 400 px with 38 px lines, and gets the full helpChars
		// length, so every char is drawn. Only helpChars is checked, so tileBitmaps must already
		// be loaded.
		if (GameView.helpChars != null) {

			/* window */
			drawScaledBitmapAligned(canvas, x, y, GameView.tileBitmaps[45], 1f, 0, 1);

			/* text */
			drawWrappedChars(	canvas, GameView.helpChars, GameView.helpChars.length, x -160, y +70, 400, 38, DrawUtils.COLOR_WHITE); 

		}

	}

	// --------------------------------------------------------------------------------
	static public void drawLoading(Canvas canvas, int x, int y, int count) {
		
		String dots = null;
		
		// The dot count cycles every 10 counts: 0..9 one dot, 10..19 two, 20..29 three.
		if (((count / 10) % 3) == 0) {
			dots = ".";
		} else 
		if (((count / 10) % 3) == 1) {
			dots = "..";
		} else 
		if (((count / 10) % 3) == 2) {
			dots = "...";
		}
			
		
		// The label is centered on GameView.gridX, 50 px above the bottom given by
		// MMain.screenHeight, at whatever text size textPaint last received.
		drawTextAligned(canvas, GameView.gridX, MMain.screenHeight - 50, "Loading " + dots, COLOR_WHITE, 2);

	}
	
	
	// --------------------------------------------------------------------------------

	public static void drawTime(Canvas c, int x, int y, int seconds, float scale, int color) {

		// Layout at scale 1: minutes start at x, a colon (tile 41) follows 80 px later, and
		// seconds start at x+120. Hours, when present, end left of a colon centered at x-40. Both
		// colons are drawn at scale+0.2, slightly larger than the digits.
		int hours = 0, minutes = 0, secs = 0;

		int offsetX = 0;

		// Splits seconds into h:mm:ss. For 3725 this gives hours=1, minutes=2, secs=5 and draws "1:02:05".
		// Each digit slot is 40*scale wide.
		hours = seconds / 3600;

		if (hours > 0) {
			// Minutes are what remains after whole hours, so 3725 gives (3725-3600)/60 = 2.
			// Without hours, seconds are below 3600, which keeps minutes at 59 or less.
			minutes = (seconds - hours * 3600) / 60;
			// Hours are drawn right-aligned so they end just left of the colon placed at x -
			// 40*scale.
			drawAlignedDigits(c, x - (int) (40 * scale), y, hours, color, scale, (byte) 2);
			drawScaledBitmapAligned(c, x - (int) (40 * scale), y, GameView.tileBitmaps[41], scale + 0.2f, 0, 0);

		} else {
			minutes = seconds / 60;
		}

		// Two-digit minutes are drawn as one number spanning 80*scale. Below 10 a leading 0 is
		// drawn first so the width stays the same.
		if (minutes > 9) {

			drawAlignedDigits(c, x, y, minutes, color, scale, (byte) 1);
			offsetX += (int) (80 * scale);

		} else {
			drawAlignedDigits(c, x, y, 0, color, scale, (byte) 1);
			offsetX += (int) (40 * scale);
			drawAlignedDigits(c, x + offsetX, y, minutes, color, scale, (byte) 1);
			offsetX += (int) (40 * scale);

		}
		
		drawScaledBitmapAligned(c, x + offsetX, y, GameView.tileBitmaps[41], scale + 0.2f, 0, 0);
		offsetX += (int) (40 * scale);

		secs = seconds % 60;

		// Seconds are always drawn as two digits. For 0 and 1..9 the first slot is a literal 0.
		if (secs == 0) { // x:xx:00
			drawAlignedDigits(c, x + offsetX, y, 0, color, scale, (byte) 1);
			offsetX += (int) (40 * scale);
			drawAlignedDigits(c, x + offsetX, y, 0, color, scale, (byte) 1);
		} else if (secs < 10) { // x:xx:0x
			drawAlignedDigits(c, x + offsetX, y, 0, color, scale, (byte) 1);
			offsetX += (int) (40 * scale);
			drawAlignedDigits(c, x + offsetX, y, secs, color, scale, (byte) 1);
		} else
			drawAlignedDigits(c, x + offsetX, y, secs, color, scale, (byte) 1);

	}

	/**
	 * Draws a bitmap centered at (x, y), rotated around that point.
	 * 
	 * @param alpha
	 *            the draw alpha
	 * @param flip
	 *            rotate in the opposite direction
	 */
	public static void drawRotatingBitmap(Canvas c, int x, int y, int rotation, float scale, int alpha, Bitmap bmp, boolean flip) {

		// save/restore confines the rotation to this one bitmap.
		c.save();

		// Rotation is in degrees, clockwise for positive values on the y-down canvas, and pivots
		// on (x, y); drawScaledBitmap then centers and scales about the same point, so the image
		// spins in place.
		c.rotate(flip ? -rotation : rotation, x, y);
		
		drawScaledBitmap(c, x, y, bmp, scale, alpha);
		
		c.restore();
		
	}

	/**
	 * Draws one cell of the main bitmap, picked by iconIndex (column = iconIndex % 10, row = iconIndex / 10).
	 * 
	 * @param originX
	 *            centered
	 * @param grayscale
	 *            draw grayscale
	 */
	public static void drawUnitIcon(Canvas canvas, int iconIndex, int originX, int originY, float scale, boolean grayscale) {

		int w = (int) (100 * scale);

		/* set clip region */

		canvas.save();

		// The clip is w by w, centered horizontally on originX with its top at originY, so only
		// one cell of mainBitmap shows.
		clipArea(canvas, originX - w / 2, originY, w, w);

		// mainBitmap is read as a grid of cells 100*scale wide, ten per row. For iconIndex 23 at scale
		// 1 the bitmap is shifted 300 left and 200 up so cell (3,2) lands inside the clip.
		int col = iconIndex % 10;
		int row = iconIndex / 10;

		// Both branches scale about the bitmap's own top-left, which keeps the chosen cell under
		// the clip at any scale: at scale 0.5, w is 50 and cell 3's left edge lands at
		// originX-25-150+300*0.5 = originX-25.
		if (grayscale) {
			drawGrayscaleBitmap(canvas, originX - w / 2 - col * w, originY - row * w, GameView.mainBitmap, scale, 1, 1);
		} else {
			drawScaledBitmapAligned(canvas, originX - w / 2 - col * w, originY - row * w, GameView.mainBitmap, scale, 1, 1);
		}

		canvas.restore();

	}

	/**
	 * Canvas.clipRect intersects with the current clip and cannot enlarge it, so callers wrap
	 * clipArea in save()/restore() to undo it; clipArea does not save by itself.
	 */
	public static void clipArea(Canvas canvas, int x, int y, int w, int h) {

		rectBuffer.set(x, y, x + w, y + h);

		canvas.clipRect(rectBuffer);
	}

	/**
	 * Draws a number with unscaled digit tiles placed by their top-left corner, 30 px apart. Tile
	 * index digit + 10*color picks the row, so color 0 uses tiles 0..9. With a at -1 the freshly
	 * reset paint is used; any other a sets that alpha on digitPaint, where it stays after return.
	 */
	public static void drawDigits(Canvas c, int originX, int originY, int number, int color, byte align, int a) {

		int l;// digits length
		int pot = 1000000;
		int d = 0, x = 0, y = 0;
		int n = number;

		digitPaint.reset();
		digitPaint.setTypeface(boldTypeface);

		// Finds the digit count, capped at 6, by testing from the 100000s place down. For 4072 it
		// stops at pot=1000 with l=4. Zero or negative numbers leave l at 0, and larger numbers
		// keep only their low 6 digits.
		for (l = 6; l > 0; l--) {// calc digits length
			pot /= 10;
			d = n / pot;

			if (d > 0)
				break;

		}

		n = number;

		pot = 10;

		// Zero needs its own case because the length loop leaves l at 0 for it; its offsets match
		// the loop's one-digit positions, originX-30 for align 2 and originX-15 when centered.
		if (n == 0) {

			x = originX + 0;
			if (align == 2)
				x -= 30;
			else if (align != 1)
				x -= 15;
			y = originY;

			if (GameView.tileBitmaps != null) {
				c.drawBitmap(GameView.tileBitmaps[10 * color + 0], x, y, digitPaint);
			}

		} else
			for (int i = 0; i < l; i++) {

				// Digits are taken from the units place upward, so i=0 is the rightmost digit and
				// each step moves 30 px left. The tile index d + 10*color picks one of rows of ten
				// digit bitmaps.
				d = ((n % pot) / (pot / 10));
				pot *= 10;

				// Align 1 puts the leftmost digit at originX. Align 2 ends the number at originX.
				// Any other value centers it. For l=4 with align 1, the units digit sits at
				// originX+90.
				if (align == 1) {
					x = originX - i * 30 + l * 30 - 30;
				} else if (align == 2) {
					x = originX - 30 - i * 30;
				} else {
					// Centering spreads the slots about originX: for l=4 the units digit's left
					// edge is at originX+30 and the leftmost digit's at originX-60, so the 30 px
					// slots run from originX-60 to originX+60.
					x = originX - i * 30 + l * 30 / 2 - 30;
				}

				y = originY;

				if (a == -1) {
					if (GameView.tileBitmaps != null) {
						c.drawBitmap(GameView.tileBitmaps[d + 10 * color], x, y, digitPaint);
					}

				} else {

					digitPaint.setDither(true);
					digitPaint.setAlpha(a);

					if (GameView.tileBitmaps != null) {
						c.drawBitmap(GameView.tileBitmaps[d + 10 * color], x, y, digitPaint);
					}
				}

			}// for

	}// drawDigits

	/**
	 * Draws a number with scaled digit bitmaps.
	 * 
	 * @param align
	 *            1: digits to the right of originX, 2: to the left, otherwise centered
	 * @param a
	 *            alpha, -1 for none
	 */

	public static void drawScaledDigits(Canvas c, int originX, int originY, int number, int color, byte align, int a, float scale) {

		int l;// digits length
		int pot = 10000000;
		int d = 0, x = 0, y = 0;
		int n = number;

		digitPaint.reset();

		// Same digit count as drawDigits but capped at 7 digits, with each digit k = 30*scale
		// wide. drawScaledBitmap centers each tile on x.
		for (l = 7; l > 0; l--) {// calc digits length
			pot /= 10;
			d = n / pot;

			if (d > 0)
				break;

		}

		n = number;

		pot = 10;

		// Worked at scale 2: k is 60, and 57 with align 1 puts the tens at originX and the units
		// at originX+60; drawScaledBitmap centers each tile on these x values and scales it about
		// them.
		int k = (int) (30 * scale);

		if (n == 0) {

			if (align == 1) {
				x = originX;
			} else if (align == 2) {
				x = originX - k;
			} else {
				x = originX - k / 2;
			}

			y = originY;

			// This branch indexes GameView.tileBitmaps without a null check, so tileBitmaps must
			// be loaded before drawing 0.
			drawScaledBitmap(c, x, y, GameView.tileBitmaps[0 + 10 * color], scale, a);

		} else
			for (int i = 0; i < l; i++) {

				d = ((n % pot) / (pot / 10));
				pot *= 10;

				if (align == 1) {
					x = originX - i * k + l * k - k;
				} else if (align == 2) {
					x = originX - k - i * k;
				} else {
					x = originX - i * k + l * k / 2 - k;
				}

				y = originY;

				if (a != -1) {

					digitPaint.setDither(true);
					digitPaint.setAlpha(a);

				}

				// The alpha a reaches drawScaledBitmap, which sets it on digitPaint itself and
				// resets the paint after each tile.
				if (GameView.tileBitmaps != null)
					drawScaledBitmap(c, x, y, GameView.tileBitmaps[d + 10 * color], scale, a);

			}// for

		if (a != -1) {
			digitPaint.reset();
		}

	}// drawScaledDigits

	/**
	 * Draws an opaque scaled number.
	 * 
	 * @param align
	 *            of decimal number
	 */
	public static void drawAlignedDigits(Canvas c, int originX, int originY, int number, int color, float scale, byte align) {
		// Note the argument order: scale comes before align here, the reverse of drawScaledDigits.
		drawScaledDigits(c, originX, originY, number, color, align, 0xff, scale);
	}

	public static void fillRect(Canvas c, int originX, int originY, int w, int h, int color) {

		// The color, including its alpha byte, stays on the shared fillPaint, and
		// Canvas.drawBitmap applies a paint's alpha, so drawImage, drawBitmapAligned and the
		// clipped bitmap helpers draw with it afterwards.
		setPaintColor(c, color);

		// Right and bottom are inclusive-style, so w=10 spans originX..originX+9.
		c.drawRect(new RectF(originX, originY, originX + w - 1, originY + h - 1), fillPaint);

	}

	/**
	 * Unlike fillRect, the rectangle spans the full w by h, so right and bottom are x+w and y+h;
	 * digitPaint is reset once the fill is done.
	 */
	public static void fillRectWithAlpha(Canvas canvas, int x, int y, int w, int h, int color, int alpha) {

		canvas.save();

		digitPaint.setDither(true);
		digitPaint.setColor(color);
		// The alpha argument overrides the alpha byte of color.
		digitPaint.setAlpha(alpha);

		rectBuffer.set(x, y, x + w, y + h);

		canvas.drawRect(rectBuffer, digitPaint);

		canvas.restore();

		digitPaint.reset();
	}

	/**
	 * Text goes through drawShadowText with anchor 0, so it is centered on x with a grey shadow at
	 * the given size. For 3725 seconds d=0, h=1, m=2, s=5, and the text shows hours and minutes.
	 */
	public static void drawDuration(Canvas c, int x, int y, int seconds, int size, boolean dial) {

		int d, h, m, s;
		// Days, hours, minutes and seconds, with only the two largest nonzero units shown. 90061
		// gives d=1, h=1, m=1, s=1 and shows days and hours. timeUnits[0..3] are the suffixes for
		// those four units.
		d = seconds / (24 * 3600);
		h = (seconds - d * 24 * 3600) / 3600;
		m = (seconds - (d * 24 * 3600 + h * 3600)) / 60;
		s = seconds - (d * 24 * 3600 + h * 3600 + m * 60);
		if (d > 0)
			drawShadowText(c, x, y, d + GameView.timeUnits[0] + " " + h + GameView.timeUnits[1], size, COLOR_WHITE, 0);
		else if (h > 0)
			drawShadowText(c, x, y, h + GameView.timeUnits[1] + " " + m + GameView.timeUnits[2], size, COLOR_WHITE, 0);
		else if (m > 0)
			drawShadowText(c, x, y, m + GameView.timeUnits[2] + " " + s + GameView.timeUnits[3], size, COLOR_WHITE, 0);
		else
			drawShadowText(c, x, y, s + GameView.timeUnits[3], size, COLOR_WHITE, 0);

		// The dial, tile 38, is centered 50 px above the text's baseline, and the needle, tile 39,
		// pivots on the same point; only the seconds remainder s drives it.
		if (dial) {
			drawBitmapAligned(c, x, y - 50, GameView.tileBitmaps[38], 0, 0);
			// The needle turns 45 degrees per second, a full turn every 8 s. flip makes it turn
			// the other way: s=3 gives -135.
			drawRotatingBitmap(c, x, y - 50, (s * 45) % 360, 1f, 0xff, GameView.tileBitmaps[39], true);
		}

	}

	/**
	 * draws the image with its top left corner at (x, y)
	 */
	public static void drawImage(Canvas canvas, int x, int y, Bitmap image) {

		// Null or recycled bitmaps are skipped silently, so callers may pass images that are not
		// loaded yet.
		if (image != null && !image.isRecycled())
			canvas.drawBitmap(image, x, y, fillPaint);
	}

	/**
	 * Centers bmp on (x, y) with the given alpha. Worked at matching density: a 100x60 bitmap at
	 * (200,100) and scale 2 is laid at 150..250 by 70..130, and scaling about (200,100) stretches
	 * it to 100..300 by 40..160.
	 */
	public static void drawScaledBitmap(Canvas canvas, int x, int y, Bitmap bmp, float scale, int alpha) {
		if (bmp != null) {

			int w, h;

			canvas.save();

			// Scaling about (x,y) keeps the bitmap centered there at any scale.
			// getScaledWidth(canvas) follows the canvas density, not this scale.
			canvas.scale(scale, scale, x, y);

			digitPaint.setDither(true);
			digitPaint.setAlpha(alpha);

			w = bmp.getScaledWidth(canvas) / 2;
			h = bmp.getScaledHeight(canvas) / 2;

			canvas.drawBitmap(bmp, x - w, y - h, digitPaint);

			// digitPaint is shared, so the alpha is cleared here to keep later callers from
			// inheriting it.
			digitPaint.reset();

			canvas.restore();

		}

	}

	/**
	 * Sets no alpha, so it draws with digitPaint's current alpha, opaque after the usual reset.
	 * Scaling about the origin keeps the aligned edge on the point: with alignX 2 the right edge
	 * stays at originX at any scale.
	 */
	public static void drawScaledBitmapAligned(Canvas canvas, int originX, int originY, Bitmap bmp, float scale, int alignX, int alignY) {
		if (bmp != null) {

			int x0 = 0, y0 = 0;

			canvas.save();

			canvas.scale(scale, scale, originX, originY);

			digitPaint.setDither(true);

			x0 = originX;
			y0 = originY;

			// alignX and alignY: 0 centers on the point, 2 puts the right or bottom edge on it, and
			// any other value (1) puts the left or top edge on it.
			if (alignX == 0)
				x0 -= bmp.getScaledWidth(canvas) / 2;
			else if (alignX == 2)
				x0 -= bmp.getScaledWidth(canvas);

			if (alignY == 0)
				y0 -= bmp.getScaledHeight(canvas) / 2;
			else if (alignY == 2)
				y0 -= bmp.getScaledHeight(canvas);

			canvas.drawBitmap(bmp, x0, y0, digitPaint);

			digitPaint.reset();

			canvas.restore();

		}

	}

	/**
	 * Resets digitPaint first so no alpha or filter from an earlier caller carries in; the
	 * bitmap's top-left goes at (x, y), and the alpha remains on digitPaint afterwards.
	 */
	public static void drawBitmapAlpha(Canvas canvas, int x, int y, Bitmap bmp, int a) {

		digitPaint.reset();
		digitPaint.setDither(true);
		digitPaint.setAlpha(a);

		if (bmp != null && !bmp.isRecycled())
			canvas.drawBitmap(bmp, x, y, digitPaint);

	}

	/**
	 * Offsets use the raw pixel size from getWidth and getHeight, not the density-scaled size the
	 * scaled helpers use. Any exception is printed and swallowed, so a failed draw leaves nothing
	 * and the caller continues.
	 */
	public static void drawBitmapAligned(Canvas canvas, int x, int y, Bitmap bmp, int alignX, int alignY) {

		try {
			if (bmp != null && !bmp.isRecycled()) {
				if (alignX == 0)
					x -= bmp.getWidth() / 2;
				else if (alignX == 2)
					x -= bmp.getWidth();

				if (alignY == 0)
					y -= bmp.getHeight() / 2;
				else if (alignY == 2)
					y -= bmp.getHeight();

				canvas.drawBitmap(bmp, x, y, fillPaint);
			}
		} catch (Exception ex) {
			ex.printStackTrace();
		}

	}

	/**
	 * Same placement as drawBitmapAligned, but with alpha on digitPaint, which is reset first and
	 * left holding that alpha.
	 */
	public static void drawBitmapAlignedAlpha(Canvas canvas, int x, int y, Bitmap bmp, int alignX, int alignY, int alpha) {

		if (bmp != null && !bmp.isRecycled()) {

			digitPaint.reset();
			digitPaint.setDither(true);
			digitPaint.setAlpha(alpha);

			if (alignX == 0)
				x -= bmp.getWidth() / 2;
			else if (alignX == 2)
				x -= bmp.getWidth();

			if (alignY == 0)
				y -= bmp.getHeight() / 2;
			else if (alignY == 2)
				y -= bmp.getHeight();

			// Alpha 0 or below skips the draw.
			if (alpha > 0)
				canvas.drawBitmap(bmp, x, y, digitPaint);

		}

	}

	/**
	 * The bar's top-left is at (x, y). The stat image is drawn from x but clipped from x+4, so its
	 * first 4 px never show; with w=50 the visible part is stat's columns 4..53 in an 18 px high
	 * strip.
	 */
	public static void drawStatusBar(Canvas c, int x, int y, Bitmap bar, Bitmap stat, int w) {
		if (bar != null)
			drawBitmapAligned(c, x, y, bar, 1, 1);

		c.save();
		// w sets how much of stat shows, starting 4 px inside the bar.
		clipArea(c, x + 4, y + 4, w, 18);

		if (stat != null)
			drawBitmapAligned(c, x, y + 4, stat, 1, 1);

		c.restore();
	}

	public static void drawSprite(Canvas canvas, int x, int y, SpriteFrame frame) {

		// SpriteFrame.x and y are offsets from the sprite origin, added to (x, y) before the
		// top-left draw.
		if (frame != null && frame.bitmap != null && !frame.bitmap.isRecycled())
			DrawUtils.drawImage(canvas, frame.x + x, frame.y + y, frame.bitmap);

	}

	public static void drawSpriteAlpha(Canvas canvas, int x, int y, SpriteFrame frame, int alpha) {

		if (frame != null && frame.bitmap != null && !frame.bitmap.isRecycled())
			DrawUtils.drawBitmapAlpha(canvas, frame.x + x, frame.y + y, frame.bitmap, alpha);

	}

	public static void drawText(Canvas canvas, int x, int y, String text, int anchor) {
		drawTextAligned(canvas, x, y, text, DrawUtils.COLOR_BLACK, anchor);
	}

	// --------------------------------------------------------------------------------
	public static void drawTextAligned(Canvas canvas, int x, int y, String text, int rgb, int anchor) {

		canvas.save();

		textPaint.setTypeface(boldTypeface);
		textPaint.setAntiAlias(true);

		// Anchors here are 0 LEFT, 1 RIGHT, 2 CENTER. Any other value keeps whatever alignment the
		// shared textPaint last had. Text size is not set here; it comes from the last
		// setScaledTextSize, drawShadowText or drawCenteredText call.
		switch (anchor) {
		case 0:
			textPaint.setTextAlign(Paint.Align.LEFT);
			break;
		case 1:
			textPaint.setTextAlign(Paint.Align.RIGHT);
			break;
		case 2:
			textPaint.setTextAlign(Paint.Align.CENTER);
			break;

		}

		textPaint.setColor(rgb);

		// Null text draws nothing, but the typeface, alignment and color set above still stay on
		// textPaint.
		if (text != null) {
			canvas.drawText(text, x, y + textOffsetY, textPaint);
		}
		canvas.restore();

	}

		
	/**
	 * Draws the text twice: a fixed 0xff4b4b4b shadow on baseline y, then the rgb text over it,
	 * both shifted by textOffsetY. Null text draws nothing but still leaves size, alignment and
	 * color on textPaint.
	 */
	public static void drawShadowText(Canvas canvas, int x, int y, String text, int size, int rgb, int anchor) {

		canvas.save();

		textPaint.setTextSize(size);
		textPaint.setAntiAlias(true);

		// Anchor numbering differs from drawTextAligned: 0 CENTER, 1 LEFT, 2 RIGHT. The size set
		// here stays on the shared textPaint.
		switch (anchor) {
		case 0:
			textPaint.setTextAlign(Paint.Align.CENTER);
			break;
		case 1:
			textPaint.setTextAlign(Paint.Align.LEFT);
			break;
		case 2:
			textPaint.setTextAlign(Paint.Align.RIGHT);
			break;
		}

		textPaint.setColor(0xff4b4b4b);
		if (text != null) {
			canvas.drawText(text, x, y + textOffsetY, textPaint);
		}

		textPaint.setColor(rgb);
		if (text != null) {
			// The colored text sits size/10 above the grey shadow. Size 30 gives a 3 px lift.
			canvas.drawText(text, x, y - size / 10 + textOffsetY, textPaint);
		}

		canvas.restore();

	}// drawShadowText

	/**
	 * clip area is set before calling drawBitmap(), the previous clip bounds are applied again afterwards
	 * 
	 * @param dx
	 *            , dy : offset of the bitmap inside the clip area
	 */
	public static void drawClippedBitmap(Canvas canvas, Bitmap bitmap, int originX, int originY, int clipW, int clipH, int dx, int dy) {

		/* backup clip area */

		int x = canvas.getClipBounds().left;
		int y = canvas.getClipBounds().top;
		int w = canvas.getClipBounds().right - x;
		int h = canvas.getClipBounds().bottom - y;

		/* set clip area */
		canvas.save();
		clipArea(canvas, originX, originY, clipW, clipH);

		// The bitmap is placed so its point (dx, dy) lands on (originX, originY): with dx=20 the
		// bitmap's column 20 sits at originX.
		if (bitmap != null)
			canvas.drawBitmap(bitmap, originX - dx, originY - dy, fillPaint);

		/* restore clip area */
		clipArea(canvas, x, y, w, h);
		// Re-clipping to the saved bounds only intersects the current clip; it is restore() that
		// returns the canvas to the clip in force before the call.
		canvas.restore();

	}

	/**
	 * draws text split at '\n', each line centered horizontally, the block centered vertically on originY
	 */
	public static void drawMultilineText(Canvas canvas, String text, float originX, float originY, int size, int color) {

		// A local Paint, so this method neither reads nor changes the shared textPaint.
		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setColor(color);
		paint.setTextSize(size);

		// An empty string still splits into one line, drawn at originY; for any odd count the
		// middle line's baseline sits at originY.
		String[] split = text.split("\n");
		int count = split.length;
		// Lines are spaced 1.1 times the font height and the first baseline is raised by half the
		// block. With 3 lines and h=30 the step is 33 and the first line is drawn at originY-33.
		// Null text throws NullPointerException.
		float h = -paint.ascent() + paint.descent();
		float y = originY - (count - 1) * (h + h * 0.1f) / 2;

		for (int i = 0; i < split.length; i++) {
			canvas.drawText(split[i], originX, y + (h + h * 0.1f) * i, paint);
		}
	}

	/**
	 * draws chars one by one, wrapping when the box width is reached; '^' and '\n' start a new line
	 * 
	 * @param drawTotal
	 *            draw chars before mark
	 * @param originX
	 *            , originY : origin
	 * @param w
	 *            : box width
	 * @param h
	 *            : line height
	 * @param color
	 */
	public static void drawWrappedChars( Canvas c, char[] buf, int drawTotal, int originX, int originY, int w, int h, int color) {

		// Passing drawTotal below the buffer length reveals text progressively: with drawTotal 5
		// only chars 0..4 are processed, 0 draws nothing, and values past the length draw
		// everything.
		int charsWidth = 0;
		int yIncrement = 0;

		try {

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			paint.setColor(color);

			// Glyphs are 70% of the line height: h=38 gives size 26.
			paint.setTextSize(h * 7 / 10);

			if (buf != null) {

				float[] charWidths = new float[buf.length];

				// Widths for the whole buffer are measured once up front, so charWidths[i] matches
				// buf[i] inside the loop.
				paint.getTextWidths(buf, 0, buf.length, charWidths);

				for (int i = 0; i < buf.length; i++) {

					// Only the first drawTotal chars are handled. Markers count toward drawTotal
					// but are not drawn.
					if (drawTotal > i) {

						if (buf[i] == '^') {

							charsWidth = 0;
							yIncrement += h;

						} else if (buf[i] == '\n') {

							charsWidth = 0;
							yIncrement += h;

						} else {

							
							c.drawText(""+ buf[i], originX + charsWidth, originY + yIncrement, paint);

							charsWidth += charWidths[i];

							// The wrap happens after the char that reaches w is drawn, so a line
							// can run up to one glyph past w. Widths are added into an int, which
							// drops fractions.
							if (charsWidth >= w) {
								charsWidth = 0;
								yIncrement += h;
							}

						}

					}
				}
			}
			
		} catch (NullPointerException ex) {
			// Only NullPointerException is caught; chars drawn before it stay on the canvas.
			ex.printStackTrace();
			if (buf == null)
				System.out.println("drawChar null");
		}

	}

	/**
	 * fills an opaque rectangle
	 */
	public static void fillRectOpaque(Canvas canvas, int x, int y, int w, int h, int color) {
		// Alpha 0xff overrides any alpha byte in color, so even a transparent color fills fully.
		fillRectWithAlpha(canvas, x, y, w, h, color, 0xff);
	}


	/**
	 * Mirrors bmp horizontally into the box whose top-left is (originX, originY) and whose width
	 * is the bitmap's pixel width.
	 */
	public static void drawFlippedBitmap(Canvas canvas, int originX, int originY, Bitmap bmp) {

		if (bmp == null || bmp.isRecycled())
			return;

		int w = bmp.getWidth(); // width of bitmap

		canvas.save();
		flipMatrix.reset();
		flipMatrix.setScale(-1, 1); // horizontal flip
		// scale(-1,1) mirrors about x=0. Translating by originX+w puts the mirrored bitmap back
		// into originX..originX+w, the same box the unflipped bitmap would use.
		flipMatrix.postTranslate(originX + w, originY); // place flipped bitmap at x+w, y
		// This sets filtering on the shared fillPaint, so it stays on for every later draw that
		// uses fillPaint.
		fillPaint.setFilterBitmap(true);
		canvas.drawBitmap(bmp, flipMatrix, fillPaint); // draw flipped bitmap
		
		canvas.restore();

	}

	/**
	 * Puts the horizontal center on originX and the bottom edge on originY, then scales about that
	 * point, so the image grows upward: a 40x80 bitmap at scale 0.5 becomes 20x40 with its bottom
	 * still on originY.
	 */
	public static void drawScaledBitmapBottom(Canvas canvas, int originX, int originY, Bitmap bmp, float scale, int alpha) {
		if (bmp != null) {

			int w, h;

			/* set transform */
			canvas.save();

			canvas.scale(scale, scale, originX, originY);

			digitPaint.setDither(true);
			digitPaint.setAlpha(alpha);

			w = bmp.getScaledWidth(canvas) / 2;
			h = bmp.getScaledHeight(canvas);

			/* draw bitmap */
			canvas.drawBitmap(bmp, originX - w, originY - h, digitPaint);

			digitPaint.reset();

			/* reset transform */
			canvas.restore();

		}

	}

	/**
	 * Same placement rules as drawScaledBitmapAligned, but a saturation-0 color matrix turns every
	 * pixel grey; drawUnitIcon calls it when its grayscale flag is set.
	 */
	public static void drawGrayscaleBitmap(Canvas c, int originX, int originY, Bitmap bmp, float scale, int alignX, int alignY) {

		// bmp must be non-null since it is used unchecked. digitPaint.reset() below removes the
		// grey filter again.
		ColorMatrix colorMatrix = new ColorMatrix();
		colorMatrix.setSaturation(0);
		ColorMatrixColorFilter filter = new ColorMatrixColorFilter(colorMatrix);
		digitPaint.setColorFilter(filter);

		c.save();

		c.scale(scale, scale, originX, originY);

		digitPaint.setDither(true);

		int x2 = originX, y2 = originY;
		if (alignX == 0)
			x2 -= bmp.getScaledWidth(c) / 2;
		else if (alignX == 2)
			x2 -= bmp.getScaledWidth(c);

		if (alignY == 0)
			y2 -= bmp.getScaledHeight(c) / 2;
		else if (alignY == 2)
			y2 -= bmp.getScaledHeight(c);

		c.drawBitmap(bmp, x2, y2, digitPaint);

		digitPaint.reset();

		c.restore();

	}

	/**
	 * Same box as drawFlippedBitmap, with alpha on digitPaint; digitPaint is reset first and keeps
	 * that alpha and bitmap filtering afterwards.
	 */
	public static void drawFlippedBitmapAlpha(Canvas canvas, int originX, int originY, Bitmap bmp, int alpha) {

		if (bmp == null || bmp.isRecycled())
			return;

		int w = bmp.getWidth(); // width of bitmap


		canvas.save();

		digitPaint.reset();
		digitPaint.setDither(true);
		digitPaint.setAlpha(alpha);

		flipMatrix.reset();
		flipMatrix.setScale(-1, 1); // horizontal flip
		flipMatrix.postTranslate(originX + w, originY); // place flipped bitmap at x+w, y
		digitPaint.setFilterBitmap(true);
		canvas.drawBitmap(bmp, flipMatrix, digitPaint); // draw flipped bitmap

		canvas.restore();

	}//

	/**
	 * The bar's left edge is 65 px left of x, with its top at y. The stat image and its clip both
	 * start GameView.identity(12) px further right and 8 px down, and the clip is w wide and 16
	 * tall, so w alone sets how much shows.
	 */
	public static void drawUnitStatusBar(Canvas c, int x, int y, Bitmap bar, Bitmap stat, int w) {
		try {

			if (bar != null)
				drawBitmapAligned(c, x - 65, y, bar, 1, 1);

			c.save();
			clipArea(c, x - 65 + GameView.identity(12), y + 8, w, 16);

			if (stat != null)
				drawBitmapAligned(c, GameView.identity(12) + (x - 65), y + 8, stat, 1, 1);

		} catch (NullPointerException ex) {
			ex.printStackTrace();
			System.out.println("Canvas is :" + c);
			System.out.println("bar is :" + bar);
			System.out.println("stat is :" + stat);
		} finally {
			c.restore();
		}
	}

	/**
	 * Uses a local Paint with antialiasing and filtering, so the shared paints stay untouched;
	 * only flipMatrix is shared.
	 */
	public static void drawFlippedSprite(Canvas c, int originX, int originY, SpriteFrame frame) {

		if (frame == null || frame.bitmap == null || frame.bitmap.isRecycled())
			return;

		int w = frame.bitmap.getWidth(); // width of bitmap

		c.save();
		c.save();

		flipMatrix.reset();
		flipMatrix.setScale(-1, 1); // horizontal flip
		flipMatrix.postTranslate(originX + w, originY);

		// setScale replaces the whole matrix, so the scale and translate above have no effect. The
		// result mirrors the sprite's offset about originX: with frame.x=10, w=40, originX=100 the
		// unflipped sprite covers 110..150 and this one covers 50..90.
		flipMatrix.setScale(-1, 1);
		flipMatrix.postTranslate(originX + w - (frame.x + w), frame.y + originY);

		Paint paint = new Paint();
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		c.drawBitmap(frame.bitmap, flipMatrix, paint); // draw flipped bitmap

		c.restore();
		c.restore();

	}

	/**
	 * Same placement as drawFlippedSprite, with the alpha set on the local Paint.
	 */
	public static void drawFlippedSpriteAlpha(Canvas c, int originX, int originY, SpriteFrame frame, int alpha) {

		if (frame == null || frame.bitmap == null || frame.bitmap.isRecycled())
			return;

		int w = frame.bitmap.getWidth(); // width of bitmap

		c.save();
		c.save();

		flipMatrix.reset();
		flipMatrix.setScale(-1, 1); // horizontal flip
		flipMatrix.postTranslate(originX + w, originY);

		flipMatrix.setScale(-1, 1);
		flipMatrix.postTranslate(originX + w - (frame.x + w), frame.y + originY);

		Paint paint = new Paint();
		paint.setAlpha(alpha);
		paint.setAntiAlias(true);
		paint.setFilterBitmap(true);

		c.drawBitmap(frame.bitmap, flipMatrix, paint); // draw flipped bitmap

		c.restore();
		c.restore();

	}

	/**
	 * Draws the shadowColor copy 2 px right and 2 px down first, then the main text on top;
	 * anchors follow drawTextAligned's numbering, not drawShadowText's.
	 */
	public static void drawOutlinedText(Canvas canvas, int x, int y, String text, int rgb, int shadowColor, int anchor) {

		drawTextAligned(canvas, x + 2, y + 2, text, shadowColor, anchor);

		drawTextAligned(canvas, x, y, text, rgb, anchor);

	}

	/**
	 * clips to the given area and draws the bitmap shifted by (dx, dy)
	 */
	public static void drawBitmapClipped(Canvas canvas, Bitmap bitmap, int originX, int originY, int clipW, int clipH, int dx, int dy) {

		// save/restore alone undoes the clip, so nothing else needs backing up; the bitmap's point
		// (dx, dy) lands on (originX, originY).
		canvas.save();
		clipArea(canvas, originX, originY, clipW, clipH);

		if (bitmap != null)
			canvas.drawBitmap(bitmap, originX - dx, originY - dy, fillPaint);

		canvas.restore();

	}

	/**
	 * draws chars one by one; '@' and '#' switch to the highlight colors, '^' back to the base color, '\n' starts a new line
	 */
	public static void drawColoredChars(Canvas c, char[] buf, int originX, int originY, int size, int color, int color1, int color2) {

		// Color markers persist across newlines until '^': in a@b, newline, c^d, the a uses color,
		// b and c use color1, and d uses color again. There is no width limit, so long lines run
		// on.
		try {

			Paint paint = new Paint();
			paint.setAntiAlias(true);

			paint.setColor(color);

			paint.setTextSize(size);

			if (buf != null) {

				float[] charWidths = new float[buf.length];

				paint.getTextWidths(buf, 0, buf.length, charWidths);

				int charsWidth = 0;
				int yIncrement = 0;

				for (int i = 0; i < buf.length; i++) {

					// '@', '#' and '^' only change the color and are not drawn. '\n' moves down
					// size+5 with no other wrapping.
					if (buf[i] == '@') {
						paint.setColor(color1);
					} else if (buf[i] == '#') {
						paint.setColor(color2);
					} else if (buf[i] == '^') {
						paint.setColor(color);
					} else if (buf[i] == '\n') {
						charsWidth = 0;
						yIncrement += size + 5;
					} else {
						c.drawText("" + buf[i], originX + charsWidth, originY + yIncrement, paint);
						charsWidth += charWidths[i];
					}

				}
			}

		} catch (NullPointerException ex) {
			ex.printStackTrace();
			if (buf == null)
				System.out.println("drawChar null");
		}

	}

	/**
	 * draw centered text with the given color, size and alpha
	 */
	public static void drawCenteredText(Canvas canvas, int x, int y, String text, int rgb, int size, int alpha) {

		// The size, color and alpha set here stay on the shared textPaint, so a following
		// drawTextAligned inherits this size. The baseline is y itself; textOffsetY is not added.
		textPaint.setTextSize(size);
		textPaint.setTextAlign(Paint.Align.CENTER);
		textPaint.setColor(rgb);
		// setAlpha after setColor replaces the color's own alpha. CENTER alignment and this alpha
		// stay on the shared textPaint until a later setColor or setTextAlign.
		textPaint.setAlpha(alpha);

		canvas.drawText(text, x, y, textPaint);

	}

}//
