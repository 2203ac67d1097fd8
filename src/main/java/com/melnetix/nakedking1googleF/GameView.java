/*
 * Runs a timer-paced game loop on an Android View and stores game state as three byte records.
 * `startTimer` schedules a `GameTimerTask` every `FRAME_MS` ms. Each tick's `runFrame` first waits
 * while `drawPending` is set, then unlocks input and drains the key events that
 * `onKeyDown`/`onKeyUp` queued on the UI thread. It then posts a repaint for the dirty rectangle,
 * waits for `onDraw` and sleeps to `frameDelay`. `onDraw` scales the canvas and calls the
 * `drawBackground`/`drawOverlay` hooks, which are empty here like the key and update hooks. The
 * static save methods encode records 0 (game), 1 (settings) and 2 (etc) big-endian through
 * `MyGame`, closing `MyGame.recordStore` after each access; a failed load writes a new record from
 * current or default values.
 */
package com.melnetix.nakedking1googleF;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.icu.util.Calendar;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;

public class GameView extends View {
  Paint paint = new Paint();
	/**
	 * Ring buffer capacity with no full check: head equal to tail means empty, so at most three
	 * events can wait; a fourth unread one moves `keyTail` onto `keyHead` and the queue reads as
	 * empty.
	 */
	private static final int MAX_KEY_QUEUE = 4;
  /**
   * Cleared by `stopTimer`; the yield loop in `runFrame` tests it so a stopped view does not wait
   * for a draw that never comes.
   */
  protected volatile boolean running = true;
  public boolean ready = false;
  /**
   * While true, `onKeyDown`/`onKeyUp` drop events; each `runFrame` clears it after its draw wait
   * and `stopTimer` sets it again.
   */
  public boolean inputLocked = true;
  /**
   * `runFrame` sleeps while this is true. Only `drawScreen` clears it, and only once `ready` is
   * true, so until then no tick gets past its wait; `stopTimer` sets it again.
   */
  public boolean drawPending = true;
  /**
   * Set false by `flushDirty` and true by `onDraw`; `runFrame` yields until it is true again.
   */
  private volatile boolean drawDone = true;
  private boolean dirty = false;
  public Path clipPath = new Path();
  /**
   * Static, so all instances share one queue; key-up codes are stored as code + 1000.
   */
  protected static int[] keyQueue = new int[MAX_KEY_QUEUE];
  protected static int keyHead = 0;
  protected static int keyTail = 0;
  private static final boolean LOGGING = true;
  protected static int stateId = 0;
  /**
   * Ticks since the last `setState` or `startTimer`, incremented at the end of each `runFrame`.
   */
  public static int stateFrames = 0;
  public static int idleCounter = 0;
  /**
   * Set by `runFrame` to the first thread that runs a frame, the Timer's thread; never cleared
   * here.
   */
  public static Thread gameThread = null;
  public static boolean keepPosition = false;
  public static int DEFAULT_SPEED = 5;
  public static int DEFAULT_MODE = 2;
  /**
   * Target milliseconds per frame for the pacing in `runFrame`; separate from `FRAME_MS`, which is
   * the Timer period.
   */
  public static int frameDelay = 20;
  /**
   * Dirty rectangle bounds, inclusive on all sides. After a flush, left/top sit at the screen size
   * and right/bottom at 0, so the next min/max in `invalidateRect` starts from the new area.
   */
  private int dirtyLeft;
  private int dirtyTop;
  private int dirtyRight;
  private int dirtyBottom;
  private static final int STATE_IDLE = 0;
  private static final int STATE_RUNNING = 1;
  public static SoundManager audio;
  
  public static String pendingMessage;
  
  public static int replyWaitTicks;
  /**
   * The bitmap and text tables below are filled by `loadResources` and are null before it runs.
   */
  public static Bitmap mainBitmap;
  static long lastFrameTime;
  public static Bitmap[] tileBitmaps;
	public static Bitmap[] spriteBitmaps;
  
  static int dialogMode;
  public static boolean popupOpen;
  static int dialogX;
  static int dialogY;
  static String dialogText;
  public static boolean helpOpen;
  public static boolean helpDirty;
  public static char[] textBuffer;
  public static char[] helpChars;
  public static int popupIndex;
  public static int helpIndex;
  public static int helpCursor;
  public static int popupTwoButtons;
  
  public static String[] popupMessages,globalTexts, infoTexts, shotMessages, dialogTexts1, dialogTexts2,
      gameHelpTexts, kingHelpTexts, monsterHelpTexts, thanksTexts;
  
  public static String[] unitDialogTexts, unitNames, unitTipTexts, missionTexts, itemHelpTexts, coinHelpTexts , bossDialogTexts, bossNames,
     kingItemNames, dungeonItemNames, stageNames, tipTexts, loadHelpTexts, unitStatTexts, optionTexts, eventTexts, postTexts,
          reviewTexts, timeUnits, menuTexts, avatarNames;
  
