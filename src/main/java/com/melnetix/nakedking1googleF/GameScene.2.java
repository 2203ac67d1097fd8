package com.melnetix.nakedking1googleF;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Paint;

public class GameScene extends GameView {
    byte kingMode;
    byte cityType;
    int helpStep;
    boolean dragging;
    byte keys;
    byte difficulty;
    boolean finishedMove;
    int cardsUsed;
    int frameCounter;
    final int[] chargeTimers = new int[40];
    byte[] cooldowns = new byte[]{-1,-1,-1,-1,-1,-1,-1,-1,-1};
    BattleUnit[] enemies;
    int enemyCount2;
    int cardCount;
    FloatingSprite[] altCards;
    FloatingSprite[] bigSprites;
    SpriteFrame[] frames;
    Animation[] sprites2;
    int slotCount;
    Fighter[] units;
    int headCount;
    int gameOffset;
    BurstSprite[] hitList;
    int bonusCount2;
    final byte[] slotTypes = new byte[5];
    int comboIndex;
    Fighter activeUnit;
    BattleUnit enemySprite;
    MMain main;
    int activeIndex;
    Hero cursorSprite;
    int baseX;
    final byte[] slotCounts = new byte[]{-1,-1,-1,-1,-1};
    int stageNumber;
    FloatingSprite arenaEffect;
    b_elevator[] bullets;
    Bitmap[] blockImages;
    Bitmap[] framesV;
    Bitmap[] framesW;
    Bitmap[] badgeBitmaps;
    Bitmap[] flagBitmaps;
    Bitmap[] faceImages;
    Bitmap[] enemyBitmaps;
    Bitmap[] uiBitmaps;
    Bitmap[] auraBitmaps;
    Bitmap[] fontBitmaps;
    Bitmap[] dialogBitmaps;
    Bitmap overlayImage;
    Bitmap backdropImage;
    Paint paint = new Paint();
    Matrix matrix = new Matrix();
    
    public void placeUnit(byte unitId, byte gridY, int forceX) {
        int monStartX ;
		// A forceX of -1 derives x from baseX. With baseX 100 and scoreBonuses 10, x is 130.
		if(forceX == -1) {
			monStartX = baseX+GameData.scoreBonuses[unitId]*3;
		} else {
			monStartX = forceX;
		}

		byte[] stats = GameData.enemyStats[unitId];
		for(int i= 0; i < slotCounts.length; i++) {
			if(slotTypes[i] == unitId) {
				slotCounts[i]++;
			}
		}
		// Reuse an inactive unit of the same type if one exists.
		for(int i = 0; i < headCount; i++) {
			if(units[i] == null||units[i].active||units[i].typeId!= unitId) {
				continue;
			}
			// headCount%5 cycles spawns through five rows. With headCount 7 the row is BASE_Y+10.
			int nextGridY = GameConstants.BASE_Y + (headCount%5*5);
			units[i].init(monStartX, nextGridY, unitId);
			units[i].setLane(gridY);
            // Ids 0x0b and 0x0d get a timed state of 300 or 600 and a bonusCount2 of 3 or 1. At
            // difficulty 15 they also start king help.
            if(unitId == 0x0b||unitId == 0x0d) {
                activeIndex = unitId;
                units[i].setTimedState(true,unitId == 0x0b? 300 : 600);
                if(difficulty == 15) {
                    setKingHelp(0x05);
                    helpStep = 1;
                }
                bonusCount2 = unitId == 0x0b? 3 : 1;
            }
			// A reused unit returns here, so it never reaches the encounter sound below.
			return;
		}
        // Only null slots are filled. When no slot below 100 is null, no unit is added, but the
        // sound step below still runs.
        for(int i = 0; i < 100; i++) {
            if(units[i] != null) {
                continue;
            }
            if(unitId < 21) {
                frames = getCachedFrames((byte) 1,unitId);
            } else {
                frames = getCardSprites(unitId); 
            }           
            addProjectile(frames, 0, false, true, 0);             
            // addProjectile runs first, and this constructor then reads sprites2[slotCount-1].
            units[i] = new Fighter(this, sprites2[slotCount-1], GameData.scriptTable[unitId],blockImages,unitId,stats, i);

            int nextGridY = GameConstants.BASE_Y+(headCount%5*laneSpacing(4));
            units[i].init(monStartX, nextGridY, unitId);
            units[i].setLane(gridY);
            units[i].prepare();
            // A negative stats[2] means the unit gets no weapon.
            if(stats[2] >= 0) {
                byte imageId = stats[2];
                if(unitId == 19&&GameData.signatureBuffer[1]==1) {
                    imageId = 42;
                }
                byte[] ms = GameData.attackPatterns[imageId];
                frames = loadFrames((byte) 0,imageId);
                units[i].setWeapon(frames,ms,GameData.attackRanges[imageId] , getImageSet(ms[5]));
            }
            if(unitId == 0x0b||unitId == 0x0d) {
                activeIndex = unitId;
                units[i].setTimedState(true,unitId == 0x0b? 300 : 600);
                if(difficulty == 15) {
                    setKingHelp(0x05);
                    helpStep = 1;
                }
                bonusCount2 = unitId == 0x0b? 3 : 1;
            }            
            frames = null;
            
            System.gc(); 

            headCount++;
            break;
        }   

        // encounterPlan holds a pair per unit: the even entry is the sound id and the odd entry is
        // its chance out of 10. For unitId 3, sound encounterPlan[6] plays when randomInt(10) is
        // below encounterPlan[7]. A negative unitId gives a negative f2 and plays nothing.
        int f2 = unitId << 1;
        int f3 = f2 + 1;
        if(unitId == 0x45) {
            audio.play(26,false);
        } else if(f2 >= 0 && MMain.randomInt(10) < GameData.encounterPlan[f3]) {
            audio.play(GameData.encounterPlan[f2],false);
        }
    }

