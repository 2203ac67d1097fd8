package com.melnetix.nakedking1googleF;

import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.AssetManager;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.RectF;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.View;
import android.widget.Toast;

import com.melnetix.android.googlePlay.BaseGameActivity;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.util.Locale;
import java.util.Random;

public abstract class MMain extends BaseGameActivity implements Runnable {
	
	public MMain() {
		
	}
	
	public static boolean pausedState = false;
	public static boolean wasPaused = false;
	public static final boolean debugBuild = true;

	public static byte dungeonTier;

	public static int savedGold, screenTop;

	public static int savedMaxHp, cameraY; 

	public static int totalGold;
	public static int moveSpeed = 0;

	public static int hitCount;
	
	public static String requestedName;
	
	public static int screenWidth;
	public static int screenHeight;

	static Runtime runtime = Runtime.getRuntime();
	/**
	 * Draws free/total memory of the runtime
	 */
	public static void drawMemory(Canvas canvas) {
		long freeRuntimeMemory = runtime.freeMemory();
		long totatRuntimeMemory = runtime.totalMemory();
		String mem = freeRuntimeMemory + "/" + totatRuntimeMemory;
		DrawUtils.drawTextAligned(canvas, 100,0, mem, Color.BLACK, 0);
	}

	public static int displayHeight;
	static boolean sfxOn;
	static boolean musicOff;
	static boolean unusedFlag;
	static boolean vibrateEnabled;
	static boolean soundEnabled;
	
	static boolean musicEnabled = true;
	
	public static boolean showFps = false;
	public static int frameCounter;

	static boolean pauseRequested = false;
	static int fps = 1;
	static String eventMessage = null;
	public static int tick = 0;
	public static boolean sleeping = false;
	
	public static String userName;
	public static String userId;

	public static byte phase;

	static Locale locale;

	/**
	 *  The ranking score per gold by king mode:
	 *  kingMode  per gold
	 *  0         30
	 *  1         50
	 *  2         70
	 */
	public static int goldFromScore(int in) {
		return in/((kingMode * 20) + 30);
	}
	public static int scaleValue(int value, int factor, int divisor) {
		return (value*factor)/divisor;
	}
	public static int scaleByHeight(int value) {
		return (value * screenHeight)/320;
	}

	/**
	 * Value left after taking away the span from start to end, never below 0
	 */
	public static int remaining(int value, int start, int end) {
		int rest = value - (end - start);
		return end <= 0 || rest <= 0 ? 0 : rest;
	}
	
	public static RectF tmpRect = new RectF();
	public static boolean hitTestRect(int[] rect, float x, float y) {
		if (rect != null) {
			int left = rect[0] + GameView.gridX;
			int top = rect[1]  +GameView.gridY;
			int right = rect[2] + left;
			int bottom = rect[3] + top;
			tmpRect.set(left, top, right, bottom);
			return tmpRect.contains(x,y);
		}

		return true;
	}

	/**
	 * Hit test without the grid offset
	 */
	public static boolean hitTestRectRaw(int[] rect, float x, float y) {
		int left = rect[0];
		int top = rect[1];
		int right = rect[2] + left;
		int bottom = rect[3] + top;
		tmpRect.set(left, top, right, bottom);
		return tmpRect.contains(x,y);
	}

	public static int rankingScore() {
		return totalGold * ((kingMode * 20) + 30);
	}
	
	public static int scale;
	public static int pointerCount;
	static final byte bytesPerFrame = 7;
	public static byte[] frameBytes;

	/**
	 * Copies one 7-byte record from the first (table 0) or the second table
	 */
	public static byte[] loadFrameBytes(int index, int table) {
		frameBytes = null;
		System.gc();
		frameBytes = new byte[bytesPerFrame];
		if (table == 0) {
			System.arraycopy(FrameTables.campaignStages, index * bytesPerFrame, frameBytes, 0, bytesPerFrame);
		} else {
			System.arraycopy(FrameTables.dungeonStages, index * bytesPerFrame, frameBytes, 0, bytesPerFrame);
		}
		return frameBytes;
	}

	public static void logCheck(int i) {
		System.out.println("LOG CHECK [" + i + "]");
	}
	
