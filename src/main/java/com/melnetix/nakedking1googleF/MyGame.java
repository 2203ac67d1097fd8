/*
 * An activity that sets up the game. initLayout builds a 720-high design space scaled to the
 * display. initResources creates the database helper, billing and the three scenes, then starts on
 * the splash. The lifecycle hooks pause, resume and release audio and storage. Text dialogs feed
 * onInputEntered, which sends numbered requests through sendRequest; getPostData later builds the
 * body for whatever request code sendRequest stored in GameView. Data persists in three tables
 * keyed by a byte, read newest row first and written by update-or-insert, and purchases are
 * granted and saved at once.
 */
package com.melnetix.nakedking1googleF;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.pm.PackageInfo;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.Vibrator;
import android.util.DisplayMetrics;
import android.widget.EditText;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.SkuDetails;
import com.melnetix.nakedking1googleF.ads.AdStandIn;

import java.net.URLEncoder;
import java.util.List;

/**
 * The launcher activity: screen geometry, the scenes, the record store, requests and purchases.
 */
public class MyGame extends MMain {
	static Context appContext;
	Activity activity;

	SplashScreen splash;
	MenuScreen menuScene;
	GameScene gameScene;

	BillingClient billingClient;
	BillingManager billing;
	/**
	 * The product being bought. onPurchaseConsumed reads it, and 5 means the premium unlock.
	 */
	int purchaseIndex;
	List<SkuDetails> skuDetailsList;

	/**
	 * A system property, when set, overrides the built-in server address.
	 */
	String serverUrl = System.getProperty("game.serverUrl", GameConstants.serverUrl);

	// the record store: record 0 game data, 1 settings, 2 etc
	static String[] dataColumns = { "id", "data" };
	static String[] optColumns = { "id", "data" };
	static String[] etcColumns = { "id", "data" };
	/**
	 * Indexed by record number 0-2, in step with the column arrays that columns() selects.
	 */
	static final String[] recordTables = { "datatable", "opttable", "etctable" };
	static PurchaseDbHelper dbHelper;
	static SQLiteDatabase recordStore;

	@Override
	public void initLayout() {
		// Design height 720; the design width follows the display's aspect (1280 at 16:9).
		DisplayMetrics dm = getResources().getDisplayMetrics();
		displayHeight = dm.heightPixels;
		screenHeight = 720;
		// Integer maths: a 2400x1080 display gives 2400*720/1080 = 1600.
		screenWidth = dm.widthPixels * screenHeight / dm.heightPixels;
		GameView.gridX = screenWidth / 2;
		GameView.gridY = screenHeight / 2;
		// One factor for both axes, taken from height, so 1080 pixels over 720 gives 1.5 and
		// design pixels stay square.
		GameView.scaleX = GameView.scaleY = (float) dm.heightPixels / screenHeight;
		GameView.areaLeft = 0;
		GameView.areaTop = 0;
		GameView.areaWidth = screenWidth;
		GameView.areaHeight = screenHeight;
		viewWidth = GameView.gridX;
		rightLimit = screenWidth - 80;
	}

	@Override
	public void initResources() {
		appContext = getApplicationContext();
		activity = this;
		setGame(this);
		GameView.game = this;
		vibrator = (Vibrator) getSystemService(Context.VIBRATOR_SERVICE);
		// Created before the scenes and loadSettings, so the record store exists before any of
		// them runs.
		dbHelper = new PurchaseDbHelper(this, this, "gamedata.db", 1);
		billing = new BillingManager(this);
		billing.queryProducts();
		splash = new SplashScreen(this);
		menuScene = new MenuScreen(this);
		gameScene = new GameScene(this);
		gameScene.setMain(this);
		GameView.loadSettings();
		requestScene(splash, -1);
	}

	@Override
	public void onRelease() {
		// The timer is stopped before the scene reference is dropped.
		if (currentScene != null) currentScene.stopTimer();
		currentScene = null;
		if (GameView.audio != null) GameView.audio.soundPoolWrapper.releasePool();
		GameView.audio = null;
		dbHelper.close();
	}

	@Override
	protected void onStop() {
		super.onStop();
		GameView.pauseSound();
	}

	@Override
	protected void onRestart() {
		super.onRestart();
		GameView.resumeSound();
	}

	@Override
	protected void onDestroy() {
		releaseResources(true);
		super.onDestroy();
	}

	/** The version name (shown as "ver." on the splash). */
	public static String getVersionName(Context context) {
		try {
			return packageInfo(context).versionName;
		} catch (Exception e) {
			// Any failure yields null, so callers must handle a missing name.
			return null;
		}
	}

	/** The version code, or -1 when unknown. */
	public static int getVersionCode(Context context) {
		try {
			return packageInfo(context).versionCode;
		} catch (Exception e) {
			return -1;
		}
	}

	static PackageInfo packageInfo(Context context) throws Exception {
		return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
	}

	public String loadPref(String key) {
		// Returns null for a key that was never saved.
		return getSharedPreferences("pref", MODE_PRIVATE).getString(key, null);
	}

	public void savePref(String key, String value) {
		getSharedPreferences("pref", MODE_PRIVATE).edit().putString(key, value).apply();
	}

	/** Starts the game scene in the given mode (the data page's two top buttons). */
	public void changeScene(byte mode, boolean start) {
		gameScene.setGameMode(mode);
		if (start) requestScene(gameScene, -1);
	}

	/** Popup 11 (not enough gold) confirm: the game scene in the given mode (1: lobby and shop). */
	public void startScreen(int mode) {
		changeScene((byte) mode, true);
	}

	public void afterExitDialog() {
		showAd(1);
	}

	public void showAd(int kind) {
		AdStandIn.show(kind);
	}

