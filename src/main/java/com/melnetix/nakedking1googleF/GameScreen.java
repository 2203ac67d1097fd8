package com.melnetix.nakedking1googleF;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

public class GameScreen extends BaseScreen {
    /**
     * Per cityType: {time limit, base hit limit, wave count}, read by startBattle.
     */
    static final int[][] stageParams = {{20, 14, 1}, {30, 19, 3}, {30, 19, 3}, {25, 14, 2}, {30, 19, 3}};
    Bitmap[] frameImages;
    Bitmap[] effectImages;
    Bitmap[] backgroundImages;
    Bitmap[] rewardImages;
    AnimFrame[] previewFrames;
    char[] dialogText;
    int dialogPos;
    byte[] slotUnits;
    MMain main;
    boolean backPressed;
    int slideOffset;
    byte transitionMode;
    int gold;
    int maxHp;
    byte difficulty;
    byte keys;
    int animStep;
    byte screenMode;
    byte difficulty2;
    byte helpIndex2;
    int actionTimer;
    int pageTimer;
    int clearTimer;
    int fadeTimer;
    boolean canSkip;
    boolean autoPlay;
    boolean finishedMove;
    byte itemCode;
    byte lastKey;
    int enemyCount;
    int deadCount;
    int bonusCount;
    int bossOffset;
    char[] messageChars;
    char[] titleChars;
    byte bonusState;
    boolean showTip;
    boolean bonusActive;
    int bannerTimer;
    int cursorCol;
    int cursorRow;
    int bonusBand;
    int focusedIndex;
    byte bandState;
    int cooldown;
    int baseY;
    int scoreValue;
    int cooldownLimit;
    byte cityType;
    int goldEarned;
    int currentSkill;
    int dialogIndex;
    int previewStep;
    int cursorIndex;
    int cardIndex;
    byte previewType;
    byte menuPage;
    int originX;
    int originY;
    byte[] previewActions;
    int cardCount;
    int spawnTimer;
    int speed;
    int previewDelay;
    char[] stageDescription;
    boolean isCharging;
    boolean buyPending;
    int chargeTicks;
    int bonusFrame;
    int bonusCounter;
    int helpStep;
    int activeCard;
    boolean dragging;
    int helpCount;
    AnimFrame[][] frameCache;
    AnimFrame[][] allyAnimCache;
    AnimFrame[][] enemyAnimCache;
    byte[] frameCacheIds;
    byte[] allyAnimIds;
    byte[] enemyAnimIds;
    int frameCacheCount;
    int allyAnimCount;
    int enemyAnimCount;
    int pageFrame;
    Animation[] animations;
    boolean backHandled;
    byte menuIndex;
    byte returnMode;
    byte menuAction;
    int menuY;
    int menuScroll;
    int menuIndex2;
    Bitmap[] hudImages;
    int coins;
    byte shopMessage;
    byte shopFlag;
    int introTimer;
    byte upgradeType;
    int itemSlot;
    int pauseThreshold;
    boolean autoMode;
    boolean hasMessage;
    Bitmap resultImage;
    int resultTimer;
    boolean menuOpen;
    Animation activeUnit;
    int timeLeft;
    int timeLimit;
    int hitLimit;
    int waveCount;
    int laneCount;
    byte keySlot;
    boolean isPaused2;
    public byte stage;
    Bitmap[] bonusImages;
    Bitmap[] altImages;
    int textPos;
    int lineLen;
    int killCount;
    int unitCount;
    Actor[] actors;
    Unit[] units;
    Unit mainUnit;
    Shot shot;
    Shot[] shots;
    Card[] cards;
    Bitmap[] blockImages;
    Bitmap[] badgeBitmaps;
    Bitmap[] flagBitmaps;
    Bitmap[] faceImages;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    Bitmap[] dialogBitmaps = null;
    char[] charBuffer = null;
    int[] bagCounts = new int[6];
    byte[] cooldowns = {-1, -1, -1, -1, -1, -1, -1, -1, -1};
    int[] previewCounters = new int[3];
    Bitmap previewPortrait = null;
    final byte[] slotTypes = new byte[5];
    final byte[] slotCounts = {-1, -1, -1, -1, -1};
    final int[] partyXp = new int[4];
    final int[] partyXpAcc = new int[4];
    final int[] partyLevelUps = new int[4];
    /**
     * -1 marks a free target slot; skills are used only while the slot at keySlot is below zero.
     */
    final byte[] partyTargets = {-1, -1, -1, -1, -1, -1};
    boolean[] checkList;