    /**
     * Period passed to `Timer.schedule` in `startTimer`.
     */
    public static final int FRAME_MS = 60;
    Timer timer;
    TimerTask timerTask;
    String statusText;
    String titleText;
    String detailText;
    String appVersionName;
    int appVersionCode;
	
	  public static final boolean TRACE_ENABLED = true;
		public static MyGame game;
    public static int cursorX;
	  public static int cursorY;
	  public static int selectedIndex;
	  public static int pageIndex;
	  public static int areaLeft;
	  public static int areaTop;
	  public static int gridX, gridY;
	  public static int panelY;
	  public static int panelX;
	  public static int areaWidth;
		public static int areaHeight;
		/**
		 * Applied to the canvas at the start of every `onDraw`.
		 */
		public static float scaleX;
		public static float scaleY;
	  public static BounceSprite[] sprites;
		public static String replyText;
		public static byte requestCode;
		public static boolean awaitingReply;
	  
  /**
   * `audio` is static, so only the first `GameView` creates the `SoundManager`; later views reuse
   * it.
   */
  public GameView(Context context) {
	  super(context);
	  if(audio==null)audio=new SoundManager(context);
      appVersionName = MyGame.getVersionName(context);
      appVersionCode = MyGame.getVersionCode(context);
  }
  
  public static void onStart(){}
  public static void pauseSound(){if(audio!=null)audio.pauseMusic();}
  public static void resumeSound(){if(audio!=null)audio.replayLastSound();}
  /**
   * `true` overwrites record 1 through `setRecord`.
   */
  public static void saveSettings(){writeSettings(true);}
  
  
  
 /**
  * Reads record 1 into `MMain`. Any exception, from `readRecord` or from a record shorter than 3
  * bytes, restores `sfxOn` true, `musicOff` false and `state` `STATE_RUNNING` (1), overwriting
  * anything already read, then adds those values as a new record 1.
  */
 public static void loadSettings(){
    		try{
    			
    			byte[] settings=MyGame.readRecord(1, (byte) 0);
    			
    			// Byte order state, sfxOn, musicOff must match writeSettings.
    			MMain.state = settings[0];
    			MMain.sfxOn = (settings[1] == 1);
    			MMain.musicOff = (settings[2] == 1);
    			
    			
    		} catch (Exception a) {
    		MMain.sfxOn = true;
    		MMain.musicOff = false;
    		MMain.state = STATE_RUNNING;
  		
    		writeSettings(false);
        } finally {
        	if (MyGame.recordStore!=null)MyGame.recordStore.close();
        }
    	
    }
  
    public static void saveGameData() {
        writeGameData(true);
    }

    /**
     * Reads record 0 in the exact layout `writeGameData` builds. Array lengths come from the
     * current in-memory arrays, so a record written with different lengths is read with shifted
     * offsets or runs out and throws.
     */
    public static void loadGameData() {
        try {
            byte[] data = MyGame.readRecord(0, (byte) 0);
            // `pos` advances 1 per byte field and 4 per int: the five bytes sit at 0-4,
            // `savedGold` at 5, `totalGold` at 9, `savedMaxHp` at 13, `moveSpeed` at 17, `cameraY`
            // at 21, and `ownedUnits` starts at 25.
            int pos = 0;
            MMain.stageReached = data[pos++];
            MMain.touchX = data[pos++];
            MMain.subMode = data[pos++];
            MMain.kingMode = data[pos++];
            MMain.dungeonTier = data[pos++];
            MMain.savedGold = readInt32(data, pos);
            pos += 4;
            MMain.totalGold = readInt32(data, pos);
            pos += 4;
            MMain.savedMaxHp = readInt32(data, pos);
            pos += 4;
            MMain.moveSpeed = readInt32(data, pos);
            pos += 4;
            MMain.cameraY = readInt32(data, pos);
            pos += 4;
            
            for (int index = 0; index < MMain.ownedUnits.length; index++) {
                MMain.ownedUnits[index] = data[pos++];
            }
           
            for (int index = 0; index < MMain.stageUnlockFlags.length; index++) {
                MMain.stageUnlockFlags[index] = data[pos++];
            }
           
            for (int index = 0; index < MMain.offsets.length; index++) {
                MMain.offsets[index] = readInt32(data, pos);
                pos += 4;
            }
			
            for (int index = 0; index < MMain.unitLevels.length; index++) {
                MMain.unitLevels[index] = readInt32(data, pos);
                pos += 4;
            }
    		
            for (int index = 0; index < MMain.unitExp.length; index++) {
                MMain.unitExp[index] = readInt32(data, pos);
                pos += 4;
            }
            
            

        } catch (Exception exception) {
            // Fields assigned before the failing read keep their new values. Only offsets[4] is
            // reset here before the in-memory state is written out as a new record.
            MMain.printLog("LOAD DATA EXCEPTION.....================================================================..: "
                    + exception);
            MMain.offsets[4] = 1000;
            writeGameData(false);
        } finally {
            if (MyGame.recordStore != null) MyGame.recordStore.close();
        }
    }
    
