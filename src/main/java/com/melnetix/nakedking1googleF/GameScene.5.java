package com.melnetix.nakedking1googleF;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Main game scene: menu popups, ranking, stage selection and the battle update loop.
 */
public class GameScene extends GameView{

	/**
	 * There is one row per city type 0 to 4. Column 1 is the base hit limit, and each key level
	 * adds 4 to it.
	 */
	static final int[][] stageParams = { { 20, 14, 1 }, { 30, 19, 3 }, { 30, 19, 3 }, { 25, 14, 2 }, { 30, 19, 3 } };
	Bitmap[] frameImages;
	Bitmap[] enemyBitmaps;
	Bitmap backBitmap;
	Bitmap[] bitmaps;
	Bitmap[] buttonImages;
	Bitmap backdrop;
	Bitmap[] bannerBitmaps;
	SpriteFrame[] cardSprites;
	int slotCount2;
	MMain main;
	boolean autoPlay;
	boolean backPressed;
	int menuOffset;
	byte menuState;
	int comboCount;
	int frameCounter;
	int stepCounter;
	int[] slotValues;
	byte stageNo;
	byte keys;
	int waveCount;
	byte animIndex;
	int animFrame;
	byte screenMode;
	byte difficulty2;
	int clearTimer;
	int closeTimer;
	int waveTimer;
	int resultTimer;
	int actionTimer;
	boolean specialMode;
	boolean hasNextStage;
	byte[] bossData;
	int killCount;
	int chargeBonus;
	byte resultPhase;
	boolean meteorShower;
	int quakePower;
	int missionTier;
	int flashTimer;
	int cursorCol;
	int cursorRow;
	int savedCol;
	int savedRow;
	int scrollOffset;
	int focusedIndex;
	byte scrollDir;
	int launchX;
	int buildingCount;
	int playerBase;
	int enemyBase;
	byte cityType;
	int oldCard;
	int cursorIndex;
	int swapTimer;
	byte menuPage;
	boolean swapping;
	int countUpTicks;
	int meteorTick;
	int quakeTimer;
	int meteorX;
	Animation[] spriteLists;
	boolean hasExit;
	byte popupType;
	byte nextScreen;
	byte pageDir;
	int popupHeight;
	int popupSpan;
	int menuIndex2;
	byte bonusMode;
	int bonusTick;
	int coins;
	Bitmap[] buildImages;
	int rankCount;
	int rankPage;
	int rankTimeout;
	ArrayList<String> rankLines;
	byte listState;
	int maxStage;
	int slotCount3;
	byte bandState;
	byte cardPage;
	byte newCard;
	int timeLimit;
	int killTarget;
	boolean targetReached;
	boolean inDialog;
	int hitLimit;
	int playerChargeSpeed;
	int enemyChargeSpeed;
	SpriteFrame[] cachedSprites;
	byte introState;
	Bitmap[] altImagesA;
	Bitmap[] altImagesB;
	int timeLeft;
	int xpDoneTicks;
	int partnerCount;
	int enemyCount;
	Missile[] meteors;
	Enemy[] enemies;
	Partner[] partners;
	Enemy currentEnemy;
	Partner currentPartner;
	Marker marker;
	Effect hitEffect;
	Effect[] effects;
	Effect[] subEffects;
	Particle[] particles;
	Actor[] actors;
	Item[] items;
	Building[] buildings;
	Tile[] tiles;
	Bitmap[] iconImages;
	Bitmap[] numberImages;
	Bitmap[] skillImages;
	Bitmap[] unitImages;
	Bitmap[] uiImages;
	Paint paint2 = new Paint();
	Matrix matrix = new Matrix();
	char[] charBuffer = null;
	int[] bagCounts = new int[6];
	/**
	 * There is one entry per grid cell, and -1 means the cell has no cooldown entry.
	 */
	byte[] cooldowns = new byte[] {
		-1, -1, -1, -1, -1, -1, -1, -1, -1
	};
	int shakeX = 0;
	int shakeY = 0;
	boolean debugLog = false;
	/**
	 * Entries 0 to 4 are player slots, and 5 to 39 are enemy unit charges.
	 */
	final int[] chargeTimers = new int[40];
	final byte[] slotTypes = new byte[5];
	final int[] partyXp = new int[4];
	final int[] partyXpAcc = new int[4];
	final int[] partyLevelUps = new int[4];
	final byte[] partyTargets = new byte[] { -1, -1, -1, -1, -1, -1 };
	boolean[] cellMarked = new boolean[9];
	boolean[] checked;

