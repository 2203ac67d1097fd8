package com.melnetix.nakedking1googleF;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.view.MotionEvent;

/**
 * The game scene holds menu, map, shop and battle state. All touch input is routed by screenMode,
 * inDialog and popupType.
 */
public class GameScene extends GameView
{
    /**
     * Two text fragments that the shop places before and after the second price value of a
     * product.
     */
    static final String[] priceTexts;
    static final int[][] slotCoords;
    Bitmap[] bitmaps;
    int activeSpriteCount;
    int slotCount;
    MMain main;
    boolean backPressed;
    byte menuState;
    byte difficulty;
    byte keys;
    int gameOffset;
    byte bgIndex;
    int bgFrame;
    byte screenMode;
    int fadeTimer;
    int dialogTimer;
    int idleStart;
    boolean idleStarted;
    boolean canSkip;
    boolean autoPlay;
    boolean finishedMove;
    byte[] bossData;
    byte itemCode;
    byte stepCount;
    int enemyCount;
    int deadCount;
    int startTime;
    int pauseTime;
    int totalPause;
    int alertScore;
    int bossOffset;
    boolean bonusActive;
    int bannerTimer;
    int activeIndex;
    int bonusCount2;
    int bonusFlashing;
    int cursorCol;
    int cursorRow;
    int focusedIndex;
    int cooldown;
    int baseX;
    int baseY;
    int animStep2;
    int cooldownLimit;
    int effectCount;
    byte cityType;
    int currentSkill;
    int cursorIndex;
    int cardIndex;
    byte menuPage;
    int cardCount;
    boolean buyPending;
    int bonusFrame;
    int baseY2;
    int bonusBaseX;
    byte kingMode;
    int slotCountLimit;
    int activeSlot;
    boolean dragging;
    boolean showCredits;
    Animation[] sprites2;
    byte popupType;
    byte pageDir;
    int menuIndex2;
    byte bonusMode;
    int bonusTick;
    int coins;
    int rankPage;
    int rankTimeout;
    int maxStage;
    int slotCount3;
    Bitmap background;
    byte cardPage;
    int selectedItem;
    int introTimer;
    byte pendingType;
    boolean autoMode;
    boolean inDialog;
    int lastCard;
    int queueSize;
    int queueDone;
    int queueIndex;
    public byte netData;
    int swipeCount;
    byte introState;
    Bitmap[] altImagesA;
    int scrollOffset;
    int headCount;
    int enemyCount2;
    BattleUnit[] enemies;
    Fighter[] units;
    Fighter activeUnit;
    FloatingSprite[] bigSprites;
    FloatingSprite[] altCards;
    BurstSprite[] hitList;
    ScorePopup[] bulletPool;
    Button[] bullets;
    Building[] dataSlots;
    InfoCard[] cardList;
    Bitmap[] framesV;
    Bitmap[] flagBitmaps;
    Paint paint2 = new Paint();
    Matrix matrix = new Matrix();
    Bitmap[] dialogBitmaps2 = null;
    char[] charBuffer = null;
    /**
     * Per-item counts. Index 4 also serves as a threshold value in the key and shop checks.
     */
    int[] bagCounts = new int[6];
    char[] creditChars = null;
    int animX = 0;
    int animY = 0;
    final byte[] slotTypes = new byte[5];
    /**
     * Unit counts per slot start at -1 and are decremented as partners die.
     */
    final byte[] slotCounts = new byte[] { -1, -1, -1, -1, -1 };
    int[] queue = null;
    /**
     * One flag per cell of the 3x3 grid; at most one is set at a time.
     */
    boolean[] cellMarked = new boolean[9];
    boolean[] checked;
    boolean touching;
    float downX;
    float downY;
    float upX;
    
    static {
        priceTexts = new String[] { "\ucf54\uc778\uc744 \ucda9\uc804\ud558\uc2dc\uaca0\uc2b5\ub2c8\uae4c?\n\ud604\uae08", "\uc6d0\uc774 \uacb0\uc81c\ub429\ub2c8\ub2e4." };
    }
    