    protected void reset() {
        int index = 0;
        screenMode = 1;
        menuPage = 0;
        shopFlag = 0;
        shopMessage = 0;
        slideOffset = -offsetY;
        transitionMode = 3;
        backPressed = false;
        buyPending = false;
        currentSkill = 0;
        dialogIndex = 0;
        cardIndex = 0;
        introTimer = 0;
        cursorCol = 0;
        cursorRow = 0;
        spawnTimer = 0;
        originX = gridX - 380;
        originY = gridY;
        slotTypes[0] = 0;
        speed = 4;
        // The battle works on this copy of MMain.offsets; saveStats writes it back.
        for (; index < bagCounts.length; index++) {
            bagCounts[index] = MMain.offsets[index];
        }
        // originX and originY are set first because loadStage places the preview unit relative to
        // them.
        loadStage();
        MMain.clearPause();
    }

    /**
     * Opens the in-game menu. The screen mode is saved in returnMode, and bonus and alternate art
     * are dropped before the 11 HUD bitmaps load, to free memory.
     */
    public void enterStage1(int menuIndex2) {
        int index = 0;
        // Only the first checklist entry stays set.
        for (int i = 0; i < checkList.length; i++) {
            checkList[i] = false;
        }
        checkList[0] = true;
        menuOpen = true;
        menuIndex = 0;
        this.menuIndex2 = menuIndex2;
        menuAction = 0;
        menuScroll = 0;
        menuY = 460;
        returnMode = screenMode;
        helpOpen = false;
        helpCursor = 0;
        if (bonusImages != null) {
            bonusImages = null;
        }
        if (altImages != null) {
            altImages = null;
        }
        System.gc();
        hudImages = new Bitmap[11];
        for (int i = 0; i < 8; i++) {
            hudImages[i] = MMain.loadBitmap(ResourceTable.uiGmNames[i]);
        }
        // HUD entries 8 to 10 come from uiMuiNames, after the 8 uiGmNames images.
        for (; index < 3; index++) {
            hudImages[index + 8] = MMain.loadBitmap(ResourceTable.uiMuiNames[index]);
        }
        audio.stopMusic();
    }

    /**
     * Uses the first inactive of the 10 shots. When all are active, the shot is dropped.
     */
    public void spawnShot(int x, int y, byte type) {
        for (int i = 0; i < 10; i++) {
            if (!shots[i].active) {
                shots[i].launch(x, y, type);
                break;
            }
        }
    }

    /**
     * Ids 0, 11 and 13 are not usable skills and show king help instead. Help 12 shows only when
     * the fifth press of id 0 is reached, and 9 otherwise.
     */
    public boolean tryUseKey(byte id) {
        boolean used = false;
        if (id != 0 && id != 11 && id != 13) {
            if (partyTargets[keySlot] < 0) {
                used = useSkill(id);
            }
        } else if (!helpOpen) {
            if (id == 0) {
                helpCount++;
            }
            if (helpCount == 5) {
                setKingHelp(12);
            } else {
                setKingHelp(9);
            }
        }
        return used;
    }

    // Returns cached frames for the id, loading and caching them on a miss.
    public AnimFrame[] getCachedFrames(byte type, int id) {
        // Hits are looked up by id in frameCacheIds; a miss loads from effectNames[id] and appends
        // at frameCacheCount, so the cache arrays need room for each new id. The type argument is
        // not read.
        AnimFrame[][] frameCache = this.frameCache;
        byte[] frameCacheIds = this.frameCacheIds;
        int frameCacheCount = this.frameCacheCount;
        int index = 0;
        AnimFrame[] frames;
        int found;
        while (true) {
            if (index >= frameCacheCount + 1) {
                frames = null;
                found = 0;
                break;
            }
            if (frameCacheIds[index] == id) {
                frames = frameCache[index];
                found = 1;
                break;
            }
            index++;
        }
        if (found == 0) {
            frames = MMain.loadFrames(ResourceTable.effectNames[id]);
            frameCache[frameCacheCount] = frames;
            frameCacheIds[frameCacheCount] = (byte) id;
            this.frameCacheCount++;
        }
        return frames;
    }