    public void spawnBanner(byte unitId, int spawnIndex) {
        int beginY = GameConstants.BASE_Y;
        int beginX = MMain.screenWidth * 2;

        byte[] stats = GameData.enemyStats[unitId];
        frames = MMain.createSprites2(Assets.monFrameNames[unitId],GameData.hitboxes[unitId], stats[1]);
        addProjectile(frames, 0, false, true,0);
        // This always fills slot 0, which replaces any earlier banner unit.
        enemies[0] = new BattleUnit(this,sprites2[slotCount-1],GameData.scriptTable[unitId],blockImages,unitId,stats,spawnIndex);
        if(stats[2] >= 0) {
            byte shotId = stats[2];
            byte[] shotStats = GameData.attackPatterns[shotId];
            if(unitId == 0x44) {
                enemies[0].setSpecialWeapon(0);
            } else if(unitId == 0x49) {
                enemies[0].setSpecialWeapon(1);
            } else {
                frames = loadFrames((byte) 0, shotId);
                addProjectile(frames, 0, false, true,1);
                enemies[0].setWeapon(frames, shotStats,GameData.attackRanges[shotId], getImageSet(shotStats[5]));
            }
        } 
        // Starts two screen widths to the right. With a width of 800 and scoreBonuses 5, x is
        // 1585.
        enemies[0].init(beginX -  GameData.scoreBonuses[unitId]*3, beginY + 20, unitId);             
        enemies[0].prepare();
        if(unitId == 0x35) {
            enemies[spawnIndex].setTimedState(true , 300);
        } 
        finishedMove = false ;   
        // Only spawn indexes up to 6 load the dialog images and set comboIndex.
        if(spawnIndex <= 6){
            dialogBitmaps = MMain.loadBitmapsRange(Assets.uiDlgNames, 0,2);
            comboIndex = spawnIndex;
        }
        arenaEffect = new FloatingSprite(MMain.loadBitmap("ef5"),(byte)5);
        enemyCount2 ++;
    }

