package com.melnetix.nakedking1googleF;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Region;

import java.util.ArrayList;

/**
 * Game scene that draws the battle field, the lobby and shop menus, the result screens and the
 * in-game menu popups.
 */
public class GameScene extends GameView {

	/** Unit ids shown for each stage on the stage map. */
	static final byte[][] stageUnits;

	/** Stage node positions on the stage map, as x/y pairs relative to the screen center. */
	static final int[][] slotCoords;

	Bitmap[] enemyBitmaps;

	Bitmap[] auraBitmaps;

	Bitmap backBitmap;

	Bitmap[] countdownBitmaps;

	Bitmap[] panelBitmaps;

	Bitmap[] guideBitmaps;

	Bitmap backdrop;

	Bitmap logoBitmap;

	Bitmap[] bannerBitmaps;

	SpriteFrame[] frameSets;

	SpriteFrame[] cardSprites;

	char[] dialogText2;

	int dialogPos;

	byte[] stageInfo;

	byte[] stageFlags;

	int spriteCount;

	int activeSpriteCount;

	int slotCount2;

	int scoreDelta;

	MMain main;

	boolean isPaused;

	boolean backPressed;

	int hudOffsetY;

	/** Vertical offset of the lobby and shop menus while they slide in. */
	int menuOffsetY;

	int resultScore;

	byte resultState;

	int missionType;

	int missionGoal;

	int bonusValue;

	int frameCounter;

	int[] levelItems;

	byte difficulty;

	byte selectedTier;

	int castleStage;

	/** Row of the shake table in use, or -1 when the screen does not shake. */
	byte shakeType;

	int shakeFrame;

	byte screenMode;

	byte stageIndex;

	int actionTimer;

	int resultTimer;

	int fadeOutTimer;

	int fadeTimer;

	int closeTimer;

	int dialogTimer;

	boolean powerPulse;

	int guideIndex;

	boolean bossStage;

	boolean missionActive;

	int unitCount;

	int killCount;

	int coinsEarned;

	int elapsedTime;

	char[] resultText;

	char[] bannerText;

	byte resultPage;

	int bannerTimer;

	int missionTimer;

	int activeSkill;

	int skillCount;

	int skillCooldown;

	int selectedItem;

	int scrollX;

	int targetX;

	int scrollLimit;

	int buildingCount;

	byte cityType;

	int starCount;

	int selectedUnit;

	int portraitStep;

	int textProgress;

	int cursorIndex;

	int upgradeProgress;

	byte unitGrade;

	byte menuPage;

	int portraitX;

	int portraitY;

	/** Frame sequence of the portrait animation, ended by -1. */
	byte[] portraitFrames;

	int pageCount;

	char[] descriptionText;

	boolean upgrading;

	int helpStep;

	int cardCount;

	boolean confirmVisible;

	int bounceY;

	Animation[] animations;

	boolean skipDim;

	byte popupType;

	int popupHeight;

	int popupSpan;

	int menuSelection;

	Bitmap[] hudImages;

	byte bonusMode;

	int bonusTick;

	int auctionProgress;

	Bitmap[] cardBitmaps;

	int rankCount;

	int rankScroll;

	/** Ranking entries, three strings per rank; the second is the name and the third the score. */
	ArrayList<String> rankLines;

	int selectedStage;

	int clearedStage;

	byte titleIndex;

	byte shopPage;

	int slideTimer;

	byte upgradeUnit;

	int rewardIndex;

	boolean menuOpen;

	Animation portrait;

	int energy;

	int unitLimit;

	int selectedShopItem;

	Bitmap[] stageMapImages;

	Bitmap[] optionImages;

	int allyCount;

	int enemyCount;

	EffectGroup[] sharedEffectGroups;

	EnemyUnit[] enemies;

	AllyUnit[] allies;

	EnemyUnit targetEnemy;

	AllyUnit selectedAlly;

	Hero hero;

	FloatingSprite arenaEffect;

	FloatingSprite[] frontSprites;

	FloatingSprite[] backSprites;

	BurstSprite[] hitList;

	Item[] items;

	Building[] buildings;

	InfoCard[] cardList;

	Bitmap[] blockImages;

	Bitmap[] statusIcons;

	Bitmap[] badgeBitmaps;

	Bitmap[] flagBitmaps;

	Bitmap[] faceImages;

	Paint scenePaint = new Paint();

	Matrix matrix = new Matrix();

	Bitmap[] tileBitmaps = null;

	char[] charBuffer = null;

	/**
	 * Entries 0 to 3 count the four shop items; entry 4 is the figure shown beside the coin icon.
	 */
	int[] bagCounts = new int[6];

	char[] confirmText = null;

	byte[] slotStates = { -1, -1, -1, -1, -1, -1, -1, -1, -1 };

	int[] statBars = new int[3];

	Bitmap dialogFace = null;

	int shakeX = 0;

	int shakeY = 0;

	boolean debugPaint = false;

	final int[] chargeTimers = new int[40];

	/** Unit ids of the party slots, -1 for an empty slot. */
	final byte[] slotTypes = new byte[5];

	final byte[] slotCounts = { -1, -1, -1, -1, -1 };

	/**
	 * Indexed by party slot minus one, matching slotTypes 1 to 4.
	 */
	final int[] partyXpAcc = new int[4];

	final int[] partyLevels = new int[4];

	final byte[] partyTargets = { -1, -1, -1, -1, -1, -1 };

	/**
	 * Draws the whole scene for the current screen mode.
	 *
	 * @param canvas render target for the current frame
	 */
	@Override
	protected void drawBackground(Canvas canvas) {
		// nothing is drawn while a redraw is pending
		if (drawPending) {
			return;
		}

		if (shakeType > -1) {
			// The shake table holds two entries per frame, x and then y. Frame 3 of a row reads
			// entries 6 and 7.
			shakeX = GameData.shakeTable[shakeType][shakeFrame * 2];
			this.shakeY = GameData.shakeTable[shakeType][shakeFrame * 2 + 1];
		}

		// The screen is cleared first so everything outside the iris clip stays black.
		DrawUtils.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK);
		if (screenMode == 5) {
			if (fadeOutTimer > 7) {
				DrawUtils.drawLoading(canvas, gridX, MMain.screenHeight - 50, fadeOutTimer);
			}
			canvas.save();
			clipPath.reset();
			// The iris radius shrinks to 0 as fadeOutTimer reaches 10: timer 0 gives 300 and timer
			// 8 gives 60. The loading mark shows only while the timer is above 7, when the circle
			// is under 90 across.
			clipPath.addCircle(gridX, MMain.screenHeight / 2, (10 - fadeOutTimer) * 30, Path.Direction.CW);
			canvas.clipPath(clipPath, Region.Op.INTERSECT);
		} else if (screenMode == 0) {
			canvas.save();
			clipPath.reset();
			clipPath.addCircle(gridX, MMain.screenHeight / 2, closeTimer * 30, Path.Direction.CCW);
			canvas.clipPath(clipPath, Region.Op.INTERSECT);
		} else if (fadeTimer > 0) {
			if (fadeTimer > 7) {
				DrawUtils.drawLoading(canvas, gridX, MMain.screenHeight - 50, fadeTimer);
			}
			canvas.save();
			clipPath.reset();
			clipPath.addCircle(gridX, MMain.screenHeight / 2, (10 - fadeTimer) * 30, Path.Direction.CW);
			canvas.clipPath(clipPath, Region.Op.INTERSECT);
		} else if (screenMode == 6) {
			if (actionTimer > 210) {
				DrawUtils.drawLoading(canvas, gridX, MMain.screenHeight - 50, actionTimer);
			}
			canvas.save();
			clipPath.reset();
			// The radius falls by 2 per frame: actionTimer 0 gives scaled(400) and actionTimer 150
			// gives scaled(100).
			clipPath.addCircle(gridX, MMain.screenHeight / 2, scaled(400 - actionTimer * 2), Path.Direction.CW);
			canvas.clipPath(clipPath, Region.Op.INTERSECT);
		}

		// Only shake type 3 moves the front tiles sideways. Every shake type moves the back tiles
		// by shakeX, and both layers by shakeY.
		int shakeOffsetX = (shakeType == 3 ? shakeX : 0);
		int shakeOffsetY = (shakeType == 3 ? shakeY : 0);

		if (tileBitmaps != null) {

			// The tiles are drawn at scale 2.0, so each one covers twice its scaled width. The
			// back layer scrolls at a fifth of scrollX and the front layer at full scrollX. The -2
			// makes neighbouring tiles overlap.
			int tileWidth = tileBitmaps[0].getScaledWidth(canvas) * 2;
			for (int i = 0; i < 3; i++) {
				if (tileBitmaps != null)
					DrawUtils.drawScaledBitmapAligned(canvas, viewLeft + tileWidth * i + shakeX - scrollX / 5 - 2, hudOffsetY + (viewTop + this.shakeY), tileBitmaps[0], 2.0f, 1, 1);
			}

			for (int i = 0; i < 4; i++) {
				if (tileBitmaps != null)
					DrawUtils.drawScaledBitmapAligned(canvas, viewLeft + tileWidth * i - scrollX - shakeOffsetX - 2, hudOffsetY + (gridY + 360 + this.shakeY), tileBitmaps[1], 2.0f, 1, 2);
			}
		}

		EffectGroup group = null;
		for (int i = 0; i < buildingCount; i++) {
			if (buildings != null && buildings[i] != null && buildings[i].alive) {
				buildings[i].draw(canvas);
			}
			for (int j = 0; j < 6; j++) {
				if (buildings[i] != null && buildings[i].particles[j] != null && buildings[i].particles[j].active) {
					buildings[i].particles[j].draw(canvas);
				}
			}

			if (buildings != null && buildings[i] != null) {
				group = buildings[i].effectGroup;
			}
			if (group != null && group.particles != null) {
				for (int j = 0; j < 3; j++) {
					if (group.particles[j].active) {
						group.particles[j].draw(canvas);
					}
				}
			}
		}

		for (int i = 0; i < 10; i++) {
			if (backSprites[i].active) {
				backSprites[i].draw(canvas);
			}
		}

		// Only the clip set for modes 5 and 0 is undone here, so it covers just the field layers
		// above. The save made in mode 6, or for a fade in modes 2, 3 or 11, is undone by the
		// restore at the end of the battle branch.
		if (screenMode == 5 || screenMode == 0) {
			canvas.restore();
		}