    /**
     * Builds the preview for the unit under the cursor. An id of 0 means an empty cell: there is
     * no preview unit, and stageTexts[20] is shown.
     */
    public void loadStage() {
        int endIndex = 0;
        previewStep = 0;
        byte unitId = MMain.frameData[cursorIndex];
        currentSkill = unitId;
        upgradeType = -1;
        try {
            if (unitId > 0) {
                upgradeType = MMain.spriteMap[(unitId - 1) * 2];
                previewActions = null;
                previewPortrait = null;
                previewFrames = null;
                activeUnit = null;
                System.gc();
                for (int i = 0; i < previewCounters.length; i++) {
                    previewCounters[i] = 0;
                }
                // Script buffer of 100 actions, with -1 marking unused entries; the loop, main and
                // end patterns together must fit in it.
                previewActions = new byte[100];
                for (int i = 0; i < previewActions.length; i++) {
                    previewActions[i] = -1;
                }
                // Action script: the loop pattern four times, then the main pattern, then the optional end pattern.
                byte[] loopPattern = GameData.unitPatterns[unitId][1];
                int loopIndex = 0;
                int pos = 0;
                // The loop pattern is written four times over; a 3-action loop fills positions 0
                // to 11, and a 5-action main pattern then takes 12 to 16.
                while (loopIndex < loopPattern.length * 4) {
                    previewActions[pos] = loopPattern[loopIndex % loopPattern.length];
                    loopIndex++;
                    pos++;
                }
                byte[] mainPattern = GameData.unitPatterns[unitId][0];
                int mainIndex = 0;
                while (mainIndex < mainPattern.length) {
                    previewActions[pos] = mainPattern[mainIndex];
                    mainIndex++;
                    pos++;
                }
                byte[] endPattern = GameData.unitPatterns[unitId][2];
                // An end pattern whose first entry is -1 means no end pattern, so nothing is
                // appended.
                if (endPattern[0] != -1) {
                    while (endIndex < endPattern.length) {
                        previewActions[pos] = endPattern[endIndex];
                        endIndex++;
                        pos++;
                    }
                }
                // Portrait and text tables start at unit 1, hence the index unitId - 1.
                stageDescription = stageTexts[unitId - 1].toCharArray();
                if (MMain.loaded) {
                    previewPortrait = MMain.loadBitmap(ResourceTable.portraitNames[unitId - 1]);
                } else {
                    previewPortrait = MMain.loadBitmap(ResourceTable.portraitNamesAlt[unitId - 1]);
                }
                dialogIndex = 0;
                if (unitId == 17 && GameData.signatureBuffer[0] == 1) {
                    previewFrames = MMain.loadAnimFrames(ResourceTable.skinNames[0], GameData.unitFrameData[unitId], GameData.enemyStats[unitId][1]);
                } else if (unitId == 19 && GameData.signatureBuffer[1] == 1) {
                    previewFrames = MMain.loadAnimFrames(ResourceTable.skinNames[1], GameData.unitFrameData[unitId], GameData.enemyStats[unitId][1]);
                } else if (unitId == 15 && GameData.signatureBuffer[2] == 1) {
                    previewFrames = MMain.loadAnimFrames(ResourceTable.skinNames[2], GameData.unitFrameData[unitId], GameData.enemyStats[unitId][1]);
                } else {
                    previewFrames = MMain.loadAnimFrames(ResourceTable.unitNames[unitId], GameData.unitFrameData[unitId], GameData.enemyStats[unitId][1]);
                }
                activeUnit = new Animation(previewFrames, 0, true, 0, false, 0);
                activeUnit.setX(originX - scale(10));
                activeUnit.setY(originY - 20);
            } else {
                activeUnit = null;
                stageDescription = stageTexts[20].toCharArray();
            }
        } catch (ArrayIndexOutOfBoundsException e1) {
            e1.printStackTrace();
        }
        // These two lines run even when the block above was cut short by an index error, so unitId
        // must still index enemyStats.
        previewType = GameData.enemyStats[unitId][12];
        // The preview delay is 75 ticks plus 25 per stat step; a stat of 2 gives 2 * 25 + 75 =
        // 125.
        previewDelay = GameData.enemyStats[unitId][8] * 25 + 75;
    }