    public void spawnSprite(byte unitId, int actionSpeed, int x, int y, int mark) {
        
		// These two ids ignore the caller's y. 0x2c lands at 150 or 180, and 0x2d at 70.
		if(unitId == 0x2c){
		    y = MMain.randomInt(2)*30+150;
		} else if (unitId == 0x2d){
		    y = 70;
		}


        // Reuse an inactive enemy of the same type if one exists.
        for(int i = 0; i < enemyCount2; i++) {
            if(enemies[i] == null||enemies[i].active ||enemies[i].typeId != unitId) {
                continue;
            }
        
            enemies[i].init(x, y, unitId);
            if(mark>0){
                enemies[i].setTimedState(true,mark);
            }
            // An actionSpeed outside 0..39 leaves every charge timer unchanged.
            if(actionSpeed >= 0&& actionSpeed < chargeTimers.length) {
                chargeTimers[actionSpeed] = 0;
            }
            return;
        }
        for(int i = 0; i < 100; i++) {
            if(enemies[i] == null) {                   
                byte[] stats = GameData.enemyStats[unitId];
                frames = getCachedFrames((byte) 2, unitId);
                addProjectile(frames, 0, false, true,0);

                // The unit id picks which image set the enemy draws from.
                if(40<=unitId&&unitId<= 47 ||unitId == 58||unitId == 59||unitId == 0x46) {
                    enemies[i] = new BattleUnit(this, sprites2[slotCount-1], GameData.scriptTable[unitId],framesV,unitId,stats,i);
                } else if(unitId == 0x41 ||unitId == 72) {
                    enemies[i] = new BattleUnit(this, sprites2[slotCount-1], GameData.scriptTable[unitId],badgeBitmaps,unitId,stats,i);
                } else {
                    enemies[i] = new BattleUnit(this, sprites2[slotCount-1], GameData.scriptTable[unitId],blockImages,unitId,stats,i);
                }
            
                enemies[i].prepare();
                
                if(stats[2] >=0) {
                    byte imageId = stats[2];
                    byte[] patStats = GameData.attackPatterns[imageId];
                    frames = loadFrames((byte) 0,imageId);
                    addProjectile(frames, 0, false, true,0);
                    // This writes the unit's power into the shared GameData.attackPatterns row, so
                    // every later unit using this pattern reads the same power until it is written
                    // again.
                    patStats[2] = (byte)enemies[i].power;
                    enemies[i].setWeapon(frames,patStats,GameData.attackRanges[imageId],getImageSet(patStats[5]));
                }
                enemies[i].init(x, y, unitId);
                
                if(mark>0){
                    enemies[i].setTimedState(true,mark);
                }    
                if(actionSpeed >= 0&& actionSpeed < chargeTimers.length) {
                    chargeTimers[actionSpeed] = 0;
                }                
                frames = null;
                System.gc(); 
                enemyCount2++;
                break;
            }
        }
        
    }
    
   	
	@Override
    public void onTouch(int eventType) {
		frameCounter = 0;
		dragging = false;
        resetState();
		resetBattle();
        
        if(cityType == 0) {
            difficulty = MMain.mode ;
            kingMode = MMain.cellScale;   
        } else if(cityType == 1) {
            difficulty = 0;
            kingMode = 2;
        } else if(cityType == 2) {
            // The clamp keeps stageNumber at or below 5*20+19 = 119. Difficulty 2 with keyCode 47
            // gives 47.
            if(MMain.difficulty >= 5) {
                MMain.difficulty = 5;
            }
            stageNumber = MMain.difficulty*20+ MMain.keyCode%20;
            kingMode = MMain.cellScale == 0 ? (byte)1 : (byte)2;

        }
        cardCount = 1;
        // Every slot starts empty (-1) except slot 0, which holds type 0.
        for(int i = 0; i < slotTypes.length; i++) {
            slotTypes[i] = -1;
        }
        slotTypes[0] = 0;

        keys = MMain.touchX;

        hitList = new BurstSprite[10];

        Bitmap[] temp1 = MMain.loadBitmaps(Assets.efGroupA);
        for(int i = 0; i < 10; i++) {
            hitList[i ] = new BurstSprite(temp1);
        }
        
        bigSprites = new FloatingSprite[10];
        temp1 = MMain.loadBitmaps(Assets.efGroupB);
        for(int i = 0; i < 10; i++) {
            bigSprites[i ] = new FloatingSprite(temp1);
        }
        
        
        altCards = new FloatingSprite[10];
        temp1 = MMain.loadBitmaps(Assets.efGroupC);
        for(int i = 0; i < 10; i++) {
            altCards[i ] = new FloatingSprite(temp1);
        }
                
        fontBitmaps = MMain.loadBitmaps(Assets.uiMixedNames);

        badgeBitmaps = MMain.loadBitmapsFrom(Assets.cpNames,GameData.unitGroups[0] );

        blockImages = MMain.loadBitmapsFrom(Assets.cpNames, GameData.unitGroups[1]);

        framesV = MMain.loadBitmapsFrom(Assets.cpNames,GameData.unitGroups[4]);

        flagBitmaps = MMain.loadBitmapsFrom(Assets.cpNames, GameData.unitGroups[2]);
        
        faceImages = MMain.loadBitmapsFrom(Assets.cpNames, GameData.unitGroups[3]);
        
        enemyBitmaps = MMain.loadBitmapsFrom(Assets.cpNames, GameData.unitGroups[5]);
        
        
        framesW = MMain.loadBitmaps(Assets.bufNames);

        uiBitmaps = MMain.loadBitmaps(Assets.uiUiNames);
        auraBitmaps = MMain.loadBitmaps(Assets.uiSuNames);

        bullets = new b_elevator[6];
        for(int i = 0; i < bullets.length; i++) {
            // Each card's frame count comes from every third entry of startParams.
            bullets[i] =       new b_elevator(this, MMain.loadBitmapsRange(Assets.itemNames[i],0,GameData.startParams[i*3]));
        }
        
        // Only positive frameData values replace a cooldown. Other entries keep -1. frameData must
        // not be longer than the nine cooldowns.
        for(int i = 0; i < MMain.frameData.length; i++){
            if(MMain.frameData[i] > 0 ){
                cooldowns[i] = MMain.frameData[i];
            }
        }
            // These run last, after all images and pools exist.
            drainKeyQueue();
            reset();
    }

	


    
    public void useCard(int i, int touchX) {
        // A card cannot restart while it is running, and cards stop after 20 uses.
        if(bullets[i].running|| cardsUsed >=20) {
            return;
        }
        bullets[i].start((byte)i,touchX,GameConstants.BASE_Y);
        cardsUsed++;
    }
    public void addEffect(int x, int y, byte z) {
        // When all ten hit effects are active, the new effect is dropped.
        for(int i1 = 0; i1 < 10; i1++) {
            if(!hitList[i1 ].active) {
                hitList[i1].launch( x,y,z);
                break;
            }
        }
    }

}