    /**
     * Reads record 2: `etcValue` at bytes 0-3, `dungeonFloor` at 4, then the `code_buf` and
     * `eventFlags` bytes, then the `premiumUnlocked`, `completed` and `se` flag bytes, matching
     * `writeEtcData`.
     */
    public static void loadEtcData(){
    	
    	try{
          byte[] b1=MyGame.readRecord(2, (byte) 0);
    			
    			MMain.etcValue=readInt32(b1, 0);
    			// `etcValue` was read at offset 0 directly, so `pos` only has to skip those 4
    			// bytes.
    			int pos=0;
    			
    			pos+=4;
    			MMain.dungeonFloor = b1[pos++];
    			for (int index = 0; index < GameData.code_buf.length; index++) {
    				GameData.code_buf[index] = b1[pos++];
    			}
    			for (int index = 0; index < GameData.eventFlags.length; index++) {
    				GameData.eventFlags[index] = b1[pos++];
    			}
					MMain.premiumUnlocked = (b1[pos++] == 1);
    			MMain.completed = (b1[pos++] == 1);
    			// A completed save always loads with premiumUnlocked on, whatever the stored flag says.
    			if(MMain.completed)MMain.premiumUnlocked=true;
    			MMain.se = (b1[pos++] == 1);
    			
    			
    		} catch (Exception a) {
    			// On failure only the scalar fields get defaults (`etcValue` -1, flags false,
    			// floor 0); `code_buf` and `eventFlags` keep whatever they hold, including bytes
    			// read before the failure, and are written as they are into a new record 2.
    			MMain.printLog("LOAD ETC DATA EXCEPTION.................."+a);
    		MMain.dungeonFloor = 0;
    		MMain.etcValue=-1;
    		MMain.premiumUnlocked = false;
    		MMain.completed = false;
    		MMain.se = false;
    		writeEtcData(false);
        } finally {
        	if (MyGame.recordStore!=null)MyGame.recordStore.close();
        }
    	
    }
  
   /**
    * Clears progress in memory only; nothing is saved. Slot 0 gets unit id 1 (`index + 1` at index
    * 0) and every other slot 0. `subMode`, `kingMode`, `cameraY`, `offsets`, `dungeonFloor` and
    * the etc data are left unchanged.
    */
   public static void resetGameData() {
        MMain.stageReached = 0;
        MMain.touchX = 0;
        MMain.savedGold = 0;
        MMain.totalGold = 0;
        MMain.savedMaxHp = 0;
        MMain.moveSpeed = 0;
        MMain.dungeonTier = 0;
        for (int index = 0; index < MMain.ownedUnits.length; index++) {
            if (index == 0){
                MMain.ownedUnits[index] = (byte) (index + 1);
            }else{
            	MMain.ownedUnits[index] = 0;
            }
        }
        
        for (int index = 0; index < MMain.stageUnlockFlags.length; index++) {
            MMain.stageUnlockFlags[index] = 0;
        }
        for (int index = 0; index < MMain.unitLevels.length; index++) {
            MMain.unitLevels[index] = 0;
        }
        for (int index = 0; index < MMain.unitExp.length; index++) {
            MMain.unitExp[index] = 0;
        }
    }
   
   
   /**
    * Relaunches each inactive sprite of the 20 on a 5-column grid: the column (`index % 5`) steps
    * 10 px right from `gridX - 20`, and the row (`index / 5`) steps 20 px down from `gridY`. E.g.
    * index 7 goes to (`gridX`, `gridY + 20`). Needs `sprites` filled by `loadResources`.
    */
   public static void layoutSprites() {
		for (int index = 0; index < 20; index++) {
			if (!sprites[index].active) {
				sprites[index].launch(
    		    	gridX-20+((index%5)* 10),
    		    	gridY+(index/5)*20
    		    );
			}
		}
	}
   


/**
 * Big-endian: the byte at `offset` is the most significant. Masking with `0xFF` stops negative
 * bytes from sign-extending, so {0x00,0x00,0x01,0xFF} gives 511. `offset + 3` must be inside the
 * array, or `ArrayIndexOutOfBoundsException` is thrown and the load methods' catch blocks handle
 * it.
 */
public static int readInt32(byte[] data, int offset) {
	return (data[offset] & 0xFF) << 24
	  | (data[offset + 1] & 0xFF) << 16
	  | (data[offset + 2] & 0xFF) << 8
	  | (data[offset + 3] & 0xFF);
}


  
  /**
   * Called from `runFrame` on the timer thread; dispatches queued events in arrival order from
   * `keyHead` up to `keyTail`.
   */
  protected void drainKeyQueue() {
    while (keyHead != keyTail) {
      int keyCode = keyQueue[keyHead];
      keyHead = (keyHead + 1) % keyQueue.length;
      // key-up events are queued with an offset of 1000
      if (keyCode >= 800) {
        // Subtracting 1000 restores the key code: a key-up of code 4, queued as 1004, arrives here
        // as 4.
        onKeyUpCode(keyCode - 1000);
      } else {
        onKeyPressed(keyCode);
      }
    }
  }
  /**
   * Only records popup state; nothing is drawn or invalidated here.
   */
  public static void showPopup(int type, byte arg) {
	  popupOpen = true;
	    popupIndex = type;
	    popupTwoButtons = arg;
 
  }
  
  
  public static void showDialog(String text, int x, int y) {
      dialogMode = 1;
      dialogText = text;
      dialogX = x;
      dialogY = y;
  }
  