    @Override
    public void onKeyPressed(int keyCode) {
        int lastIndex = 2;
        int index = 0;
        // 24 and 25 are the volume keys; stream 3 is the music stream and flag 1 shows the system
        // volume UI. The value is kept between 0 and the stream's maximum.
        if (!cWaiting) {
            if (keyCode == 24) {
                int streamVolume = SoundManager.getAudioManager().getStreamVolume(3);
                int newVolume = streamVolume < SoundManager.getAudioManager().getStreamMaxVolume(3) ? streamVolume + 1 : streamVolume;
                SoundManager.getAudioManager().setStreamVolume(3, newVolume, 1);
            } else if (keyCode == 25) {
                int streamVolume = SoundManager.getAudioManager().getStreamVolume(3);
                int newVolume = streamVolume > 0 ? streamVolume - 1 : streamVolume;
                SoundManager.getAudioManager().setStreamVolume(3, newVolume, 1);
            } else if (fadeTimer <= 1 && clearTimer <= 1) {
                if (menuOpen) {
                    if (keyCode == 4) {
                        switch (menuIndex) {
                            case 0:
                                menuAction = 1;
                                if (!backHandled) {
                                    backHandled = true;
                                }
                                break;
                            case 1:
                                enterStage1(2);
                                break;
                            case 2:
                                enterStage1(1);
                                break;
                            case 3:
                                saveSettings();
                                enterStage1(3);
                                break;
                            case 5:
                                if (popupOpen) {
                                    popupOpen = false;
                                    break;
                                }
                                enterStage1(0);
                                break;
                            default:
                                break;
                        }
                    }
                } else if (screenMode == 6) {
                    // Waiting for actionTimer > 50 keeps a held key from skipping the screen at
                    // once.
                    if (keyCode == 82 && actionTimer > 50) {
                        if (cityType == 1) {
                            MMain.requestScene(game.menuScene, -1);
                        } else {
                            changeState((byte) 7);
                        }
                    }
                } else if (screenMode == 3) {
                    if (keyCode == 82) {
                        if (popupOpen) {
                            for (int i = 0; i < checkList.length; i++) {
                                checkList[i] = false;
                            }
                            checkList[0] = true;
                            popupOpen = false;
                            return;
                        }
                        if (difficulty == 21) {
                            queueEvent(13, (byte) 0);
                        }
                    }
                } else if (screenMode == 4) {
                    // The bonus pages step 0 to 3 (only in auto play below difficulty2 6), then 1,
                    // then 2, and the next press leaves to state 5. Each page needs at least 20
                    // ticks before a key is taken.
                    if (keyCode == 82 && pageTimer >= 20) {
                        if (bonusState == 0) {
                            if (autoPlay && difficulty2 < 6) {
                                bonusState = 3;
                                bonusImages = MMain.loadBitmapsRange(ResourceTable.bonusNames, 0, 4);
                            } else {
                                bonusState = 1;
                            }
                            pageTimer = 1;
                            pageFrame = 0;
                        } else if (bonusState == 3) {
                            bonusState = 1;
                            pageTimer = 1;
                            pageFrame = 0;
                        } else if (bonusState == 1) {
                            bonusState = 2;
                            pageTimer = 1;
                            pageFrame = 0;
                        } else {
                            if (!MMain.musicEnabled && MMain.mode > 22 && MMain.mode % 2 == 0) {
                                game.showAd(0);
                            }
                            changeState((byte) 5);
                        }
                    }
                } else if (screenMode == 0) {
                    if (cooldown >= cooldownLimit && keyCode == 82) {
                        finishedMove = true;
                    }
                } else if (screenMode == 11) {
                    if (keyCode == 82) {
                        startBattle();
                        setTimer(0);
                    }
                } else if (screenMode == 1) {
                    if (!buyPending && (!popupOpen || keyCode == 82)) {
                        if (keyCode == 82) {
                            if (menuPage == 0) {
                                if (popupOpen) {
                                    for (int i = 0; i < checkList.length; i++) {
                                        checkList[i] = false;
                                    }
                                    checkList[0] = true;
                                    popupOpen = false;
                                    return;
                                }
                            } else if (menuPage == 2) {
                                if (popupOpen) {
                                    for (int i = 0; i < checkList.length; i++) {
                                        checkList[i] = false;
                                    }
                                    checkList[0] = true;
                                    popupOpen = false;
                                    return;
                                }
                                // startParams holds three bytes per shop item; +1 is the price and
                                // +2 the required level. bagCounts[4] is the gold, so a price of
                                // 30 with 100 left leaves 70.
                                byte price = GameData.startParams[cursorIndex * 3 + 1];
                                byte requiredLevel = GameData.startParams[cursorIndex * 3 + 2];
                                int goldLeft = bagCounts[4];
                                if (difficulty < requiredLevel) {
                                    queueEvent(3, (byte) 0);
                                } else if (goldLeft >= price) {
                                    bagCounts[cursorIndex]++;
                                    bagCounts[4] = goldLeft - price;
                                    isCharging = true;
                                    chargeTicks = 0;
                                    focusedIndex = cursorIndex;
                                    audio.playWithStreamVolume(13, false);
                                } else {
                                    shopMessage = 2;
                                }
                            }
                        } else if (keyCode == 23) {
                            if (cardCount > 1) {
                                transitionMode = 2;
                                backPressed = true;
                            }
                        } else if (keyCode == 4) {
                            transitionMode = 2;
                            if (popupOpen) {
                                for (int i = 0; i < checkList.length; i++) {
                                    checkList[i] = false;
                                }
                                checkList[0] = true;
                                popupOpen = false;
                                return;
                            }
                        } else if (keyCode == 7) {
                            // The middle test holds only for currentSkill of 1 or more. An upgrade
                            // then also needs MMain.speeds to reach the spriteMap threshold.
                            if (menuPage == 0 && upgradeType != -1 && (currentSkill - 1) * 2 + 1 > 0) {
                                if (MMain.speeds[currentSkill] >= MMain.spriteMap[(currentSkill - 1) * 2 + 1]) {
                                    cardIndex = 0;
                                    buyPending = true;
                                } else {
                                    queueEvent(5, (byte) 0);
                                }
                            }
                        } else if (8 <= keyCode && keyCode <= 12) {
                            if (menuPage == 0) {
                                byte unitId = slotTypes[keyCode - 8];
                                if (unitId != -1) {
                                    for (; index < cooldowns.length; index++) {
                                        if (unitId == MMain.frameData[index]) {
                                            cooldowns[index] = (byte) unitId;
                                            slotTypes[keyCode - 8] = -1;
                                            cardCount--;
                                            // The log runs after the slot is cleared, so it always
                                            // prints -1.
                                            MMain.printLog("KEY--OUT------->PID[" + index + "] : " + (int) slotTypes[keyCode - 8]);
                                            return;
                                        }
                                    }
                                    return;
                                }
                            }
                        } else if (menuPage == 0) {
                            if (keyCode == 22) {
                                // The 3 by 3 grid wraps on both axes; row 1, column 2 gives
                                // cursorIndex 5.
                                cursorCol = cursorCol == 2 ? 0 : cursorCol + 1;
                            } else if (keyCode == 21) {
                                cursorCol = cursorCol != 0 ? cursorCol - 1 : lastIndex;
                            } else if (keyCode == 19) {
                                cursorRow = cursorRow != 0 ? cursorRow - 1 : lastIndex;
                            } else if (keyCode == 20) {
                                cursorRow = cursorRow == 2 ? 0 : cursorRow + 1;
                            }
                            cursorIndex = cursorRow * 3 + cursorCol;
                            audio.playWithStreamVolume(9, false);
                            loadStage();
                        } else {
                            if (keyCode == 22) {
                                // This page has 4 columns and moves only horizontally; the index
                                // uses a row width of 4.
                                cursorCol = cursorCol == 3 ? 0 : cursorCol + 1;
                            } else if (keyCode == 21) {
                                cursorCol = cursorCol == 0 ? 3 : cursorCol - 1;
                            }
                            cursorIndex = cursorRow * 4 + cursorCol;
                            audio.playWithStreamVolume(9, false);
                        }
                    }
                } else if (keyCode == 4) {
                    // Back first cancels a card drag; only without a drag does it open the menu.
                    if (dragging) {
                        cards[activeCard].phase = 0;
                        dragging = false;
                    } else {
                        enterStage1(0);
                        setTimer(2);
                    }
                }
            }
        }
    }