		if (screenMode == 2 && !menuOpen) {

			DrawUtils.drawBitmapAligned(canvas, 50, 50, enemyBitmaps[13], 1, 0);
			// The pulse size lasts a single frame before powerPulse is cleared.
			if (powerPulse) {
				DrawUtils.drawAlignedDigits(canvas, 150, 50, energy, 1, 0.9f, (byte) 0);
				powerPulse = false;
			} else {
				DrawUtils.drawAlignedDigits(canvas, 150, 50, energy, 1, 0.8f, (byte) 0);
			}

			if (enemyBitmaps != null)
				DrawUtils.drawBitmapAligned(canvas, 50, 100, enemyBitmaps[31], 1, 0);
			DrawUtils.drawAlignedDigits(canvas, 140, 100, unitCount, 0, 0.7f, (byte) 2);

			DrawUtils.drawScaledBitmapAligned(canvas, 130, 90, commonImages[40], 0.6f, 1, 1);
			DrawUtils.drawAlignedDigits(canvas, 160, 100, unitLimit, 0, 0.7f, (byte) 1);
		}

		if (screenMode == 0) {
			for (int i = 0; i < enemyCount; i++) {
				if (enemies != null && enemies[i] != null && enemies[i].alive) {
					enemies[i].sprite.draw(canvas);
				}
			}
		} else if (screenMode == 1) {

			if (slideTimer > 0) {
				DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, 150);
			} else {
				DrawUtils.drawScaledBitmapAligned(canvas, gridX, menuOffsetY + gridY, auraBitmaps[0], 2.2f, 0, 0);
				DrawUtils.drawBitmapAligned(canvas, gridX, menuOffsetY + (gridY + 160), auraBitmaps[28], 0, 1);
			}