	public void initTitle() {
		popupType = 5;
		bonusMode = 0;
		pageDir = 0;
		bonusTick = 0;
		buildImages = MMain.loadBitmaps(ResourceTable.uiBldNames);
	}

	/** Returns the sprite frames, creating and caching them on first use. */
	public SpriteFrame[] getCardSprites(int i) {
		SpriteFrame[] frames;
		if (cachedSprites == null) {
			// Only the first call builds the frames. Later calls return the cached frames whatever
			// i is.
			frames = MMain.createSprites2(ResourceTable.monFrameNames[i], Data.hitboxes[i], Data.enemyStats[i][1]);
			cachedSprites = frames;
		} else {
			frames = cachedSprites;
		}
		return frames;
	}

	/** Fills the ranking list from the server response. */
	public void loadRanking() {
		popupType = 1;
		rankPage = 0;
		rankCount = 0;
		rankLines = null;
		rankLines = new ArrayList<String>();
		try {
			JSONArray ranks = new JSONObject(saveName).getJSONArray("rank");
			for (int i = 0; i < ranks.length(); i++) {
				rankLines.add(ranks.getString(i));
			}
			// Each ranking entry takes three strings, so 9 strings give 3 entries. On a parse
			// failure the list stays empty and rankCount stays 0.
			rankCount = ranks.length() / 3;
			rankTimeout = 4600;
		} catch (Exception exception) {
			System.out.println(exception);
		}
	}

	/** Initializes stage select with map preview */
	public void initStageSelect() {
		popupType = 2;
		listState = 0;
		comboCount = 0;
		slotCount3 = 0;
		if (cityType == 2 || cityType == 4) {
			// City types 2 and 4 take the slot count and highest stage from MMain.direction,
			// capped at 5. Other city types count the unlocked levels.
			slotCount3 = MMain.direction >= 5 ? 5 : (int)MMain.direction;
			maxStage = MMain.direction;
			if (maxStage > 5) {
				maxStage = 5;
			}
		} else {
			for (int i = 0; i < MMain.levelBuffer.length; i++) {
				if (MMain.levelBuffer[i] == 1) {
					slotCount3++;
				}
			}
			maxStage = difficulty2;
		}
		altImagesA = MMain.loadBitmaps(ResourceTable.uiMapNames);
	}

	public void initLoadScreen() {
		popupType = 3;
		pageDir = 0;
		altImagesB = MMain.loadBitmapsRange(ResourceTable.uiOpExtraNames, 0, 5);
	}

	public void startGame() {
		MMain.stageTimer = timeLimit;
		timeLeft = MMain.clampRange(7200, MMain.stageTimer, timeLimit);
		writeEtcData(true);
	}