  /**
   * Stores the text and flag. When `DEFAULT_MODE` is nonzero (2 by default) it also stops music
   * and passes null to `audio.processBytes`. If `audio` is null, `stopMusic` is skipped and the
   * `NullPointerException` from `processBytes` is swallowed by the empty catch.
   */
  public static void showMessage(String text,boolean b) {
      pendingMessage = text;
      keepPosition = b;
      if (DEFAULT_MODE != 0) {
          if (audio != null) audio.stopMusic();
          try {
        	  audio.processBytes(null, b);
          } catch (Exception e) {}
      }
  }
  
  /**
   * Builds the 3-byte record `loadSettings` reads: `state`, then `sfxOn` and `musicOff` as 1/0.
   * `writeToStore` true overwrites record 1 with `setRecord`; false calls `addRecord`, the path
   * `loadSettings` takes after a failed read.
   */
  public static void writeSettings(boolean writeToStore) {
	  
      try {
          byte[] settings=new byte[3];
          settings[0]=MMain.state;
          settings[1]=(byte) (MMain.sfxOn?1:0);
          settings[2]=(byte) (MMain.musicOff?1:0);
          
          if (writeToStore){
        	  MyGame.setRecord(1,settings, (byte) 0);
          }else{
      	    MyGame.addRecord(1,settings, (byte) 0);
          }
          
          
      } catch (Exception writeException) {System.out.println(writeException);
      } finally {
    	  
    	  if(MyGame.recordStore!=null)MyGame.recordStore.close();
      } 
      
  }
   /**
    * Inverse of `readInt32`, most significant byte first: 511 writes 0x00,0x00,0x01,0xFF, and -1
    * writes four 0xFF bytes, which `readInt32` turns back into -1.
    */
   public static void writeInt32(byte[] data, int offset, int value) {
	    data[offset    ] = (byte) ((value >>> 24) & 0xFF);
	    data[offset + 1] = (byte) ((value >>> 16) & 0xFF);
	    data[offset + 2] = (byte) ((value >>> 8)  & 0xFF);
	    data[offset + 3] = (byte) ( value & 0xFF);
	}

 