    /**
     * Hits units whose x lies within half the range either side of the centre, ends included;
     * centre 100 and range 40 cover 80 to 120. Only hitType 1 hits; inactive or hidden units are
     * skipped.
     */
    public void hitUnitsInRange(int centerX, int range, byte hitType) {
        for (int i = 0; i < unitCount; i++) {
            if (units[i] != null && units[i].active && !units[i].sprite.hidden) {
                int unitX = units[i].getX();
                if (centerX - range / 2 <= unitX && unitX <= range / 2 + centerX && hitType == 1) {
                    units[i].setHit(true);
                }
            }
        }
    }

    public boolean canAttack(byte id) {
        boolean allowed = false;
        // Once enemyCount reaches hitLimit, no attack is allowed and help 10 is shown.
        if (enemyCount >= hitLimit) {
            if (!helpOpen) {
                setKingHelp(10);
            }
        } else if (id != 0 && id != 11 && id != 13) {
            if (partyTargets[keySlot] < 0 && focusedIndex != 3) {
                allowed = true;
            }
        } else if (!helpOpen) {
            setKingHelp(9);
        }
        return allowed;
    }

    // side 1 uses the ally cache, side 2 the enemy cache.
    public AnimFrame[] getUnitFrames(byte side, int id) {
        // Ids 17, 19 and 15 load an alternate skin when their signatureBuffer flag is 1; every
        // other id loads its normal unit frames. A miss is appended at the current count of the
        // chosen side, and only that side's count grows.
        AnimFrame[] frames = null;
        AnimFrame[][] cache;
        byte[] ids;
        int count;
        if (side == 1) {
            cache = this.allyAnimCache;
            ids = this.allyAnimIds;
            count = this.allyAnimCount;
        } else if (side == 2) {
            cache = enemyAnimCache;
            ids = enemyAnimIds;
            count = enemyAnimCount;
        } else {
            count = 0;
            ids = null;
            cache = null;
        }
        int index = 0;
        int found;
        while (true) {
            if (index >= count + 1) {
                found = 0;
                break;
            }
            if (ids[index] == id) {
                frames = cache[index];
                found = 1;
                break;
            }
            index++;
        }
        if (found == 0) {
            if (id == 17 && GameData.signatureBuffer[0] == 1) {
                frames = MMain.loadAnimFrames(ResourceTable.skinNames[0], GameData.unitFrameData[id], GameData.enemyStats[id][1]);
                cache[count] = frames;
            } else if (id == 19 && GameData.signatureBuffer[1] == 1) {
                frames = MMain.loadAnimFrames(ResourceTable.skinNames[1], GameData.unitFrameData[id], GameData.enemyStats[id][1]);
                cache[count] = frames;
            } else if (id == 15 && GameData.signatureBuffer[2] == 1) {
                frames = MMain.loadAnimFrames(ResourceTable.skinNames[2], GameData.unitFrameData[id], GameData.enemyStats[id][1]);
                cache[count] = frames;
            } else {
                frames = MMain.loadAnimFrames(ResourceTable.unitNames[id], GameData.unitFrameData[id], GameData.enemyStats[id][1]);
                cache[count] = frames;
            }
            ids[count] = (byte) id;
            if (side == 1) {
                this.allyAnimCount++;
            } else if (side == 2) {
                enemyAnimCount++;
            }
        }
        return frames;
    }

