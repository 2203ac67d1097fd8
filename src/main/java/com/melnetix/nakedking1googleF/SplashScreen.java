/*
 * Runs the startup screen as a tick-driven state machine. onEnter() loads the bitmaps and starts
 * the logo phase. onUpdate() counts ticks, switches to loading after the logo, and fires timed
 * loading steps that load resources, read preferences and send server requests, before asking for
 * the menu scene. Replies arrive through the inherited awaitingReply, replyText and requestCode
 * fields. onUpdate() turns a reply into one of three overlays, drawBackground() paints it, and
 * onTouchEvent() closes it and releases the wait. onIdle() frees the bitmaps that onEnter()
 * loaded.
 */
package com.melnetix.nakedking1googleF;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.media.AudioManager;
import android.net.Uri;
import android.view.MotionEvent;

/**
 * Logo phase for 50 ticks, then a loading phase that runs one step per scheduled tick. While
 * awaitingReply is set, ticks stop and a reply overlay may be shown.
 */
public class SplashScreen extends GameView
{
    static final byte MODE_LOGO = 1;
    static final byte MODE_LOADING = 2;
    Hero assets;
    SpriteFrame[] buttons = null;
    Bitmap logoBitmap;
    Bitmap uiBitmap;
    /**
     * Incremented once per unblocked update and reset to 0 when each phase starts.
     */
    int ticks;
    byte phase;
    /**
     * Recomputed from ticks on every draw, ranging from 0 to 100.
     */
    int loadProgress;
    Paint fillPaint = new Paint();
    /**
     * Index into loadHelpTexts for the caption under the progress bar.
     */
    int loadStep;
    boolean showingEvent;
    boolean showingNotice;
    String spareText;
    String updateText;
    Paint textPaint = new Paint();
    boolean showingUpdate;
    String newVersionText;

    public SplashScreen(final Context context) {
        super(context);
    }

    public void showLogo() {
        this.phase = MODE_LOGO;
        this.logoBitmap = MMain.loadBitmap("logo");
    }

    @Override
    public void onEnter(final int n) {
        this.drainKeyQueue();
        this.ticks = 0;
        this.showingUpdate = false;
        this.showingNotice = false;
        this.showingEvent = false;
        this.uiBitmap = MMain.loadBitmap("ui_su0");
        this.showLogo();
    }

    public void startLoading() {
        this.phase = MODE_LOADING;
        ticks = 0;
    }