 /**
  * stateData layout: [0] map (120 means completion, 0 means a single unit move), [1] stage,
  * [2..10] unit ids for slots 0-8, [11..19] their levels, [20] reward code. Any bad index returns
  * false, but fields already assigned stay changed.
  */
 public static boolean applyState(int[] stateData) {
	        try {
	            int count;

	            // Value 120 skips the unit slots and unlocks every stage. The reward code splits
	            // into tier and floor by 20: reward 45 gives `dungeonTier` 2 and `dungeonFloor` 5.
	            // Record 2 is rewritten before record 0 is saved below.
	            if (stateData[0] == 120) {
	                for (count = 0; count < MMain.stageUnlockFlags.length; count++) {
	                    MMain.stageUnlockFlags[count] = 1;
	                }
	                int reward = stateData[20];
	                MMain.dungeonTier = (byte) (reward / 20);
	                MMain.dungeonFloor = (byte) (reward % 20);
	                MMain.completed = true;
	                writeEtcData(true);
	            } else if (stateData[0] != 0) {
	                MMain.stageReached = (byte) stateData[0];
	                MMain.touchX = (byte) stateData[1];

	                // Each id is narrowed to byte, and ids of 0 or below leave that slot as it is;
	                // 130 becomes -126 and is skipped. A positive id also indexes `unitLevels`, so
	                // an id past its length throws and the method returns false.
	                for (count = 0; count < 9; count++) {
	                    byte unit = (byte) stateData[count + 2];
	                    if (unit > 0) {
	                        MMain.ownedUnits[count] = unit;
	                        MMain.unitLevels[unit] = stateData[count + 11];
	                    }
	                }
	                // Values 100-119 and 121 and up take the same unlock-all path as 120, but
	                // after the unit slots have been applied.
	                if (stateData[0] > 99) {
	                    for (count = 0; count < MMain.stageUnlockFlags.length; count++) {
	                        MMain.stageUnlockFlags[count] = 1;
	                    }
	                    int reward = stateData[20];
	                    MMain.dungeonTier = (byte) (reward / 20);
	                    MMain.dungeonFloor = (byte) (reward % 20);
	                    MMain.completed = true;
	                    writeEtcData(true);
	                } else {
	                    // The `mapData` byte at `stage * bytesPerFrame` gives how many leading
	                    // stages to unlock; flags beyond that count are not cleared.
	                    byte limit = GameData.mapData[stateData[0] * MMain.bytesPerFrame];
	                    for (count = 0; count < limit; count++) {
	                        MMain.stageUnlockFlags[count] = 1;
	                    }
	                }
	            } else {
	            	applyUnitMove(stateData);
	            }
	            // Every successful branch ends by saving record 0, including the 0 branch, whose
	            // `applyUnitMove` has already saved once.
	            saveGameData();
	        } catch (Exception parseException) {
	            return false;
	        }
	        return true;

	    }
  
  

/**
 * Until `ready` is set, it paints the screen black in the canvas's scaled coordinates and leaves
 * `drawPending` set, which keeps `runFrame` waiting. Once ready, it draws both hooks and clears
 * `drawPending`.
 */
private void drawScreen(Canvas canvas) {
	
		if (!ready) {
		    paint.setColor(Color.rgb(0,0,0));
		    canvas.drawRect(new RectF(0, 0, MMain.screenWidth, MMain.screenHeight), paint);
		}else{
			drawBackground(canvas);
		    drawOverlay(canvas);
		    drawPending = false;
		}
}

  
  public static void writeGameData(boolean writeToStore) {
        // The fixed 25 bytes are five single-byte fields plus five 4-byte ints. Arrays follow in
        // the order ownedUnits, stageUnlockFlags, offsets, unitLevels, unitExp. loadGameData reads
        // exactly this order, so both methods must change together.
        int size = MMain.ownedUnits.length + 25 + MMain.stageUnlockFlags.length
                + MMain.offsets.length * 4
                + MMain.unitLevels.length * 4
                + MMain.unitExp.length * 4 ;
        try {
            byte[] data=new byte[size];
           
            int pos = 0;
            data[pos++] = MMain.stageReached;
            data[pos++] = MMain.touchX;
            data[pos++] = MMain.subMode;
            data[pos++] = MMain.kingMode;
            data[pos++] = MMain.dungeonTier;
            writeInt32(data, pos, MMain.savedGold);
            pos += 4;
            writeInt32(data, pos, MMain.totalGold);
            pos += 4;
            writeInt32(data, pos, MMain.savedMaxHp);
            pos += 4;
            writeInt32(data, pos, MMain.moveSpeed);
            pos += 4;
            writeInt32(data, pos, MMain.cameraY);
            pos += 4;
           
            for (int index = 0; index < MMain.ownedUnits.length; index++) {
                data[pos++] = MMain.ownedUnits[index];
            }
           
            for (int index = 0; index < MMain.stageUnlockFlags.length; index++) {
                data[pos++] = MMain.stageUnlockFlags[index];
            }
            
            for (int index = 0; index < MMain.offsets.length; index++) {
                writeInt32(data,pos,MMain.offsets[index]);
                pos+=4;
            }
            for (int index = 0; index < MMain.unitLevels.length; index++) {
                writeInt32(data,pos,MMain.unitLevels[index]);
                pos+=4;
            }
            for (int index = 0; index < MMain.unitExp.length; index++) {
                writeInt32(data,pos,MMain.unitExp[index]);
                pos+=4;
            }
            // `true` replaces record 0; false adds it, which `loadGameData` does after a failed
            // read.
            if (writeToStore){
            	MyGame.setRecord(0, data, (byte) 0);
            }else{
            	MyGame.addRecord(0, data, (byte) 0);
            }

        } catch (Exception writeException) {
        	MMain.printLog("SAVE DATA EXCEPTION..==============================================."+writeException);
        	
        } finally {
        	if (MyGame.recordStore!=null)MyGame.recordStore.close();
        }
  }


