/*
 * Runs the title menu and the two story sequences that surround it. onEnter loads saved data and
 * either builds the title through selectMenuItem or starts a sequence through startCutscene. Each
 * onUpdate then consumes any server reply waiting in replyText, advances frameCounter, the actor
 * walks and the cutscene phase, and moves the sliding panel. A selection takes effect only when
 * the closing slide (transition 1) finishes, according to mainRow and menuState. onTouchEvent
 * hit-tests ResourceTable.rectTable entries and often forwards to onKeyPressed as key 8, key 9,
 * KEY_MENU or KEY_BACK, so touches and keys share one path. drawBackground renders whatever
 * screenState, menuState and phase currently describe, and onIdle releases the scene bitmaps.
 */
package com.melnetix.nakedking1googleF;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.media.AudioManager;
import android.net.Uri;
import android.view.MotionEvent;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Title menu screen. screenState 0 is the idle title, 1 the sliding panel, and 2 and 3 the
 * sequences started by startCutscene. menuState picks the page: 0 main rows, 1 mode, 2 difficulty, 3
 * avatar and help tabs, 4 the loadState page, 5 the page set by openCodePage, 6 the list filled by
 * parsePostList.
 */
public class MenuScreen 
extends GameView
{
	/**
	 * Title layers 0 to 3 drawn by drawBackground; selectMenuItem loads them when null, and
	 * startCutscene and onIdle drop them again.
	 */
	Bitmap titleBitmaps[];
	/**
	 * Counts onUpdate calls since the last reset in selectMenuItem, startCutscene or a phase
	 * change; it times the title drop-in, the actor walk and the arrow wobble of frameCounter%5.
	 */
	int frameCounter;
	Animation animations[];
	static final byte STEP_TABLE[] = {0, 1, 3, 4};
	static final byte SUB_NONE = 0;
	static final byte SUB_ONE = 1;
	static final byte SUB_TWO = 2;
	static final byte SUB_THREE = 3;
	static final byte SUB_FOUR = 4;
	byte secondaryState;
	static final byte ROW_0 = 0;
	static final byte ROW_1 = 1;
	static final byte ROW_2 = 2;
	static final byte ROW_3 = 3;
	static final byte ROW_4 = 4;
	static final byte ROW_5 = 5;
	static final byte ROW_6 = 6;
	static final byte NO_ROW = -1;
	byte sortOrder;
	static final byte COL_0 = 0;
	static final byte NO_COL = -1;
	byte badgeCount;
	static final byte FLAG_0 = 0;
	static final byte FLAG_1 = 1;
	static final byte FLAG_2 = 2;
	static final int SPRITE_COUNT = 30;
	Bitmap overlayBitmap, titleBitmap, backgroundBitmaps[], backIcon, floatFrames[];
	/**
	 * One flag per main row. A tap on a row that is already set confirms it; a tap on any other
	 * row only moves the flag there.
	 */
	boolean rowHighlighted[];
	byte slotFlags[];
	String statusText = null;
	/**
	 * modeRow is the row last tapped on the mode page and mainRow the main row, and both are read
	 * when a closing slide ends in onUpdate.
	 */
	int modeRow, mainRow;
	/**
	 * drawBackground shows the progress summary in screenState 0 only while this is 0; onEnter
	 * sets it to -1.
	 */
	byte hoverIndex;
	byte menuState;
	byte screenState;
	/**
	 * Highlighted row on the difficulty page, seeded from MMain.kingMode and written back to it on
	 * the confirming tap.
	 */
	int difficultyRow;
	/**
	 * Row counts for the main page and for the mode and difficulty pages, both set in onEnter;
	 * subMenuCount also divides slideRange into the difficulty row spacing.
	 */
	int menuCount, subMenuCount;
	byte verifyRow;
	int menuHeight;
	static final byte DIR_0 = 0;
	static final byte DIR_1 = 1;
	static final byte DIR_2 = 2;
	static final byte DIR_3 = 3;
	byte animDir;
	/**
	 * Number of cutscene actors and the length of animations while a cutscene runs.
	 */
	int animCount;
	static final byte PHASE_0 = 0;
	static final byte PHASE_1 = 1;
	static final byte PHASE_2 = 2;
	static final byte PHASE_3 = 3;
	static final byte PHASE_4 = 4;
	static final byte PHASE_5 = 5;
	static final byte PHASE_6 = 6;
	/**
	 * Step of the running cutscene, advanced by timers in onUpdate and by taps in onKeyPressed.
	 */
	byte phase;
	/**
	 * slideOffset is the visible height of the panel clip. Opening adds slideRange/5 per update up
	 * to slideRange, and closing subtracts slideRange/2 down to -slideRange/4. With 400, a close
	 * goes 400, 200, 0, -100 in three updates.
	 */
	int slideOffset, slideRange;
	/**
	 * -1 when the panel is still, 0 while opening, 1 while closing; the end of a close runs the
	 * action for mainRow.
	 */
	byte transition;
	/**
	 * The dialogue line being typed, with charIndex as the number of characters revealed so far.
	 * charIndex grows by one per update in phases 1 and 4 and is passed to the text drawing as the
	 * visible length.
	 */
	char typedText[];
	int charIndex;
	/**
	 * Scratch x position used while placing actors.
	 */
	int actorX;
	int cycleCounter;
	String copyright = "Copyright(c)2011~2020.Example Studio. All rights reserved.";
	int stepPhase;
	int transitionTimer = 0;
	int sessionCounter;
	Bitmap chipBitmap, dialogBoxBitmaps[], dragonBitmaps[], hudBitmaps[], hudBitmaps1[], buildingBitmap, menuBitmaps[], menuBitmaps1[], iconBitmaps[], modeBitmaps[], confirmBitmaps[], screenshotBitmaps[], contentBitmap, bonusBitmap, digitBitmap, cardBitmaps[];
	SpriteFrame actorFrames[];
	/**
	 * Entries from the last post list reply; null when the list was empty or could not be parsed.
	 */
	PostItem postItems[];
	static final int ITEM_LIMIT = 6;
	int pickedNames[] = new int[3];
	static final int SLOT_LIMIT = 6;
	int scoreSlots[] = new int[3];
	/**
	 * Number of posts; each post takes four ints of the reply.
	 */
	int postCount;
	/**
	 * Save data from a restore or load reply, or null before one arrives. Index 0 is the stage
	 * marker, index 1 the value shown as menuTexts[6] minus one, 2 to 10 unit ids, 11 to 19 their
	 * levels, and 20 the dungeon position.
	 */
	int loadState[];
	/**
	 * Thirty sprites built in onEnter from three frames in turn; they are drawn only while active.
	 */
	FloatingSprite floatSprites[];
	Bitmap buildingSprite;
	Bitmap dialogBitmap;
	/**
	 * Eases toward identity(70) by 5 per update while scrolling is set and back toward 0 by 10
	 * otherwise.
	 */
	int scrollOffset;
	boolean scrolling;
	char txtChars2[];
	static final byte KIND_0 = 0;
	static final byte KIND_1 = 1;
	static final byte KIND_2 = 2;
	/**
	 * The four ints of the first group in the getpost array; firstPostNumber stays -1 when parsing
	 * did not reach them.
	 */
	int firstPostNumber;
	int firstPostKind;
	int firstPostAmount;
	int firstPostState;
	boolean readyFlag;
	/**
	 * 0 shows the avatar tab of the help page and 1 the monster help tab.
	 */
	byte helpTab;
	Bitmap descAvatar[];
	/**
	 * Page positions within the two help tabs; a tap on rectTable[6] wraps each back to 0 after
	 * its last entry.
	 */
	int avatarIndex;
	int descIndex;
	/**
	 * True when save data came through the code input dialog. It selects popup 23 and applyState
	 * instead of popup 31 and applyLegacyState, and changes how page 4 reads loadState[0].
	 */
	boolean restoreByCode;
	boolean redeemUsed[];
	boolean recommendUsed[];
	/**
	 * Drives the growth of the letterbox bars and the timing of several cutscene phases.
	 */
	int cutsceneTimer;
	/**
	 * Index into dialogTexts1 for screenState 2, or into dialogTexts2 for screenState 3.
	 */
	int dialogLine;
	/**
	 * Post that a pending request 11 refers to; read when the reply "1" arrives.
	 */
	int postIndex;
	/**
	 * Scene id passed to game.changeScene when popup 21 is confirmed: 2 or 3, from the page 4
	 * buttons.
	 */
	byte pendingScene;
	byte pageIndex;
	int idleCounter;
	/**
	 * Sprite set of the actor being built: 22 for actor 0 and MMain.randomInt(20) for the others.
	 */
	int animIndex;
	int lastAnimIndex;
	boolean animFlipped;
	FloatingSprite effects[];
	/**
	 * True while onTouchEvent is handling a touch.
	 */
	boolean touching;
	
	public MenuScreen(Context context)
	{
		super(context);
		// Row 0 starts highlighted, but onEnter clears the flags again before selectMenuItem picks
		// a row.
		rowHighlighted = new boolean[4];
		rowHighlighted[FLAG_0] = true;
		redeemUsed = new boolean[4];
		redeemUsed[FLAG_0] = true;
		recommendUsed = new boolean[3];
		recommendUsed[FLAG_0] = true;
		touching = false;
	}
	
	// Builds an intent that opens the product page in the T store app, if it is installed
	private static Intent createStoreIntent(Context context, String productId)
	{
		PackageManager packageManager = context.getPackageManager();
		Intent intent = null;
		if(packageManager!=null)
		{
			try
			{
				intent = packageManager.getLaunchIntentForPackage("com.skt.skaf.A000Z00040");
			}
			catch (Exception e)
			{
			}
			if(intent!=null)
			{
				intent.addFlags(Intent.FLAG_ACTIVITY_SINGLE_TOP);
				intent.setClassName("com.skt.skaf.A000Z00040", "com.skt.skaf.A000Z00040.A000Z00040");
				intent.setAction("COLLAB_ACTION");
				intent.putExtra("com.skt.skaf.COL.URI", ("PRODUCT_VIEW/" + productId + "/0").getBytes());
				intent.putExtra("com.skt.skaf.COL.REQUESTER", "A000Z00040");
			}
		}
		return intent;
	}
	
	/**
	 * Parses the post list reply held in replyText. menuState is set first so the page opens even
	 * if parsing fails, with postItems left null and nothing listed.
	 */
	private void parsePostList()
	{
		firstPostNumber = -1;
		menuState = 6;
		postItems = null;
		postCount = 0;
		try
		{
	        JSONArray values = new JSONObject(replyText).getJSONArray("getpost");
	        
	       	// Fewer than four values makes getInt throw, so the catch leaves the page empty.
	       	firstPostNumber = values.getInt(0);
        	firstPostKind = values.getInt(1);
        	firstPostAmount = values.getInt(2);
	        firstPostState = values.getInt(3);
	        // Integer division drops a trailing partial group, so ten values give two posts.
	        postCount = values.length()/4;
	        if(postCount>0)
			{
	        	postItems = new PostItem [postCount];
				for(int i=0;i<postCount;i++)
				{
					// Post i reads values 4i to 4i+3 and keeps its own index; post 1 reads values
					// 4 to 7.
					postItems[i] = new PostItem(values.getInt(4*i), values.getInt(4*i+1), values.getInt(4*i+2), values.getInt(4*i+3), i);
				}
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}
	
	/**
	 * Clearing loadState makes page 4 show its load and restore buttons instead of an earlier
	 * summary.
	 */
	private void openBackupPage()
	{
		menuState = 4;
		loadState = null;
	}

	/**
	 * Page 5 is drawn over the title, and the touch handler expects it to be confirmed on
	 * rectTable[52] or dismissed on rectTable[53].
	 */
	private void openCodePage()
	{
		menuState = 5;
	}

	/**
	 * Copies the "restore" array of replyText into loadState for the code-based restore path.
	 */
	private void parseRestoreReply()
	{
		loadState = null;
		try
		{
			// The array exists before parsing starts, so entries the reply does not supply stay 0.
			loadState = new int[21];
	        JSONArray values = new JSONObject(replyText).getJSONArray("restore");
	           			
			for (int i=0;i<values.length();i++)
			{
				loadState[i] = values.getInt(i);
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}

	/**
	 * Same as parseRestoreReply but from "load" with 22 entries; drawing reads only indexes 0 to 20.
	 */
	private void parseLoadReply()
	{
		loadState = null;
		try
		{
			loadState = new int[22];
	        JSONArray values = new JSONObject(replyText).getJSONArray("load");
	           			
			for (int i=0;i<values.length();i++)
			{
				loadState[i] = values.getInt(i);
			}
		}
		catch (Exception e)
		{
			System.out.println(e);
		}
	}
	
	/**
	 * Opens the help page on the avatar tab at its first entry, loading the avatar pictures again
	 * on every call.
	 */
	public void openHelpPage()
	{
		menuState = 3;
		avatarIndex = 0;
		descIndex = 0;
		helpTab = 0;
		descAvatar = MMain.loadBitmaps(ResourceTable.helpNames);
	}
	
	/**
	 * cutscene 0 starts screenState 2 with six actors, and 1 starts screenState 3 with two. Any
	 * other value keeps the previous screenState and animCount.
	 */
	public void startCutscene(byte cutscene)
	{
		if(cutscene==KIND_0)
		{
			screenState = 2;
			animCount = 6;
		}
		else if(cutscene==KIND_1)
		{
			screenState = 3;
			animCount = 2;
		}
		phase = PHASE_0;
		dialogLine = 0;
		cutsceneTimer = 0;
		animations = null;
		actorFrames = null;
		titleBitmaps = null;
		// Old actors and title layers are released before the cutscene bitmaps are loaded.
		System.gc();
		frameCounter = 0;
		// Cutscenes always use background set 0, unlike the random set chosen by selectMenuItem.
		backgroundBitmaps = new Bitmap[2];
		for(int i=0; i<2; i++)
		{
			backgroundBitmaps[i] = MMain.loadBitmap(ResourceTable.bgMapNames[0][i]);
		}
               	
		animations = new Animation[animCount];
		if(cutscene==KIND_0)
		{
			actorFrames = MMain.createSpritesRange(ResourceTable.monFrameNames[48], GameData.frameAnchors[48], 2, 1);
		}
		else
		{
			actorFrames = MMain.createSpritesRange(ResourceTable.monFrameNames[48], GameData.frameAnchors[48], 0, 2);
			bonusBitmap = MMain.loadBitmap(ResourceTable.monFrameNames[1][1]);
		}
		// Actor 0 uses sprite set 48; actorFrames is then reused for set 1, shared by the other
		// actors.
		animations[0] = new Animation(actorFrames, true);
		animations[0].setFrame(0);
		animations[0].setX(areaLeft+areaWidth/3);
		animations[0].setY(GameConstants.GROUND_Y+20);

		actorFrames = MMain.createSpritesRange(ResourceTable.monFrameNames[1], GameData.frameAnchors[1], 0, 2);
		// Actor 1 stands at gridX+areaWidth/4 with the opposite flag; the rest line up at
		// 400-i*60, so actor 2 is at 280 and actor 5 at 100.
		for(int i=1;i<animCount;i++)
		{
			if(i==1)
			{
				actorX = gridX+areaWidth/4;
				animations[i] = new Animation(actorFrames, false);
			}
			else
			{
				actorX = 400-(i)*60;
				animations[i] = new Animation(actorFrames, true);
			}
			animations[i].setFrame(1);
			animations[i].setX(actorX);
			animations[i].setY(GameConstants.GROUND_Y);
		}
		actorFrames = null;
		System.gc();
		// The building and two dialog-box bitmaps serve both sequences; drawBackground reads
		// dialogBoxBitmaps[0] and [1].
		buildingBitmap = MMain.loadBitmap("bld4");
		dialogBoxBitmaps = MMain.loadBitmapsRange(ResourceTable.uiDlgNames, 0, 2);
	}	
	
	/**
	 * entryMode -1 runs the full start-up and shows the title; 0 plays screenState 3 directly. Both paths
	 * then build the 30 floating sprites and start music.
	 */
	@Override
	public void onEnter(int entryMode)
	{
		// All highlights are cleared here, so with entryMode 0 no main row is set until
		// selectMenuItem runs at the end of the sequence.
		for(int i=0;i<rowHighlighted.length;i++)
		{
			rowHighlighted[i] = false;
		}
		menuCount = 4;
		subMenuCount = 3;
		hoverIndex = -1;
		// The difficulty page opens on the stored choice.
		difficultyRow = MMain.kingMode;
		if(entryMode==-1)
		{
			loadGameData();
			loadEtcData();
			// A player with no progress gets row 0 highlighted, and everyone else gets row 1.
			if(MMain.stageReached==0)
			{
				selectMenuItem(0);
			}
			else
			{
				selectMenuItem(1);
				// Request 12 is sent only past stage 9; onUpdate gives it 10 updates and reads no
				// data from its reply.
				if(MMain.stageReached>9)
				{
					game.sendRequest((byte) 12, new String []{null,null, null});
				}
			}
		}
		else if(entryMode==0)
		{
			game.sendRequest((byte) 12, new String []{null,null, null});
			startCutscene(KIND_1);
		}
		// Built on both entry paths, even though only the title branch draws them.
		floatSprites = new FloatingSprite[SPRITE_COUNT];
		floatFrames = MMain.loadBitmapsRange(ResourceTable.efNames, 14, 3);
		for(int i=0;i<SPRITE_COUNT;i++)
		{
			floatSprites[i] = new FloatingSprite(floatFrames[i%3], (byte) 7);
		}
		audio.playMusic(0, true, 0.5f);
		MMain.printLog("MENU INIT==========================================");
	}
	
	/**
	 * Draws the whole screen for the current screenState, then the popup, the floating message and
	 * the 20 shared sprites on top.
	 */
	@Override
	public void drawBackground(Canvas g)
	{
		if(screenState==1 || screenState==0)
		{
			DrawUtils.fillRectOpaque(g, areaLeft, areaTop, areaWidth, areaHeight, -4337912);
			DrawUtils.drawScaledBitmapAligned(g, gridX, areaTop, backgroundBitmaps[0], 2, 2, 1);
			DrawUtils.drawScaledBitmapAligned(g, gridX, areaTop, backgroundBitmaps[0], 2, 1, 1);
			DrawUtils.drawScaledBitmapAligned(g, gridX, areaHeight, backgroundBitmaps[1], 2, 2, 2);
			DrawUtils.drawScaledBitmapAligned(g, gridX, areaHeight, backgroundBitmaps[1], 2, 1, 2);
			// The two sound icons sit over rectTable[3] and [4]; spriteBitmaps[2] is laid over
			// each one while its setting is off.
			DrawUtils.drawScaledBitmapAligned(g, gridX+480, gridY-360, spriteBitmaps[0], 1.2f, 0, 1);
			if(!MMain.sfxOn)
				DrawUtils.drawScaledBitmapAligned(g, gridX+480, gridY-330, spriteBitmaps[2], 1, 0, 1);
			DrawUtils.drawScaledBitmapAligned(g, gridX+590, gridY-360, spriteBitmaps[1], 1.2f, 0, 1);
			if(MMain.musicOff)
			{
				DrawUtils.drawScaledBitmapAligned(g, gridX+590, gridY-330, spriteBitmaps[2], 1, 0, 1);
			}
			// Three buttons 120 apart from gridX+340, matching the touch test on rectTable[9]
			// shifted by i*120.
			for(int i=0;i<3;i++)
			{
				DrawUtils.drawScaledBitmapAligned(g, gridX+340+i*120, areaHeight, menuBitmaps[i+17], 1.0F, 0, 2);
			}
			if(MMain.eventMessage!=null)
			{
				// The scale pulses from 1.00 to 1.09 as stateFrames%10 runs from 0 to 9.
				DrawUtils.drawScaledBitmapAligned(g, gridX+340, areaHeight-80, tileBitmaps[37], 1+stateFrames%10*0.01f, 0, 2);
			}
			// selectMenuItem loads titleBitmaps; startCutscene and onIdle drop them while a draw on the UI
			// thread may still be in this branch.
			if(frameCounter>5 && titleBitmaps!=null)
			{
				DrawUtils.drawBitmapAligned(g, gridX+frameCounter/5%3, gridY-180+frameCounter/4%3+0, titleBitmaps[1], 0, 1);
			}
			if(frameCounter>10 && titleBitmaps!=null)
			{
				// For frames 11 to 15, y is -areaHeight/2, 0, -30, -20 and 10, giving a drop and
				// bounce; it stays 0 from frame 16.
				int y = 0;
				if(frameCounter==11)
					y = -areaHeight/2;
				else if(frameCounter==12)
					y = 0;
				else if(frameCounter==13)
					y = -30;
				else if(frameCounter==14)
					y = -20;
				else if(frameCounter==15)
					y = 10;
				// After frame 20, y alternates between -1 and +1 every five frames.
				if(frameCounter>20)
				{
					if(frameCounter%10<5)
						y--;
					else
						y++;
				}
				DrawUtils.drawBitmapAligned(g, gridX-frameCounter/5%3, gridY-80-frameCounter/4%3+y, titleBitmaps[0], 0, 1);
				DrawUtils.drawBitmapAligned(g, gridX, gridY-300+y, titleBitmaps[2], 0, 1);
				if(!MMain.premiumUnlocked)
					DrawUtils.drawBitmapAligned(g, gridX+160, gridY+40+y, titleBitmaps[3], 0, 1);
			}
			for(int i=0;i<6;i++)
			{
				if(animations!=null && animations[i]!=null)
					animations[i].draw(g);
			}
			
			if(screenState == 1)
			{
				// The panel content is clipped to a band slideOffset tall centred on gridY, so at
				// 0 nothing inside shows and the band grows as the panel opens.
				g.save();
				DrawUtils.clipArea(g, gridX-250, gridY-slideOffset/2, 500, slideOffset);
				if(menuBitmaps!=null)
					DrawUtils.drawBitmapAligned(g, gridX, gridY, menuBitmaps[0], 0, 0);
				
				if(menuState==0)
				{
					for(int i=0;i<menuCount;i++)
					{
						
						// Rows are 100 apart from gridY-140. The highlighted row uses the next
						// bitmap, i*2+4, plus two wobbling arrows; row 2 uses bitmap 8 at
						// gridY+60.
						if(rowHighlighted[i])
						{
							DrawUtils.drawBitmapAligned(g, gridX, 100*i+gridY-140, menuBitmaps[i*2+3+1], 0, 0);
							DrawUtils.drawBitmapAligned(g, gridX-250+10+frameCounter%5, 100*i+gridY-140, menuBitmaps[13], 1, 0);
							DrawUtils.drawBitmapAligned(g, gridX+250-10-frameCounter%5, 100*i+gridY-140, menuBitmaps[14], 2, 0);
						}
						else
						{
							DrawUtils.drawBitmapAligned(g, gridX, 100*i+gridY-140, menuBitmaps[i*2+3], 0, 0);
						}
					}
				}
				else if(menuState==1)
				{
					for(int i=0;i<subMenuCount;i++)
					{
						if(i==0)
							DrawUtils.drawBitmapAligned(g, gridX, gridY-100, modeBitmaps[3], 0, 0);
						else if(i==1)
						{
							// Stage 21 unlocks row 1 and anything past 99 unlocks row 2, the same
							// limits the mode page touch handler checks.
							if(MMain.stageReached>=21)
								DrawUtils.drawBitmapAligned(g, gridX, gridY, modeBitmaps[4], 0, 0);
							else
								DrawUtils.drawBitmapAligned(g, gridX, gridY, modeBitmaps[1], 0, 0);
						}
						else if(i==2)
							if(MMain.stageReached>99)
								DrawUtils.drawBitmapAligned(g, gridX, gridY+100, modeBitmaps[5], 0, 0);
							else
								DrawUtils.drawBitmapAligned(g, gridX, gridY+100, modeBitmaps[2], 0, 0);
						
						if(modeRow==i)
						{
							if(menuBitmaps!=null)
								DrawUtils.drawBitmapAligned(g, gridX-250+10+frameCounter%5, 100*i+gridY-100, menuBitmaps[13], 1, 0);
							if(menuBitmaps!=null)
								DrawUtils.drawBitmapAligned(g, gridX+250-10-frameCounter%5, 100*i+gridY-100, menuBitmaps[14], 2, 0);
						}
					}
				}
				else if(menuState==2)
				{
					// Rows are spread over slideRange. With 400 and 3 rows rowStep is 133, so rows sit
					// at gridY-133, gridY and gridY+133. The chosen row uses modeBitmaps[idx+9],
					// the others [idx+6].
					int rowStep = slideRange/subMenuCount;
					for(int idx=0;idx<subMenuCount;idx++)
					{
						if(difficultyRow==idx)
						{
							DrawUtils.drawBitmapAligned(g, gridX, (rowStep)*idx+gridY-rowStep, modeBitmaps[idx+9], 0, 0);
							DrawUtils.drawBitmapAligned(g, gridX-250+10+frameCounter%5, (rowStep)*idx+gridY-rowStep, menuBitmaps[13], 1, 0);
							DrawUtils.drawBitmapAligned(g, gridX+250-10-frameCounter%5, (rowStep)*idx+gridY-rowStep, menuBitmaps[14], 2, 0);
						}
						else
						{
							DrawUtils.drawBitmapAligned(g, gridX, (rowStep)*idx+gridY-rowStep, modeBitmaps[idx+6], 0, 0);
						}
					}
				}
				else if(menuState==3)
				{
					DrawUtils.setScaledTextSize(22);
					// The active tab is drawn in colour and the other in grayscale, with the two
					// tab texts swapping colours.
					if(helpTab==0)
					{
						DrawUtils.drawScaledBitmapAligned(g, gridX-80, gridY-150, menuBitmaps[16], 0.9F, 0, 0);
						DrawUtils.drawTextAligned(g, gridX-80, gridY-145, avatarNames[6], -1, 2);
						DrawUtils.drawGrayscaleBitmap(g, gridX+80, gridY-150, menuBitmaps[16], 0.88F, 0, 0);
						DrawUtils.drawTextAligned(g, gridX+80, gridY-145, avatarNames[7], -3355444, 2);
						DrawUtils.drawBitmapAligned(g, gridX, gridY+190, descAvatar[avatarIndex], 0, 2);
						DrawUtils.drawMultilineText(g, avatarNames[avatarIndex], gridX, gridY-60, 22, -11922678);
					}	
					else if(helpTab==1)
					{
						DrawUtils.drawGrayscaleBitmap(g, gridX-80, gridY-150, menuBitmaps[16], 0.9F, 0, 0);
						DrawUtils.drawTextAligned(g, gridX-80, gridY-145, avatarNames[6], -3355444, 2);
						DrawUtils.drawScaledBitmapAligned(g, gridX+80, gridY-150, menuBitmaps[16], 0.88F, 0, 0);
						DrawUtils.drawTextAligned(g, gridX+80, gridY-145, avatarNames[7], -1, 2);
						DrawUtils.drawWrappedChars(g, monsterHelpTexts[descIndex].toCharArray(), 200, gridX-160, gridY-70, 300, 30, -11922678);
						
						DrawUtils.fillRect(g, gridX-60, gridY+60, 120, 120, -13493245);
						DrawUtils.drawUnitIcon(g, GameData.helpPortraits[descIndex], gridX, gridY+70, 1.0F, false);
					}
				}
				else if(menuState==4)
				{
					if(loadState!=null)
					{
						DrawUtils.setScaledTextSize(26);
						DrawUtils.drawTextAligned(g, gridX, gridY-160, menuTexts[3], -13232628, 2);
						DrawUtils.setScaledTextSize(22);
						// stageMarker selects the heading. With restoreByCode, 120 means a dungeon, 0 a single
						// unit and anything else a stage; without it, anything over 99 is a
						// dungeon.
						int stageMarker = loadState[0];
						if(restoreByCode)
						{
							if(stageMarker==120)
							{
								DrawUtils.drawTextAligned(g, gridX, gridY-120, "DUNGEON "+(loadState[20]/20+1)+"-"+(loadState[20]%20+1), -11260640, 2);
							}
							else if(stageMarker==0)
							{
								int itemNum = loadState[2];
								if (itemNum>0) {
									DrawUtils.drawTextAligned(g, gridX, gridY-100, unitNames[itemNum] + " Lv." + (loadState[3]+1), -13232628, 2);
								}
							}
							else
							{
								// mapData keeps 7 bytes per stage, of which the first two are
								// shown plus one; stage 3 reads mapData[21] and [22].
								byte map =  GameData.mapData[stageMarker*7];
								byte col = GameData.mapData[(stageMarker)*7+1];
								DrawUtils.drawTextAligned(g, gridX-200, gridY-120, menuTexts[5]+""+(map+1)+"-"+(col+1), -11260640, 0);
								DrawUtils.drawTextAligned(g, gridX+20, gridY-120, menuTexts[6]+""+(loadState[1]+1), -11260640, 0);
								// Nine units in two columns 200 apart and rows 35 apart: unit 0 at
								// gridX-200, gridY-80, unit 1 at gridX, gridY-80 and unit 2 at
								// gridX-200, gridY-45. Ids of 0 are skipped.
								for(int idx=0;idx<9;idx++)
								{
									int dx = gridX-200+(idx%2)*200;
									int dy = gridY-80+idx/2*35;
									int num = loadState[idx+2];
									if(num>0)
									{
										DrawUtils.drawTextAligned(g, dx, dy, unitNames[num]+" Lv."+(loadState[idx+11]+1), -13232628, 0);
									}
								}
							}
						}
						else 
						{
							if(stageMarker>99)
							{
								DrawUtils.drawTextAligned(g, gridX, gridY-120, "DUNGEON "+(loadState[20]/20+1)+"-"+(loadState[20]%20+1), -11260640, 2);
							}
							else
							{
								byte map =  GameData.mapData[(stageMarker)*7];
								byte col = GameData.mapData[(stageMarker)*7+1];
								DrawUtils.drawTextAligned(g, gridX-200, gridY-120, menuTexts[5]+""+(map+1)+"-"+(col+1), -11260640, 0);
								DrawUtils.drawTextAligned(g, gridX+20, gridY-120, menuTexts[6]+""+(loadState[1]+1), -11260640, 0);
							}
							for(int idx=0;idx<9;idx++)
							{
								int dx = gridX-200+(idx%2)*200;
								int dy = gridY-80+idx/2*35;
								int num = loadState[idx+2];
								if(num>0)
								{
									DrawUtils.drawTextAligned(g, dx, dy, unitNames[num]+" Lv."+(loadState[idx+11]+1), -13232628, 0);
								}
							}
						}
						
						DrawUtils.setScaledTextSize(22);
						DrawUtils.drawScaledBitmapAligned(g, gridX, gridY+150, menuBitmaps[16], 1.0F, 0, 0);
						DrawUtils.drawTextAligned(g, gridX, gridY+160, menuTexts[7], -1, 2);
					}
					else
					{
						// With nothing loaded the page shows a heading, two buttons, a second
						// heading and two more buttons.
						DrawUtils.setScaledTextSize(22);
						DrawUtils.drawTextAligned(g, gridX, gridY-150, menuTexts[0], -9211021, 2);
						
						DrawUtils.drawScaledBitmapAligned(g, gridX-100, gridY-100, menuBitmaps[16], 1.0F, 0, 0);
						DrawUtils.drawTextAligned(g, gridX-100, gridY-100+10, menuTexts[1], -1, 2);
						
						DrawUtils.drawScaledBitmapAligned(g, gridX+100, gridY-100, menuBitmaps[16], 1.0F, 0, 0);
						DrawUtils.drawTextAligned(g, gridX+100, gridY-100+10, menuTexts[2], -1, 2);
						
						DrawUtils.drawTextAligned(g, gridX, gridY+100, menuTexts[9], -9211021, 2);
						
						DrawUtils.drawScaledBitmapAligned(g, gridX-100, gridY+150, menuBitmaps[16], 1.0F, 0, 0);
						DrawUtils.drawTextAligned(g, gridX-100, gridY+150+10, menuTexts[8], -1, 2);
						DrawUtils.drawScaledBitmapAligned(g, gridX+100, gridY+150, menuBitmaps[16], 1.0F, 0, 0);
						DrawUtils.drawTextAligned(g, gridX+100, gridY+150+10, menuTexts[3], -1, 2);
					}
				}
				g.restore();
				// The top and bottom panel edges follow half of slideOffset each, so they meet at
				// gridY when the panel is shut.
				if(menuBitmaps!=null)
				{
					DrawUtils.drawBitmapAligned(g, gridX, gridY-slideOffset/2, menuBitmaps[1], 0, 2);
					DrawUtils.drawBitmapAligned(g, gridX, gridY+slideOffset/2, menuBitmaps[2], 0, 1);
				}
				if(menuState!=0)
					DrawUtils.drawBitmapAligned(g, gridX-630, 10, backIcon, 1, 1);
			}
			else if(screenState==0 && hoverIndex==0)
			{
				DrawUtils.drawScaledBitmapAligned(g, gridX, gridY, menuBitmaps[0], 1.2f, 0, 0);
				DrawUtils.setScaledTextSize(26);
				DrawUtils.drawTextAligned(g, gridX, gridY-200, menuTexts[0], -13232628, 2);
				// The stage is capped at 99 before indexing mapData.
				byte stage;
				if(MMain.stageReached>99)
					stage = 99;
				else
					stage = MMain.stageReached;
				byte map = GameData.mapData[stage*7];
				byte col = GameData.mapData[stage*7+1];
				DrawUtils.drawTextAligned(g, gridX-220, gridY-140, menuTexts[1]+""+(map+1)+"-"+(col+1), -11260640, 0);
				DrawUtils.drawTextAligned(g, gridX+20, gridY-140, menuTexts[2]+""+(MMain.touchX+1), -11260640, 0);
				for(int i=0;i<9;i++)
				{
					int dx = gridX-220+(i%2)*240;
					int dy = gridY-100+i/2*40;
					DrawUtils.drawTextAligned(g, dx, dy, unitNames[i]+" Lv."+(MMain.unitLevels[i]+1), -13232628, 0);
				}
				
				DrawUtils.setScaledTextSize(28);
				DrawUtils.drawScaledBitmapAligned(g, gridX, gridY+200, menuBitmaps[16], 1.0F, 0, 0);
				DrawUtils.drawTextAligned(g, gridX, gridY+220, menuTexts[3], -1, 0);
			}
			// Pages 5 and 6 are drawn after the clip is restored, so they appear over the title
			// whatever slideOffset is.
			if(menuState==5)
			{
				DrawUtils.drawScaledBitmapAligned(g, gridX, gridY, tileBitmaps[43], 1.5f, 0, 0);
				if(MMain.eventMessage!=null)
				{
					DrawUtils.drawColoredChars(g, MMain.eventMessage.toCharArray(), gridX-260, gridY-180, 26, -11331324, -4914491, -65536);
				}
				// The button bitmaps change with MMain.loaded.
				DrawUtils.drawBitmapAligned(g, gridX-160, gridY+200, tileBitmaps[MMain.loaded?49:47], 0, 2);
				DrawUtils.drawBitmapAligned(g, gridX+160, gridY+200, tileBitmaps[MMain.loaded?50:48], 0, 2);
			}
			else if(menuState==6)
			{
				DrawUtils.drawScaledBitmapAligned(g, gridX, gridY, tileBitmaps[43], 1.5f, 0, 0);
				DrawUtils.drawScaledBitmapAligned(g, gridX-250, gridY-170, menuBitmaps[19], 1, 0, 0);

				DrawUtils.setScaledTextSize(24);
				DrawUtils.drawTextAligned(g, gridX, gridY-150, postTexts[0], -11260640, 2);

				if(postItems!=null)
				{
					// Posts sit 70 apart from gridY-50, matching the touch test on rectTable[59]
					// with ty shifted by i*70.
					for(int idx=0;idx<postCount;idx++)
					{
						DrawUtils.drawBitmapAligned(g, gridX, gridY-50+70*idx, menuBitmaps[20], 0, 2);
						postItems[idx].draw(g);
					}
				}
				
				DrawUtils.drawBitmapAligned(g, gridX, gridY+200, tileBitmaps[MMain.loaded?49:47], 0, 2);
			}
			DrawUtils.setScaledTextSize(24);
			DrawUtils.drawTextAligned(g, gridX, areaTop+areaHeight-5, copyright, -9211021, 2);
			
			for(int idx=0;idx<SPRITE_COUNT;idx++)
			{
				if(floatSprites!=null && floatSprites[idx]!=null && floatSprites[idx].active)
					floatSprites[idx].draw(g);
			}

		}
		else if(screenState==2)
		{
			g.save();
			DrawUtils.drawScaledBitmapAligned(g, gridX, areaTop, backgroundBitmaps[0], 2, 2, 1);
			DrawUtils.drawScaledBitmapAligned(g, gridX, areaTop, backgroundBitmaps[0], 2, 1, 1);
			DrawUtils.drawScaledBitmapAligned(g, gridX, MMain.screenHeight, backgroundBitmaps[1], 2, 2, 2);
			DrawUtils.drawScaledBitmapAligned(g, gridX, MMain.screenHeight, backgroundBitmaps[1], 2, 1, 2);
			// Three buildings stand until phase 3, when the scene changes.
			if(phase<PHASE_3)
			{
				for(int i=0;i<3;i++)
				{
					DrawUtils.drawBitmapAligned(g, 200+i*300, GameConstants.GROUND_Y-50, buildingBitmap, 0, 2);
				}
			}
			for(int i=0;i<animCount;i++)
			{
				if(animations!=null && animations[i]!=null)
					animations[i].draw(g);
			}
			// The speech box is placed above actor 0 in phase 1 and above actor 1 in phase 4.
			if(phase==PHASE_1 || phase==PHASE_4)
			{
				int x;
				if(phase==PHASE_1)
				{
					x = animations[0].getX();
				}
				else
				{
					x = animations[1].getX();
				}
				DrawUtils.drawBitmapAligned(g, x, areaTop+150+160, dialogBoxBitmaps[1], 0, 1);
				DrawUtils.drawBitmapAligned(g, x, areaTop+150, dialogBoxBitmaps[0], 0, 1);
				DrawUtils.drawWrappedChars(g, typedText, charIndex, x-160+10, areaTop+150+50, 280, 34, 0xFF000000);
			}
			g.restore();
			
			// Fixed letterbox bars: one sixth of areaHeight at the top and a quarter at the
			// bottom.
			DrawUtils.fillRectOpaque(g, 0, 0, MMain.screenWidth, areaHeight/6, 0xFF000000);
			DrawUtils.fillRectOpaque(g, 0, MMain.screenHeight-areaHeight/4, MMain.screenWidth, areaHeight/4, 0xFF000000);
			// The bars grow by areaHeight/50 per cutsceneTimer step; with areaHeight 500 and cutsceneTimer
			// 20 each bar is 200 pixels taller.
			DrawUtils.fillRectOpaque(g, 0, 0, MMain.screenWidth, areaHeight/6+cutsceneTimer*(areaHeight/50), 0xFF000000);
			DrawUtils.fillRectOpaque(g, 0, MMain.screenHeight-areaHeight/4-cutsceneTimer*(areaHeight/50), MMain.screenWidth, areaHeight/4+cutsceneTimer*(areaHeight/50), 0xFF000000);
			// Phases 0 to 2 show the first caption and 3 to 5 the second.
			if(phase>=PHASE_0 && phase<=PHASE_2)
			{
				DrawUtils.drawShadowText(g, gridX, 50, getResources().getString(R.string.prologue_dlg1), 30, 0xFFFFFFFF, 0);
				
			}
			else if(PHASE_3<=phase && phase<=PHASE_5)
			{
				DrawUtils.drawShadowText(g, gridX, 50, getResources().getString(R.string.prologue_dlg2), 30, 0xFFFFFFFF, 0);
			}
			DrawUtils.drawTextAligned(g, MMain.screenWidth-20, MMain.screenHeight-identity(30), getResources().getString(R.string.next_str), -270077, 1);
		}
		else if(screenState==3)
		{
			DrawUtils.drawScaledBitmapAligned(g, gridX, areaTop, backgroundBitmaps[0], 2, 2, 1);
			DrawUtils.drawScaledBitmapAligned(g, gridX, areaTop, backgroundBitmaps[0], 2, 1, 1);
			DrawUtils.drawScaledBitmapAligned(g, gridX, MMain.screenHeight, backgroundBitmaps[1], 2, 2, 2);
			DrawUtils.drawScaledBitmapAligned(g, gridX, MMain.screenHeight, backgroundBitmaps[1], 2, 1, 2);
			if(buildingBitmap!=null)
			{
				if(phase<PHASE_3)
				{
					for(int i=0;i<3;i++)
					{
						DrawUtils.drawBitmapAligned(g, 200+i*300, GameConstants.GROUND_Y, buildingBitmap, 0, 2);
					}
				}
				else
				{
					// From phase 3 the wider set shows five buildings and a row of ten bonusBitmap
					// copies 100 apart.
					for(int i=0;i<5;i++)
					{
						DrawUtils.drawBitmapAligned(g, 100+i*300, GameConstants.GROUND_Y, buildingBitmap, 0, 2);
					}
					for(int i=0;i<10;i++)
					{
						DrawUtils.drawBitmapAligned(g, areaLeft+i*100, GameConstants.GROUND_Y+15, bonusBitmap, 0, 2);
					}
				}
			}
			for(int i=0;i<animCount;i++)
			{
				animations[i].draw(g);
			}
			if(phase==PHASE_1)
			{
				int dx = animations[0].getX();
				DrawUtils.drawBitmapAligned(g, dx, areaTop+150+160, dialogBoxBitmaps[1], 0, 1);
				DrawUtils.drawBitmapAligned(g, dx, areaTop+150, dialogBoxBitmaps[0], 0, 1);
				DrawUtils.drawWrappedChars(g, typedText, charIndex, dx-160+10, areaTop+150+50, 280, 34, 0xFF000000);
			}
			
			DrawUtils.fillRectOpaque(g, 0, 0, MMain.screenWidth, areaHeight/6+cutsceneTimer*(areaHeight/50), 0xFF000000);
			DrawUtils.fillRectOpaque(g, 0, MMain.screenHeight-areaHeight/4-cutsceneTimer*(areaHeight/50), MMain.screenWidth, areaHeight/4+cutsceneTimer*(areaHeight/50), 0xFF000000);
			if(phase==PHASE_4)
			{
				DrawUtils.drawWrappedChars(g, typedText, charIndex, areaWidth/3, MMain.screenHeight-80, MMain.screenWidth, 40, 0xFFFFFFFF);
			}
			else if(phase==PHASE_6)
			{
				DrawUtils.setScaledTextSize(24);
				// Fade-in alpha is (cutsceneTimer-20)*10 and jumps to 255 once past 250: cutsceneTimer
				// 30 gives 100, 46 gives 255.
				int alpha = (cutsceneTimer-20)*10>250?255:(cutsceneTimer-20)*10;
				DrawUtils.drawCenteredText(g, gridX, gridY, getResources().getString(R.string.ending_dlg), 0xFFFFFFFF, 28, alpha);
			}
		}
		if(popupOpen)
			DrawUtils.drawPopup(g);
		
		// The floating message advances once per draw, not per update. It rises 1 pixel per step
		// and disappears after 30; alpha holds at 250 up to step 15 and then drops 15 per step, so
		// step 20 gives 175 and step 30 gives 25.
		if(dialogMode>0)
		{
			dialogMode++;
			if(dialogMode>30)
			{
				dialogMode = 0;
			}
			else
			{
				int alpha = dialogMode<15?250:250-(dialogMode-15)*15;
				DrawUtils.drawCenteredText(g, dialogX, dialogY-dialogMode, dialogText, 0xFFFFFFFF, 24, alpha);
			}
		}
		
		for (int i = 0; i < 20; i++) {
			if (sprites[i].active) {
				sprites[i].draw(g);
			}
		}
	}
	
	/**
	 * Rebuilds the title scene and highlights row highlightRow, which must be 0 to 3. Title, menu and
	 * back-icon bitmaps load only if absent and are kept across calls; actors and backgrounds are
	 * rebuilt every time.
	 */
	public void selectMenuItem(int highlightRow)
	{
		screenState = 0;
		menuState = 0;
		frameCounter = 0;
		slideOffset = 0;
		slideRange = 400;
		modeBitmaps = MMain.loadBitmaps(ResourceTable.uiModeNames);
		// Rebuilds the six title actors, the background and the highlight, and cancels any slide.
		actorFrames = MMain.createSpritesRange(ResourceTable.monFrameNames[animIndex], GameData.frameAnchors[animIndex], 0, 2);
		animations = new Animation[6];
		for(int i=0;i<6;i++)
		{
			if(i==0)
			{
				// Actor 0 always uses sprite set 22 at the centre and starts walking left in
				// onUpdate.
				animIndex = 22;
				actorX = gridX;
				animFlipped = false;
			}
			else
			{
				// The other actors start off-screen to the left at i*150-900, from -750 for actor
				// 1 to -150 for actor 5, facing right.
				animIndex = lastAnimIndex = MMain.randomInt(20);
				actorX = i*150-900;
				animFlipped = true;
			}
			actorFrames = MMain.createSpritesRange(ResourceTable.monFrameNames[animIndex], GameData.frameAnchors[animIndex], 0, 2);
			animations[i] = new Animation(actorFrames, animFlipped);
			animations[i].setX(actorX);
			animations[i].setY(areaHeight-200);
			actorFrames = null;
			System.gc();
		}
		if(titleBitmaps==null)
		{
			titleBitmaps = MMain.loadBitmaps(ResourceTable.titleNames);
		}
		// the first visit always uses the first background set
		int background = MMain.stageReached==0?0:MMain.randomInt(5);
		backgroundBitmaps = new Bitmap[2];
		for(int i=0; i<2; i++)
		{
			backgroundBitmaps[i] = MMain.loadBitmap(ResourceTable.bgMapNames[background][i]);
		}
		if(menuBitmaps==null)
		{
			menuBitmaps = MMain.loadBitmaps(ResourceTable.uiMuiNames);
		}
		if(backIcon==null)
		{
			backIcon = MMain.loadBitmap(ResourceTable.uiUiNames[33]);
		}
		mainRow = highlightRow;
		for(int i=0;i<rowHighlighted.length;i++)
		{
			rowHighlighted[i] = false;
		}
		// Throws if highlightRow is outside the four flags.
		rowHighlighted[mainRow] = true;
		// Cancelling the transition stops a half-finished slide from running a row action after
		// the rebuild.
		transition = -1;
		MMain.printLog("MENU SEL =============================" + highlightRow);
	}
	
	/**
	 * Fills a translucent red box over every rectTable entry from 78 on. Each entry is x, y, width
	 * and height, turned into corner points and passed through identity.
	 */
	public void drawHitRects(Canvas g)
	{
		Paint p = new Paint();
		p.setColor(0xffFF0000);
		p.setAlpha(170);
		int x,y, x1, y1, x2, y2;
		for(int idx=78;idx<ResourceTable.rectTable.length;idx++)
		{
			x1 = ResourceTable.rectTable[idx][0];
			y1 = ResourceTable.rectTable[idx][1];
			x2 = x1+ResourceTable.rectTable[idx][2];
			y2 = y1+ResourceTable.rectTable[idx][3];
			x = identity(x1);
			y = identity(y1);
			x2 = identity(x2);
			y2 = identity(y2);
			g.drawRect(new RectF(x, y, x2, y2), p);
		}
	}

	/**
	 * Handles keys and the key codes that touches are turned into. Popup buttons come first, then
	 * back handling for the panel pages, then the dialogue advance in the two cutscenes.
	 */
	@Override
	public void onKeyPressed(int key) {
		
		// The volume up and down keys move the music volume within 0 and its maximum and never
		// reach the menu logic.
		if (key == KeyCodes.KEY_VOLUME_UP) {
			int vol = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (vol < SoundManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC))
				vol++;
			SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
			return;
		}
		else if (key == KeyCodes.KEY_VOLUME_DOWN) {
			int vol = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
			if (vol > 0)
				vol--;
			SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, vol, AudioManager.FLAG_SHOW_UI);
			return;
		}
		// While a popup is open, key 8 is its first button and 9 its second (touches on rectTable
		// 52 and 53 are sent as these). Keys a popup type does not handle fall through to the
		// screen handling below with popupOpen still set.
		if(popupOpen)
		{
			if (popupIndex == 2)
			{
				// Popup 2 is the exit prompt: confirming saves the extra data, finishes the
				// activity and ends the process.
				if(key==8)
				{
					popupOpen = false;
					writeEtcData(true);
					((Activity) MMain.context).finish();
					System.exit(0);
				}
				else if(key==9)
				{
					popupOpen = false;
					return;
				}
			}
			else if (popupIndex == 21)
			{
				// Popup 21 confirms leaving for pendingScene, with music stopped first.
				if(key==8)
				{
					popupOpen = false;
					audio.stopMusic();
					game.changeScene(pendingScene, true);
					return;
				}
				else if(key==9)
				{
					popupOpen = false;
					return;
				}
			}
			else if (popupIndex == 23)
			{
				if(key==8)
				{
					popupOpen = false;
					// Success shows popup 24; failure discards the offered state and shows popup
					// 19.
					if(applyState(loadState))
					{
						showPopup(24, (byte) 0);
					}
					else
					{
						loadState = null;
						showPopup(19, (byte) 0);
					}
					return;
				}
				else if(key==9)
				{
					popupOpen = false;
					return;
				}
			}
			else if (popupIndex == 31)
			{
				// Same as popup 23 but for data loaded by user id, applied through
				// applyLegacyState.
				if(key==8)
				{
					popupOpen = false;
					if(applyLegacyState(loadState))
					{
						showPopup(24, (byte) 0);
					}
					else
					{
						loadState = null;
						showPopup(19, (byte) 0);
					}
					return;
				}
				else if(key==9)
				{
					popupOpen = false;
					return;
				}
			}
			else if (popupIndex == 36)
			{
				if(key==8)
				{
					popupOpen = false;
					game.billing.purchaseItem(5);
					return;
				}
				else if(key==9)
				{
					popupOpen = false;
					return;
				}
			}
			else if (popupIndex == 12)
			{
				// Confirming popup 12 opens a web page in the browser.
				if(key==8)
				{
					popupOpen = false;
					((Activity) MMain.context).startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://community.example/board")));
					return;
				}
				else if(key==9)
				{
					popupOpen = false;
					return;
				}
			}
			else if(key==8)
			{
				if(popupIndex==1 || popupIndex==14)
				{
					transition = 1;
					popupOpen = false;
					if(popupIndex==1)
					{
						resetGameData();
					}
					else
					{
						MMain.dungeonTier = 0;
						MMain.dungeonFloor = 0;
						writeEtcData(true);
					}
					saveGameData();
					return;
				}
			}
			else if(key==9)
			{
				if(popupIndex==1 || popupIndex==14)
				{
					popupOpen = false;
					return;
				}
			}
			else if(key==KeyCodes.KEY_MENU || key==KeyCodes.KEY_BACK)
			{
				popupOpen = false;
				if(popupIndex==17)
				{
					transition = 1;
					return;
				}
				else if(popupIndex==33)
				{
					// -1 makes the page 5 confirm button show popup 35 instead of opening the
					// input dialog.
					GameData.digestBuffer[0] = -1;
					MMain.offsets[4] += 3000;
					writeEtcData(true);
					writeGameData(true);
					layoutSprites();
				}
				return;
			}
		}
		if(screenState==1)
		{
			if(menuState==0)
			{
				// The !popupOpen check stops a second exit popup when the back key falls through from
				// an open popup.
				if(key==KeyCodes.KEY_BACK && !popupOpen)
				{
					showPopup(2, (byte) 1);
				}
			}
			else if(menuState==3)
			{
				if(key==KeyCodes.KEY_BACK)
				{
					transition = 1;
				}
			}
			else
			{
				// Other pages jump straight back to the main page and reopen the panel without
				// running a row action.
				if(key==KeyCodes.KEY_BACK)
				{
					menuState = 0;
					transition = 0;
				}
			}
		}
		else if(screenState==2)
		{
			if(key==KeyCodes.KEY_MENU)
			{
				if(phase==PHASE_1 || phase==PHASE_4)
				{
					int lastLine = phase==PHASE_1?5:dialogTexts1.length-1;
					if(dialogLine==0)
					{
						animations[0].facingRight = false;
					}
					else if(dialogLine==2)
					{
						animations[0].facingRight = true;
					}
					if(dialogLine==lastLine)
					{
						if(charIndex>=typedText.length)
						{
							typedText = null;
							System.gc();
							phase++;
							// dialogLine is advanced here so phase 4 starts on the line after the
							// one just closed.
							dialogLine++;
							cutsceneTimer = 0;
						}
					}
					else
					{
						if(charIndex>=typedText.length)
						{
							dialogLine++;
							charIndex = 0;
							typedText = null;
							System.gc();
							typedText = dialogTexts1[dialogLine].toCharArray();
						}
						else
						{
							// A first tap on a half-typed line reveals all of it; the next tap
							// moves on. A 40-character line shown up to character 12 jumps to 40,
							// and the following tap loads the next line.
							charIndex = typedText.length;
						}

					}
				}
			}
		}
		else if(screenState==3)
		{
			if(key==KeyCodes.KEY_MENU)
			{
				if(phase==PHASE_1 || phase==PHASE_4)
				{
					// In this sequence phase 1 covers lines 0 to 3, and phase 3 later jumps
					// dialogLine to 4.
					int lastLine = phase==PHASE_1?3:dialogTexts2.length-1;
					if(dialogLine==lastLine)
					{
						if(charIndex>=typedText.length)
						{
							typedText = null;
							System.gc();
							phase++;
							frameCounter = 0;
							cutsceneTimer = 0;
						}
					}
					else
					{
						if(charIndex>=typedText.length)
						{
							dialogLine++;
							charIndex = 0;
							typedText = null;
							System.gc();
							typedText = dialogTexts2[dialogLine].toCharArray();
						}
						else
						{
							charIndex = typedText.length;
						}
					}
				}
				else if(phase==PHASE_6)
				{
					// Taps are ignored until cutsceneTimer passes 60, about 40 updates after the
					// ending text starts to fade in.
					if(cutsceneTimer>60)
					{
						buildingBitmap = null;
						System.gc();
						selectMenuItem(1);
						showPopup(15, (byte) 0);
					}
				}
			}
		}
	}

	@Override
	public void onKeyUpCode(int i) {
		
	}
	
	protected void onKeyReleased(int i) {
		
	}
	
	/**
	 * Runs one frame: consumes a server reply, moves actors or the cutscene, advances the panel
	 * slide, then moves the shared sprites and asks for a repaint.
	 */
	@Override
	public void onUpdate()
	{
		// handle the answer of a pending server request
		if (awaitingReply) {
			// With no reply yet, updates are counted as a timeout. Request codes 8, 10, 11 and 13 give up
			// on the 31st update and show popup 19; code 12 gives up on the 11th without a
			// message.
			if (replyText==null) {
				if (requestCode==8 || requestCode==13 || requestCode==10 || requestCode==11)
				{
					replyWaitTicks++;
					if(replyWaitTicks>30)
					{
						awaitingReply = false;
						replyText = null;
						replyWaitTicks = 0;
						showPopup(19, (byte) 0);
					}
				}
				else if (requestCode==12)
				{
					replyWaitTicks++;
					if(replyWaitTicks>10)
					{
						awaitingReply = false;
						replyText = null;
						replyWaitTicks = 0;
					}
				}
			}
			else
			{
				// Each request code reads replyText its own way: "0" shows a message popup or dialog,
				// other text is parsed as data.
				if (requestCode==8)
				{
					// A reply of "0" to the restore request shows popup 22; anything else is
					// parsed as save data for the code restore path.
					if (replyText.equals("0")) {
						showPopup(22, (byte) 0);
					}
					else {
						parseRestoreReply();
					}
				}
				else if (requestCode==13)
				{
					if(replyText==null)
					{
						showPopup(19, (byte) 0);
					}
					else if(replyText.equals("0"))
					{
						showPopup(32, (byte) 0);
					}
					else
					{
						parseLoadReply();
					}
				}
				else if (requestCode==10)
				{
					if(replyText.equals("0"))
					{
						showDialog(shotMessages[1], gridX+400, gridY+270);
					}
					else
					{
						parsePostList();
					}
				}
				else if (requestCode==11)
				{
					// "1" marks the post at postIndex as received and plays a sound; "0" shows
					// popup 19.
					if(replyText.equals("1"))
					{
						postItems[postIndex].receive();
						audio.playSound(13, false);
						
					}
					else if(replyText.equals("0"))
					{
						showPopup(19, (byte) 0);
					}
				}
				else if (requestCode==15)
				{
					// "0" counts one more use in GameData.digestBuffer[0], saves it and shows
					// popup 34. The title button stops opening page 5 once the count reaches 3.
					if(replyText.equals("0"))
					{
						GameData.digestBuffer[0]++;
						writeEtcData(true);
						showPopup(34, (byte) 0);
					}
					else if(replyText.equals("44"))
					{
						showPopup(35, (byte) 0);
					}
					else if(replyText.equals("1"))
					{
						showPopup(33, (byte) 0);
					}
				}
				// Any reply clears the request, including codes without a case, such as 12.
				awaitingReply = false;
				replyWaitTicks = 0;
			}
		}
		frameCounter++;
		if(screenState==1 || screenState==0)
		{
			// For 29 updates actor 0 walks left 10 a frame; at 30 it stops and at 50 it turns.
			// After that all six pace between areaLeft-areaWidth/2 and areaLeft+1.5*areaWidth,
			// changing frame every 3 updates.
			if(frameCounter>50)
			{
				for(int i=0;i<6;i++)
				{
					if(animations!=null && animations[i]!=null)
					{
						if(animations[i].facingRight)
						{
							animations[i].moveX(10);
							if(animations[i].getX()>areaLeft+areaWidth+areaWidth/2)
								animations[i].facingRight = false;
						}
						else
						{
							animations[i].moveX(identity(-10));
							if(animations[i].getX()<areaLeft-areaWidth/2)
								animations[i].facingRight = true;
						}
						animations[i].setFrame(frameCounter/3%2);
					}
				}
			}
			else if(frameCounter==50)
			{
				if(animations!=null && animations[0]!=null)
					animations[0].facingRight = true;
				stepPhase = 1;
			}
			else if(frameCounter==30)
			{
				if(animations!=null && animations[0]!=null)
					animations[0].setFrame(1);
			}
			else if(frameCounter<30)
			{
				if(animations!=null && animations[0]!=null)
				{
					animations[0].moveX(-10);
					animations[0].setFrame(frameCounter/3%2);
				}
			}
			if(scrolling)
			{
				if(scrollOffset>=identity(70))
				{
					scrollOffset = identity(70);
				}
				else
				{
					scrollOffset+=5;
				}
			}
			else
			{
				if(scrollOffset<=0)
				{
					scrollOffset = 0;
					
				}
				else
				{
					scrollOffset-=10;
				}
			}
		}
		else if(screenState==2)
		{
			switch(phase)
			{
			case PHASE_0:
				// Phase 0 walks actor 1 left 5 pixels per update for updates 1 to 19, then starts
				// typing line dialogLine.
				if(frameCounter<20)
				{
					animations[1].setFrame(frameCounter/2%2);
					animations[1].moveX(-5);
				}
				else
				{
					phase = PHASE_1;
					typedText = dialogTexts1[dialogLine].toCharArray();
				}
				break;
			case PHASE_1:
				charIndex++;
				break;
			// Actor 1 walks right while the bars grow. After 21 updates actor 0 is sent off to
			// -500 and the others line up at gridX-i*80 facing right for the next part.
			case PHASE_2:
				cutsceneTimer++;
				animations[1].setFrame(frameCounter/2%2);
				animations[1].moveX(6);
				animations[1].facingRight = true;
				if(cutsceneTimer>20)
				{
					phase = PHASE_3;
					frameCounter = 0;
					animations[0].setX(-500);
					for(int i=1;i<animCount;i++)
					{
						animations[i].setX(gridX-(i)*80);
						animations[i].setFacingRight(true);
					}
				}
				break;
			// cutsceneTimer counts back down, shrinking the bars, while the actors walk in for 39
			// updates. Actor 1 turns at update 45, and after update 50 line dialogLine, already
			// advanced by the tap that ended phase 1, starts typing.
			case PHASE_3:
				cutsceneTimer--;
				if(frameCounter>50)
				{
					phase = PHASE_4;
					typedText = dialogTexts1[dialogLine].toCharArray();
					charIndex = 0;
				}
				else if(frameCounter==45)
				{
					animations[1].facingRight = false;
				}
				else if(frameCounter<40)
				{
					for(int i=1;i<animCount;i++)
					{
						animations[i].setFrame(frameCounter/2%2);
						animations[i].moveX(5);
					}
				}
				break;
			case PHASE_4:
				charIndex++;
				break;
			// Phase 5 walks every actor but actor 0 to the right until actor 1 passes the
			// threshold below.
			case PHASE_5:
				cutsceneTimer++;
				animations[1].facingRight = true;
				for(int i=1;i<animCount;i++)
				{
					animations[i].setFrame(frameCounter/2%2);
					animations[i].moveX(5);
				}
				// The scene switches once actor 1 is past gridX+areaWidth/3, loading frame data for
				// the current mode first.
				if(animations[1].getX()>gridX+areaWidth/3)
				{
					dialogBoxBitmaps = null;
					System.gc();
					MMain.loadFrameBytes(MMain.stageReached, 0);
					MMain.requestScene(game.gameScene, -1);
				}
				
				break;
			}
		}
		else if(screenState==3)
		{
			switch(phase)
			{
			case PHASE_0:
				if(frameCounter<20)
				{
					animations[1].setFrame(frameCounter/2%2);
					animations[1].moveX(-5);
				}
				else
				{
					phase = PHASE_1;
					typedText = dialogTexts2[dialogLine].toCharArray();
				}
				break;
			case PHASE_1:
				charIndex++;
				break;
			// Actor 0 walks left until cutsceneTimer reaches 20. It is then moved just past the
			// right edge and identity(50) lower, and actor 1 leaves to -1000.
			case PHASE_2:
				cutsceneTimer++;
				animations[0].setFrame(frameCounter/2%2);
				animations[0].moveX(-5);
				animations[0].facingRight = false;
				if(cutsceneTimer==20)
				{
					phase = PHASE_3;
					animations[0].setX(MMain.screenWidth+10);
					animations[0].setY(GameConstants.GROUND_Y+identity(50));
					animations[1].setX(-1000);
				}
				break;
			// 21 updates later cutsceneTimer drops below 0 and phase 4 starts on dialogLine 4 with
			// the walk restarting.
			case PHASE_3:
				cutsceneTimer--;
				if(cutsceneTimer<0)
				{
					phase = PHASE_4;
					frameCounter = 0;
					charIndex = 0;
					dialogLine = 4;
					typedText = dialogTexts2[dialogLine].toCharArray();
				}
				break;
			// Actor 0 keeps walking left 4 pixels per update while the line types.
			case PHASE_4:
				animations[0].setFrame(frameCounter/2%2);
				animations[0].moveX(-4);
				charIndex++;
				break;
			case PHASE_5:
			// Phase 5 shares the movement of 6. cutsceneTimer keeps rising in 6 to drive the fade
			// and the tap gate.
			case PHASE_6:
				animations[0].setFrame(frameCounter/2%2);
				animations[0].moveX(-4);
				cutsceneTimer++;
				if(cutsceneTimer>20)
				{
					phase = PHASE_6;
				}
				break;
			}
		}
		// menu panel opens (0) or closes (1); once closed, the selected entry is applied
		if(transition==0)
		{
			// From slideOffset 0 with slideRange 400 the panel opens in five updates of 80.
			slideOffset += slideRange/5;
			if(slideOffset>=slideRange)
			{
				slideOffset = slideRange;
				transition = -1;
			}
		}
		else if(transition==1)
		{
			slideOffset -= slideRange/2;
			if(slideOffset<=-slideRange/4)
			{
				slideOffset = -slideRange/4;
				transition = -1;
				// mainRow is the main row. Row 0 walks through its pages (mode, then
				// difficulty, then the stage sequence); the other rows act at once.
				switch(mainRow)
				{
				// Row 0 steps through pages. The first close opens the mode page, the mode choice
				// picks a mode, and a close from the difficulty page starts cutscene 0.
				case 0:
					if(menuState==0)
					{
						menuState = 1;
						transition = 0;
					}
					else if(menuState==1)
					{
						// The first mode goes through the difficulty page with row 1 preset; the
						// second and third start the game scene at once, and the third also resets
						// and saves the dungeon progress.
						if(modeRow==0)
						{
							menuState = 2;
							transition = 0;
							difficultyRow = 1;
							game.gameScene.setGameMode((byte) 0);
						}
						else if (modeRow==1)
						{
							game.gameScene.setGameMode((byte) 1);
							MMain.requestScene(game.gameScene, -1);
						}
						else if (modeRow==2)
						{
							MMain.dungeonFloor = 0;
							MMain.dungeonTier = 0;
							saveGameData();
							writeEtcData(true);
							game.gameScene.setGameMode((byte) 2);
							MMain.requestScene(game.gameScene, -1);
						}
					}
					else if(menuState==2)
					{
						startCutscene(KIND_0);
					}
					break;
				// Row 1 continues the game, in mode 2 once the stage is past 99 and mode 0
				// otherwise; slideOffset -1000 keeps the panel shut.
				case 1:
					slideOffset = -1000;
					if (MMain.stageReached>99)
					{
						game.gameScene.setGameMode((byte) 2);
						MMain.requestScene(game.gameScene, -1);
					}
					else
					{
						game.gameScene.setGameMode((byte) 0);
						MMain.requestScene(game.gameScene, -1);
					}
					break;
				// Row 2 toggles between the help page and the main page, then reopens the panel.
				case 2:
					if(menuState==3)
					{
						menuState = 0;
					}
					else
					{
						openHelpPage();
					}
					transition = 0;
					break;
				case 3:
					openBackupPage();
					transition = 0;
					break;
				}
			}
		}
		// Active shared sprites move every update, whatever screenState is.
		for(int i=0;i<20;i++)
		{
			if(sprites[i].active)
				sprites[i].flyAway();
		}
		setRepaint(this);
	}
	
	/**
	 * Handles touches only on ACTION_DOWN, turning a hit on a rectTable entry into a direct action
	 * or a key code for onKeyPressed.
	 */
	@Override
	public boolean onTouchEvent(MotionEvent event)
	{
		// Touches that arrive while a draw is pending are ignored.
		if(!drawPending)
		{
			touching = true;
			// Both axes use the height ratio. With a display 1080 high and a screenHeight of 720,
			// a touch at 900, 540 becomes 600, 360.
			float tx =  event.getX()*MMain.screenHeight/MMain.displayHeight;
			float ty =  event.getY()*MMain.screenHeight/MMain.displayHeight;
			
			if(event.getAction() == MotionEvent.ACTION_DOWN)
			{
				// While a popup is open, every touch is consumed: rectTable[52] and [53] become
				// keys 8 and 9, and [54] becomes the menu key.
				if(popupOpen)
				{
					if(MMain.hitTestRect(ResourceTable.rectTable[52], tx, ty))
            		{    
            			onKeyPressed(8);
            			return true;
					}
					else if(MMain.hitTestRect(ResourceTable.rectTable[53], tx, ty))
            		{    
            			onKeyPressed(9);
            			return true;
					}
					else if(MMain.hitTestRect(ResourceTable.rectTable[54], tx, ty))
            		{    
            			onKeyPressed(KeyCodes.KEY_MENU);
					}
            		return true;
				}
				if(screenState==1 || screenState==0)
				{
					// These two toggles are saved at once. The rectTable[3] toggle plays a sound
					// only when setting sfxOn, and the rectTable[4] toggle stops music while
					// musicOff is set.
					if(MMain.hitTestRect(ResourceTable.rectTable[3], tx, ty))
					{
						if(MMain.sfxOn)
						{
							MMain.sfxOn = false;
						}
						else
						{
							MMain.sfxOn = true;
							audio.playSound(13, false);
						}
						saveSettings();
						return true;
					}
					else if(MMain.hitTestRect(ResourceTable.rectTable[4], tx, ty))
					{
						if(MMain.musicOff)
						{
							MMain.musicOff = false;
							audio.playMusic(0, true, 0.5f);
						}
						else
						{
							MMain.musicOff = true;
							audio.stopMusic();
						}
						saveSettings();
						return true;
					}
					if(menuState==5)
					{
						// Confirming page 5 opens the code input dialog, unless the counter holds
						// -1 after popup 33, in which case popup 35 is shown.
						if(MMain.hitTestRect(ResourceTable.rectTable[52], tx, ty))
						{
							menuState = 0;
							if(GameData.digestBuffer[0]==-1)
								showPopup(35, (byte) 0);
							else
								game.showInputDialog(eventTexts[2], (byte) 2);
							return true;
						}
						else if(MMain.hitTestRect(ResourceTable.rectTable[53], tx, ty))
						{
							menuState = 0;
						}
						return true;
					}
					else if(menuState==6)
					{
						if(MMain.hitTestRect(ResourceTable.rectTable[54], tx, ty))
						{
							menuState = 0;
							return true;
						}
						// rectTable[59] is the first post row, and ty is shifted by 70 per row. A
						// request is sent only for an unreceived post while no other request is
						// pending.
						for(int i=0;i<postCount;i++)
						{
							if(MMain.hitTestRect(ResourceTable.rectTable[59], tx, ty-i*70) && postItems[i]!=null)
							{
								if(postItems[i].received==false && !awaitingReply)
								{
									postIndex = i;
									game.sendRequest((byte) 11, "id="+MMain.userId, "num="+postItems[i].number, null);
								}
							}
						}
						return true;
					}
					for (int i=0;i<3;i++)
					{
						// The three title buttons: the first opens page 5 when an event message
						// exists and fewer than 3 uses are counted, the second shows popup 12 and
						// the third asks for the post list with request 10.
						if(MMain.hitTestRect(ResourceTable.rectTable[9], tx-i*120, ty))
						{
							if(i==0)
							{
								if(MMain.eventMessage!=null)
								{
									if(GameData.digestBuffer[0]>=3)
										showDialog(shotMessages[3], gridX+400, gridY+270);
									else
										openCodePage();
								}
								else
								{
									showDialog(shotMessages[0], gridX+400, gridY+270);
								}
								
							}
							else if(i==1)
							{
								showPopup(12, (byte) 1);
							}
							else if(i==2)
							{
								game.sendRequest((byte) 10, "id="+MMain.userId, null, null);
							}
							return true;
						}
					}
				}
				// A tap on the idle title opens the panel once the title has had 20 updates.
				if(screenState==0)
				{
					if(frameCounter>20)
					{
						screenState = 1;
						transition = 0;
					}
				}
				else if(screenState==1)
				{
					if(menuState==0)
					{
						for(int i=0;i<menuCount;i++)
						{
							// rectTable[74] is the first main row, and ty is shifted by 100 per
							// row to test the others.
							if(MMain.hitTestRect(ResourceTable.rectTable[74], tx, ty-i*100))
							{
								if(rowHighlighted[i])
								{
									// Confirming row 1 is gated. No progress shows popup 10; past
									// stage 99 it needs popup 17, or popup 36 without the premium
									// unlock; otherwise the panel closes.
									if(i==1)
									{
										if(MMain.stageReached==0)
										{
											showPopup(10, (byte) 0);
										}
										else if(MMain.stageReached>99)
										{
											if(MMain.premiumUnlocked)
												showPopup(17, (byte) 0);
											else
												showPopup(36, (byte) 1);
										}
										else
										{
											transition = 1;
										}
									}
									else
									{
										transition = 1;
									}
								}
								mainRow = i;
								for(int j=0;j<rowHighlighted.length;j++)
								{
									rowHighlighted[j] = false;
								}
								rowHighlighted[i] = true;
							}
						}
					}
					else if(menuState==3)
					{
						if(MMain.hitTestRect(ResourceTable.rectTable[6], tx, ty))
						{
							if(helpTab==0)
							{
								avatarIndex = avatarIndex==descAvatar.length-1?0:avatarIndex+1;
							}
							else if(helpTab==1)
							{
								descIndex = descIndex==monsterHelpTexts.length-1?0:descIndex+1;
							}
						}
						else
						{
							for(int i=0;i<2;i++)
							{
								// rectTable[5] is the first tab and the second is 180 to the
								// right; a tab resets its page only when it changes.
								if(MMain.hitTestRect(ResourceTable.rectTable[5], tx-i*180, ty))
								{
									if(i==0)
									{
										if(helpTab==1)
										{
											helpTab = 0;
											avatarIndex = 0;
										}
									}
									else if(i==1 && helpTab==0)
									{
										helpTab = 1;
										descIndex = 0;
									}
								}
							}
						}
					}
					else if(menuState==1)
					{
						for(int i=0;i<subMenuCount;i++)
						{
							if(MMain.hitTestRect(ResourceTable.rectTable[55], tx, ty-i*100))
							{
								modeRow = i;
								// Mode rows act on the first tap. Row 0 goes straight on for a new
								// player but asks with popup 1 otherwise, row 1 needs stage 21 and
								// row 2 needs a stage past 99 and popup 14; locked rows show popup
								// 0.
								if(modeRow==0)
								{
									if(MMain.stageReached==0)
										transition = 1;
									else
										showPopup(1, (byte) 1);
								}
								else if(modeRow==1)
								{
									if(MMain.stageReached>=21)
										transition = 1;
									else
										showPopup(0, (byte) 0);
								}
								else if(modeRow==2)
								{
									if(MMain.stageReached>99)
										showPopup(14, (byte) 1);
									else
										showPopup(0, (byte) 0);
								}
							}
						}
					}
					else if(menuState==2)
					{
						for(int i=0;i<subMenuCount;i++)
						{
							if(MMain.hitTestRect(ResourceTable.rectTable[55], tx, ty-i*100))
							{
								// Same two-tap rule: the second tap on the chosen row stores it as
								// MMain.kingMode and closes the panel.
								if(difficultyRow==i)
								{
									transition = 1;
									MMain.kingMode = (byte) i;
									writeGameData(true);
								}
								difficultyRow = i;
							}
						}
					}
					else if(menuState==4)
					{
						for(int i=0;i<2;i++)
						{
							// The two buttons are 200 apart; adding 2 turns button 0 into scene 2
							// and button 1 into scene 3, and break ends the loop at once.
							if(MMain.hitTestRect(ResourceTable.rectTable[75], tx-i*200, ty))
							{
								i += 2;
								pendingScene = (byte) i;
								showPopup(21, (byte) 1);
								break;
							}
						}
						if(loadState==null)
						{
							// Loading by user id creates and stores an id first if none exists,
							// then sends request 13.
							if(MMain.hitTestRect(ResourceTable.rectTable[56], tx, ty))
							{
								if(MMain.userId==null)
								{
									MMain.userId = getUserId();
									game.savePref("userid", MMain.userId);
								}
								restoreByCode = false;
								game.sendRequest((byte) 13, "num="+MMain.userId, null, null);
							}
							else if(MMain.hitTestRect(ResourceTable.rectTable[57], tx, ty))
							{
								restoreByCode = true;
								game.showInputDialog(menuTexts[4], (byte) 1);
							}
						}
						else if(MMain.hitTestRect(ResourceTable.rectTable[58], tx, ty))
						{
							if(restoreByCode)
								showPopup(23, (byte) 1);
							else
								showPopup(31, (byte) 1);
						}
					}
					// rectTable[48] is the back icon drawn at gridX-630 on every non-main page; it
					// acts as the back key.
					if(menuState!=0 && MMain.hitTestRect(ResourceTable.rectTable[48], tx, ty))
					{
						onKeyPressed(KeyCodes.KEY_BACK);
					}
				}
				else if(screenState==2)
				{
					// During either sequence any touch acts as the menu key and advances the
					// dialogue.
					onKeyPressed(KeyCodes.KEY_MENU);
				}
				else if(screenState==3)
				{
					onKeyPressed(KeyCodes.KEY_MENU);
				}
			}
			touching = false;
		}
		return true;
	}
	
	/**
	 * Drops actors and floating sprites and recycles title, building, dialog-box and background bitmaps;
	 * menu and mode bitmaps are kept.
	 */
	@Override
	public void onIdle()
	{
		if(animations!=null)
		{
			for(int i=0;i<animations.length;i++)
			{
				if(animations[i]!=null)
					animations[i]=null;
			}
		}
		if(actorFrames!=null)
		{
			for(int i=0;i<actorFrames.length;i++)
			{
				if(actorFrames[i]!=null)
					actorFrames[i]=null;
			}
		}
		if(titleBitmaps!=null)
		{
			for(int i=0;i<titleBitmaps.length;i++)
			{
				if(titleBitmaps[i]!=null)
				{
					titleBitmaps[i].recycle();
				}
				titleBitmaps[i] = null;
			}
			titleBitmaps = null;
		}
		if(buildingBitmap!=null)
		{
			buildingBitmap.recycle();
		}
		if(dialogBoxBitmaps!=null)
		{
			for(int i=0;i<dialogBoxBitmaps.length;i++)
			{
				if(dialogBoxBitmaps[i]!=null)
					dialogBoxBitmaps[i].recycle();
				dialogBoxBitmaps[i] = null;
			}
		}
		if(backgroundBitmaps!=null)
		{
			for(int i=0;i<backgroundBitmaps.length;i++)
			{
				if(backgroundBitmaps[i]!=null)
					backgroundBitmaps[i].recycle();
				backgroundBitmaps[i] = null;
			}
		}
		if(floatSprites!=null)
		{
			for(int i=0;i<floatSprites.length;i++)
			{
				if(floatSprites[i]!=null)
					floatSprites[i] = null;
			}
		}
		if(overlayBitmap!=null)
		{
			overlayBitmap = null;
		}
		// Asks for a collection after the references are dropped.
		System.gc();
	}
}