    /**
     * Up gives 2, down 3 and left 1; any other key, right included, gives 0.
     */
    public byte keyToDirection(int keyCode) {
        int direction = 0;
        switch (keyCode) {
            case 19:
                direction = 2;
                break;
            case 20:
                direction = 3;
                break;
            case 21:
                direction = 1;
                break;
            default:
                break;
        }
        return (byte) direction;
    }

    protected void startBattle() {
        int slot = 1;
        screenMode = 2;
        // stageParams holds, per cityType, the time limit, the base hit limit and the wave count.
        // Each key adds 4 to the hit limit, so cityType 0 with 2 keys gives 14 + 8 = 22.
        timeLeft = timeLimit = stageParams[cityType][0];
        hitLimit = stageParams[cityType][1] + keys * 4;
        waveCount = stageParams[cityType][2];
        // Only cityTypes 0 and 3 run a single lane.
        laneCount = cityType != 0 && cityType != 3 ? 2 : 1;
        killCount = 0;
        if (slotCounts != null) {
            for (int i = 0; i < slotCounts.length; i++) {
                slotCounts[i] = 0;
            }
        }
        if (partyXp != null) {
            for (int i = 0; i < partyXp.length; i++) {
                partyXp[i] = 0;
            }
        }
        if (partyXpAcc != null) {
            for (int i = 0; i < partyXpAcc.length; i++) {
                // Index i of the party arrays belongs to slotTypes[i + 1]; slot 0 is not part of
                // the party, and empty slots (-1) keep their old values.
                if (slotTypes[i + 1] != -1) {
                    partyXpAcc[i] = MMain.hitSizes[slotTypes[i + 1]];
                }
            }
        }
        if (partyLevelUps != null) {
            for (int i = 0; i < partyLevelUps.length; i++) {
                if (slotTypes[i + 1] != -1) {
                    partyLevelUps[i] = MMain.speeds[slotTypes[i + 1]];
                }
            }
        }
        coins = MMain.moveSpeed;
        int length = slotTypes.length;
        unitCount = 0;
        enemyCount = 0;
        deadCount = 0;
        bonusCount = 0;
        itemCode = 0;
        lastKey = -1;
        bossOffset = 0;
        canSkip = false;
        autoMode = false;
        hasMessage = false;
        isPaused2 = false;
        int targetIndex;
        for (targetIndex = 0; targetIndex < partyTargets.length; targetIndex++) {
            partyTargets[targetIndex] = -1;
        }
        bandState = -1;
        bonusBand = 0;
        showTip = MMain.random(100) < 50;
        bonusActive = false;
        bannerTimer = 0;
        bonusFrame = 0;
        bonusCounter = 0;
        helpStep = 0;
        itemSlot = -1;
        setBand((byte) 0, (byte) -1, -1);
        // The wave size starts at random(3) + 4 and grows by one for every 10 points of
        // difficulty.
        setupWave((byte) 0, (byte) (MMain.random(3) + 4 + difficulty / 10 > 15 ? 15 : MMain.random(3) + 4 + difficulty / 10), (byte) 0, new byte[3]);
        // targetIndex is left at partyTargets.length (6) by the loop above, so the sprite's y is
        // Layout.groundY + 6 % 5 * 5, that is groundY + 5.
        spawnSprite((byte) 21, 5, baseY - GameData.scoreBonuses[21] * 3, Layout.groundY + targetIndex % 5 * 5, -1);
        if (cityType == 0) {
            if (autoPlay) {
                rewardImages = new Bitmap[1];
                rewardImages[0] = MMain.loadBitmap(ResourceTable.rewardNames[difficulty2]);
                pageFrame = 0;
            } else if (slotUnits[4] > 0) {
                rewardImages = new Bitmap[4];
                rewardImages[0] = MMain.loadBitmap(ResourceTable.unitNames[slotUnits[4]][0]);
                rewardImages[1] = MMain.loadBitmap(ResourceTable.typeIconNames[GameData.enemyStats[slotUnits[4]][12] + 24]);
                rewardImages[2] = MMain.loadBitmap("ui_dlg0");
                if (slotUnits[4] - 1 < ResourceTable.portraitNames.length) {
                    if (MMain.loaded) {
                        rewardImages[3] = MMain.loadBitmap(ResourceTable.portraitNames[slotUnits[4] - 1]);
                    } else {
                        rewardImages[3] = MMain.loadBitmap(ResourceTable.portraitNamesAlt[slotUnits[4] - 1]);
                    }
                }
                int unlockedCount;
                if (MMain.frameData != null) {
                    unlockedCount = 0;
                    // The count starts at index 1, so frameData[0] is never counted as unlocked.
                    // It then picks the thanks text and the tip.
                    for (; slot < MMain.frameData.length; slot++) {
                        if (MMain.frameData[slot] > 0) {
                            unlockedCount++;
                        }
                    }
                } else {
                    unlockedCount = 0;
                }
                if (thanksTexts != null && unlockedCount < thanksTexts.length) {
                    titleChars = thanksTexts[unlockedCount].toCharArray();
                }
                if (unitTipTexts != null && unlockedCount < unitTipTexts.length) {
                    messageChars = ("[Tip] " + unitTipTexts[unlockedCount]).toCharArray();
                }
                pageFrame = 0;
            }
        } else if ((cityType == 2 || cityType == 4) && autoPlay) {
            int roll = MMain.random(100);
            // levelLimits holds one triple per 20 steps: item type, chance and required unit.
            // animStep 45 reads indices 6, 7 and 8.
            int itemType = GameData.levelLimits[animStep / 20 * 3];
            int chance = GameData.levelLimits[animStep / 20 * 3 + 1];
            int requiredUnit = GameData.levelLimits[animStep / 20 * 3 + 2];
            int hasUnit;
            check: {
                // The item is offered only when the roll beats the chance, the item is not yet
                // owned, and the required unit sits in party slots 1 to 4.
                if (roll < chance && GameData.signatureBuffer[itemType] == 0) {
                    for (int i = 1; i < slotTypes.length; i++) {
                        if (slotTypes[i] == requiredUnit) {
                            hasUnit = 1;
                            break check;
                        }
                    }
                }
                hasUnit = 0;
            }
            if (hasUnit != 0) {
                itemSlot = itemType;
                rewardImages = new Bitmap[1];
                rewardImages[0] = MMain.loadBitmap("ditem" + itemType);
            }
        }
        // The pause threshold is 5 plus an even offset.
        pauseThreshold = MMain.random(5) * 2 + 5;
        audio.playWithStreamVolume(56, false);
    }