  /**
   * Same slot and stage handling as the nonzero branch of `applyState`, but 0 and 120 get no
   * special treatment and `completed` is never set. With `stateData[0]` at 0 the unlock count
   * comes from `mapData[0]`. It also sets `totalGold` from `stateData[21]` via `goldFromScore`, so
   * the array needs 22 entries; a shorter one returns false after the stage flags have already
   * changed.
   */
  public static boolean applyLegacyState(int[] stateData) {
        try {
            byte unit;

            MMain.stageReached = (byte) stateData[0];
            MMain.touchX = (byte) stateData[1];

            for (int index = 0; index < 9; index++) {
                unit = (byte) stateData[index + 2];
                if (unit > 0) {
                    MMain.ownedUnits[index] = unit;
                    MMain.unitLevels[unit] = stateData[index + 11];
                }
            }
           
            if (stateData[0] > 99) {
                for (int index = 0; index < MMain.stageUnlockFlags.length; index++) {
                    MMain.stageUnlockFlags[index] = 1;
                }
                int reward = stateData[20];
                MMain.dungeonTier = (byte) (reward / 20);
                MMain.dungeonFloor = (byte) (reward % 20);
                writeEtcData(true);
            } else {
                byte limit = GameData.mapData[stateData[0] * MMain.bytesPerFrame];
                for (int index = 0; index < limit; index++) {
                    MMain.stageUnlockFlags[index] = 1;
                }
            }
          
            MMain.totalGold = MMain.goldFromScore(stateData[21]);
            saveGameData();
        } catch (Exception outer) {
            return false;
        }
        return true;
    }
  
  
  /**
   * Uses a fixed 500-byte buffer. 4 + 1 + `code_buf` + `eventFlags` + 3 bytes must fit, or the
   * `ArrayIndexOutOfBoundsException` is caught and nothing is stored. Unused trailing bytes stay 0
   * and are stored with the record.
   */
  public static void writeEtcData(boolean writeToStore) {
      try {
          byte[] data=new byte[500];
          
          int pos = 0;
          
          // The field order here must match the reads in `loadEtcData`.
          writeInt32(data, pos, MMain.etcValue);
  		  pos += 4;
  		  data[pos++] = MMain.dungeonFloor;
          for (int index = 0; index < GameData.code_buf.length; index++) {
              data[pos++] = GameData.code_buf[index];
          }
         
          for (int index = 0; index < GameData.eventFlags.length; index++) {
              data[pos++] = GameData.eventFlags[index];
          }
          
          data[pos++]=(byte) (MMain.premiumUnlocked?1:0);
          data[pos++]=(byte) (MMain.completed?1:0);
          data[pos++]=(byte) (MMain.se?1:0);
            
          
          
          
          if (writeToStore){
        	  MyGame.setRecord(2,data, (byte) 0);
          }else{
        	  MyGame.addRecord(2,data, (byte) 0);
          }
          
          
      } catch (Exception writeException) {
    	  MMain.printLog("SAVE ETC DATA EXCEPTION.................."+writeException);
      	  
      } finally {
    	  if (MyGame.recordStore!=null)MyGame.recordStore.close();
      }
      
  }

 public static int identity(int value) {
	    return value;
	}
 

/**
 * state[1] is the slot, [2] the unit id (also the unitLevels index), and [3] the level. It saves
 * immediately, and applyState saves again afterwards.
 */
public static boolean applyUnitMove(int[] state) {
    try {
        // Each value is narrowed to byte: 200 becomes -56, and a negative slot or unit id throws
        // and returns false before anything is saved. A level of 300 is stored as 44.
        byte slot = (byte) state[1];
        byte unitId = (byte) state[2];
        byte unitLevel = (byte) state[3];

        MMain.ownedUnits[slot] = unitId;
        MMain.unitLevels[unitId] = unitLevel;
        saveGameData();

    } catch (Exception ignore) {
    	return false;
    }
    return true;
}

 /**
  * Builds "MMdd" followed by a number from 0 to 9999 taken from the clock in tenths of a second,
  * not zero-padded. Month 03, day 07 and number 42 give "030742". Two calls in the same 100 ms
  * return the same value.
  */
 public static String getUserId() {
     Date now = Calendar.getInstance().getTime();
     java.text.SimpleDateFormat dayFormat = new java.text.SimpleDateFormat("dd", Locale.getDefault());
     java.text.SimpleDateFormat monthFormat = new java.text.SimpleDateFormat("MM", Locale.getDefault());
     int rand = java.lang.Math.abs((int)(System.currentTimeMillis() / 100) % 10000);
     return new StringBuilder(monthFormat.format(now)).append(dayFormat.format(now)).append(Integer.toString(rand)).toString();
 }
 /**
  * Requires `audio`, which the first `GameView` constructor creates.
  */
 public static int getVol(){return audio.getVolume();} 
 /**
  * Needs `kingHelpTexts` from `loadResources`. It resets the help cursor and marks the help view
  * dirty. The old char array is dropped before `toCharArray` allocates the new one, and
  * `System.gc()` only requests a collection.
  */
 public static void setKingHelp(int index) {
        helpOpen = true;
        helpDirty = true;
        helpCursor = 0;
        helpIndex = index;
        helpChars = null;
        System.gc();
        helpChars = kingHelpTexts[index].toCharArray();
    }