			if (menuPage == 0) {
				if (auraBitmaps != null)
					DrawUtils.drawBitmapAligned(canvas, gridX - 240, menuOffsetY + 50, auraBitmaps[titleIndex + 19], 0, 1);
				if (auraBitmaps != null)
					DrawUtils.drawBitmapAligned(canvas, portraitX - 100, menuOffsetY + (portraitY - 200 + scaled(15)), auraBitmaps[6], 1, 1);

				// Unit details are drawn only once the menu has almost finished sliding in.
				if (menuOffsetY > -5) {
					scaled(220);

					final int levelY = gridY - 220;
					if (portrait == null) {

						// drawWrappedChars shows only the first textProgress characters, so the
						// description appears one character per frame.
						this.textProgress++;

						DrawUtils.drawWrappedChars(canvas, descriptionText, textProgress, gridX - 480, menuOffsetY + (gridY + 130), viewWidth / 2 - 60, 34, -9233407);
					} else {

						// The step advances before it is read, so the first pass starts at entry 1
						// and later passes restart at entry 0. The sequence must end with -1 and
						// must not start with it, or the index runs past the array.
						portraitStep++;
						if (portraitFrames[portraitStep] == -1) {
							portraitStep = 0;
						}

						portrait.setFrame(portraitFrames[portraitStep]);
						portrait.draw(canvas);
						DrawUtils.drawBitmapAligned(canvas, portraitX, menuOffsetY + (gridY - 200), dialogFace, 0, 2);

						DrawUtils.drawBitmapAligned(canvas, gridX - 260, levelY + menuOffsetY, commonImages[42], 1, 0);
						DrawUtils.drawAlignedDigits(canvas, gridX - 200, levelY + menuOffsetY, MMain.unitLevels[selectedUnit] + 1, 0, 0.7f, (byte) 1);
						DrawUtils.drawBitmapAligned(canvas, gridX - 140, levelY + menuOffsetY, auraBitmaps[unitGrade + 24], 1, 0);

						scaled(220);
						this.textProgress++;
						DrawUtils.drawWrappedChars(canvas, descriptionText, textProgress, gridX - 480, menuOffsetY + (gridY + 100), 360, 32, -9233407);

						final int rowY = gridY + 80;
						if (upgradeUnit != -1) {
							if (upgrading) {
								int barWidth = MMain.scaleValue(210, upgradeProgress, 100);
								if (auraBitmaps != null)
									DrawUtils.drawStatusBar(canvas, gridX - 500, menuOffsetY + (viewTop + rowY - 60), auraBitmaps[12], auraBitmaps[15], barWidth);

								DrawUtils.drawAlignedDigits(canvas, gridX - 400, menuOffsetY + rowY - 60, upgradeProgress, 0, 0.7f, (byte) 0);
							} else {
								// levelCaps holds two entries per unit, with unit ids starting at
								// 1, so unit 3 reads index 5. selectedUnit must be at least 1.
								if (MMain.unitLevels[selectedUnit] >= MMain.levelCaps[(selectedUnit - 1) * 2 + 1]) {
									DrawUtils.drawScaledBitmapAligned(canvas, portraitX, menuOffsetY + (rowY - 30), auraBitmaps[30], frameTick % 10 * 0.01f + 2.5f, 0, 0);
								} else {
									DrawUtils.drawScaledBitmapAligned(canvas, portraitX, menuOffsetY + (rowY - 30), auraBitmaps[5], 2.5f, 0, 0);
								}

								final int iconX = gridX - 40;

								DrawUtils.drawBitmapAligned(canvas, gridX - 260, menuOffsetY + rowY - 35, commonImages[42], 1, 0);
								// Levels are stored from zero, so the cap is shown plus one, as
								// the current level is at 489.
								DrawUtils.drawAlignedDigits(canvas, gridX - 200, menuOffsetY + rowY - 35, MMain.levelCaps[(selectedUnit - 1) * 2 + 1] + 1, 0, 0.7f, (byte) 1);

								DrawUtils.drawScaledBitmapAligned(canvas, iconX, rowY + menuOffsetY, auraBitmaps[8], 1.0f, 0, 0);
								DrawUtils.drawUnitIcon(canvas, upgradeUnit, iconX, menuOffsetY + rowY - 40, 0.8f, false);
							}
						}
					}
				}

				final int barX = gridX - 260;
				final int barY = gridY - 180;
				// Each bar grows by one per frame toward the unit's stat and is clamped to its
				// maximum. The first bar reads stat 0 and allows 50 when stat 10 is 2, otherwise
				// 20. The other two read stats 3 and 5 against 15.
				for (int i = 0; i < statBars.length; i++) {

					int statIndex = 0;
					int statMax = 0;
					if (i == 0) {
						statIndex = 0;
						if (GameData.unitStats[selectedUnit][10] == 2) {
							statMax = 50;
						} else {
							statMax = 20;
						}
					} else if (i == 1) {
						statIndex = 3;
						statMax = 15;
					} else if (i == 2) {
						statIndex = 5;
						statMax = 15;
					}

					if (statBars[i] < GameData.unitStats[selectedUnit][statIndex]) {
						statBars[i]++;
					}

					if (statBars[i] > statMax) {
						statBars[i] = statMax;
					}

					final int barWidth = MMain.scaleValue(210, statBars[i], statMax);

					// The row step is a fifth of barY, so with gridY 360 (barY 180) the rows are
					// 36 apart.
					DrawUtils.drawStatusBar(canvas, barX + 100, barY / 5 * i + (viewTop + barY + menuOffsetY), auraBitmaps[12], auraBitmaps[i + 13], barWidth);
					DrawUtils.drawBitmapAligned(canvas, barX, viewTop + barY + menuOffsetY + barY / 5 * i, auraBitmaps[i + 16], 1, 1);
				}

				final int expY = gridY - 40;
				final int exp = MMain.unitExp[selectedUnit];
				// Experience needed is level times 10 plus 50: level 0 needs 50 and level 4 needs
				// 90. The party rows on the result screen use the same formula.
				final int expMax = MMain.unitLevels[selectedUnit] * 10 + 50;
				final int expWidth = MMain.scaleValue(220, exp, expMax);

				DrawUtils.drawBitmapAligned(canvas, barX, expY + menuOffsetY, auraBitmaps[32], 1, 1);
				DrawUtils.drawStatusBar(canvas, barX + 100, expY + menuOffsetY, auraBitmaps[12], auraBitmaps[31], expWidth);

				DrawUtils.drawScaledBitmapAligned(canvas, barX + 175, menuOffsetY + (expY - 25), commonImages[40], 0.5f, 1, 1);
				DrawUtils.drawAlignedDigits(canvas, barX + 180, menuOffsetY + (expY - 15), exp, 0, 0.6f, (byte) 2);
				DrawUtils.drawAlignedDigits(canvas, barX + 205, menuOffsetY + (expY - 15), expMax, 0, 0.6f, (byte) 1);

				final int slotWidth = scaled(112);
				final int slotHeight = scaled(142);
				final int slotGap = scaled(18);
				final int gridLeft = gridX + 80;
				final int gridTop = gridY - 320;
				// Owned units fill a grid three wide: entry 4 sits in column 1, row 1.
				for (int i = 0; i < MMain.ownedUnits.length; i++) {
					final int slotX = gridLeft + (slotWidth + slotGap) * (i % 3);
					final int slotY = menuOffsetY + ((slotHeight + slotGap) * (i / 3) + gridTop);

					final byte unit = MMain.ownedUnits[i];
					if (unit > 0) {
						if (enemyBitmaps != null)
							DrawUtils.drawBitmapAligned(canvas, slotX, slotY, enemyBitmaps[6], 1, 1);

						DrawUtils.drawAlignedDigits(canvas, slotX + slotWidth / 2, slotY + 15, GameData.unitStats[unit][8] * 25 + 75, 1, 0.5f, (byte) 0);
					} else if (enemyBitmaps != null) {
						DrawUtils.drawBitmapAligned(canvas, slotX, slotY, enemyBitmaps[7], 1, 1);
					}

					if (unit > 0) {
						if (slotStates[i] != -1) {
							DrawUtils.drawUnitIcon(canvas, unit, slotX + slotWidth / 2, slotHeight / 2 + slotY - 20, 0.8f, false);
						} else {
							DrawUtils.drawUnitIcon(canvas, unit, slotX + slotWidth / 2, slotHeight / 2 + slotY - 20, 0.8f, true);
						}
					} else {
						DrawUtils.drawScaledBitmapAligned(canvas, slotX + slotWidth / 2, slotWidth / 2 + slotY + 30, enemyBitmaps[2], 2.0f, 0, 0);
					}

					if (i == cursorIndex) {
						DrawUtils.drawScaledBitmapAligned(canvas, slotX + slotWidth / 2, slotWidth / 2 + slotY + 30, enemyBitmaps[frameCounter % 3 + 3], 1.2f, 0, 0);
					}
				}

				// The tutorial arrow needs a step below 5 and a filled cursor slot, and never
				// points at the last of the nine slots. It uses the first image for 8 frames of
				// every 10.
				if (MMain.tutorialStep < 5 && -1 < cursorIndex && cursorIndex < slotStates.length - 1 && slotStates[cursorIndex] != -1) {
					if (frameTick % 10 < 8) {
						final int arrowX = (slotWidth + slotGap) * (cursorIndex % 3) + gridLeft;
						DrawUtils.drawBitmapAligned(canvas, slotWidth / 2 + arrowX, (slotHeight + slotGap) * (cursorIndex / 3) + gridTop + menuOffsetY + slotWidth + 80, enemyBitmaps[24], 0, 2);
					} else {
						final int arrowX = (slotWidth + slotGap) * (cursorIndex % 3) + gridLeft;
						DrawUtils.drawBitmapAligned(canvas, slotWidth / 2 + arrowX, (slotHeight + slotGap) * (cursorIndex / 3) + gridTop + menuOffsetY + slotWidth + 80, enemyBitmaps[25], 0, 2);
					}
				}

				final int partyX = gridX - 40;
				final int partyY = gridY + 200;

				// Only party slots 1 to 4 are shown here, 130 apart.
				for (int i = 1; i < 5; i++) {
					if (slotTypes[i] > 0) {
						DrawUtils.drawBitmapAligned(canvas, partyX + (i - 1) * 130, partyY + menuOffsetY, auraBitmaps[9], 1, 1);
						DrawUtils.drawUnitIcon(canvas, slotTypes[i], (i - 1) * 130 + partyX + 60, menuOffsetY + partyY + 15, 0.9f, false);
					} else {
						DrawUtils.drawBitmapAligned(canvas, partyX + (i - 1) * 130, partyY + menuOffsetY, auraBitmaps[10], 1, 1);
					}
				}

				final int buttonY = gridY + 320;
				if (pageCount > 1) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX - 380, buttonY + menuOffsetY, auraBitmaps[1], 2.7f, 0, 2);
				} else {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX - 380, buttonY + menuOffsetY, auraBitmaps[2], 2.5f, 0, 2);
				}
				DrawUtils.drawScaledBitmapAligned(canvas, gridX - 160, buttonY + menuOffsetY, auraBitmaps[4], 2.5f, 0, 2);
				if (MMain.eventActive || MMain.eventCount > 1) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX - 160, menuOffsetY + buttonY - 70, auraBitmaps[35], 1.0f, 0, 2);
				}

				if (auraBitmaps != null)
					DrawUtils.drawBitmapAligned(canvas, gridX - 640, viewTop + 20, auraBitmaps[11], 1, 1);

			} else if (menuPage == 2) {
				// The panel drops 200 per drawn frame and stops at gridY once slideTimer reaches
				// 5.
				if (slideTimer > 0) {
					if (slideTimer < 5)
						slideTimer++;
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, menuOffsetY + (gridY - 1000 + slideTimer * 200), auraBitmaps[37], 1.7f, 0, 0);

				} else {
					scaled(45);
					scaled(180);
					final int titleOffset = scaled(30);

					if (auraBitmaps != null)
						DrawUtils.drawBitmapAligned(canvas, gridX, menuOffsetY + (titleOffset + viewTop), auraBitmaps[titleIndex + 19], 0, 1);

					scaled(40);
					scaled(20);
					scaled(80);

					if (shopPage == 0) {
						for (int i = 0; i < 4; i++) {
							final int gap = scaled(20);
							// Four 180-wide items are centred on gridX: with a gap of 20 they sit
							// at gridX -300, -100, +100 and +300.
							final int itemX = (180 + gap) * i + (gridX + gap / 2 - (180 + gap) * 2) + 90;
							int itemY = (gridY - 160) + menuOffsetY;

							if (i == selectedShopItem) {
								DrawUtils.drawScaledBitmapAligned(canvas, itemX, itemY, auraBitmaps[7], 1.5f, 0, 0);
							} else {
								DrawUtils.drawScaledBitmapAligned(canvas, itemX, itemY, auraBitmaps[8], 1.5f, 0, 0);
							}

							if (i == selectedShopItem) {
								DrawUtils.drawScaledBitmapAligned(canvas, itemX, itemY - 10, items[i].frames[0], 1.2f, 0, 0);
							} else {
								DrawUtils.drawScaledBitmapAligned(canvas, itemX, itemY - 10, items[i].frames[0], 1.1f, 0, 0);
							}

							itemY += 40;
							// itemPrices holds three entries per item, with the price second.
							DrawUtils.drawAlignedDigits(canvas, itemX, itemY, GameData.itemPrices[i * 3 + 1], 1, 0.8f, (byte) 0);

							final int bagWidth = scaled(120);
							final int bagGap = scaled(10);

							// The bag row uses the same centring with width 120 and gap 10, giving
							// gridX -195 to +195.
							final int bagX = (bagGap + bagWidth) * i + (gridX + bagGap / 2 - (bagWidth + bagGap) * 2) + bagWidth / 2;
							int bagY = (gridY + 250) + menuOffsetY;

							if (auraBitmaps != null)
								DrawUtils.drawBitmapAligned(canvas, bagX, bagY, auraBitmaps[9], 0, 0);

							if (items != null)
								DrawUtils.drawBitmapAligned(canvas, bagX, bagY, items[i].frames[0], 0, 0);

							if (bagCounts[i] > 0) {
								bagY += 30;
								DrawUtils.drawAlignedDigits(canvas, bagX, bagY, bagCounts[i], 0, 0.6f, (byte) 0);
							}
						}
					}

					scaled(200);

					if (shopPage == 0) {
						DrawUtils.setScaledTextSize(25);
						DrawUtils.drawMultilineText(canvas, itemDescriptions[selectedShopItem], gridX, gridY + menuOffsetY, 25, -9233407);

						DrawUtils.drawScaledBitmapAligned(canvas, gridX + 320, menuOffsetY + (gridY + 100), auraBitmaps[MMain.isKorean ? 34 : 33], 2.0f, 0, 0);

						if (MMain.eventActive || MMain.eventCount > 1) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX + 320, gridY + 100 + menuOffsetY - 20, auraBitmaps[35], 1.0f, 0, 2);
						}

						if (!MMain.fullVersion) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX - 320, menuOffsetY + (gridY + 100), auraBitmaps[39], 1.0f, 0, 0);
						}
					} else if (shopPage == 1) {

						for (int i = 0; i < 4; i++) {

							final int gap = scaled(20);
							int productX = (180 + gap) * i + (gridX + gap / 2 - (180 + gap) * 2) + 90;
							final int productY = (gridY - 160) + menuOffsetY;

							DrawUtils.drawScaledBitmapAligned(canvas, productX, productY, auraBitmaps[10], 1.2f, 0, 0);

							// Product i shows i + 1 coins, 30 apart and shifted i * 15 to stay
							// centred. Each product's coins animate one frame ahead of the last.
							// coinProducts holds amounts at 0 to 3 and prices from 5 on.
							for (int j = 0; j < i + 1; j++) {
								DrawUtils.drawBitmapAligned(canvas, j * 30 + (productX - i * 15), menuOffsetY + productY - 10, items[4].frames[(frameTick + i) % 3], 0, 0);
							}
							DrawUtils.drawAlignedDigits(canvas, productX + 10, menuOffsetY + productY + 40, GameData.coinProducts[i], 1, 0.8f, (byte) 0);
							if (MMain.isKorean) {
								DrawUtils.drawTextAligned(canvas, productX, gridY - 50 + menuOffsetY, "\uffe6" + Integer.toString(GameData.coinProducts[i + 5]), -16777216, 2);
							} else {
								DrawUtils.drawTextAligned(canvas, productX, gridY - 50 + menuOffsetY, "$" + Integer.toString(GameData.coinProducts[i + 5]), -16777216, 2);
							}

							DrawUtils.setScaledTextSize(22);
							if (i > 0) {
								DrawUtils.drawScaledBitmapAligned(canvas, productX + 50, menuOffsetY + productY - 70, auraBitmaps[38], 0.8f, 0, 0);
								// Products 1 to 3 carry a 15, 20 or 33 percent badge; product 0
								// has none.
								int bonusPercent = 15;
								if (i == 2)
									bonusPercent = 20;
								else if (i == 3)
									bonusPercent = 33;

								productX += 50;
								DrawUtils.drawTextAligned(canvas, productX, productY + menuOffsetY - 60, bonusPercent + "%", -1, 2);
							}
						}

						if (MMain.eventActive || MMain.eventCount > 1) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX - 200, menuOffsetY + (gridY + 50), auraBitmaps[35], 1.0f, 0, 2);
							DrawUtils.setScaledTextSize(25);
							if (frameTick % 20 < 15) {
								DrawUtils.drawTextAligned(canvas, gridX - 130, menuOffsetY + (gridY + 30), eventTexts[MMain.eventActive ? 0 : 1], -9750757, 0);
							}
						}

						if (!MMain.fullVersion) {
							DrawUtils.setScaledTextSize(25);
							if (MMain.isKorean) {
								DrawUtils.drawTextAligned(canvas, gridX, menuOffsetY + (gridY + 20), "15,000\ucf54\uc778 \uc774\uc0c1 \uad6c\ub9e4\uc2dc \uc815\uc2dd\ud310\uc73c\ub85c \uc790\ub3d9 \uc804\ud658\ub429\ub2c8\ub2e4", -94207, 2);
							} else {
								DrawUtils.drawTextAligned(canvas, gridX, menuOffsetY + (gridY + 20), "If you purchase more than 15,000 coins, ", -94207, 2);
								DrawUtils.drawTextAligned(canvas, gridX, menuOffsetY + (gridY + 50), "it will be converted to the full version.", -94207, 2);
							}
						}
					}

					DrawUtils.drawBitmapAligned(canvas, gridX - 100, menuOffsetY + (gridY + 120), items[4].frames[frameCounter % 3], 0, 0);
					DrawUtils.drawAlignedDigits(canvas, gridX - 70, menuOffsetY + (gridY + 120), bagCounts[4], 1, 1.0f, (byte) 1);

					if (auraBitmaps != null) {
						if (pageCount > 1) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX - 380, menuOffsetY + (gridY + 260), auraBitmaps[1], 2.0f, 0, 0);
						} else {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX - 380, menuOffsetY + (gridY + 260), auraBitmaps[2], 2.0f, 0, 0);
						}
						DrawUtils.drawScaledBitmapAligned(canvas, gridX + 380, menuOffsetY + (gridY + 260), auraBitmaps[3], 2.0f, 0, 0);
					}

					// The confirm box is drawn last so it covers the shop page, and its whole text
					// is shown at once.
					if (confirmVisible) {
						DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, 100);
						DrawUtils.drawScaledBitmap(canvas, gridX, gridY, commonImages[43], 1.25f, 255);
						DrawUtils.drawWrappedChars(canvas, confirmText, confirmText.length, gridX - 200, gridY - 100, 360, 36, -11922678);
						DrawUtils.drawBitmapAligned(canvas, gridX - 150, gridY + 160, GameView.commonImages[49], 0, 2);
						DrawUtils.drawBitmapAligned(canvas, gridX + 150, gridY + 160, GameView.commonImages[50], 0, 2);
					}
				}
			}
		} else if (screenMode == 2 || screenMode == 11 || screenMode == 3 || screenMode == 6) {
			// From here on, later draws cover earlier ones, from hit sprites at the back up to the
			// menu popup.
			for (int i = 0; i < 10; i++) {
				if (hitList[i].alive) {
					hitList[i].draw(canvas);
				}
			}

			for (int i = 0; i < activeSpriteCount; i++) {
				if (animations[i] != null && animations[i].active) {
					animations[i].draw(canvas);
				}
			}

			int allyPanelX = gridX - 280;

			if (selectedAlly != null && selectedAlly.alive) {
				final int hp = selectedAlly.hp;
				final int maxHp = selectedAlly.maxHp;

				DrawUtils.drawScaledBitmapAligned(canvas, allyPanelX, viewTop + 5, enemyBitmaps[15], 1.2f, 0, 1);
				DrawUtils.drawUnitIcon(canvas, selectedAlly.type, allyPanelX, viewTop + 15, 0.7f, false);

				// The full HP graphic is clipped to hpWidth out of 70. The save and restore keep
				// that clip off later layers.
				final int hpWidth = MMain.scaleValue(70, hp, maxHp);
				canvas.save();
				DrawUtils.clipArea(canvas, allyPanelX - 35, viewTop + 100, hpWidth, 20);
				if (hpWidth > 0) {
					allyPanelX -= 35;
					DrawUtils.drawBitmapAligned(canvas, allyPanelX, viewTop + 100, enemyBitmaps[16], 1, 1);
				}
				canvas.restore();
			}

			int enemyPanelX = gridX + 280;
			if (targetEnemy != null && targetEnemy.alive) {
				final int hp = targetEnemy.hp;
				final int maxHp = targetEnemy.maxHp;

				DrawUtils.drawScaledBitmapAligned(canvas, enemyPanelX, viewTop + 5, enemyBitmaps[15], 1.2f, 0, 1);
				DrawUtils.drawUnitIcon(canvas, targetEnemy.type, enemyPanelX, viewTop + 15, 0.7f, false);
				final int hpWidth = MMain.scaleValue(70, hp, maxHp);

				canvas.save();
				DrawUtils.clipArea(canvas, enemyPanelX - 35, viewTop + 100, hpWidth, 10);
				if (hpWidth > 0) {
					enemyPanelX -= 35;
					DrawUtils.drawBitmapAligned(canvas, enemyPanelX, viewTop + 100, enemyBitmaps[16], 1, 1);
				}
				canvas.restore();
			}

			for (int i = 0; i < allyCount; i++) {
				final AllyUnit ally = allies[i];
				if (ally != null) {
					for (int j = 0; j < 3; j++) {
						if (ally.projectiles[j] != null && ally.projectiles[j].active) {
							ally.projectiles[j].draw(canvas);
						}
					}

					if (ally.hasEffectGroups) {
						for (int k = 0; k < ally.effectGroupCount; k++) {
							EffectGroup unitGroup = ally.effectGroups[k];
							if (unitGroup.particles != null) {
								for (int j = 0; j < 3; j++) {
									if (unitGroup.particles[j] != null && unitGroup.particles[j].active) {
										unitGroup.particles[j].draw(canvas);
									}
								}
							}
						}
					}

					if (ally != null && ally.alive) {

						if (ally.showDamage) {
							// Damage numbers rise 4 per tick and lose 25 alpha per tick: tick 4
							// sits 16 higher at alpha 155. Ally numbers shrink to 0.5 after tick
							// 2; enemy numbers are always 0.5.
							DrawUtils.drawScaledDigits(canvas, ally.getX(), ally.getY() - ally.height - ally.damageTimer * 4, ally.damage, 0, (byte) 0, 255 - ally.damageTimer * 25, ally.damageTimer > 2 ? 0.5f : 0.7f);
						}

						if (ally.showStatusIcon && ally.statusIcon > -1) {
							// An out-of-range ally status index is logged and the icon skipped.
							// Enemy icons check their bounds instead.
							try {
								if (statusIcons[ally.statusIcon] != null) {
									// Alpha cycles through 100 to 198 with frameTick.
									DrawUtils.drawBitmapAlpha(canvas, ally.getX() - 20, ally.getY() - ally.height - 30, statusIcons[ally.statusIcon], frameTick * 2 % 100 + 100);
								}
							} catch (ArrayIndexOutOfBoundsException e) {
								e.printStackTrace();
							}
						}
					}
				}
			}

			for (int i = 0; i < enemyCount; i++) {
				final EnemyUnit enemy = enemies[i];
				if (enemy != null) {

					for (int j = 0; j < 3; j++) {
						if (enemy.projectiles[j] != null && enemy.projectiles[j].active) {
							enemy.projectiles[j].draw(canvas);
						}
					}

					if (enemy.hasEffectGroups) {
						for (int k = 0; k < enemy.effectGroupCount; k++) {
							final EffectGroup unitGroup = enemy.effectGroups[k];
							if (unitGroup.particles != null) {
								for (int j = 0; j < 3; j++) {
									if (unitGroup.particles[j] != null && unitGroup.particles[j].active) {
										unitGroup.particles[j].draw(canvas);
									}
								}
							}
						}
					}

					if (enemy != null && enemy.alive) {

						if (enemy.showDamage) {
							DrawUtils.drawScaledDigits(canvas, enemy.getX(), enemy.getY() - enemy.height - enemy.damageTimer * 4, enemy.damage, 0, (byte) 0, 255 - enemy.damageTimer * 25, 0.5f);
						}

						if (enemy.showStatusIcon && enemy.statusIcon > -1 && enemy.statusIcon < statusIcons.length && statusIcons[enemy.statusIcon] != null) {
							DrawUtils.drawBitmapAlpha(canvas, enemy.getX(), enemy.getY() - enemy.height - 50, statusIcons[enemy.statusIcon], frameTick * 2 % 100 + 100);
						}

						if (enemy.showHpBar) {

							final int barY;

							// these two unit types carry their bar at half height
							if (enemy.type != 36 && enemy.type != 56) {
								barY = enemy.getY() - enemy.height;
							} else {
								barY = enemy.getY() - enemy.height / 2;
							}

							final int hpWidth = MMain.scaleValue(130, enemy.hp, enemy.maxHp);
							DrawUtils.drawUnitStatusBar(canvas, enemy.getX(), barY - 15, enemyBitmaps[0], enemyBitmaps[1], hpWidth);
							DrawUtils.drawAlignedDigits(canvas, enemy.getX(), barY - 36, enemy.hp, 2, 0.6f, (byte) 0);
						}

						// The arena effect is drawn once for each marked enemy in a boss stage.
						if (bossStage && enemies[i].markCount > 0 && this.arenaEffect != null) {
							this.arenaEffect.draw(canvas);
						}
					}
				}
			}

			for (int i = 0; i < 6; i++) {
				if (items[i] != null && items[i].visible) {
					items[i].draw(canvas);
				}
			}

			for (int i = 0; i < 3; i++) {
				final EffectGroup sharedGroup = sharedEffectGroups[i];
				if (sharedGroup != null && sharedGroup.particles != null) {
					for (int j = 0; j < 3; j++) {
						if (sharedGroup.particles[j] != null && sharedGroup.particles[j].active) {
							sharedGroup.particles[j].draw(canvas);
						}
					}
				}
			}

			for (int i = 0; i < 10; i++) {
				if (frontSprites[i].active) {
					frontSprites[i].draw(canvas);
				}
			}

			if (enemyBitmaps != null) {
				// City types 2 and 4 show the castle header, split into groups of 20: castleStage
				// 45 shows 3-6.
				if (cityType != 2 && cityType != 4) {
					DrawUtils.drawBitmapAligned(canvas, gridX, viewTop + 5, enemyBitmaps[17], 2, 1);
					DrawUtils.drawDigits(canvas, gridX + 20, viewTop + 7, stageIndex + 1, 2, (byte) 1, -1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 60, viewTop + 30, enemyBitmaps[18], 1, 0);
					DrawUtils.drawDigits(canvas, gridX + 110, viewTop + 7, stageInfo[1] + 1, 2, (byte) 1, -1);
				} else {
					DrawUtils.drawBitmapAligned(canvas, gridX + 80, viewTop + 5, enemyBitmaps[19], 2, 1);
					DrawUtils.drawDigits(canvas, gridX + 100, viewTop + 7, castleStage / 20 + 1, 2, (byte) 1, -1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 140, viewTop + 30, enemyBitmaps[18], 1, 0);
					DrawUtils.drawDigits(canvas, gridX + 190, viewTop + 7, castleStage % 20 + 1, 2, (byte) 1, -1);
				}
			}

			if (missionActive) {
				if (missionType == 1) {
					// Remaining time is clamped at 0 once elapsedTime passes the goal.
					final int remaining = missionGoal - elapsedTime < 0 ? 0 : missionGoal - elapsedTime;
					DrawUtils.drawTime(canvas, gridX - 60, viewTop + 80, remaining, 0.5f, 0);
				} else if (missionType == 2) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX - 20, viewTop + 70, commonImages[40], 0.7f, 1, 1);
					DrawUtils.drawAlignedDigits(canvas, gridX - 10, viewTop + 80, killCount, 0, 0.8f, (byte) 2);
					DrawUtils.drawAlignedDigits(canvas, gridX + 15, viewTop + 80, missionGoal, 0, 0.8f, (byte) 1);
				}
			}

			final int barLeft = gridX - 560;
			final int barBottom = MMain.screenHeight - 18;
			final int hintY;
			final int hintX;
			// Mode 11 hides the unit bar and item pad, and the help arrow falls back to 112 by 18
			// from the bottom-right corner.
			if (screenMode != 11) {

				// In battle a slot id of 0 counts as filled; only negative ids draw the empty
				// frame.
				for (int i = 0; i < 5; i++) {
					final byte unit = slotTypes[i];
					if (unit >= 0) {

						DrawUtils.drawBitmapAligned(canvas, barLeft + i * 130, barBottom, enemyBitmaps[6], 1, 2);

						// The cost is stat 8 times 25 plus 75, so a stat of 2 gives 125. The lobby
						// grid shows the same formula.
						final int cost = GameData.unitStats[unit][8] * 25 + 75;
						final int chargeTime = GameData.unitStats[unit][9] * 8;

						DrawUtils.drawAlignedDigits(canvas, barLeft + 56 + i * 130, barBottom - enemyBitmaps[6].getHeight() + 20, cost, 1, 0.5f, (byte) 0);

						// The charge overlay is clipped from the bottom up to a height out of 110.
						// The slot glows as ready only when no charge is shown and energy covers
						// the cost.
						final int chargeHeight = MMain.scaleValue(110, chargeTimers[i], chargeTime);

						if (chargeHeight > 0) {
							canvas.save();
							DrawUtils.clipArea(canvas, barLeft + 3 + i * 130, barBottom - chargeHeight - 3, 106, chargeHeight);
							DrawUtils.drawBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 3, enemyBitmaps[10], 0, 2);
							canvas.restore();

						} else if (energy >= cost) {
							DrawUtils.drawBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 2, enemyBitmaps[22], 0, 2);
						}

						final int readyTime = GameData.unitStats[unit][9] * 8;
						// The flash lights for the three frames just before the slot is ready, and
						// the extra image only on the middle one. With readyTime 40 the flash
						// shows on timers 37 to 39, and the second image on 38.
						if (readyTime - 4 < chargeTimers[i] && chargeTimers[i] < readyTime && enemyBitmaps != null) {
							DrawUtils.drawBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 56, enemyBitmaps[12], 0, 0);
							if (chargeTimers[i] == readyTime - 2)
								DrawUtils.drawBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 56, enemyBitmaps[11], 0, 0);
						}

						// The last flag is true when energy is below the cost, and for units 11
						// and 13 while any skill is active.
						DrawUtils.drawUnitIcon(canvas, unit, i * 130 + barLeft + 56, barBottom - 112 + 10, 0.9f, energy < cost ? true : unit == 11 || unit == 13 ? activeSkill != -1 : false);

						DrawUtils.drawAlignedDigits(canvas, i * 130 + barLeft + 56, barBottom - 56 - 30, this.slotCounts[i], 0, 0.6f, (byte) 2);
						if (partyTargets[i] >= 0 && statusIcons != null) {
							DrawUtils.drawBitmapAligned(canvas, barLeft + 2 + i * 130 + 56, barBottom - 112 - scaled(20), statusIcons[partyTargets[i]], 0, 0);
						}
					} else if (enemyBitmaps != null) {
						DrawUtils.drawBitmapAligned(canvas, barLeft + i * 130, barBottom, enemyBitmaps[7], 1, 2);
						DrawUtils.drawScaledBitmapAligned(canvas, i * 130 + barLeft + 56, barBottom - 56, enemyBitmaps[2], 2.0f, 0, 0);
					}
				}

				final int padX = gridX + 400;
				final int padY = gridY + 250;

				// While a skill is active it replaces the item pad. It is dimmed to alpha 100
				// while cooling down. Skill 11 allows 3 uses and the others allow 1.
				if (activeSkill != -1) {
					if (skillCooldown == 0) {
						DrawUtils.drawBitmapAligned(canvas, padX, padY, enemyBitmaps[32], 0, 0);
					} else {
						DrawUtils.drawBitmapAlignedAlpha(canvas, padX, padY, enemyBitmaps[32], 0, 0, 100);
					}

					if (activeSkill == 11) {
						DrawUtils.drawShadowText(canvas, padX, padY, skillCount + " / " + 3, 36, -1, 0);
					} else {
						DrawUtils.drawShadowText(canvas, padX, padY, skillCount + " / " + 1, 36, -1, 0);
					}

				} else {

					DrawUtils.drawScaledBitmapAligned(canvas, padX, padY, enemyBitmaps[21], 1.0f, 0, 0);
					for (int i = 0; i < 4; i++) {

						int buttonY;
						int buttonX;
						// The four item buttons form a cross: 0 above, 1 left, 2 below, 3 right,
						// 60 apart vertically and 120 apart sideways.
						if (i != 0 && i != 2) {
							buttonY = padY;
							buttonX = i == 1 ? padX - 120 : padX + 120;
						} else {
							buttonY = i == 0 ? padY - 60 : padY + 60;
							buttonX = padX;
						}
						if (enemyBitmaps != null) {
							if (i == selectedItem) {
								DrawUtils.drawBitmapAligned(canvas, buttonX, buttonY, enemyBitmaps[20], 0, 0);
							} else {
								DrawUtils.drawBitmapAligned(canvas, buttonX, buttonY, enemyBitmaps[8], 0, 0);
							}
						}

						if (bagCounts[i] > 0 && items != null) {
							DrawUtils.drawBitmapAligned(canvas, buttonX, buttonY, items[i].frames[0], 0, 0);
							buttonX += 25;
							buttonY += 30;
							DrawUtils.drawAlignedDigits(canvas, buttonX, buttonY, bagCounts[i], 0, 0.7f, (byte) 0);
						}
					}
				}

				// Popup 8 makes the top-right button pulse between 1.0 and 1.09.
				if (popupVisible && popupId == 8) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX + 560, 10, enemyBitmaps[14], 1.0f + frameTick % 10 * 0.01f, 2, 1);
					hintY = padY;
					hintX = padX;
				} else {
					DrawUtils.drawBitmapAligned(canvas, gridX + 560, 10, enemyBitmaps[14], 2, 1);
					hintY = padY;
					hintX = padX;
				}
			} else {
				hintY = 18;
				hintX = 112;
			}

			for (int i = 0; i < cardCount; i++) {
				if (cardList[i] != null && cardList[i].phase != 2) {
					// Cards line up leftward 150 apart from the right edge, and phase 2 cards are
					// not drawn.
					cardList[i].draw(canvas, gridX + 580 - i * 150, gridY - 220);
				}
			}

			if (bannerTimer > 0) {
				// The banner bar spans 286 for bannerTimer out of 100.
				final int barWidth = MMain.scaleValue(286, bannerTimer, 100);
				if (panelBitmaps != null)
					DrawUtils.drawStatusBar(canvas, gridX - 143, gridY - 30, panelBitmaps[1], panelBitmaps[2], barWidth);
				if (enemyBitmaps != null) {
					DrawUtils.drawBitmapAligned(canvas, gridX, scaled(30) + gridY, enemyBitmaps[frameCounter % 2 + 24], 0, 2);
				}
			}

			// The help arrow swaps image every 3 frames and goes away after 50 frames.
			if (helpStep > 0) {
				if (enemyBitmaps != null) {
					DrawUtils.drawBitmapAligned(canvas, viewLeft + viewWidth - hintX, viewTop + viewHeight - hintY, enemyBitmaps[frameCounter / 3 % 2 + 24], 0, 0);
				}
				helpStep++;
				if (helpStep > 50) {
					helpStep = 0;
				}
			}

			if (menuOpen) {
				if (!skipDim) {
					DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, 200);
				}

				if (enemyBitmaps != null) {
					if (cityType != 2 && cityType != 4) {
						DrawUtils.drawBitmapAligned(canvas, gridX, viewTop + 5, enemyBitmaps[17], 2, 1);
						DrawUtils.drawDigits(canvas, gridX + 20, viewTop + 7, stageIndex + 1, 2, (byte) 1, -1);
						DrawUtils.drawBitmapAligned(canvas, gridX + 60, viewTop + 30, enemyBitmaps[18], 1, 0);
						DrawUtils.drawDigits(canvas, gridX + 110, viewTop + 7, stageInfo[1] + 1, 2, (byte) 1, -1);
					} else {
						DrawUtils.drawBitmapAligned(canvas, gridX + 80, viewTop + 5, enemyBitmaps[19], 2, 1);
						DrawUtils.drawDigits(canvas, gridX + 100, viewTop + 7, castleStage / 20 + 1, 2, (byte) 1, -1);
						DrawUtils.drawBitmapAligned(canvas, gridX + 140, viewTop + 30, enemyBitmaps[18], 1, 0);
						DrawUtils.drawDigits(canvas, gridX + 190, viewTop + 7, castleStage % 20 + 1, 2, (byte) 1, -1);
					}
				}

				DrawUtils.drawScaledBitmapAligned(canvas, gridX + 480, gridY - 360, topButtonImages[0], 1.2f, 0, 1);
				if (!MMain.leftMenuSeen)
					DrawUtils.drawScaledBitmapAligned(canvas, gridX + 480, gridY - 330, topButtonImages[2], 1.0f, 0, 1);

				DrawUtils.drawScaledBitmapAligned(canvas, gridX + 590, gridY - 360, topButtonImages[1], 1.2f, 0, 1);
				if (MMain.rightMenuNew)
					DrawUtils.drawScaledBitmapAligned(canvas, gridX + 590, gridY - 330, topButtonImages[2], 1.0f, 0, 1);

				canvas.save();
				// The popup body is clipped to popupSpan around the centre, so it opens from the
				// middle as the span grows.
				DrawUtils.clipArea(canvas, gridX - 250, gridY - popupSpan / 2, 500, popupSpan);
				DrawUtils.drawBitmapAligned(canvas, gridX, gridY, hudImages[8], 0, 0);
				canvas.restore();

				// Each of the four menu rows takes a quarter of the popup height; the selected row
				// uses the image four entries on.
				final int rowHeight = popupHeight / 4;
				if (popupType == 0) {

					canvas.save();

					DrawUtils.clipArea(canvas, gridX - 250, gridY - popupSpan / 2, 500, popupSpan);
					for (int i = 0; i < 4; i++) {
						if (hudImages != null) {
							if (menuSelection == i)
								DrawUtils.drawBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + rowHeight * i + 50, hudImages[i + 4], 0, 0);
							else
								DrawUtils.drawBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + rowHeight * i + 50, hudImages[i], 0, 0);
						}
					}

					canvas.restore();

				} else if (popupType == 5) {
					// Tier 4 shows one card; other tiers show this tier and the next. For tier 1
					// the figures are 18 and 4500, then 22 and 5000.
					if (selectedTier != 4) {
						for (int i = 0; i < 2; i++) {
							if (cardBitmaps != null) {
								DrawUtils.drawScaledBitmapAligned(canvas, 200 * i + (gridX - 100), gridY - popupSpan / 2 + 30, cardBitmaps[0], 1.0f, 0, 1);
								DrawUtils.drawScaledBitmapAligned(canvas, 200 * i + (gridX - 100), gridY - popupSpan / 2 + 140, cardBitmaps[selectedTier + 1 + i], 1.0f, 0, 2);
							}

							DrawUtils.drawAlignedDigits(canvas, gridX - 100 + 200 * i - 20, gridY - popupSpan / 2 + 200, (selectedTier + i) * 4 + 14, 0, 0.5f, (byte) 1);
							DrawUtils.drawAlignedDigits(canvas, gridX - 100 + 200 * i - 20, gridY - popupSpan / 2 + 230, (selectedTier + i) * 500 + 4000, 0, 0.5f, (byte) 1);

							DrawUtils.drawScaledBitmapAligned(canvas, 200 * i + (gridX - 100), gridY - popupSpan / 2 + 30 - 5, cardBitmaps[selectedTier + 6 + i], 0.8f, 0, 2);
						}

						if (bonusMode == 1) {
							if (cardBitmaps != null && frameCounter % 10 > 4)
								DrawUtils.drawBitmapAligned(canvas, gridX, scaled(60) + (gridY - popupSpan / 2), cardBitmaps[11], 0, 0);

							DrawUtils.drawBitmapAligned(canvas, gridX, scaled(60) + (gridY - popupSpan / 2), cardBitmaps[11], 0, 0);

							final int tickWidth = MMain.scaleValue(200, bonusTick, 100);
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY + 90, cardBitmaps[12], 0, 1);
							if (tickWidth > 0) {
								canvas.save();
								DrawUtils.clipArea(canvas, gridX - 100, gridY + 94, tickWidth, 12);
								DrawUtils.drawBitmapAligned(canvas, gridX, gridY + 94, cardBitmaps[14], 0, 1);
								canvas.restore();
							}
							DrawUtils.drawAlignedDigits(canvas, gridX, gridY + 70, bonusTick, 0, 0.5f, (byte) 2);
						} else if (bonusMode == 0) {
							DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + 80, cardBitmaps[11], 2.0f, 0, 0);
							// The auction target is tier times 50 plus 150, so tier 2 needs 250.
							// The price below is tier times 300 plus 400.
							final int progressWidth = MMain.scaleValue(200, auctionProgress, selectedTier * 50 + 150);
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY + 90, cardBitmaps[12], 0, 1);
							if (progressWidth > 0) {
								canvas.save();
								DrawUtils.clipArea(canvas, gridX - 100, gridY + 90 + 4, progressWidth, 12);
								DrawUtils.drawBitmapAligned(canvas, gridX, gridY + 94, cardBitmaps[15], 0, 1);
								canvas.restore();
							}

							DrawUtils.drawAlignedDigits(canvas, gridX, gridY + 70, auctionProgress, 0, 0.5f, (byte) 2);
							DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY + 60, commonImages[40], 0.4f, 1, 1);
							DrawUtils.drawAlignedDigits(canvas, gridX + 20, gridY + 70, selectedTier * 50 + 150, 0, 0.5f, (byte) 1);
							DrawUtils.drawBitmapAligned(canvas, gridX - 40, gridY + popupSpan / 2 - 90, items[4].frames[0], 0, 0);
							DrawUtils.drawAlignedDigits(canvas, gridX, gridY + popupSpan / 2 - 90, selectedTier * 300 + 400, 1, 0.7f, (byte) 1);

							DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY + popupSpan / 2 - 30, cardBitmaps[13], 2.0f, 0, 0);
						}

					} else {
						DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + 30, cardBitmaps[0], 1.0f, 0, 1);
						DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + 140, cardBitmaps[selectedTier + 1], 1.0f, 0, 2);
						DrawUtils.drawAlignedDigits(canvas, gridX - 20, gridY - popupSpan / 2 + 200, selectedTier * 4 + 14, 0, 0.5f, (byte) 1);
						DrawUtils.drawAlignedDigits(canvas, gridX - 20, gridY - popupSpan / 2 + 230, selectedTier * 500 + 4000, 0, 0.5f, (byte) 1);

						DrawUtils.drawBitmapAligned(canvas, gridX, gridY - popupSpan / 2 + 30 - 5, cardBitmaps[selectedTier + 6], 0, 2);
					}

				} else if (popupType == 1) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY, hudImages[8], 1.5f, 0, 0);
					DrawUtils.fillRect(canvas, gridX - 240, gridY - 180, 480, 450, -1355868925);
					DrawUtils.setScaledTextSize(25);
					DrawUtils.drawTextAligned(canvas, gridX - 280, gridY - 200, resultLabels[1] + MMain.playerName, -9750757, 0);
					DrawUtils.drawTextAligned(canvas, gridX + 120, gridY - 200, resultLabels[2] + MMain.getRecord(), -9750757, 0);
					if (MMain.accountNo != null)
						DrawUtils.drawTextAligned(canvas, gridX, gridY + 320, "No:" + MMain.accountNo, -5142414, 2);

					canvas.save();
					DrawUtils.clipArea(canvas, gridX - 240, gridY - 180 + 5, 480, 440);

					// Fifty rows are always drawn, but only the first rankCount get a name and
					// score. Each rank takes three strings, so rank i reads its name at i * 3 + 1
					// and its score at i * 3 + 2. The score must parse as an int or parseInt
					// throws NumberFormatException.
					for (int i = 0; i < 50; i++) {
						int rowY = gridY - 120 + i * 100 + rankScroll;
						DrawUtils.drawScaledBitmapAligned(canvas, gridX, rowY, enemyBitmaps[34], 1.0f, 0, 0);
						if (i < 3) {
							DrawUtils.drawAlignedDigits(canvas, gridX - 165, rowY, i + 1, 1, 0.9f, (byte) 0);
						} else {
							DrawUtils.drawAlignedDigits(canvas, gridX - 165, rowY, i + 1, 0, 0.7f, (byte) 0);
						}

						if (rankCount > i) {
							final String rankName = rankLines.get(i * 3 + 1);
							if (rankName.equals(MMain.playerName))
								DrawUtils.drawTextAligned(canvas, gridX - 130, rowY + 10, rankName, -7167, 0);
							else
								DrawUtils.drawTextAligned(canvas, gridX - 130, rowY + 10, rankName, -1, 0);
							final int rankScore = Integer.parseInt(rankLines.get(i * 3 + 2));
							rowY += 20;
							DrawUtils.drawAlignedDigits(canvas, gridX + 210, rowY, rankScore, 0, 0.5f, (byte) 2);
						}
					}
					canvas.restore();

				} else if (popupType == 2) {

					DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY, stageMapImages[0], 2.0f, 0, 0);
					DrawUtils.setScaledTextSize(24);

					// Normal cities show one node past the last cleared stage, capped at 7; castle
					// cities (types 2 and 4) always show 6. With clearedStage 3 that is 4 nodes.
					// Castle names start at stageNames index 7, so stageNames needs at least 13
					// entries.
					final int length = cityType != 2 && cityType != 4 ? clearedStage + 1 > 7 ? 7 : clearedStage + 1 : 6;

					for (int i = 0; i < length; i++) {
						if (stageMapImages != null) {
							if (cityType != 2 && cityType != 4) {
								final int nodeX = slotCoords[0][i * 2] + gridX;
								int nodeY = slotCoords[0][i * 2 + 1] + gridY;
								float nodeScale;
								if (selectedStage == i) {
									nodeScale = 1.2f;
								} else {
									nodeScale = 1.0f;
								}
								if (MMain.stageCleared[i] > 0) {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY, stageMapImages[2], nodeScale, 0, 0);
								} else {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY, stageMapImages[3], nodeScale, 0, 0);
								}

								if (selectedStage == i) {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY - 20, stageMapImages[4], 1.0f, 0, 0);
									DrawUtils.drawTextAligned(canvas, nodeX, nodeY - 20, (i + 1) + "." + stageNames[i], -11922678, 2);

									if (MMain.stageCleared[i] > 0) {
										nodeY -= 80;
										DrawUtils.drawBitmapAligned(canvas, nodeX, nodeY, enemyBitmaps[30], 0, 0);
									}
								}

							} else {
								final int nodeX = slotCoords[1][i * 2] + gridX;
								int nodeY = slotCoords[1][i * 2 + 1] + gridY;
								float nodeScale;
								if (selectedStage == i) {
									nodeScale = 1.2f;
								} else {
									nodeScale = 1.0f;
								}
								if (MMain.castleProgress > i) {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY, stageMapImages[2], nodeScale, 0, 0);
								} else {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY, stageMapImages[5], nodeScale, 0, 0);
								}

								if (selectedStage == i) {
									DrawUtils.drawScaledBitmapAligned(canvas, nodeX, nodeY - 20, stageMapImages[4], 1.0f, 0, 0);
									DrawUtils.drawTextAligned(canvas, nodeX, nodeY - 20, (i + 1) + "." + stageNames[i + 7], -11922678, 2);

									if (MMain.castleProgress > i) {
										nodeY -= 80;
										DrawUtils.drawBitmapAligned(canvas, nodeX, nodeY, enemyBitmaps[30], 0, 0);
									}
								}
							}
						}
					}

					if (enemyBitmaps != null) {
						DrawUtils.setScaledTextSize(32);

						if (cityType != 2 && cityType != 4) {
							DrawUtils.drawBitmapAligned(canvas, gridX + 320, gridY + 150, enemyBitmaps[17], 2, 1);
							DrawUtils.drawDigits(canvas, gridX + 340, gridY + 150, selectedStage + 1, 2, (byte) 1, -1);
							DrawUtils.drawTextAligned(canvas, gridX + 200, gridY + 240, stageNames[selectedStage], -11922678, 2);
						} else {
							DrawUtils.drawBitmapAligned(canvas, gridX + 320, gridY + 150, enemyBitmaps[19], 2, 1);
							DrawUtils.drawDigits(canvas, gridX + 340, gridY + 150, selectedStage + 1, 2, (byte) 1, -1);
							DrawUtils.drawTextAligned(canvas, gridX + 200, gridY + 240, stageNames[selectedStage + 7], -11922678, 2);
						}
					}

					if (cityType != 2 && cityType != 4) {
						for (int i = 0; i < stageUnits[selectedStage].length; i++) {
							DrawUtils.drawBitmapAligned(canvas, i * 100 + (gridX - 360), gridY + 200, enemyBitmaps[8], 0, 0);

							// The icon drawn is the stageUnits entry plus 22.
							DrawUtils.drawUnitIcon(canvas, stageUnits[selectedStage][i] + 22, i * 100 + (gridX - 360), gridY + 170, 0.65f, false);
						}

					} else {
						DrawUtils.drawBitmapAligned(canvas, gridX - 320, gridY + 200, enemyBitmaps[8], 0, 0);

						// A castle stage shows its row 7 unit only once castleProgress has reached
						// it.
						if (selectedStage <= MMain.castleProgress) {
							DrawUtils.drawUnitIcon(canvas, stageUnits[7][selectedStage] + 22, gridX - 320, gridY + 170, 0.65f, false);
						}

						DrawUtils.setScaledTextSize(28);
						DrawUtils.drawTextAligned(canvas, gridX - 240, gridY + 240, bossNames[selectedStage], -5503792, 0);
					}

				} else if (popupType == 3) {
					if (optionImages != null) {

						// Five rows of height: the four options sit at -1.5, -0.5, +0.5 and +1.5
						// rows, and locked ones get the overlay image.
						final int optionHeight = popupHeight / 5;
						DrawUtils.drawBitmapAligned(canvas, gridX, gridY - optionHeight / 2 - optionHeight, optionImages[0], 0, 0);
						DrawUtils.drawBitmapAligned(canvas, gridX, gridY - optionHeight / 2, optionImages[2], 0, 0);
						if (!MMain.secondOptionUnlocked) {
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY - optionHeight / 2, optionImages[4], 0, 0);
						}
						DrawUtils.drawBitmapAligned(canvas, gridX, optionHeight / 2 + gridY, optionImages[1], 0, 0);
						DrawUtils.drawBitmapAligned(canvas, gridX, gridY + optionHeight / 2 + optionHeight, optionImages[3], 0, 0);
						if (!MMain.fourthOptionUnlocked) {
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY + optionHeight / 2 + optionHeight, optionImages[4], 0, 0);
						}
					}
				}

				if (popupType == 0 || popupType == 5) {
					DrawUtils.drawBitmapAligned(canvas, gridX, gridY - popupSpan / 2, hudImages[9], 0, 2);
					DrawUtils.drawBitmapAligned(canvas, gridX, popupSpan / 2 + gridY, hudImages[10], 0, 1);
				}

				if (popupType == 0) {
					DrawUtils.drawBitmapAligned(canvas, gridX - 620, gridY + 270, enemyBitmaps[28], 1, 1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 620, gridY + 270, enemyBitmaps[29], 2, 1);
				} else {
					DrawUtils.drawBitmapAligned(canvas, gridX - 620, gridY + 270, enemyBitmaps[33], 1, 1);
				}

				DrawUtils.drawBitmapAligned(canvas, 100, 10, items[4].frames[frameTick % 3], 1, 1);
				DrawUtils.drawAlignedDigits(canvas, 150, 28, bagCounts[4], 1, 0.8F, (byte) 1);
			}
			// Pairs with the save made for mode 6 or a fade above. It also keeps the popup clips
			// from staying in force for the result and banner layers drawn next.
			canvas.restore();
		}

		// bounceY is reset every frame so the mode 3 offset never builds up.
		bounceY = gridY;
		if (screenMode == 3) {
			if (actionTimer > 20) {
				// The dim ramps in between actionTimer 20 and 30: 21 gives alpha 10 and 30 or more
				// gives 100.
				final int alpha = actionTimer > 30 ? 100 : (actionTimer - 20) * 10;
				DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, alpha);
			}
			if (stageInfo[4] > 0) {
				if (cityType == 0) {
					final int bannerX;
					if (targetX > MMain.rightLimit) {
						bannerX = viewLeft + viewWidth - 180;
					} else {
						bannerX = targetX - 100;
					}
					// Within the bounce table, bounceY is gridY plus the table offset for this
					// frame; past the end of the table it becomes 0.
					bounceY = actionTimer < GameData.bounceTable[1].length ? bounceY + scaled(GameData.bounceTable[1][actionTimer]) : 0;
					if (bannerBitmaps != null) {
						if (actionTimer > 10) {
							// The glow grows from 1.0 to 2.0 between actionTimer 10 and 20, for
							// example 1.5 at 15.
							final float glowScale = actionTimer > 20 ? 2.0f : 1.0f + (actionTimer - 10) * 0.1f;
							DrawUtils.drawRotatingBitmap(canvas, bannerX, ScreenLayout.bannerY, frameTick, glowScale, 200, commonImages[55], true);
						}
						DrawUtils.drawBitmapAligned(canvas, bannerX, ScreenLayout.bannerY, bannerBitmaps[0], 0, 2);
						if (actionTimer > 20) {
							DrawUtils.drawBitmapAligned(canvas, gridX, gridY, bannerBitmaps[2], 1, 2);
							final int textWidth = bannerBitmaps[2].getScaledWidth(canvas) - 100;
							final int textHeight = bannerBitmaps[2].getScaledHeight(canvas) - 50;
							// The banner text starts to appear at actionTimer 20, one character
							// per frame. Five lines fit in the panel height.
							DrawUtils.drawWrappedChars(canvas, bannerText, actionTimer - 20, gridX + 50, gridY - textHeight + textHeight / 6, textWidth, textHeight / 5, -16777216);
						}
					}
				} else {
					// The panel grows 0.1 per frame from 1.0 to 1.4, then holds at 1.5 from
					// actionTimer 5.
					final float scale = actionTimer < 5 ? 1.0f + actionTimer * 0.1f : 1.5f;
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - 50, backBitmap, scale, 0, 0);
				}
			} else if (bannerBitmaps != null && rewardIndex > -1) {
				if (actionTimer > 10) {
					final float glowScale = actionTimer > 20 ? 2.0f : 1.0f + (actionTimer - 10) * 0.1f;
					DrawUtils.drawRotatingBitmap(canvas, gridX, gridY, frameTick, glowScale, 200, commonImages[55], true);
				}
				DrawUtils.drawBitmapAligned(canvas, gridX, gridY, bannerBitmaps[0], 0, 0);
				DrawUtils.fillRect(canvas, gridX - 150, gridY + 100, 300, 50, -1358954496);
				DrawUtils.setScaledTextSize(30);
				DrawUtils.drawTextAligned(canvas, gridX, gridY + 140, rewardNames[rewardIndex], -6356481, 2);
			} else {
				final float scale = actionTimer < 5 ? 1.0f + actionTimer * 0.1f : 1.5f;
				DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY - 50, backBitmap, scale, 0, 0);
			}
		} else if (screenMode == 4) {
			DrawUtils.fillRect(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -1358954496);
			final int panelSize = scaled(100);
			canvas.save();
			if (resultTimer < 6) {
				matrix.reset();
				matrix.postScale(resultTimer % 11 * 0.2f, resultTimer % 11 * 0.2f, gridX, gridY);
				canvas.setMatrix(matrix);
			}
			canvas.restore();
			float panelScale;
			// The panel grows from 1.0 at resultTimer 0 to 2.0 from 6 on; 3 gives 1.6.
			if (resultTimer > 5) {
				panelScale = 2.0f;
			} else {
				panelScale = 1.0f + resultTimer * 0.2f;
			}
			DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY, panelBitmaps[0], panelScale, 0, 0);
			if (resultPage == 0) {
				if (bannerBitmaps != null) {
					if (bossStage) {
						float glowScale;
						if (actionTimer > 20) {
							glowScale = 2.0f;
						} else {
							// Below actionTimer 10 this drops under 1: 5 gives 0.5, and the banner
							// is drawn at half that, 0.25.
							glowScale = 1.0f + (actionTimer - 10) * 0.1f;
						}
						DrawUtils.drawRotatingBitmap(canvas, gridX, gridY, frameTick, glowScale, 200, commonImages[55], true);
						DrawUtils.drawScaledBitmap(canvas, gridX, gridY, bannerBitmaps[0], glowScale / 2.0f, 200);
						DrawUtils.setScaledTextSize(26);
						DrawUtils.drawTextAligned(canvas, gridX, gridY - 160, resultMessages[8], -9342607, 2);
						DrawUtils.setScaledTextSize(30);
						DrawUtils.drawTextAligned(canvas, gridX, gridY - 100, resultMessages[stageIndex], -11922678, 2);
					} else {
						final int lineHeight = scaled(80);
						DrawUtils.setScaledTextSize(25);
						if (frameTick % 10 > 4) {
							DrawUtils.drawTextAligned(canvas, gridX, gridY - 100, resultMessages[7], -11922678, 2);
						}
						if (bannerBitmaps != null) {
							DrawUtils.drawRotatingBitmap(canvas, gridX - 160, gridY, frameTick, panelScale, 200, commonImages[55], true);
							DrawUtils.drawBitmapAligned(canvas, gridX - 160, gridY, bannerBitmaps[0], 0, 0);
							DrawUtils.drawBitmapAligned(canvas, gridX, bounceY - lineHeight / 2, bannerBitmaps[3], 1, 2);
							DrawUtils.drawBitmapAligned(canvas, gridX, scaled(20) + (bounceY - lineHeight / 2), bannerBitmaps[1], 1, 1);
						}
						if (resultText != null) {
							DrawUtils.drawWrappedChars(canvas, resultText, actionTimer, gridX - 240, gridY + 100, 460, 30, -5018876);
						}
						if (actionTimer <= 20) {
							float glowScale = 1.0f + (actionTimer - 10) * 0.1f;
						}
					}
				}
			} else if (resultPage == 1) {
				int lineWidth;
				if (resultTimer > 10) {
					if ((resultTimer - 10) * 100 > this.resultScore) {
						int shownScore = this.resultScore;
					} else {
						int shownScore = (resultTimer - 10) * 100;
					}
					lineWidth = 180;
					DrawUtils.setScaledTextSize(28);
					DrawUtils.drawTextAligned(canvas, gridX, gridY - 90, resultLabels[2] + MMain.getRecord(), -5018876, 2);
					DrawUtils.setScaledTextSize(26);
					DrawUtils.drawTextAligned(canvas, gridX - 90, gridY - 45, resultLabels[3], -10608632, 2);
					DrawUtils.drawTime(canvas, gridX - 90 + 100, gridY - 45 - 10, elapsedTime, 0.6f, 2);
				} else {
					lineWidth = panelSize;
				}
				if (resultTimer > 20) {
					// The kill count runs up one per frame from resultTimer 20 until it reaches
					// killCount.
					final int shownKills = resultTimer - 20 > killCount ? killCount : resultTimer - 20;
					DrawUtils.drawTextAligned(canvas, gridX - lineWidth / 2, gridY, resultLabels[4] + Integer.toString(shownKills), -6337275, 0);
				}
				if (!missionActive) {
					for (int i = 0; i < 3; i++) {
						DrawUtils.drawBitmapAligned(canvas, 150 * i + (gridX - 150), gridY + 100, enemyBitmaps[26], 0, 0);
					}
					// Stars appear at resultTimer 15, 20 and 30, each shrinking from 2.0 by 0.1
					// per frame for five frames, then snapping to 1.0. For example, 18 gives 1.7.
					// The first star needs no minimum starCount.
					if (resultTimer > 15) {
						final float starScale = resultTimer > 20 ? 1.0f : 2.0f - (resultTimer - 15) * 0.1f;
						DrawUtils.drawScaledBitmap(canvas, gridX - 150, gridY + 100, enemyBitmaps[27], starScale, 255);
					}
					if (resultTimer > 20 && starCount > 1) {
						final float starScale = resultTimer > 25 ? 1.0f : 2.0f - (resultTimer - 20) * 0.1f;
						DrawUtils.drawScaledBitmap(canvas, gridX, gridY + 100, enemyBitmaps[27], starScale, 255);
					}
					if (resultTimer > 30 && starCount > 2) {
						final float starScale = resultTimer > 35 ? 1.0f : 2.0f - (resultTimer - 30) * 0.1f;
						DrawUtils.drawScaledBitmap(canvas, gridX + 150, gridY + 100, enemyBitmaps[27], starScale, 255);
					}
				} else if (resultTimer > 30) {
					if (resultState == 2) {
						DrawUtils.setScaledTextSize(28);
						if (frameCounter % 10 > 4) {
							// With lineWidth 180 this line sits 90 below gridY.
							DrawUtils.drawTextAligned(canvas, gridX, lineWidth / 4 * 2 + gridY, resultLabels[5], -13873239, 2);
						}
						DrawUtils.setScaledTextSize(25);
						DrawUtils.drawTextAligned(canvas, gridX, gridY + lineWidth / 4 * 3 - 10, resultLabels[7] + Integer.toString(bonusValue), -4230652, 2);
					} else if (resultState == 3) {
						DrawUtils.setScaledTextSize(28);
						DrawUtils.drawTextAligned(canvas, gridX, lineWidth / 4 * 3 + gridY, resultLabels[6], -9344933, 2);
					}
				}
			} else if (resultPage == 2) {
				int rowSpacing = panelSize * 2 / 6 + 5;
				DrawUtils.drawBitmapAligned(canvas, gridX - 80, 50, items[4].frames[frameCounter % 3], 0, 0);
				// Coins count up one per frame until they reach coinsEarned.
				final int shownCoins = resultTimer > coinsEarned ? coinsEarned : resultTimer;
				DrawUtils.drawAlignedDigits(canvas, gridX, 50, shownCoins, 1, 0.8f, (byte) 1);
				// Result rows follow party slots 1 to 4; partyXpAcc and partyLevels use slot minus
				// one.
				for (int i = 0; i < 4; i++) {
					final byte unit = slotTypes[i + 1];
					if (unit >= 0) {
						final int rowX = gridX - 160;
						int rowY = i * 90 + (gridY - 130);
						DrawUtils.drawScaledBitmapAligned(canvas, rowX, rowY, enemyBitmaps[23], 1.0f, 0, 0);
						DrawUtils.drawUnitIcon(canvas, unit, rowX, rowY - 33, 0.65f, false);
						final int xpWidth = MMain.scaleValue(70, partyXpAcc[i], MMain.unitLevels[unit] * 10 + 50);
						if (panelBitmaps != null) {
							DrawUtils.drawStatusBar(canvas, gridX - 80, rowY, panelBitmaps[3], panelBitmaps[4], xpWidth);
						}
						DrawUtils.drawBitmapAligned(canvas, gridX + 160, rowY, commonImages[42], 1, 1);
						final int levelX = gridX + 230;
						rowY += 17;
						DrawUtils.drawAlignedDigits(canvas, levelX, rowY, partyLevels[i] + 1, 0, 0.7f, (byte) 1);
					}
				}
			} else if (resultPage == 3) {
				if (stageMapImages != null && stageMapImages[0] != null) {
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, gridY, stageMapImages[0], 2.0f, 0, 0);
				}
				// This covers every stage passed plus the one just reached, so slotCoords[0] needs
				// stageIndex + 2 pairs and stageNames needs index stageIndex + 1.
				final int nodeCount = stageIndex + 2;
				for (int i = 0; i < nodeCount; i++) {
					if (i == nodeCount - 1) {
						// the newly reached stage blinks
						if (frameTick / 5 % 2 == 0) {
							DrawUtils.drawScaledBitmapAligned(canvas, slotCoords[0][i * 2] + gridX, slotCoords[0][i * 2 + 1] + gridY, stageMapImages[3], 2.0f, 0, 0);
						}
					} else {
						DrawUtils.drawBitmapAligned(canvas, slotCoords[0][i * 2] + gridX, slotCoords[0][i * 2 + 1] + gridY, stageMapImages[2], 0, 0);
					}
				}
				DrawUtils.setScaledTextSize(32);
				DrawUtils.drawTextAligned(canvas, gridX, gridY + 220, stageNames[stageIndex + 1], -11922678, 2);
			}
		} else if (screenMode == 6) {
			if (actionTimer < 200) {
				if (actionTimer > 50) {
					// The countdown image changes every 30 frames from actionTimer 50: 50 to 79
					// shows image 0 and 170 to 199 shows image 4. The last 2 frames of each 30 are
					// blank, so it blinks between numbers.
					if (actionTimer % 30 < 28 && countdownBitmaps != null) {
						DrawUtils.drawScaledBitmapAligned(canvas, gridX - 50, gridY - 20, countdownBitmaps[(actionTimer - 50) / 30], 2.0f, 0, 2);
					}
					DrawUtils.drawBitmapAligned(canvas, gridX - 100, gridY, enemyBitmaps[29], 0, 1);
				} else if (backBitmap != null) {
					DrawUtils.drawBitmapAligned(canvas, gridX, bounceY, backBitmap, 0, 2);
				}
			}
		} else if (screenMode != 5) {
			if (screenMode == 0) {

				int slideY;
				// The header slides down 20 as closeTimer rises to 20: closeTimer 5 puts it 15
				// above its place.
				if (closeTimer > 20) {
					slideY = 0;
				} else {
					slideY = closeTimer - 20;
				}
				if (cityType != 2 && cityType != 4) {
					DrawUtils.drawBitmapAligned(canvas, gridX, viewTop + 5 + slideY, enemyBitmaps[17], 2, 1);
					DrawUtils.drawDigits(canvas, gridX + 20, viewTop + 7 + slideY, stageIndex + 1, 2, (byte) 1, -1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 60, viewTop + 30 + slideY, enemyBitmaps[18], 1, 0);
					DrawUtils.drawDigits(canvas, gridX + 110, viewTop + 7 + slideY, stageInfo[1] + 1, 2, (byte) 1, -1);
				} else {
					DrawUtils.drawBitmapAligned(canvas, gridX + 80, viewTop + 5 + slideY, enemyBitmaps[19], 2, 1);
					DrawUtils.drawDigits(canvas, gridX + 100, viewTop + 7 + slideY, castleStage / 20 + 1, 2, (byte) 1, -1);
					DrawUtils.drawBitmapAligned(canvas, gridX + 140, viewTop + 30 + slideY, enemyBitmaps[18], 1, 0);
					DrawUtils.drawDigits(canvas, gridX + 190, viewTop + 7 + slideY, castleStage % 20 + 1, 2, (byte) 1, -1);
				}

				// The boss guide appears once the view has scrolled to its limit, and shows three
				// lines per guide.
				if (bossStage && guideBitmaps != null && scrollX >= scrollLimit) {
					DrawUtils.drawBitmapAligned(canvas, scaled(50) + gridX, viewTop + 30, guideBitmaps[0], 0, 1);

					DrawUtils.setScaledTextSize(26);
					for (int i = 0; i < 3; i++) {
						final int textX = scaled(50) + gridX;
						final int textY = viewTop + 10 + guideBitmaps[0].getHeight() / 2 - 15;
						DrawUtils.drawTextAligned(canvas, textX, scaled(30) * i + textY, guideTexts[guideIndex * 3 + i], -16777216, 2);
					}
				}

			} else if (screenMode == 11) {
				bounceY = gridY;
				if (panelBitmaps != null) {
					// The panel grows from 1.0 to 1.5 over the first 5 frames of missionTimer.
					final float panelScale = missionTimer > 5 ? 1.5f : 1.0f + missionTimer * 0.1f;
					DrawUtils.drawScaledBitmapAligned(canvas, gridX, bounceY, panelBitmaps[0], panelScale, 0, 0);
				}

				DrawUtils.setScaledTextSize(28);
				DrawUtils.drawTextAligned(canvas, gridX, gridY - 100, "<MISSION>", -11922678, 2);

				DrawUtils.setScaledTextSize(24);
				DrawUtils.drawTextAligned(canvas, gridX, gridY - 40, missionTexts[missionType], -16777216, 2);

				DrawUtils.setScaledTextSize(22);
				if (frameCounter % 10 > 4) {
					DrawUtils.drawTextAligned(canvas, gridX, gridY + 30, tapToStartText, -16777216, 2);
				}
				DrawUtils.drawTextAligned(canvas, gridX, gridY + 60, "Bonus : " + Integer.toString(bonusValue), -16777216, 2);
				DrawUtils.drawTextAligned(canvas, gridX, MMain.screenHeight - 20, footerText, -4013374, 2);
			}
		}

		if (popupVisible) {
			DrawUtils.fillRectWithAlpha(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, Color.BLACK, 100);
			DrawUtils.drawPopup(canvas);
			if (popupId == 8 && frameTick % 10 > 2) {
				DrawUtils.drawBitmapAligned(canvas, gridX + 560, 10, enemyBitmaps[14], 2, 1);
			}
		}

		if (guideActive) {
			int guideX = 0;
			// The tip enters from half a view to the left, sits at -50 for one tick, stays centred
			// until tick 30, then jumps half a view right and stops.
			if (guideTick == 30) {
				guideX = viewWidth / 2;
				guideActive = false;

				if (bannerTimer > 0 && !guideActive)
					setKingHelp(6);

			} else if (guideTick < 1) {
				guideX = -viewWidth / 2;
			} else if (guideTick < 2) {
				guideX = -50;
			} else if (guideTick < 30) {
				guideX = 0;
			}

			DrawUtils.drawTip(canvas, guideX + gridX, viewTop + 30);
			guideTick++;
		}

		// The text rises 5 per frame and fades 15 alpha per frame after frame 15, so frame 20
		// gives 175. It clears after 30 frames. The timer advances only while this method runs.
		if (floatingTextTimer > 0) {
			floatingTextTimer++;
			if (floatingTextTimer > 30) {
				floatingTextTimer = 0;
			} else {
				int alpha = floatingTextTimer < 15 ? 250 : 250 - (floatingTextTimer - 15) * 15;
				DrawUtils.drawCenteredText(canvas, floatingTextX, floatingTextY - floatingTextTimer * 5, floatingText, -649215, 30, alpha);
			}
		}

		// Effects are drawn last, over popups and tips.
		for (int i = 0; i < 20; i++) {
			if (effects[i].visible)
				effects[i].draw(canvas);
		}

		if (debugPaint)
			MMain.printLog("END PAITNING..............");

		return;
	}
}