	/** Handles game update frame */
	@Override
	public void onUpdate() {
		int requestDone = 1;
		int spriteIndex = 0;

		if (debugLog) {
			MMain.printLog("START RUN..............0");
		}

		if (saveDirty) {
			if (saveName == null) {
				if (saveSlot == 7 || saveSlot == 6 || saveSlot == 2) {
					++messageIndex;
					// With no response for slots 7, 6 or 2, the wait gives up after 31 frames and
					// queues event 19.
					if (messageIndex > 30) {
						saveDirty  = false;
						saveName = null;
						messageIndex = 0;
						queueEvent(19, (byte) 0);
					}
				}
			} else {
				if (saveSlot == 7) {
					if (MMain.languageCode != null) {
						if (saveName.equals("1")) {
							game.sendRequest((byte) 2, new String[] { null, null, null });
							// Leaving requestDone at 0 keeps saveDirty set, so this block runs
							// again on the next frame for the request just sent.
							requestDone = 0;
						} else {
							queueEvent(29, (byte) 0);
						}
					} else if (saveName.equals("1")) {
						MMain.languageCode = MMain.packageTag;
						game.savePreference("username", MMain.packageTag);
						game.sendRequest((byte) 2, new String[] { null, null, null });
						requestDone = 0;
					} else {
						MMain.packageTag = null;
						queueEvent(29, (byte) 0);
					}
				} else if (saveSlot == 6) {
					if (saveName.equals("1")) {
						queueEvent(28, (byte) 1);
					} else {
						queueEvent(27, (byte) 0);
					}
				} else if (saveSlot == 2) {
					if (!saveName.equals("0")) {
						loadRanking();
					} else {
						queueEvent(24, (byte) 0);
					}
				}
				if (requestDone != 0) {
					saveDirty = false;
				}
				messageIndex = 0;
			}
		} else {
			++frameCounter;
			if (inDialog) {
				if (pageDir == 0) {
					// Opening grows the popup by a fifth of its height per frame, so it is fully
					// open after five frames. pageDir -1 then marks it as idle.
					popupSpan += popupHeight / 5;
					if (popupSpan >= popupHeight) {
						popupSpan = popupHeight;
						pageDir = (byte)-1;
					}
				} else if (pageDir == 1) {
					// Closing shrinks it by half the height per frame and overshoots to -height/4.
					// With a height of 100 it goes 50, 0, -25, which takes three frames.
					popupSpan -= popupHeight / 2;
					if (popupSpan <= -popupHeight / 4) {
						popupSpan = -popupHeight / 4;
						pageDir = (byte)-1;
						if (hasExit) {
							// checked must be non-null here. On exit, only the first entry is left
							// selected.
							for (int i = 0; i < checked.length; ++i) {
								checked[i] = false;
							}
							checked[0] = true;
							inDialog = false;
							screenMode = nextScreen;
							setTimer(3);
							hasExit = false;
						} else if (menuIndex2 == 0) {
							initTitle();
						} else if (menuIndex2 == 1) {
							initStageSelect();
						} else if (menuIndex2 == 2) {
							loadRanking();
						} else if (menuIndex2 == 3) {
							initLoadScreen();
						}
					}
				} else if (popupType == 5 && bonusMode == 1) {
					++bonusTick;
					if (bonusTick >= 100) {
						bonusTick = 0;
						bonusMode = 0;
						// The upgrade cost is taken before keys is incremented, so it grows with
						// the current level: 400 and 150 at keys 0, 700 and 200 at keys 1. The
						// same coin formula gates event 8 when a stage is cleared.
						bagCounts[4] -= keys * 300 + 400;
						MMain.offsets[4] = bagCounts[4];
						coins -= keys * 50 + 150;
						keys += 1;
						audio.playSound(22, false);
						MMain.touchX = keys;
						MMain.moveSpeed = coins;
						saveGameData();
						// hitLimit and the building bitmap both use the already incremented keys,
						// so bldNames needs an entry for every reachable keys value.
						hitLimit = stageParams[cityType][1] + keys * 4;
						buildings[0].setBitmap(MMain.loadBitmap(ResourceTable.bldNames[keys]));
					}
				}
				setRepaint(this);
				// While a dialog is open, this return skips slide(), every world update and the
				// shared sprite loop at the end of the method.
				return;
			}
			if (introState != -1) {
				slide();
			}
			if (screenMode == 0) {
				++actionTimer;
				if (actionTimer == 10) {
					introState = 1;
				}
				for (int i = 0; i < enemyCount; ++i) {
					if (enemies[i] != null && enemies[i].alive) {
						enemies[i].update();
					}
				}
			} else if (screenMode == 11) {
				++missionTier;
			} else if (screenMode == 1) {
				if (menuState == 3) {
					menuOffset += -(menuOffset / 2);
					if (menuOffset > -5) {
						menuState = -1;
						audio.playSound(12, false);
					}
				} else if (menuState == 2) {
					menuOffset -= screenHeight / 4;
					if (menuOffset <= -screenHeight * 6 / 4) {
						menuOffset = -screenHeight;
						if (backPressed) {
							// The bag counts are copied into MMain.offsets before writeGameData so
							// the save sees the current values.
							for (int i = 0; i < MMain.offsets.length; ++i) {
								MMain.offsets[i] = bagCounts[i];
							}
							writeGameData(true);
							if (hasNextStage) {
								changeState((byte) 11);
							} else {
								startBattle();
								setTimer(0);
							}
							backPressed = false;
						} else {
							menuState = 3;
							if (menuPage == 0) {
								menuPage = 2;
								savedCol = cursorCol;
								savedRow = cursorRow;
								cursorCol = 0;
								cursorRow = 0;
								cursorIndex = 0;
								bandState = 4;
								focusedIndex = -1;
								cardPage = 0;
							} else {
								menuPage = 0;
								cursorCol = savedCol;
								cursorRow = savedRow;
								// The cursor walks a 3 by 3 grid, which matches the nine entries
								// of cellMarked and cooldowns.
								cursorIndex = cursorRow * 3 + cursorCol;
								bandState = 0;
								for (int i = 0; i < cellMarked.length; ++i) {
									cellMarked[i] = false;
								}
							}
						}
					}
				}
				// card swap animation finished: apply the new card to the selected slot
				if (menuPage == 0 && swapping) {
					++swapTimer;
					if (swapTimer >= 100) {
						swapTimer = 0;
						swapping = false;
						// A slot without a cooldown entry replaces the first party slot holding
						// oldCard. Slot 0 is skipped.
						if (cooldowns[cursorIndex] == -1) {
							for (int i = 1; i < slotTypes.length; ++i) {
								if (slotTypes[i] == oldCard) {
									slotTypes[i] = newCard;
									break;
								}
							}
						} else {
							cooldowns[cursorIndex] = newCard;
						}
						MMain.deck[cursorIndex] = newCard;
						// The new card takes over the level of the card it replaces.
						MMain.unitLevels[newCard] = MMain.unitLevels[oldCard];
						// unitVoices holds two values per card, and the first one is the voice to
						// play.
						if (newCard > -1 && Data.unitVoices[newCard * 2] >= 0) {
							audio.playSound(Data.unitVoices[newCard * 2], false);
						}
						refreshDeck();
						saveGameData();
						queueEvent(9, (byte) 0);
					}
				}
				// count the shown amount up towards the stored one
				int shownAmount = bagCounts[4];
				// The shown amount steps by 900, then 90, then 9 or 1, and never passes the stored
				// value. Going from 0 to 1000 it shows 900, 990, 999, 1000.
				if (shownAmount < MMain.offsets[4]) {
					++countUpTicks;
					if (shownAmount + 900 < MMain.offsets[4]) {
						bagCounts[4] += 900;
					} else if (shownAmount + 90 < MMain.offsets[4]) {
						bagCounts[4] += 90;
					} else {
						shownAmount += 9;
						if (shownAmount < MMain.offsets[4]) {
							bagCounts[4] += 9;
						} else {
							bagCounts[4]++;
						}
					}
				}
			} else if (screenMode == 4) {
				if (resultPhase == 2) {
					for (int i = 1; i < slotTypes.length; ++i) {
						byte unitType = slotTypes[i];
						// Units at level 39 or above get no more XP here.
						if (unitType != -1 && MMain.unitLevels[unitType] < 39) {
							if (partyXp[i - 1] > 0) {
								int gain;
								if (partyXp[i - 1] > 5) {
									// XP is moved at a fifth per frame, at least 1. The next level
									// needs level*10+50, so 100 at level 5.
									gain = partyXp[i - 1] / 5;
								} else {
									gain = 1;
								}
								partyXp[i - 1] -= gain;
								int[] xpAcc = this.partyXpAcc;
								int slot = i - 1;
								xpAcc[slot] = gain + xpAcc[slot];
								if (this.partyXpAcc[i - 1] >= MMain.unitLevels[unitType] * 10 + 50) {
									this.partyXpAcc[i - 1] = 0;
									partyLevelUps[i - 1]++;
								}
							} else {
								xpDoneTicks++;
							}
						}
					}
				}
			} else if (screenMode == 2 || screenMode == 3 || screenMode == 6) {
				if (debugLog) {
					MMain.printLog("RUN CHK 0");
				}
				if (screenMode == 2) {
					setTimer(1);
					if (killCount > killTarget && !targetReached) {
						startEvent(0);
					}
					boolean charging = false;
					for (int i = 0; i < 5; i++) {
						if (chargeTimers[i] > 0) {
							chargeTimers[i] += playerChargeSpeed;
							// A player slot charges only while its timer is above 0. It spawns
							// once the timer reaches stat 9 of its unit times 8.
							if (chargeTimers[i] >= Data.enemyStats[slotTypes[i]][9] * 8) {
								chargeTimers[i] = 0;
								spawnUnit(slotTypes[i], partyTargets[i], -1);
								// Slot 0 earns no XP. Since the check is below 200 and the step is
								// 3 or 6, XP can reach 205.
								if (i > 0 && partyXp[i - 1] < 200) {
									if (cityType != 0 && cityType != 2) {
										partyXp[i - 1] += 3;
									} else {
										partyXp[i - 1] += 6;
									}
								}
								partyTargets[i] = -1;
							}
							charging = true;
						}
					}
					buildings[playerBase].charging = charging;
					if (quakePower > 0) {
						quakeTimer++;
						// A quake lasts until quakeTimer passes 150.
						if (quakeTimer > 150) {
							quakePower = 0;
							shakeX = 0;
							shakeY = 0;
						} else if (meteorShower) {
							// Every fifth tick one of the three meteors is launched, in turn, each
							// one 30 scaled units further right. The shower ends once meteorTick
							// passes 50.
							if (meteorTick % 5 == 0) {
								int meteorIndex = meteorTick / 5 % 3;
								if (!meteors[meteorIndex].flying) {
									meteors[meteorIndex].launch(meteorX + scale(meteorTick / 5 * 30), -MMain.random(5) * 20, false);
								}
							}
							if (meteorTick++ > 50) {
								meteorShower = false;
								quakePower = 0;
							}
						} else if (quakePower > 50) {
							// Shaking alternates with each frame: 10 by 10 for strong quakes, 5 by
							// 2 for weaker ones.
							shakeX = frameCounter % 2 * 10;
							shakeY = frameCounter % 2 * 10;
						} else {
							shakeX = frameCounter % 2 * 5;
							shakeY = frameCounter % 2 * 2;
						}
					}
					for (int i = 0; i < 3; i++) {
						Missile missile = meteors[i];
						if (missile != null) {
							if (missile.flying) {
								missile.move();
							}
							if (missile.shards != null) {
								for (int j = 0; j < missile.shardCount; j++) {
									if (missile.shards[j].active) {
										missile.shards[j].update();
									}
								}
							}
							if (missile.trails != null) {
								for (int j = 0; j < 3; j++) {
									if (missile.trails[j] != null && missile.trails[j].running) {
										missile.trails[j].update();
									}
								}
							}
						}
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 1");
				}
				if (screenMode == 2) {
					boolean charging;
					if (bossData != null) {
						updateEnemyAi();
						charging = false;
						for (int i = 5; i < 40; i++) {
							if (chargeTimers[i] > 0) {
								// Enemy charge slots 5 to 39 map to unit types 21 to 56.
								// chargeBonus shortens their charge time.
								int unitType = i + 21 - 5;
								chargeTimers[i] += enemyChargeSpeed;
								if (chargeTimers[i] >= Data.enemyStats[unitType][9] * 8 - chargeBonus) {
									int spawnX = launchX - Data.unitWidths[unitType] * 3;
									int baseY = Screen.baseY;
									// The spawn height is staggered over five rows of 5 by
									// enemyCount.
									spawnEnemyUnit((byte) unitType, i, spawnX, enemyCount % 5 * 5 + baseY, -1);
								}
								charging = true;
							}
						}
					} else {
						charging = false;
					}
					buildings[enemyBase].charging = charging;
				} else if (screenMode == 3 || screenMode == 6) {
					clearTimer++;
					if (screenMode == 6) {
						// City type 1 leaves 20 frames after the end. Other city types start music
						// on frame 50 and leave on frame 200.
						if (cityType == 1) {
							if (clearTimer == 20) {
								audio.playSound(14, false);
								MMain.exitGame(game.mainView, -1);
								return;
							}
						} else {
							if (clearTimer == 200) {
								audio.stopMusic();
								MMain.exitGame(game.mainView, -1);
								return;
							}
							if (clearTimer == 50) {
								audio.playSound(14, true);
							}
						}
					} else if (screenMode == 3) {
						// After 80 frames the move to the result screen waits until busy clears.
						if (clearTimer > 80) {
							if (!busy) {
								changeState((byte) 4);
							}
						} else if (clearTimer == 10) {
							if (coins >= keys * 50 + 150) {
								queueEvent(8, (byte) 0);
							}
							if (specialMode) {
								audio.playSound(58, false);
							}
						} else if (clearTimer == 50) {
							audio.playSound(15, false);
						}
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 3 tot partner : " + partnerCount);
				}
				for (int i = 0; i < partnerCount; i++) {
					if (partners != null && partners[i] != null) {
						if (partners[i].alive) {
							partners[i].update();
						}
						for (int j = 0; j < 3; j++) {
							if (partners[i].shots[j].running) {
								partners[i].shots[j].update();
							}
						}
						if (partners[i].hasMissiles) {
							int j = 0;
							try {
								for (; j < partners[i].missileCount; j++) {
									Missile missile = partners[i].missiles[j];
									if (missile != null) {
										if (missile.flying) {
											missile.move();
										}
										if (missile.shards != null) {
											for (int k = 0; k < missile.shardCount; k++) {
												if (missile.shards[k] != null) {
													missile.shards[k].update();
												}
											}
										}
										if (missile.trails != null) {
											for (int k = 0; k < 3; k++) {
												if (missile.trails[k] != null && missile.trails[k].running) {
													missile.trails[k].update();
												}
											}
										}
									}
								}
							} catch (Exception exception) {
								MMain.printLog("MSL EXEP : " + exception);
							}
						}
						for (int j = 0; j < partners[i].sparkCount; j++) {
							if (partners[i].sparks[j] != null && partners[i].sparks[j].active) {
								partners[i].sparks[j].update();
							}
						}
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 4 tot enemy : " + enemyCount);
				}
				for (int i = 0; i < enemyCount; i++) {
					if (enemies != null && enemies[i] != null) {
						if (enemies[i].alive) {
							enemies[i].update();
							if (specialMode && enemies[i].damageTimer > 0) {
								hitEffect.update();
							}
						}
						for (int j = 0; j < 3; j++) {
							if (enemies[i].shots[j] != null && enemies[i].shots[j].running) {
								enemies[i].shots[j].update();
							}
						}
						if (enemies[i].hasMissiles) {
							for (int j = 0; j < enemies[i].missileCount; j++) {
								Missile missile = enemies[i].missiles[j];
								if (missile != null) {
									if (missile.flying) {
										missile.move();
									}
									if (missile.shards != null) {
										for (int k = 0; k < missile.shardCount; k++) {
											if (missile.shards[k] != null && missile.shards[k].active) {
												missile.shards[k].update();
											}
										}
									}
									if (missile.trails != null) {
										for (int k = 0; k < 3; k++) {
											if (missile.trails[k] != null && missile.trails[k].running) {
												missile.trails[k].update();
											}
										}
									}
								}
							}
						}
						for (int j = 0; j < enemies[i].sparkCount; j++) {
							if (enemies[i].sparks[j] != null && enemies[i].sparks[j].active) {
								enemies[i].sparks[j].update();
							}
						}
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 5");
				}
				for (int i = 0; i < 6; i++) {
					if (items != null && items[i] != null && items[i].active) {
						items[i].update();
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 6");
				}
				for (int i = 0; i < buildingCount; i++) {
					if (buildings != null && buildings[i] != null) {
						if (buildings[i].active) {
							buildings[i].update();
						}
						if (buildings[i].frontEffect != null && buildings[i].frontEffect.active) {
							buildings[i].frontEffect.update();
						}
						if (buildings[i].backEffect != null && buildings[i].backEffect.active) {
							buildings[i].backEffect.update();
						}
						for (int j = 0; j < 6; j++) {
							if (buildings[i].flames[j] != null && buildings[i].flames[j].running) {
								buildings[i].flames[j].update();
							}
						}
						if (buildings[i].missile != null) {
							Missile missile = buildings[i].missile;
							if (missile != null) {
								if (missile.flying) {
									missile.move();
								}
								if (missile.shards != null) {
									for (int j = 0; j < 3; j++) {
										missile.shards[j].update();
									}
								}
								if (missile.trails != null) {
									for (int j = 0; j < 3; j++) {
										if (missile.trails[j].running) {
											missile.trails[j].update();
										}
									}
								}
							}
						}
					}
				}
				for (int i = 0; i < 10; i++) {
					if (particles[i].alive) {
						particles[i].update();
					}
					if (effects[i].active) {
						effects[i].update();
					}
					if (subEffects[i].active) {
						subEffects[i].update();
					}
				}
				// scroll the focused entry, wrapping over five entries
				if (scrollDir == 1) {
					scrollOffset -= 10;
					// One scroll step is 10 frames. At -50 the offset jumps to +50 and the focus
					// advances, wrapping 4 to 0. It then glides back to 0 and stops.
					if (scrollOffset <= -50) {
						scrollOffset = 50;
						int next;
						if (focusedIndex == 4) {
							focusedIndex = 0;
							next = 0;
						} else {
							next = focusedIndex + 1;
						}
						focusedIndex = next;
					} else if (scrollOffset == 0) {
						scrollDir = -1;
					}
				} else if (scrollDir == 0) {
					scrollOffset += 10;
					// This is the mirror of the branch above: the focus moves back, wrapping 0 to
					// 4.
					if (scrollOffset >= 50) {
						scrollOffset = -50;
						int next;
						if (focusedIndex == 0) {
							focusedIndex = 4;
							next = 4;
						} else {
							next = focusedIndex - 1;
						}
						focusedIndex = next;
					} else if (scrollOffset == 0) {
						scrollDir = -1;
					}
				}
				if (animIndex != -1) {
					animFrame++;
					// effectFrames stores two values per frame, so the animation ends after half
					// its length.
					if (animFrame >= Data.effectFrames[animIndex].length / 2) {
						animIndex = -1;
					}
				}
				if (debugLog) {
					MMain.printLog("RUN CHK 7");
				}
				checkCollisions();
				checkResult();
			}
			if (closeTimer > 0) {
				closeTimer++;
			}
			// advance to the next wave or stage
			if (waveTimer > 0) {
				waveTimer++;
				// Wave or stage changes happen on tick 11, and the timer clears after tick 20.
				if (waveTimer == 11) {
					if (cityType == 2) {
						// In city type 2, every 20th wave raises MMain.direction, capped at 6, and
						// leaves the game.
						if ((waveCount + 1) % 20 == 0) {
							if (MMain.direction < 6) {
								MMain.direction++;
							}
							waveCount++;
							setupWave();
							MMain.exitGame(game.mainView, -1);
						} else {
							waveCount++;
							setupWave();
							resetStage();
							loadStage();
							startStage();
						}
					} else if (cityType == 4) {
						if ((waveCount + 1) % 20 == 0) {
							MMain.exitGame(game.mainView, -1);
						} else {
							waveCount++;
							setupWave();
							resetStage();
							loadStage();
							startStage();
						}
					} else if (stageNo < 100) {
						stageNo++;
						setupWave();
						// Reaching stage 100 leaves with result 0 instead of loading a further
						// stage.
						if (stageNo == 100) {
							MMain.exitGame(game.mainView, 0);
							return;
						}
						resetStage();
						loadStage();
						startStage();
					}
				} else if (waveTimer > 20) {
					waveTimer = 0;
				}
			}
			// store the results and level up party units
			if (resultTimer > 0) {
				resultTimer++;
				// Sounds play on ticks 2 and 11, and results are committed on tick 12.
				if (resultTimer >= 12) {
					for (int i = 0; i < bagCounts.length; i++) {
						MMain.offsets[i] = bagCounts[i];
					}
					for (int i = 0; i < this.partyXpAcc.length; i++) {
						byte unitType = slotTypes[i + 1];
						if (unitType != -1) {
							// Half of the remaining party XP is stored. A commit raises a unit at
							// most one level and resets its XP to 0.
							MMain.unitXp[unitType] += partyXp[i] / 2;
							if (MMain.unitXp[unitType] >= MMain.unitLevels[unitType] * 10 + 50) {
								this.partyXpAcc[i] = 0;
								partyLevelUps[i]++;
								MMain.unitXp[unitType] = 0;
								MMain.unitLevels[unitType]++;
							}
						}
					}
					saveGameData();
					resetStage();
					loadStage();
					startStage();
					resultTimer = 0;
				} else if (resultTimer == 11) {
					audio.playSound(14, true);
				} else if (resultTimer == 2) {
					audio.playSound(8, false);
				}
			}
			if (flashTimer > 0) {
				flashTimer++;
				if (flashTimer > 15) {
					flashTimer = 0;
				}
			}
		}

		// All 20 sprite slots must be non-null.
		for (; spriteIndex < 20; spriteIndex++) {
			if (sprites[spriteIndex].active) {
				sprites[spriteIndex].update();
			}
		}

		setRepaint(this);
		if (debugLog) {
			MMain.printLog("END RUN..............");
		}

	}
}