	public void beforeFrame() {}
	/**
	 * Cancels any earlier task and Timer first, so only one tick source exists; cancelling a Timer
	 * also ends its thread. The new Timer fires immediately, then at a fixed delay of `FRAME_MS`.
	 * Because a Timer runs its tasks on one thread, ticks never overlap, and a slow tick delays
	 * the next one.
	 */
	public void startTimer(){
    
		running=true;
		stateFrames = 0 ;
		if(timerTask!=null){timerTask.cancel();timerTask=null;}
		if(timer!=null){timer.cancel();timer=null;}
		try{
	    timer = new Timer();
	    timerTask=new GameTimerTask(this);
	    timer.schedule(timerTask, 0, FRAME_MS);
		}catch(NullPointerException e){
		e.printStackTrace();
		System.out.println("timer::"+timer);
		System.out.println("myTask::"+timerTask);
		}
	}
	/**
	 * Locks input and sets `drawPending`, so the next tick waits for a fresh draw. Clearing
	 * `running` lets a tick stuck in the yield loop of `runFrame` leave it. Also stops music, so
	 * `audio` must be set.
	 */
	public void stopTimer(){
	    inputLocked=true;
	    drawPending=true;
	    running = false;
	    if(timerTask!=null){timerTask.cancel();timerTask=null;}
			  if(timer!=null){timer.cancel();timer=null;}
	    audio.stopMusic();
	}
	public static void w(){}
	
	
	public void onEnter(int marker){}
	/**
	 * Passes the stored rectangle through `invalidateRect`, which unions it with itself, sets
	 * `dirty` back to true and posts the repaint. It then resets the bounds to the empty start
	 * values. Clearing `drawDone` makes `runFrame` wait for `onDraw`.
	 */
	protected synchronized void flushDirty(View target) {
	
	        dirty = false;
	        drawDone=false;
	        invalidateRect(target, dirtyLeft, dirtyTop, (dirtyRight-dirtyLeft)+1, (dirtyBottom-dirtyTop)+1);
	        dirtyLeft = MMain.screenWidth;
	        dirtyTop = MMain.screenHeight;
	        dirtyBottom = 0;
	        dirtyRight = 0;
	    
	}
	/**
	 * Widens the stored bounds to cover the area with right/bottom inclusive: `posX` 10 with
	 * `rowWidth` 5 raises `dirtyRight` to at least 14. `postInvalidate()` takes no rectangle, so
	 * Android repaints the whole view.
	 */
	protected synchronized void invalidateRect(View target, int posX, int posY,
			  int rowWidth, int colHeight) {
	        dirtyLeft = Math.min(posX, dirtyLeft);
	        dirtyTop = Math.min(posY, dirtyTop);
	        dirtyRight = Math.max((posX + rowWidth) - 1, dirtyRight);
	        dirtyBottom = Math.max((posY + colHeight) - 1, dirtyBottom);
	        dirty = true;
	        target.postInvalidate();
	  }
	/**
	 * The area is the frame bitmap's size, placed at `posX`/`posY` shifted by the frame's own x/y.
	 */
	protected void invalidateSprite(View mTarget, int posX, int posY, SpriteFrame mSprite) {
	        invalidateRect(mTarget, posX+mSprite.x, posY+mSprite.y, mSprite.bitmap.getWidth(),
	            mSprite.bitmap.getHeight());
	  }
	protected void drawBackground(Canvas mCanvas) {}
	protected void drawOverlay(Canvas mCanvas){ }
	protected void onKeyPressed(int keyCode) {}
	protected void onKeyUpCode(int commandCode) {}
	protected void onPointer(int x)         {}
	protected void onStateChanged(int mState) {}
	public void onUpdate(){}
	
	 /**
	  * Scaling comes first, so the drawing hooks work in unscaled game coordinates. Setting
	  * `drawDone` afterwards releases the yield loop in `runFrame`.
	  */
	 @Override
	  protected void onDraw(Canvas canvas) {
		 	canvas.scale(scaleX, scaleY);
			canvas.save();
	        drawScreen(canvas);
	        drawDone=true;
	  }
	 /**
	  * Always returns true, so the view consumes every key, including ones dropped while input is
	  * locked. Queued codes are read later on the timer thread.
	  */
	 @Override
	  public boolean onKeyDown(int keyCode, KeyEvent msg) {
		 Log.i("mCanvas onKeyDown "+inputLocked, ""+keyCode);
	    if(!inputLocked){keyQueue[keyTail] = keyCode;keyTail = (keyTail+1) % keyQueue.length;} return true;
	  }
	 @Override
	  public boolean onKeyUp(int keyCode, KeyEvent msg) {
		 Log.i("mCanvas onKeyUp "+inputLocked, ""+keyCode);
	     // Stored as code + 1000 so `drainKeyQueue` can tell key-ups from key-downs.
	     if(!inputLocked){keyQueue[keyTail] = keyCode+1000;keyTail = (keyTail+1) % keyQueue.length;} return true;
	  }
	 
	
	 /**
	  * Marks the whole screen dirty, with inclusive bounds 0..`screenWidth`-1 and
	  * 0..`screenHeight`-1.
	  */
	 protected synchronized void setRepaint(View target) {
	        dirtyLeft=0;dirtyTop=0;dirtyRight=MMain.screenWidth-1;dirtyBottom=MMain.screenHeight-1;
	        dirty = true;
	        target.postInvalidate();
	 }
	 
	 /**
	  * `onStateChanged` runs while `stateId` still holds the old state, since the new one is
	  * assigned afterwards; `stateFrames` restarts at 0.
	  */
	 protected void setState(int mState) {
	        onStateChanged(mState);
	        stateFrames=0;
	        GameView.stateId = mState;
	    }
	 
/**
 * Changes only the pacing target used by `runFrame`, not the Timer period.
 */
public void setTimer(int value) {
	        frameDelay = value;
	    }
	public void onIdle()        {}