    public void setStage(byte stage) {
        this.stage = stage;
    }

    public void enterResult() {
        screenMode = 12;
        audio.stopMusic();
        resultTimer = 0;
        setKingHelp(4);
        resultImage = MMain.loadBitmap("ui_ss6");
    }

    @Override
    public void onCommand(int command) {}

    public void saveStats() {
        int index = 0;
        // cityType 0 records the difficulty reached and, in auto play, marks the first uncleared
        // flag. cityType 2 saves its progress only on every fifth step.
        if (cityType == 0) {
            MMain.mode = difficulty;
            if (autoPlay) {
                for (int i = 0; i < MMain.clearedFlags.length; i++) {
                    if (MMain.clearedFlags[i] != 1) {
                        MMain.clearedFlags[i] = 1;
                        break;
                    }
                }
            }
        } else if (cityType == 2 && animStep % 5 == 0) {
            MMain.keyCode = (byte) (animStep % 20);
            writeEtcData(true);
        }
        MMain.touchX = keys;
        MMain.screenLeft = gold;
        // goldEarned is added to the stored total, while the other values overwrite theirs.
        MMain.selectedCell += goldEarned;
        MMain.cameraX = maxHp;
        MMain.moveSpeed = coins;
        for (int i = 0; i < bagCounts.length; i++) {
            MMain.offsets[i] = bagCounts[i];
        }
        for (int i = 0; i < partyLevelUps.length; i++) {
            if (slotTypes[i + 1] != -1) {
                MMain.speeds[slotTypes[i + 1]] = partyLevelUps[i];
            }
        }
        for (; index < partyXpAcc.length; index++) {
            if (slotTypes[index + 1] != -1) {
                MMain.hitSizes[slotTypes[index + 1]] = partyXpAcc[index];
            }
        }
        // All values are copied into MMain before this save.
        saveGameData();
    }