    @Override
    public void onKeyPressed(final int keyCode) {
        if (keyCode == KeyCodes.KEY_VOLUME_UP) {
            // The system volume UI shows the change. The level is clamped to 0..max.
            int volume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume < SoundManager.getAudioManager().getStreamMaxVolume(AudioManager.STREAM_MUSIC)) {
                ++volume;
            }
            SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
        else if (keyCode == KeyCodes.KEY_VOLUME_DOWN) {
            int volume = SoundManager.getAudioManager().getStreamVolume(AudioManager.STREAM_MUSIC);
            if (volume > 0) {
                --volume;
            }
            SoundManager.getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, volume, AudioManager.FLAG_SHOW_UI);
        }
    }

    @Override
    public void drawBackground(final Canvas canvas) {
        DrawUtils.setScaledTextSize(28);
        if (this.phase == MODE_LOGO) {
            DrawUtils.fillRectOpaque(canvas, 0, 0, MMain.screenWidth, MMain.screenHeight, -16777216);
            // logo fades in over the first ticks
            final int alpha = this.ticks * 10 > 255 ? 255 : this.ticks * 10;
            // Alpha climbs 10 per tick: 100 at tick 10, 250 at tick 25, then it is capped at 255
            // from tick 26.
            DrawUtils.drawBitmapAlignedAlpha(canvas, GameView.gridX, GameView.gridY - 50, this.logoBitmap, 0, 0, alpha);
        }
        else if (this.phase == MODE_LOADING) {
            // Two percent per tick, so the bar is full at tick 50. At tick 20 the progress is 40
            // and the fill is 200 px wide.
            this.loadProgress = this.ticks * 2;
            if (this.loadProgress > 100) {
                this.loadProgress = 100;
            }
            DrawUtils.fillRectWithAlpha(canvas, GameView.gridX - 252, GameView.gridY + 320, 504, 16, -16708323, 250);
            // The fill sits 2 px inside the 504 by 16 frame, so at 100 percent its 500 px width
            // exactly fills the interior.
            DrawUtils.fillRectWithAlpha(canvas, GameView.gridX - 250, GameView.gridY + 322, this.loadProgress * 5, 12, -96000, 255);
            if (loadHelpTexts != null) {
                // loadStep steps from 0 to 4 as loading stages finish. Entry 5 is the dialog
                // heading.
                DrawUtils.drawTextAligned(canvas, GameView.gridX, GameView.gridY + 310, loadHelpTexts[this.loadStep], -1, 2);
            }
            // At most one overlay is drawn, with priority update, then notice, then event,
            // matching the order that touches are tested.
            if (this.showingUpdate) {
                DrawUtils.drawScaledBitmapAligned(canvas, GameView.gridX, GameView.gridY, this.uiBitmap, 1.7f, 0, 0);
                DrawUtils.drawTextAligned(canvas, GameView.gridX, GameView.gridY - 250 + 40, loadHelpTexts[5] + this.newVersionText, -11331324, 2);
                if (this.updateText != null) {
                    DrawUtils.drawWrappedChars(canvas, this.updateText.toCharArray(), this.updateText.length(), GameView.gridX - 300, GameView.gridY - 250 + 100, 600, 32, -11331324);
                }
                if (tileBitmaps != null) {
                    DrawUtils.drawBitmapAligned(canvas, GameView.gridX - 150, GameView.gridY + 250 - 50, tileBitmaps[49], 0, 2);
                    DrawUtils.drawBitmapAligned(canvas, GameView.gridX + 150, GameView.gridY + 250 - 50, tileBitmaps[50], 0, 2);
                }
            }
            else if (this.showingNotice) {
                DrawUtils.drawScaledBitmapAligned(canvas, GameView.gridX, GameView.gridY, this.uiBitmap, 1.7f, 0, 0);
                if (replyText != null) {
                    DrawUtils.drawWrappedChars(canvas, replyText.toCharArray(), replyText.length(), GameView.gridX - 300, GameView.gridY - 250 + 50, 600, 30, -11331324);
                }
                if (tileBitmaps != null) {
                    DrawUtils.drawBitmapAligned(canvas, GameView.gridX, GameView.gridY + 250 - 50, tileBitmaps[49], 0, 2);
                }
            }
            else if (this.showingEvent) {
                DrawUtils.drawScaledBitmapAligned(canvas, GameView.gridX, GameView.gridY, tileBitmaps[43], 1.5f, 0, 0);
                if (MMain.eventMessage != null) {
                    DrawUtils.drawColoredChars(canvas, MMain.eventMessage.toCharArray(), GameView.gridX - 260, GameView.gridY - 180, 23, -11331324, -4914491, -65536);
                }
                // The event's close button uses bitmap 47 until MMain.loaded is true, then bitmap
                // 49.
                DrawUtils.drawBitmapAligned(canvas, GameView.gridX, GameView.gridY + 220, tileBitmaps[!MMain.loaded ? 47 : 49], 0, 2);
            }
        }
        // userId is set at loading tick 13, so the number appears only from then on.
        if (MMain.userId != null) {
            DrawUtils.drawTextAligned(canvas, GameView.gridX - 600, 30, "No. " + MMain.userId, -4144960, 0);
        }
        DrawUtils.drawTextAligned(canvas, GameView.gridX + 600, 30, "ver." + appVersionName, -4144960, 1);
        // The popup is drawn last so that it covers everything else.
        if (popupOpen) {
            DrawUtils.drawPopup(canvas);
        }
    }

    @Override
    public void onUpdate() {
        // ticks do not advance while awaitingReply is set, so loading waits until the reply is handled
        // or dismissed.
        if (awaitingReply) {
            if (replyText == null) {
                // give up waiting after a few ticks without a reply
                ++replyWaitTicks;
                // replyWaitTicks reaches 11 on the eleventh tick without a reply, which releases
                // the wait.
                if (replyWaitTicks > 10) {
                    awaitingReply = false;
                    replyWaitTicks = 0;
                }
            }
            else if (requestCode == 3) {
                if (!this.showingUpdate) {
                    // Expects characters 1 to 5 to hold the version text, 7 to 8 a two-digit
                    // revision and the rest the update notes. A reply shorter than 9 characters
                    // makes substring throw, and non-digits at 7 to 8 make parseInt throw.
                    this.newVersionText = replyText.substring(1, 6);
                    final int latestRevision = Integer.parseInt(replyText.substring(7, 9));
                    // a newer revision than the installed one opens the update dialog
                    if (appVersionCode != -1 && latestRevision > appVersionCode) {
                        this.showingUpdate = true;
                        this.updateText = replyText.substring(9);
                    }
                    else {
                        awaitingReply = false;
                        replyWaitTicks = 0;
                    }
                }
            }
            else if (requestCode == 4) {
                if (!this.showingNotice) {
                    // awaitingReply stays set until the notice is closed by touch.
                    this.showingNotice = true;
                }
            }
            else if (requestCode == 9) {
                // A reply under 5 characters counts as no event and releases the wait. A longer
                // one stays blocked until the event overlay is touched closed.
                if (replyText.length() < 5) {
                    awaitingReply = false;
                    replyWaitTicks = 0;
                }
                else {
                    MMain.eventMessage = replyText;
                    if (!this.showingEvent) {
                        this.showingEvent = true;
                    }
                }
            }
            else {
                // Replies to any other requestCode release the wait at once.
                awaitingReply = false;
                replyWaitTicks = 0;
            }
        }
        else {
            ++this.ticks;
            if (this.phase == MODE_LOGO) {
                // The logo lasts until tick 51, and startLoading() then resets ticks so that the
                // next update is loading tick 1.
                if (this.ticks > 50) {
                    this.startLoading();
                }
            }
            else if (this.phase == MODE_LOADING) {
                // Each step matches one exact tick, so it runs once. Ticks 41 to 50 only fill the
                // progress bar. The request codes 3, 4 and 9 are the requestCode values handled
                // above.
                if (this.ticks == 1) {
                    this.loadResources();
                }
                else if (this.ticks == 10) {
                    audio.loadAll();
                    this.loadStep = 1;
                }
                else if (this.ticks == 13) {
                    MMain.userId = game.loadPref("userid");
                    // The id is generated only on first launch and saved, so later launches reuse
                    // the stored value.
                    if (MMain.userId == null) {
                        MMain.userId = this.getUserId();
                        game.savePref("userid", MMain.userId);
                    }
                }
                else if (this.ticks == 16) {
                    MMain.userName = game.loadPref("username");
                }
                else if (this.ticks == 20) {
                    game.sendRequest((byte)3, new String[] { null, null, null });
                    this.loadStep = 2;
                }
                else if (this.ticks == 30) {
                    game.sendRequest((byte)4, new String[] { null, null, null });
                    this.loadStep = 3;
                }
                else if (this.ticks == 35) {
                    game.sendRequest((byte)14, new String[] { null, null, null });
                }
                else if (this.ticks == 40) {
                    game.sendRequest((byte)9, new String[] { null, null, null });
                    this.loadStep = 4;
                }
                else if (this.ticks > 50) {
                    MMain.requestScene(game.menuScene, -1);
                }
            }
        }
        // A repaint is requested even while waiting, so the overlays keep being drawn.
        this.setRepaint(this);
    }

    @Override
    public void onIdle() {
        // Frees the bitmaps loaded in onEnter(). onEnter() must run again before this screen is drawn.
        this.logoBitmap.recycle();
        this.logoBitmap = null;
        this.uiBitmap.recycle();
        this.uiBitmap = null;
        System.gc();
    }

    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        // Touches are consumed without action while a draw is pending, and the base handler is
        // skipped.
        if (drawPending) {
            return true;
        }
        final float x = motionEvent.getX();
        final float y = motionEvent.getY();
        // Both axes use the same factor. With screenHeight 720 and displayHeight 1440, a touch at
        // (200, 100) maps to (100, 50).
        final float tx = x * MMain.screenHeight / MMain.displayHeight;
        final float ty = y * MMain.screenHeight / MMain.displayHeight;
        if (this.phase == MODE_LOADING) {
            // Only the first open overlay, in the order update, notice, event, reacts to a touch.
            if (this.showingUpdate) {
                // Accepting clears the wait, opens the store page through a VIEW intent and then
                // recreates the game. Declining through rect 53 only closes the dialog, so loading
                // resumes.
                if (MMain.hitTestRect(ResourceTable.rectTable[52], tx, ty)) {
                    this.showingUpdate = false;
                    awaitingReply = false;
                    replyWaitTicks = 0;
                    final Intent intent = new Intent("android.intent.action.VIEW");
                    intent.setData(Uri.parse("https://play.google.com/store/apps/details?id=com.melnetix.nakedking1googleF"));
                    ((Activity)MMain.context).startActivity(intent);
                    game.recreate();
                }
                else if (MMain.hitTestRect(ResourceTable.rectTable[53], tx, ty)) {
                    this.showingUpdate = false;
                    awaitingReply = false;
                    replyWaitTicks = 0;
                }
            }
            else if (this.showingNotice) {
                if (MMain.hitTestRect(ResourceTable.rectTable[54], tx, ty)) {
                    this.showingNotice = false;
                    awaitingReply = false;
                    replyWaitTicks = 0;
                }
            }
            else if (this.showingEvent && MMain.hitTestRect(ResourceTable.rectTable[54], tx, ty)) {
                this.showingEvent = false;
                awaitingReply = false;
                replyWaitTicks = 0;
            }
        }
        // Every touch that is not consumed above also reaches the base handler, including in the
        // logo phase.
        return super.onTouchEvent(motionEvent);
    }
}