	public void onPostUpdate()  {}
	
  
    /**
     * Fills the static bitmap and text tables from app resources. It must run before
     * `layoutSprites`, `setKingHelp` or anything that reads these arrays. All 20 sprites are built
     * from the same `itemBitmaps` array.
     */
    public void loadResources() {
      tileBitmaps = MMain.loadBitmaps(ResourceTable.nNames);
      spriteBitmaps = MMain.loadBitmaps(ResourceTable.uiOpNames);
      mainBitmap = MMain.loadBitmap("md");
      globalTexts = getResources().getStringArray(R.array.strGlobal);
      infoTexts = getResources().getStringArray(R.array.strInfo);
      popupMessages = getResources().getStringArray(R.array.popup_messages);
      shotMessages = getResources().getStringArray(R.array.shot_messages);
      kingHelpTexts = getResources().getStringArray(R.array.king_help);
      gameHelpTexts = getResources().getStringArray(R.array.str_gameHelp);
      monsterHelpTexts = getResources().getStringArray(R.array.strMonHelp);
      dialogTexts1 = getResources().getStringArray(R.array.strDialog_1);
      dialogTexts2 = getResources().getStringArray(R.array.strDialog_2);
      thanksTexts = getResources().getStringArray(R.array.str_thanks);
      unitDialogTexts = getResources().getStringArray(R.array.str_unitDlg);
      unitNames = getResources().getStringArray(R.array.strUnitName);
      unitTipTexts = getResources().getStringArray(R.array.str_UnitTip);
      missionTexts = getResources().getStringArray(R.array.str_mission);
      itemHelpTexts = getResources().getStringArray(R.array.str_itemHelp);
      coinHelpTexts = getResources().getStringArray(R.array.str_coinHelp);
      bossDialogTexts = getResources().getStringArray(R.array.strBossDlg);
      bossNames = getResources().getStringArray(R.array.strBossName);
      kingItemNames = getResources().getStringArray(R.array.strKingsItem);
      dungeonItemNames = getResources().getStringArray(R.array.strDungeonItem);
      stageNames = getResources().getStringArray(R.array.strStageName);
      tipTexts = getResources().getStringArray(R.array.strTip);
      loadHelpTexts = getResources().getStringArray(R.array.strLoadHelp);
      unitStatTexts = getResources().getStringArray(R.array.strUnitStat);
      optionTexts = getResources().getStringArray(R.array.strOption);
      eventTexts = getResources().getStringArray(R.array.strEvent);
      postTexts = getResources().getStringArray(R.array.strPost);
      reviewTexts = getResources().getStringArray(R.array.strReview);
      timeUnits = getResources().getStringArray(R.array.strTimeUnit);
      menuTexts = getResources().getStringArray(R.array.str_verHelp);
      avatarNames = getResources().getStringArray(R.array.strHelp);
      sprites = new BounceSprite[20];
      Bitmap[] itemBitmaps = MMain.loadBitmaps(ResourceTable.itemNames[4]);
      for (int index = 0; index < 20; index++) {
    	  sprites[index] = new BounceSprite(itemBitmaps);
      }
      
      
    }
	
	public void runFrame() { 
		if(gameThread==null)gameThread = Thread.currentThread();
    	try{
		// Sleeps in 10 ms steps until `drawScreen` clears `drawPending`. The catch sits outside
		// the loop, so an interrupt ends the wait early.
		while(drawPending){
		Thread.sleep(10);}
		}catch(Exception e){}
		  // Input is accepted only after the wait, so no key is queued before the first completed
		  // draw.
		  inputLocked = false;
    	  beforeFrame(); 
    	  lastFrameTime = System.currentTimeMillis();
    	  drainKeyQueue();
    	  // Blocks this thread with yield until onDraw sets drawDone again, so the next update
    	  // cannot start while the previous repaint is pending, or until the timer is stopped.
    	  if(dirty){
    	    dirty = false;
    	    flushDirty(this);
    	    while(drawDone!=true && running)Thread.yield();
    	  }
    	  long mTime = System.currentTimeMillis();
    	  // Pacing is measured from `lastFrameTime`, which was taken before the draw wait. With
    	  // `lastFrameTime` 1000, `frameDelay` 20 and now 1012, it sleeps 8 ms; with now 1030 the
    	  // remainder is negative, so it only yields.
    	  long mRemain = (lastFrameTime+frameDelay)-mTime;
			try{ 
        if(mRemain>0){
            lastFrameTime = mTime+mRemain;
            Thread.sleep(mRemain);
        } else {
            lastFrameTime = mTime;
            Thread.yield();
        }
			  }catch(Exception e){System.out.println(e);}
			  // Counts this tick toward the frames spent in the current state.
			  stateFrames++;
	  }
}
