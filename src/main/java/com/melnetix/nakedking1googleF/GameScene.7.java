package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;

// Frees the bitmaps held by the scene and clears its remaining arrays and references.
public class GameScene extends GameView {
    Bitmap frameImages[];
    Bitmap enemyBitmaps[];
    Bitmap backBitmap;
    Bitmap[] fontBitmaps;
    Bitmap bannerBitmaps[];
    int activeSpriteCount;
    int effectCount;
    SpriteFrame frameCacheA[][];
    SpriteFrame frameCacheB[][];
    SpriteFrame frameCacheC[][];
    byte[] byteBufferA;
    byte[] byteBufferB;
    byte[] byteBufferC;
    Animation[] sprites2;
    Bitmap resultImage;
    int headCount;
    int enemyCount2;
    Monster[] attackerList;
    BattleUnit[] enemies;
    Effect[] units;
    Effect activeUnit;
    ScorePopup[] bulletPool;
    Building[] buildingSlots = null;
    Bitmap[] starImages;
    Bitmap[] framesV;
    Bitmap[] framesW;
    Bitmap[] fragMainBitmaps;
    Bitmap[] faceImages;
    Bitmap[] monsterFrameBitmaps;
    Bitmap[] bitmaps4 = null;
    char[] charBuffer = null;


    // Recycles the loaded bitmaps, then always clears the remaining references.
    @Override
    public void onIdle() {
        // Each array is recycled in turn. An exception from one recycle call skips every array
        // after it, but the finally block still clears the references.
        try {
            int i = 0;
            if (fontBitmaps != null) {
                for (i = 0; i < fontBitmaps.length; ++i) {
                    if (fontBitmaps[i] != null) fontBitmaps[i].recycle();
                }
            }
            if (fragMainBitmaps != null) {
                for (i = 0; i < fragMainBitmaps.length; i++) {
                    if (fragMainBitmaps[i] != null) fragMainBitmaps[i].recycle();
                }
            }
            if (starImages != null) {
                for (i = 0; i < starImages.length; i++) {
                    if (starImages[i] != null) starImages[i].recycle();

                }
            }

            if (monsterFrameBitmaps != null) {
                for (i = 0; i < monsterFrameBitmaps.length; i++) {
                    if (monsterFrameBitmaps[i] != null) monsterFrameBitmaps[i].recycle();

                }
            }
            if (faceImages != null) {
                for (i = 0; i < faceImages.length; i++) {
                    if (faceImages[i] != null) faceImages[i].recycle();
                }
            }
            if (frameImages != null) {
                for (i = 0; i < frameImages.length; i++) {
                    if (frameImages[i] != null) frameImages[i].recycle();
                }
            }
            if (framesW != null) {
                for (i = 0; i < framesW.length; i++) {
                    if (framesW[i] != null) framesW[i].recycle();
                }
            }
            if (enemyBitmaps != null) {
                for (i = 0; i < enemyBitmaps.length; i++) {
                    if (enemyBitmaps[i] != null) enemyBitmaps[i].recycle();
                }
            }
            if (resultImage != null) resultImage.recycle();

            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();

            // This runs in finally so the references are released whether or not recycling
            // finished.
            releaseArrays();
        }
    }

    public void releaseArrays() {

        int i = 0;
        // These two are cleared before the try, so they are dropped even when a later step throws.
        charBuffer = null;
        bulletPool = null;

        try {

            if (backBitmap != null) backBitmap.recycle();
            if (bannerBitmaps != null) {
                for (int i2 = 0; i2 < bannerBitmaps.length; i2++) {
                    // Slots are set to null without being recycled, and the array itself stays
                    // allocated.
                    if (bannerBitmaps[i2] != null) {
                        bannerBitmaps[i2] = null;
                    }
                }
            }
            if (bitmaps4 != null) {
                for (i = 0; i < bitmaps4.length; i++) {
                    if (bitmaps4[i] != null) {
                        bitmaps4[i] = null;
                    }
                }
                bitmaps4 = null;
            }
            if (attackerList != null) {
                int i3 = 0;
                // This assumes attackerList holds at least three slots. A shorter array throws
                // here.
                while (i3 < 3) {
                    attackerList[i3] = null;
                    i3++;
                }
                attackerList = null;
            }
            // These loops run to the stored counts, not the array lengths. Each count must not
            // exceed its array's length, and the array must be non-null whenever the count is
            // positive. A throw here is caught and skips every later step.
            for (i = 0; i < activeSpriteCount; i++)
                sprites2[i] = null;
            for (i = 0; i < headCount; i++) {
                if (units[i] != null) units[i].release();
                units[i] = null;
            }
            for (i = 0; i < enemyCount2; i++) {
                if (enemies[i] != null) enemies[i].release();
                enemies[i] = null;
            }
            for (i = 0; i < effectCount; i++) {
                if (buildingSlots[i] != null) buildingSlots[i].release();
                buildingSlots[i] = null;
            }
            // This is reached only when every loop above finished without an exception.
            frameCacheA = null;
            byteBufferA = null;
            frameCacheB = null;
            byteBufferB = null;
            frameCacheC = null;
            byteBufferC = null;
            System.gc();
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            System.gc();
        }
    }
}