    public void slide() {
        final int n = 0;
        int n2;
        if (this.screenMode == 2) {
            // Each call moves 1/20 of the screen width, e.g. 40 px at width 800. Screen modes
            // other than 2 and 0 get a step of 0.
            n2 = MMain.screenWidth / 20;
            ++this.swipeCount;
        }
        else {
            n2 = n;
            if (this.screenMode == 0) {
                n2 = this.offsetX / 20;
            }
        }
        if (this.introState == 1) {
            // A negative step cancels the slide. The arrays below must hold at least 10 non-null
            // entries, and dataSlots must be non-null up to effectCount.
            if (n2 < 0) {
                this.introState = -1;
                return;
            }
            // State 1 shifts everything left until cooldown passes cooldownLimit. State 0 shifts
            // it back while cooldown is at least the screen width.
            if (this.cooldown <= this.cooldownLimit) {
                this.cooldown += n2;
                this.baseX -= n2;
                this.baseY -= n2;
                this.scrollOffset += n2;
                for (int i = 0; i < this.effectCount; ++i) {
                    if (this.dataSlots[i].alive) {
                        this.dataSlots[i].moveBy(-n2);
                    }
                }
                for (int j = 0; j < this.activeSpriteCount; ++j) {
                    if (this.sprites2[j] != null && this.sprites2[j].active) {
                        this.sprites2[j].shiftX(-n2);
                    }
                }
                for (int k = 0; k < 10; ++k) {
                    if (this.hitList[k].alive) {
                        this.hitList[k].move(-n2, 0);
                    }
                    if (this.bigSprites[k].active) {
                        this.bigSprites[k].translate(-n2, 0);
                    }
                    if (this.altCards[k].active) {
                        this.altCards[k].translate(-n2, 0);
                    }
                }
                return;
            }
            if (this.screenMode == 0 && this.finishedMove) {
                this.introState = 0;
            }
        }
        else if (this.introState == 0) {
            if (n2 < 0) {
                this.introState = -1;
                return;
            }
            if (MMain.screenWidth <= this.cooldown) {
                this.cooldown -= n2;
                this.baseX += n2;
                this.baseY += n2;
                this.scrollOffset -= n2;
                for (int l = 0; l < this.effectCount; ++l) {
                    if (this.dataSlots[l].alive) {
                        this.dataSlots[l].moveBy(n2);
                    }
                }
                for (int n3 = 0; n3 < this.activeSpriteCount; ++n3) {
                    if (this.sprites2[n3] != null && this.sprites2[n3].active) {
                        this.sprites2[n3].shiftX(n2);
                    }
                }
                for (int n4 = 0; n4 < 10; ++n4) {
                    if (this.hitList[n4].alive) {
                        this.hitList[n4].move(n2, 0);
                    }
                    if (this.bigSprites[n4].active) {
                        this.bigSprites[n4].translate(n2, 0);
                    }
                    if (this.altCards[n4].active) {
                        this.altCards[n4].translate(n2, 0);
                    }
                }
                return;
            }
            if (this.screenMode == 0) {
                this.resetState();
            }
        }
    }
    