	/**
	 * One text-entry dialog. Type 0: ranking name into MMain.requestedName, request 6; type 1: transfer
	 * code, request 8; type 2: coupon, request 15. Cancel clears what it set; an empty entry sends
	 * nothing.
	 */
	public void showInputDialog(final String prompt, final byte type) {
		// Android dialogs must be built on the UI thread, hence runOnUiThread.
		runOnUiThread(new Runnable() {
			public void run() {
				final EditText input = new EditText(MyGame.this);
				new AlertDialog.Builder(MyGame.this).setMessage(prompt).setView(input)
						.setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int w) {
								onInputEntered(input.getText().toString(), type);
							}
						}).setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface d, int w) {
								if (type == 0) requestedName = null;
							}
						}).show();
			}
		});
	}

	void onInputEntered(String text, byte type) {
		if (text.length() == 0) return;
		// Encoded once here; the raw text is kept as requestedName.
		String code = encode(text);
		if (type == 0) {
			requestedName = text;
			sendRequest((byte) 6, "name=" + code, null, null);
		} else {
			// Every type other than 0 and 1 maps to request 15.
			sendRequest(type == 1 ? (byte) 8 : (byte) 15, "id=" + userId, "code=" + code, null);
		}
	}

	static String encode(String s) {
		try {
			return URLEncoder.encode(s, "UTF-8");
		} catch (Exception e) {
			// If encoding throws, the raw text is sent unencoded.
			return s;
		}
	}

	/**
	 * Only the first three parameters are kept and missing ones stay null, so request 6 sends
	 * "name=..." with two nulls. requestCode is set before the task starts so that getPostData
	 * sees this request.
	 */
	public void sendRequest(byte code, String... params) {
		GameView.requestCode = code;
		GameView.replyText = null;
		GameView.awaitingReply = true;
		String[] p = new String[3];
		System.arraycopy(params, 0, p, 0, Math.min(params.length, 3));
		new HttpTask(this).execute((Object[]) p);
	}

	/** POST bodies: 7 the ranking entry, 12 the backup (the 22-int layout applyLegacyState reads). */
	public byte[] getPostData() {
		// Any request code other than 7 and 12 posts only the id.
		StringBuilder sb = new StringBuilder("id=" + userId);
		if (GameView.requestCode == 7) {
			// userName is used when set, and otherwise the name just entered in the dialog.
			sb.append("&name=").append(encode(userName != null ? userName : requestedName)).append("&team=");
			for (int i = 0; i < rankingTeam.length; i++) sb.append(i > 0 ? "," : "").append(rankingTeam[i]);
			sb.append("&score=").append(rankingScore());
		} else if (GameView.requestCode == 12) {
			// 0 stage, 1 touchX, 2-10 the nine unit slots, 11-19 their levels (0 for an empty
			// slot), 21 the score. 20 packs dungeon tier and floor, so tier 2, floor 5 becomes 45.
			int[] d = new int[22];
			d[0] = stageReached;
			d[1] = touchX;
			for (int i = 0; i < 9; i++) {
				d[i + 2] = ownedUnits[i];
				d[i + 11] = ownedUnits[i] > 0 ? unitLevels[ownedUnits[i]] : 0;
			}
			d[20] = dungeonTier * 20 + dungeonFloor;
			d[21] = rankingScore();
			sb.append("&data=");
			for (int i = 0; i < d.length; i++) sb.append(i > 0 ? "," : "").append(d[i]);
		}
		try {
			return sb.toString().getBytes("UTF-8");
		} catch (Exception e) {
			return new byte[0];
		}
	}

	/** Grants product purchaseIndex: 0-4 coins as the shop shows them, 5 the premium unlock. */
	public void onPurchaseConsumed() {
		if (purchaseIndex == 5) {
			premiumUnlocked = true;
			GameView.writeEtcData(true);
		} else {
			int amount = GameData.productPrices[purchaseIndex];
			// The price is multiplied by fps when fps is above 1, otherwise doubled when
			// pauseRequested is set; a price of 100 with fps 3 grants 300.
			if (fps > 1) amount *= fps;
			else if (pauseRequested) amount *= 2;
			offsets[4] += amount;
			GameView.writeGameData(true);
		}
	}

	static String[] columns(int record) {
		return record == 0 ? dataColumns : record == 1 ? optColumns : etcColumns;
	}

	/** The newest row of the record, or null when there is none. */
	public static synchronized byte[] readRecord(int record, byte key) {
		// Synchronized and reopened on every call. Ordering by rowid DESC with limit 1 picks the
		// newest row if a key has duplicates.
		recordStore = dbHelper.getWritableDatabase();
		String[] c = columns(record);
		Cursor cursor = recordStore.query(recordTables[record], new String[] { c[1] }, c[0] + "=?",
				new String[] { String.valueOf(key) }, null, null, "rowid DESC", "1");
		try {
			return cursor.moveToFirst() ? cursor.getBlob(0) : null;
		} finally {
			cursor.close();
		}
	}

	/** Updates the record's rows, and inserts one if there was none. */
	public static synchronized void setRecord(int record, byte[] data, byte key) {
		recordStore = dbHelper.getWritableDatabase();
		String[] c = columns(record);
		ContentValues values = new ContentValues();
		values.put(c[0], key);
		values.put(c[1], data);
		// update returns how many rows matched. Every row with this key gets the data, and only
		// when none matched is one inserted.
		if (recordStore.update(recordTables[record], values, c[0] + "=?", new String[] { String.valueOf(key) }) == 0)
			recordStore.insert(recordTables[record], null, values);
	}

	public static void addRecord(int record, byte[] data, byte key) {
		// Behaves exactly like setRecord, so repeated adds never create duplicate keys.
		setRecord(record, data, key);
	}
}