    public void addGold(int amount) {
        MMain.offsets[4] += amount;
        writeGameData(true);
    }

    /**
     * Returns the line starting at textPos, without its '\n', and moves textPos past it; "Hi\n" at
     * 0 gives "Hi" and textPos 3. A '@' at textPos ends the dialog and returns null.
     */
    public char[] getCurDlg() {
        char[] line = null;
        charBuffer = null;
        System.gc();
        lineLen = 0;
        dialogPos = 0;
        // A line must end in '\n' inside dialogText, or the scan runs past the array.
        while (dialogText[textPos + lineLen] != '\n') {
            if (dialogText[textPos] == '@') {
                return line;
            }
            lineLen++;
        }
        charBuffer = new char[lineLen];
        System.arraycopy(dialogText, textPos, charBuffer, 0, lineLen);
        textPos += lineLen + 1;
        line = charBuffer;
        return line;
    }

    protected void loadDialogImages() {
        dialogBitmaps = new Bitmap[2];
        for (int i = 0; i < 2; i++) {
            // Each help index has two dialog images.
            dialogBitmaps[i] = MMain.loadBitmap(ResourceTable.dialogNames[helpIndex2][i]);
        }
    }

    /**
     * Types 0 to 4 select blocks, badges, flags, faces and frames; any other type returns null.
     */
    public Bitmap[] getImageSet(int type) {
        Bitmap[] results;
        switch (type) {
            case 0:
                results = blockImages;
                break;
            case 1:
                results = badgeBitmaps;
                break;
            case 2:
                results = flagBitmaps;
                break;
            case 3:
                results = faceImages;
                break;
            case 4:
                results = frameImages;
                break;
            default:
                results = null;
                break;
        }
        return results;
    }
}