    @Override
    public boolean onTouchEvent(final MotionEvent motionEvent) {
        if (this.drawPending) {
            return true;
        }
        this.touching = true;
        // scale the touch position to the game's virtual screen
        final float n = motionEvent.getX() * MMain.screenHeight / MMain.frameSkip;
        final float n2 = motionEvent.getY() * MMain.screenHeight / MMain.frameSkip;
        if (motionEvent.getAction() == 0) {
            this.downX = motionEvent.getX();
            this.downY = motionEvent.getY();
            if (this.inDialog) {
                if (MMain.hitTestRect(ResourceTable.rectTable[3], n, n2)) {
                    if (MMain.paused) {
                        MMain.paused = false;
                    }
                    else {
                        MMain.paused = true;
                        this.audio.playSound(13, false);
                    }
                    this.saveSettings();
                    return true;
                }
                if (MMain.hitTestRect(ResourceTable.rectTable[4], n, n2)) {
                    if (MMain.debugMode) {
                        MMain.debugMode = false;
                        if (this.autoMode) {
                            this.playMusic(1);
                        }
                        else {
                            this.playMusic(0);
                        }
                    }
                    else {
                        MMain.debugMode = true;
                        this.audio.stopAll();
                    }
                    this.saveSettings();
                    return true;
                }
                // No return follows this block, so a tap that closes the dialog here is still
                // tested by the checks below.
                if (this.popupType == 0) {
                    if (MMain.hitTestRect(ResourceTable.rectTable[43], n, n2)) {
                        this.fadeTimer = 1;
                        this.inDialog = false;
                    }
                    else if (MMain.hitTestRect(ResourceTable.rectTable[44], n, n2)) {
                        this.inDialog = false;
                        if (this.autoPlay && this.autoMode) {
                            this.playMusic(1);
                        }
                        else {
                            this.playMusic(0);
                        }
                    }
                }
                // While a confirmation is pending, every path returns true, so the popup takes all
                // taps. 52 is the confirm button and 53 the cancel button; other event types only
                // have the single button 54.
                if (this.inputPending) {
                    if (this.eventType == 2) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[52], n, n2)) {
                            this.audio.stopAll();
                            this.inDialog = false;
                            this.inputPending = false;
                            MMain.requestScene(game.host, -1);
                            // The extra exit call runs only when vibrateEnabled is off and mode is
                            // above 36.
                            if (!MMain.vibrateEnabled && MMain.mode > 36) {
                                game.afterExitDialog();
                            }
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[53], n, n2)) {
                            this.inputPending = false;
                            return true;
                        }
                        return true;
                    }
                    else if (this.eventType == 25) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[52], n, n2)) {
                            this.inputPending = false;
                            game.showPopup(popupMessages[25], (byte)0);
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[53], n, n2)) {
                            this.inputPending = false;
                            return true;
                        }
                        return true;
                    }
                    else if (this.eventType == 28) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[52], n, n2)) {
                            this.inputPending = false;
                            // slotTypes[1..4] go to sampleBuffer[0..3] and their speeds to [4..7].
                            // Slots with a type of 0 or less leave the previous buffer bytes
                            // untouched; slotTypes[0] is never copied.
                            for (int i = 0; i < 4; ++i) {
                                final int n5 = this.slotTypes[i + 1];
                                if (n5 > 0) {
                                    MMain.sampleBuffer[i] = (byte)n5;
                                    MMain.sampleBuffer[i + 4] = MMain.speeds[n5];
                                }
                            }
                            game.runTask((byte)7, new String[] { null, null, null });
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[53], n, n2)) {
                            this.inputPending = false;
                            MMain.packageTag = null;
                            game.showPopup(popupMessages[25], (byte)0);
                            return true;
                        }
                        return true;
                    }
                    else if (this.eventType == 36) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[52], n, n2)) {
                            this.inputPending = false;
                            game.billing.purchase(5);
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[53], n, n2)) {
                            this.inputPending = false;
                            return true;
                        }
                        return true;
                    }
                    else {
                        if (MMain.hitTestRect(ResourceTable.rectTable[54], n, n2)) {
                            this.inputPending = false;
                            return true;
                        }
                        return true;
                    }
                }
                else {
                    if (this.popupType == 0) {
                        for (int j = 0; j < 4; ++j) {
                            // Rows are 115 px apart, so the touch is shifted up instead of the
                            // rectangle down. The first tap on a row only selects it; a second tap
                            // on the selected row runs its action.
                            if (MMain.hitTestRect(ResourceTable.rectTable[41], n, n2 - j * 115)) {
                                if (this.menuIndex2 == j) {
                                    if (this.menuIndex2 == 3) {
                                        this.queueEvent(2, (byte)1);
                                    }
                                    else if (this.menuIndex2 == 2) {
                                        if (MMain.languageCode != null) {
                                            for (int k = 0; k < 4; ++k) {
                                                final int n6 = this.slotTypes[k + 1];
                                                if (n6 > 0) {
                                                    MMain.sampleBuffer[k] = (byte)n6;
                                                    MMain.sampleBuffer[k + 4] = MMain.speeds[n6];
                                                }
                                            }
                                            game.runTask((byte)7, new String[] { null, null, null });
                                        }
                                        else if (MMain.mode < 37) {
                                            this.queueEvent(30, (byte)0);
                                        }
                                        else {
                                            this.queueEvent(25, (byte)1);
                                        }
                                    }
                                    else {
                                        this.pageDir = 1;
                                    }
                                }
                                this.menuIndex2 = j;
                            }
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[33], n, n2)) {
                            this.saveSettings();
                            this.onKeyPressed(9);
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[34], n, n2)) {
                            this.saveSettings();
                            this.onKeyPressed(8);
                        }
                        return true;
                    }
                    // This does not return, so the popup-specific handling below still sees the
                    // same tap.
                    if (MMain.hitTestRect(ResourceTable.rectTable[44], n, n2)) {
                        this.audio.stopAll();
                        this.onKeyPressed(4);
                    }
                    if (this.popupType == 5) {
                        if (this.bonusMode == 0) {
                            if (this.inputPending) {
                                for (int l = 0; l < this.checked.length; ++l) {
                                    this.checked[l] = false;
                                }
                                this.checked[0] = true;
                                this.inputPending = false;
                                return true;
                            }
                            if (MMain.hitTestRect(ResourceTable.rectTable[46], n, n2)) {
                                if (this.keys < 4) {
                                    // The price rises with each key: 150 + 50 per key in coins and
                                    // 400 + 300 per key in bagCounts[4]. At keys 2 that is 250 and
                                    // 1000. The key limit is checked first, then coins, then
                                    // bagCounts, and each failure queues its own event.
                                    if (this.coins >= 150 + this.keys * 50) {
                                        if (this.bagCounts[4] >= 400 + this.keys * 300) {
                                            // The fourth key (keys == 3) also needs
                                            // premiumUnlocked. Otherwise event 36 is queued, and
                                            // its confirm button starts purchase 5.
                                            if (this.keys < 3) {
                                                this.bonusMode = 1;
                                                this.bonusTick = 0;
                                                return true;
                                            }
                                            if (MMain.premiumUnlocked) {
                                                this.bonusMode = 1;
                                                this.bonusTick = 0;
                                                return true;
                                            }
                                            this.queueEvent(36, (byte)1);
                                            return true;
                                        }
                                        else {
                                            this.queueEvent(11, (byte)1);
                                        }
                                    }
                                    else {
                                        this.queueEvent(6, (byte)0);
                                    }
                                }
                                else {
                                    this.queueEvent(18, (byte)0);
                                }
                                return true;
                            }
                        }
                        return true;
                    }
                    if (this.popupType != 2) {
                        return true;
                    }
                    if (this.cityType == 2 || this.cityType == 4) {
                        for (int n7 = 0; n7 < 6; ++n7) {
                            final int n8 = slotCoords[1][n7 * 2];
                            final int n9 = slotCoords[1][n7 * 2 + 1];
                            final int[] array = { n8 - 75, n9 - 40, 150, 150 };
                            // The 120x120 box above each slot is the enter button and the 150x150
                            // box below selects the slot. Entering uses the already selected
                            // maxStage, not the tapped slot.
                            if (MMain.hitTestRect(new int[] { n8 - 75, n9 - 160, 120, 120 }, n, n2)) {
                                // Stage indices run from 0 up to unlockedStages - 1. Each stage is
                                // 20 offset units, e.g. stage 3 gives gameOffset 60.
                                if (this.maxStage <= MMain.unlockedStages - 1) {
                                    this.altImagesA = null;
                                    System.gc();
                                    this.inDialog = false;
                                    this.setGameMode((byte)4);
                                    this.gameOffset = this.maxStage * 20;
                                    this.audio.stopAll();
                                    this.releaseArrays();
                                    this.drainKeyQueue();
                                    this.reset();
                                }
                            }
                            else if (MMain.hitTestRect(array, n, n2)) {
                                this.maxStage = n7;
                            }
                        }
                        return true;
                    }
                    int n3;
                    // Visible slots are slotCount3 + 2, capped at 7; for example slotCount3 3
                    // shows 5. slotCoords[0] therefore needs at least 14 values.
                    if (this.slotCount3 > 5) {
                        n3 = 7;
                    }
                    else {
                        n3 = this.slotCount3 + 2;
                    }
                    for (int n10 = 0; n10 < n3; ++n10) {
                        final int n11 = slotCoords[0][n10 * 2];
                        final int n12 = slotCoords[0][n10 * 2 + 1];
                        final int[] array2 = { n11 - 75, n12 - 40, 150, 150 };
                        if (MMain.hitTestRect(new int[] { n11 - 75, n12 - 160, 120, 120 }, n, n2)) {
                            // A slot is entered only by tapping the enter button of the slot
                            // already selected, and only when its levelBuffer entry is positive.
                            if (this.maxStage == n10 && MMain.levelBuffer[this.maxStage] > 0) {
                                if (this.background != null) {
                                    this.background = null;
                                }
                                this.altImagesA = null;
                                System.gc();
                                this.inDialog = false;
                                this.setGameMode((byte)3);
                                // Stage 0 has no difficulty entry. Stage s reads entry (s - 1) *
                                // 2, e.g. stage 3 reads index 4.
                                if (this.maxStage == 0) {
                                    this.difficulty = -1;
                                }
                                else {
                                    this.difficulty = GameData.stageDifficulty[(this.maxStage - 1) * 2];
                                }
                                this.changeState((byte)5);
                                this.audio.stopAll();
                            }
                        }
                        else if (MMain.hitTestRect(array2, n, n2)) {
                            this.maxStage = n10;
                        }
                    }
                    return true;
                }
            }
            else {
                // In these screen modes any tap is forwarded as key code 82 and nothing else is
                // hit-tested.
                if (this.screenMode == 6) {
                    this.onKeyPressed(82);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 3) {
                    this.onKeyPressed(82);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 4) {
                    this.onKeyPressed(82);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 0) {
                    this.onKeyPressed(82);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 11) {
                    this.onKeyPressed(82);
                    this.touching = false;
                    return true;
                }
                if (this.screenMode == 1) {
                    // While a purchase is being confirmed, taps are ignored entirely.
                    if (this.buyPending) {
                        return true;
                    }
                    if (this.introTimer > 0) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[37], n, n2)) {
                            this.introTimer = 0;
                            return true;
                        }
                        if (MMain.hitTestRect(ResourceTable.rectTable[38], n, n2)) {
                            this.introTimer = 0;
                            game.billing.purchase(4);
                            return true;
                        }
                        return true;
                    }
                    else if (this.inputPending) {
                        if (this.eventType == 2) {
                            if (MMain.hitTestRect(ResourceTable.rectTable[52], n, n2)) {
                                this.audio.stopAll();
                                this.inputPending = false;
                                MMain.requestScene(game.host, -1);
                                return true;
                            }
                            if (MMain.hitTestRect(ResourceTable.rectTable[53], n, n2)) {
                                this.inputPending = false;
                                return true;
                            }
                            return true;
                        }
                        else if (this.eventType == 11) {
                            if (MMain.hitTestRect(ResourceTable.rectTable[52], n, n2)) {
                                game.startScreen(1);
                                this.inputPending = false;
                                return true;
                            }
                            if (MMain.hitTestRect(ResourceTable.rectTable[53], n, n2)) {
                                this.inputPending = false;
                                return true;
                            }
                            return true;
                        }
                        else {
                            this.inputPending = false;
                            return true;
                        }
                    }
                    else if (this.menuPage == 0) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[48], n, n2)) {
                            this.queueEvent(2, (byte)1);
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[17], n, n2)) {
                            if (this.cardCount > 1) {
                                this.menuState = 2;
                                this.backPressed = true;
                            }
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[18], n, n2)) {
                            this.menuState = 2;
                        }
                        else if (!MMain.hitTestRect(ResourceTable.rectTable[23], n, n2)) {
                            for (int n13 = 0; n13 < 4; ++n13) {
                                if (MMain.hitTestRect(ResourceTable.rectTable[19], n - n13 * 130, n2)) {
                                    this.releaseKey(n13);
                                }
                            }
                            for (int n14 = 0; n14 < 9; ++n14) {
                                // The 3x3 grid has cells 130 px wide and 160 px tall. Cell c sits
                                // at column c % 3 and row c / 3; cell 5, for example, shifts the
                                // touch by (260, 160).
                                if (MMain.hitTestRect(ResourceTable.rectTable[8], n - n14 % 3 * 130, n2 - n14 / 3 * 160)) {
                                    // The first tap marks this cell as the only marked one and
                                    // loads its info; tapping the marked cell again presses it.
                                    if (!this.cellMarked[n14]) {
                                        for (int n15 = 0; n15 < this.cellMarked.length; ++n15) {
                                            this.cellMarked[n15] = false;
                                        }
                                        this.cellMarked[n14] = true;
                                        this.cursorCol = 0;
                                        this.cursorRow = 0;
                                        this.cursorIndex = n14;
                                        this.audio.playSound(9, false);
                                        this.loadCellInfo();
                                    }
                                    else {
                                        this.pressKey();
                                    }
                                }
                            }
                        }
                        else if (this.pendingType != -1) {
                            // This guard means currentSkill >= 1. Skill 0 would index spriteMap at
                            // -1. Skill 2, for example, is compared against spriteMap[3].
                            if ((this.currentSkill - 1) * 2 + 1 > 0) {
                                if (MMain.speeds[this.currentSkill] >= MMain.spriteMap[(this.currentSkill - 1) * 2 + 1]) {
                                    this.cardIndex = 0;
                                    this.buyPending = true;
                                }
                                else {
                                    this.queueEvent(5, (byte)0);
                                }
                            }
                        }
                    }
                    else if (this.menuPage == 2) {
                        if (MMain.hitTestRect(ResourceTable.rectTable[17], n, n2)) {
                            if (this.cardCount > 1) {
                                this.menuState = 2;
                                this.backPressed = true;
                            }
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[83], n, n2)) {
                            if (this.cardPage == 1) {
                                this.cardPage = 0;
                                // The offer popup can only appear after mode 21 and while
                                // bagCounts[4] is below 1000, and even then only by chance.
                                if (MMain.mode > 21 && this.bagCounts[4] < 1000 && MMain.randomInt(3) > 0) {
                                    this.introTimer = 1;
                                }
                            }
                            else {
                                this.menuState = 2;
                            }
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[84], n, n2)) {
                            if (!MMain.premiumUnlocked) {
                                game.billing.purchase(5);
                            }
                        }
                        // This block runs after the button chain above. A tap on rect 83 that just
                        // switched cardPage to 0 is also tested against the cards.
                        if (this.cardPage == 0) {
                            for (int n16 = 0; n16 < 4; ++n16) {
                                if (MMain.hitTestRect(ResourceTable.rectTable[81], n - n16 * 210, n2)) {
                                    // Cards are 210 px apart. The first tap selects a card, and a
                                    // second tap on the same card buys it.
                                    if (n16 == this.lastCard) {
                                        this.buyUpgrade((byte)n16);
                                    }
                                    this.lastCard = n16;
                                }
                            }
                            if (MMain.hitTestRect(ResourceTable.rectTable[82], n, n2)) {
                                this.cardPage = 1;
                            }
                        }
                        else if (this.cardPage == 1) {
                            if (!this.showCredits) {
                                for (int n17 = 0; n17 < 4; ++n17) {
                                    if (MMain.hitTestRect(ResourceTable.rectTable[81], n - n17 * 210, n2)) {
                                        this.selectedItem = n17;
                                        int n18;
                                        // The base price is multiplied by fps when fps is above 1,
                                        // otherwise doubled when pauseRequested is set.
                                        // productPrices needs at least 9 entries, since index n17
                                        // + 5 is read too.
                                        if (MMain.fps > 1) {
                                            n18 = GameData.productPrices[n17] * MMain.fps;
                                        }
                                        else if (MMain.pauseRequested) {
                                            n18 = GameData.productPrices[n17] * 2;
                                        }
                                        else {
                                            n18 = GameData.productPrices[n17];
                                        }
                                        this.creditChars = (String.valueOf(n18) + GameScene.priceTexts[0] + GameData.productPrices[n17 + 5] + GameScene.priceTexts[1]).toCharArray();
                                        this.showCredits = true;
                                        break;
                                    }
                                }
                            }
                            else if (MMain.hitTestRect(ResourceTable.rectTable[52], n, n2)) {
                                this.showCredits = false;
                                game.billing.purchase(this.selectedItem);
                            }
                            else if (MMain.hitTestRect(ResourceTable.rectTable[53], n, n2)) {
                                this.showCredits = false;
                            }
                        }
                    }
                    this.touching = false;
                    return true;
                }
                else {
                    if (!this.inDialog) {
                        if (!this.dragging) {
                            if (!MMain.hitTestRect(ResourceTable.rectTable[45], n, n2)) {
                                for (int n19 = 0; n19 < this.slotCountLimit; ++n19) {
                                    // Card slots are 150 px apart and tested with n + offset, so
                                    // later slots lie to the left. Only a card in phase 0 can be
                                    // picked, and only the first match is taken.
                                    if (MMain.hitTestRect(ResourceTable.rectTable[7], n + n19 * 150, n2) && this.cardList[n19] != null && this.cardList[n19].phase == 0) {
                                        this.cardList[n19].phase = 1;
                                        this.activeSlot = n19;
                                        this.dragging = true;
                                        break;
                                    }
                                }
                            }
                            else {
                                this.enterStage2(0);
                            }
                            for (int n20 = 0; n20 < 5; ++n20) {
                                if (MMain.hitTestRect(ResourceTable.rectTable[24], n - n20 * 130, n2)) {
                                    this.setUnitCreate(n20);
                                }
                            }
                            if (this.bannerTimer > 0) {
                                this.bannerTimer += 5;
                                // Each tap adds 5, and the bonus starts only when the timer lands
                                // exactly on 101, e.g. from 1 after 20 taps. A timer that steps
                                // over 101 never triggers it.
                                if (this.bannerTimer == 101) {
                                    this.bonusActive = true;
                                    this.bonusFrame = 0;
                                    this.animX = 0;
                                    this.animY = 0;
                                    this.bonusBaseX = this.baseX;
                                }
                                // Any tap on the play field stops a running slide.
                                this.introState = -1;
                            }
                            else if (this.introState != -1) {
                                this.introState = -1;
                            }
                            if (this.activeIndex != -1) {
                                if (MMain.hitTestRect(ResourceTable.rectTable[72], n, n2) && this.bonusCount2 > 0) {
                                    try {
                                        for (int n21 = 0; n21 < this.headCount; ++n21) {
                                            // Only the first unit of kind 5 is activated, and only
                                            // while bonusFlashing is 0, so repeated taps do not
                                            // stack.
                                            if (this.units != null && this.units[n21] != null && this.units[n21].kind == 5 && this.bonusFlashing == 0) {
                                                this.bonusFlashing = 1;
                                                this.units[n21].activate();
                                                break;
                                            }
                                        }
                                    }
                                    catch (NullPointerException ex) {
                                        ex.printStackTrace();
                                    }
                                    this.introState = -1;
                                }
                            }
                            else if (this.activeIndex == -1) {
                                for (int n22 = 0; n22 < 4; ++n22) {
                                    if (MMain.hitTestRect(ResourceTable.rectTable[n22 + 29], n, n2)) {
                                        if (this.focusedIndex == n22) {
                                            this.focusedIndex = -1;
                                        }
                                        else if (this.bagCounts[n22] > 0) {
                                            this.focusedIndex = n22;
                                        }
                                    }
                                }
                            }
                        }
                        else if (MMain.hitTestRect(ResourceTable.rectTable[54], n, n2)) {
                            this.cardList[this.activeSlot].phase = 2;
                            this.dragging = false;
                        }
                    }
                    this.touching = false;
                    return true;
                }
            }
        }
        else if (motionEvent.getAction() == 1) {
            this.upX = motionEvent.getX();
            // A swipe needs more than 20 raw px of horizontal travel and must end inside rect 73.
            // Moving right selects state 0 and moving left selects state 1, which slide() scrolls
            // in opposite directions.
            if (this.screenMode == 2 && Math.abs(this.downX - this.upX) > 20.0f && MMain.hitTestRect(ResourceTable.rectTable[73], n, n2)) {
                if (this.downX < this.upX) {
                    this.introState = 0;
                    this.swipeCount = 0;
                }
                else if (this.downX > this.upX) {
                    this.introState = 1;
                    this.swipeCount = 0;
                }
            }
        }
        else if (motionEvent.getAction() == 2 && this.inDialog && this.popupType == 1 && MMain.hitTestRect(ResourceTable.rectTable[88], n, n2)) {
            // Integer division runs first, so this extra step is 0 whenever pointerCount is below
            // screenWidth.
            final int n25 = MMain.pointerCount / MMain.screenWidth * 10;
            int n26;
            // Only drags of more than 10 px count, and downY is reset after each applied step, so
            // scrolling follows the finger incrementally. An upward drag lowers rankPage.
            if (this.downY != (int)motionEvent.getY() && 10 < (n26 = (int)(this.downY - motionEvent.getY()))) {
                // The lower bound is checked before subtracting, so rankPage can end up past
                // -rankTimeout by one step.
                if (this.rankPage > -this.rankTimeout) {
                    this.rankPage -= n25 + n26;
                    this.downY = (int)motionEvent.getY();
                }
            }
            else if (this.downY != (int)motionEvent.getY() && -10 > (n26 = (int)(this.downY - motionEvent.getY())) && this.rankPage < 0) {
                this.rankPage -= n26 - n25;
                this.downY = (int)motionEvent.getY();
            }
        }
        this.touching = false;
        return true;
    }
    
    public void nextStep() {
        final int n = 0;
        // While queued entries remain, each call tries one entry and moves the index on
        // circularly, whether or not the spend succeeded. Failed entries are retried on a later
        // pass.
        if (this.queueSize > this.queueDone) {
            // With itemCode 0 and canSkip set, the rest of the queue is marked done at once.
            if (this.itemCode == 0 && this.canSkip) {
                this.queueDone = this.queueSize;
            }
            else if (this.trySpendCooldown(this.queue[this.queueIndex], 1)) {
                ++this.queueDone;
                int queueIndex;
                if (this.queueIndex == this.queueSize - 1) {
                    queueIndex = n;
                }
                else {
                    queueIndex = this.queueIndex + 1;
                }
                this.queueIndex = queueIndex;
            }
            else {
                int queueIndex2;
                if (this.queueIndex == this.queueSize - 1) {
                    queueIndex2 = n;
                }
                else {
                    queueIndex2 = this.queueIndex + 1;
                }
                this.queueIndex = queueIndex2;
            }
        }
        else {
            // itemCode cycles through 1..stepCount, wrapping back to 1.
            if (this.itemCode >= this.stepCount) {
                this.itemCode = 1;
            }
            else {
                ++this.itemCode;
            }
            // Each bossData record is 5 bytes: two single values, then a 3-byte array. itemCode 3
            // reads bytes 10 to 14, so bossData needs stepCount * 5 bytes.
            final int n2 = (this.itemCode - 1) * 5;
            System.gc();
            final byte[] array = new byte[3];
            System.arraycopy(this.bossData, n2 + 2, array, 0, 3);
            this.initSequence(this.itemCode, this.bossData[n2], this.bossData[n2 + 1], array);
        }
    }
    
    public void updateScore() {
        // The first argument is 70 plus 20 per kingMode, e.g. 90 for kingMode 1.
        this.bossOffset = MMain.scaleValue(this.kingMode * 20 + 70, this.baseY2, this.baseY);
    }
    
    public void sortSprites() {
        // This exchange sort puts sprites in ascending Y order. A swap happens only when the
        // earlier slot is active, and every entry up to slotCount must be non-null.
        for (int i = 0; i < this.slotCount - 1; ++i) {
            for (int j = i + 1; j < this.slotCount; ++j) {
                if (this.sprites2[i].active && this.sprites2[i].getY() > this.sprites2[j].getY()) {
                    final Animation animation = this.sprites2[i];
                    this.sprites2[i] = this.sprites2[j];
                    this.sprites2[j] = animation;
                }
            }
        }
    }
    
    public void reorderUnits() {
        // The loop walks from the back and revisits the swapped unit at i - 1. So a unit whose
        // stats[10] is 2 moves all the way to the front in one call, keeping its own anim.
        for (int i = this.headCount - 1; i > 0; --i) {
            if (this.units[i] != null && this.units[i].active && this.units[i].stats[10] == 2) {
                final Fighter fighter = this.units[i];
                final Animation v = fighter.anim;
                this.units[i] = this.units[i - 1];
                this.units[i].anim = this.units[i - 1].anim;
                this.units[i - 1] = fighter;
                this.units[i - 1].anim = v;
            }
        }
    }
    
    public void setGameMode(final byte cityType) {
        this.cityType = cityType;
    }
    
    public void setMain(final MMain main) {
        this.main = main;
    }
    
    public void setNetData(final int n) {
        this.netData = (byte)n;
    }
    
    public void setPartnerDie(final byte b) {
        ++this.deadCount;
        --this.enemyCount;
        // Every slot whose type matches is decremented, so duplicate types each lose one. Counts
        // start at -1, and the byte wraps below -128.
        for (int i = 0; i < this.slotCounts.length; ++i) {
            if (this.slotTypes[i] == b) {
                final byte[] slotCounts = this.slotCounts;
                final int n = i;
                --slotCounts[n];
            }
        }
    }
    
    @Override
    public void setTimer(final int n) {
        // The cast binds before the division, so this is seconds from a 32-bit truncated
        // millisecond count. Differences between readings hold only when every reading is taken
        // the same way and the count does not wrap between them.
        final int n2 = (int)System.currentTimeMillis() / 1000;
        switch (n) {
            case 3: {
                // Case 2 must come before case 3. Right after case 0, pauseTime is 0 and this
                // would add the whole clock value.
                this.totalPause += n2 - this.pauseTime;
                break;
            }
            case 0: {
                this.startTime = (int)System.currentTimeMillis() / 1000;
                this.totalPause = (this.alertScore = 0);
                this.pauseTime = 0;
                break;
            }
            case 1: {
                // Elapsed play seconds leave out paused time. For example, started at 100, paused
                // from 105 to 115, read at 130 gives 130 - 100 - 10 = 20.
                this.alertScore = n2 - this.startTime - this.totalPause;
                break;
            }
            case 2: {
                this.pauseTime = n2;
                break;
            }
        }
    }
    
    public void setUnitSeen(final byte b) {
        // Only 1 reveals the player's units; any other value reveals the enemies.
        if (b == 1) {
            for (int i = 0; i < this.headCount; ++i) {
                if (this.units[i] != null && this.units[i].active) {
                    this.units[i].anim.setHidden(false);
                }
            }
            return;
        }
        for (int j = 0; j < this.enemyCount2; ++j) {
            if (this.enemies[j] != null && this.enemies[j].active) {
                this.enemies[j].anim.setHidden(false);
            }
        }
    }
    
    public void setVib(final byte bgIndex) {
        // A new background index is taken only while none is set (-1). Later calls are ignored
        // until bgIndex is cleared.
        if (this.bgIndex == -1) {
            this.bgIndex = bgIndex;
            this.bgFrame = 0;
        }
    }
    
    public void tick() {
        // idleStart is zeroed only on the first tick, while dialogTimer counts every tick.
        if (!this.idleStarted) {
            this.idleStarted = true;
            this.idleStart = 0;
        }
        ++this.dialogTimer;
    }
}