	public static byte[] ownedUnits = new byte[]{1,0,0,0,0,0,0,0,0};
	public static byte[] upgradeTable = new byte[]{'\u0007', '\t','\t','\u0007','\b','\u0006', '\n', '\u0004', '\u0006', '\u0004', '\f', '\u000e', '\u0010','\u0011',(byte)0xFF,(byte)0xFF,'\u000f', '\u000f','\u000e','\f','\r','\u0007',(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF, '\u0014', '\u0004',(byte)0xFF,(byte)0xFF,(byte)0xFF,(byte)0xFF};
	public static int[] offsets = new int[6];
	public static byte kingMode, stageReached, subMode;

	public static byte state;
	public static boolean loaded;
	public static byte[] stageUnlockFlags = new byte[7];
	public static byte touchX, touchY;
	public static int[] unitLevels = new int[21];
	public static int[] unitExp = new int[21];
	public static int[] sfxQueue = new int[8];
	public static byte dungeonFloor;
	public static int etcValue;
	public static boolean completed, se, premiumUnlocked;
	public static boolean networkChecked, fullWidth, eventActive, isKorean, fullVersion, leftMenuSeen, rightMenuNew;
	public static boolean secondOptionUnlocked, fourthOptionUnlocked;
	public static int viewWidth, rightLimit, eventCount, tutorialStep, unlockedStages, stageTimer;
	public static int[] rankingTeam = new int[8];

	public static void requestScene(GameView s, int value) {
		instance.queueScene(s, value);
	}
	
    public static GameView currentScene = null;

	static Context context;
	static AssetManager assets;
	public static Bitmap[] loadBitmaps(String[] file) {
		assets = context.getResources().getAssets();
		int len = file.length;
		Bitmap[] images = new Bitmap[len];
		try {
			for (int i = 0; i < len; i++) {
				images[i] = BitmapFactory.decodeStream(assets.open(file[i]+".png"));
			}
		} catch (Exception e) {
			System.out.println("loadImages(int[] file) excep 8888888888888888888888888888888888888888!!!" + e);
			images = null;
		}
		return images;
	}

	/**
	 * (Bitmap based sprite)load from index to end
	 */
	public static Bitmap[] loadBitmapsFrom(String[] file, int index) {
		assets = context.getResources().getAssets();
		int len = file.length - index;
		Bitmap[] images = new Bitmap[len];
		try {
			for (int i = 0; i < len; i++) {
				images[i] = BitmapFactory.decodeStream(assets.open(file[index + i]+".png"));
			}
		} catch (Exception e) {
			System.out.println("loadImages excep !!!");
			images = null;
		}
		return images;
	}
	
	/**
	 * load selected range
	 */
	public static Bitmap[] loadBitmapsRange(String[] file, int index, int len) {
		assets = context.getResources().getAssets();
		Bitmap[] images = new Bitmap[len];
		try {
			for (int i = 0; i < len; i++) {
				images[i] = BitmapFactory.decodeStream(assets.open(file[index + i]+".png"));
			}
		} catch (Exception e) {
			System.out.println("loadImages excep !!!");
			images = null;
		}
		return images;
	}


	/**
	 * (Bitmap based sprite)load some selected index from the map
	 */
	public static Bitmap[] loadBitmapsIndexed(String[] file, byte[] index) {
		assets = context.getResources().getAssets();
		int len = index.length;
		Bitmap[] images = new Bitmap[len];
		try {
			for (int i = 0; i < len; i++) {
				if (index[i] >= 0)
					images[i] = BitmapFactory.decodeStream(assets.open(file[index[i]]+".png"));
				else
					images[i] = null;
			}
		} catch (Exception e) {
			System.out.println("loadImages(int[] file, byte[] ar) excep !!!");
			return null;
		}
		return images;
	}
	
	/**
	 * 2 dim arrays
	 */
	public static Bitmap[] loadBitmapGrid(String[][] file, int index, int len) {
		Bitmap[] images = new Bitmap[len];
		try {
			for (int i = 0; i < len; i++) {
				images[i] = BitmapFactory.decodeStream(assets.open(file[index + i][0]+".png"));
			}
		} catch (Exception e) {
			System.out.println("loadImages2(int[][] file, byte ar[]) excep 2 !!!");
			images = null;
		}
		return images;
	}

	/**
	 * 2 dim arrays
	 */
	public static Bitmap[] loadBitmapGridIndexed(String[][] file, byte[] index) {
		int len = index.length;
		Bitmap[] images = new Bitmap[len];
		try {
			for (int i = 0; i < len; i++) {
				if (index[i] >= 0)
					images[i] = BitmapFactory.decodeStream(assets.open(file[index[i]][0]+".png"));
				else
					images[i] = null;
			}
		} catch (Exception e) {
			System.out.println("loadImages2(int[][] file, byte ar[]) excep 2 !!!");
			return null;
		}
		return images;
	}
	private static Random random;
    /**
     * creates sprites placed by the given (x, y) offset pairs
     */
    public static SpriteFrame[] createSprites(String[] file, int[] offset, byte count) {
		assets = context.getResources().getAssets();
		Bitmap[] frames = new Bitmap[count];
		SpriteFrame[] spriteFrames = new SpriteFrame[count];
		try {
			for (int i = 0; i < count; i++) {
				frames[i] = BitmapFactory.decodeStream(assets.open(file[i]+".png"));
				spriteFrames[i] = new SpriteFrame(frames[i], -offset[i<<1], -offset[(i<<1) + 1]);
			}
		} catch (Exception e) {
		    System.out.println("createSprites(MONSTER) excep !!!----> " + offset[0]);
		}
		return spriteFrames;
    }    
  
    /**
     * create from range
     */
    public static SpriteFrame[] createSpritesRange(String[] file, int[] offset, int range, int len) {
		assets = context.getResources().getAssets();
		Bitmap[] frames = new Bitmap[len];
		SpriteFrame[] spriteFrames = new SpriteFrame[len];
		try {
			for (int i = 0; i < len; i++) {
				frames[i] = BitmapFactory.decodeStream(assets.open(file[i+range]+".png"));
				spriteFrames[i] = new SpriteFrame(frames[i], -offset[i<<1], -offset[(i<<1) + 1]);
			}
		} catch (Exception e) {
		    System.out.println("createSprites(MONSTER) excep !!!----> " + offset[0]);
		}
		return spriteFrames;
    }

    public static Bitmap loadBitmap(String file) {
		assets = context.getResources().getAssets();
		Bitmap bitmap = null;
		try {
			bitmap =  BitmapFactory.decodeStream(assets.open(file+".png"));
		} catch (Exception e) {
		}
    	return bitmap;
    }

    /**
     * creates a single sprite centered on the bitmap
     */
    public static SpriteFrame[] createCenteredSprite(String file) {
		assets = context.getResources().getAssets();
		SpriteFrame[] sprites = new SpriteFrame[1];
		Bitmap bitmap = null;
		try {
			bitmap =  BitmapFactory.decodeStream(assets.open(file+".png"));
			sprites[0] = new SpriteFrame(bitmap, -bitmap.getWidth()/2, -bitmap.getHeight()/2);
		} catch (Exception e) {
			System.out.println("createSprite(int file) exception!!!");
		}
	
		return sprites;
    }

	static boolean vibrateOn = true;
	public static Vibrator vibrator;
	public static void vibrate(int milliseconds) {
		if (vibrateOn && vibrator != null) {
			vibrator.cancel();
			vibrator.vibrate(milliseconds/4);
		}
	}

    /**
     * creates a single sprite centered on the bitmap, raised by 50 pixels
     */
    public static SpriteFrame[] createSpriteOffset(String file) {
		assets = context.getResources().getAssets();
		SpriteFrame[] sprites = new SpriteFrame		[1];
		Bitmap bitmap = null;
		try {
			bitmap =  BitmapFactory.decodeStream(assets.open(file+".png"));
			sprites[0] = new SpriteFrame(bitmap, -bitmap.getWidth()/2, -bitmap.getHeight()/2 - 50);
	} catch (Exception e) {
		System.out.println("createSprite(int file) exception!!!");
	}
      return sprites;
    }

	/**
	 * Distance with the center of the screen
	 */
	public static float volumeAtX(int dis) {
		float result = 0.3f;
		if (dis < 0) {
			result = 0.3f - (((-dis)*5f)/displayHeight);
			if (result < 0.12f) result = 0.12f;
		}
		else if (dis > displayHeight) {
			result = 0.3f - (((dis*5f)-displayHeight)/displayHeight);
			if (result < 0.12f) result = 0.12f;
		}
		return result;
	}
   public abstract void onRelease();
   public abstract void initResources();
   public abstract void initLayout();
   public static int nowSeconds() {
	   return (int) (System.currentTimeMillis()/1000);
   }
   public static void clearPause() {
		pauseRequested = false;
   }
	
   public void resumeGame() {
	   
   }
   public void pauseGame() {
   }
 
	public static MyGame game;
	public void setGame(MyGame game) {
		MMain.game = game;
	}
   
	public static boolean screenOn;
	
	/**
	 * Reads a whole class-path resource into a byte array
	 */
	public static byte[] readResourceBytes(String file) {
		byte[] ar;
		byte[] bTmp = null;
		int cursor, read;
		InputStream is;
		try {
			cursor = 0;
			is = instance.getClass().getResourceAsStream(file);
			bTmp = new byte[is.available()+1];
		} catch (Exception e) {
			System.out.println(e);
			return null;
		}
		try {
			while ((read = is.read(bTmp, cursor, bTmp.length-cursor)) != -1) {
				cursor += read;
				if (cursor == bTmp.length) {
					ar = new byte[bTmp.length + 4096];
					System.arraycopy(bTmp, 0, ar, 0, cursor);
					bTmp = ar;
				}
			}
			is.close();
		} catch (Exception e) {
			System.out.println(e);
		}
		return bTmp;
	}

	/**
	 * Reads up to 500 chars of a class-path resource
	 */
	public static char[] readResourceChars(String file) {
		System.gc();
		int capacity = 500;
		char[] cbuf = new char[capacity];
		try {
			InputStream is = instance.getClass().getResourceAsStream(file);
			Reader reader = new InputStreamReader(is);
			int pos = 0;
			int ret;
			while ((ret = reader.read()) != -1) {
				cbuf[pos] = (char) ret;
				pos++;
			}
		} catch (Exception e) {
			return cbuf;
		}
		return cbuf;
	}
	
	
	/**
	 * Gives the "printlog" function on phone
	 */
	public static void printLog(String msg) {
		System.out.println(msg);
	}
	
	public static void gcHint(String hint) {
		System.gc();
	}
	
	public static int randomInt(int limit) {
		return (Math.abs(random.nextInt()) % limit);
	}
   
	public void releaseAll() {
		releaseResources(true);
	}
	@Override
   	protected void onCreate(Bundle savedInstanceState) {
   		super.onCreate(savedInstanceState);
   		
		context = this;
		instance = this;
		assets = context.getAssets();
		
		initLayout();
		System.gc();

		GameView.onStart();
	   random = new Random();
	   new Thread(this).start(); 
	   initResources();
	 }

	static MMain instance;

	public void releaseResources(boolean reset) {
		onRelease();
		random = null;
		instance = null;
		synchronized (this) { notify(); }
        GameView.game = null;
        System.gc();
    }

	private boolean waiting = true;
	GameView pendingScene; 

	private synchronized void queueScene(GameView s, int value) {
	    if (currentScene != null)
	    	currentScene.stopTimer();
		pendingScene = s;
		pendingArg = value;
	    waiting = false;
		notify();
	}
	private GameView previousScene = null;
	private int pendingArg;

	private void swapScene(GameView pendingScene, int pendingArg) {
	    if (pendingScene == null) {
	    	GameView tempScene = currentScene;
	    	currentScene = previousScene;
	    	previousScene = tempScene;
	    	pendingArg = -1;
    	} else {
		    previousScene = currentScene;
		    currentScene = pendingScene;
	    } 
	    if (previousScene != null) {

	    	    previousScene.ready = false;
	    	    previousScene.stopTimer();
	    	    previousScene.onIdle();
		    System.gc();
	    }
	    if (!currentScene.ready) {
		    currentScene.onEnter(pendingArg);
		    currentScene.ready = true;
	    }
        new Thread(new Runnable() {
            public void run() {
		            runOnUiThread(new Runnable() {
		                	public void run() {
		                    	setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_SENSOR_LANDSCAPE);
		                    	instance.setContentView(currentScene);
		                    	currentScene.setFocusableInTouchMode(true); currentScene.requestFocus();
								currentScene.setSystemUiVisibility(View.SYSTEM_UI_FLAG_LAYOUT_STABLE
										| View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
										| View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY);
		                	}
		            	});
	        }
	    }).start();
	    if (currentScene != null) currentScene.startTimer();
	}

	@Override
	public void run() {
		while (instance == this) {
		    synchronized (this) {
			try {
			    while (waiting && instance == this)
				wait();
			} catch (Exception e) {}
			if (instance != this) break;
			swapScene(pendingScene, pendingArg);
			waiting = true;
		    }
		    currentScene.runFrame();
		}
    }

	public static void processEvents(int value) {
	       
	}

	public void showToast(Context c, String message) {
		Toast toast = Toast.makeText(c, message, Toast.LENGTH_LONG);
		toast.show();
	}
	
	public boolean isNetworkAvailable() {
	    ConnectivityManager connectivityManager 
	          = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
	    NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
	    return activeNetworkInfo != null && activeNetworkInfo.isConnected();
	}
}
