/*
 * Builds and draws a unit info card. The constructor looks up the help text and turns one
 * skillTable row into stat lines. draw always renders the frame, unit icon and a pulsing halo.
 * Only while phase equals 1 does it also dim the screen and paint the detail panel with banner,
 * portrait, title, wrapped description, stat lines and a bottom button. advancePhase is the only
 * method that changes phase after construction.
 */
package com.melnetix.nakedking1googleF;

import android.graphics.Bitmap;
import android.graphics.Canvas;

public class InfoCard {
    static final byte KIND_BOSS = 2;
    static final byte KIND_NORMAL = 0;
    static final byte KIND_RARE = 1;
    int unitId;
    Bitmap banner;
    String description;
    int frameCount;
    Bitmap frame;
    Bitmap halo;
    int cardIndex;
    String[] lines;
    int lineCount;
    Bitmap portrait;
    byte phase;
    String title;

    /**
     * data[0] is the unit id, data[1] the skillTable row and data[2] the help text
     * index.
     */
    public InfoCard(int cardIndex, byte[] data, Bitmap portrait, Bitmap frame, Bitmap halo, Bitmap banner) {
        this.cardIndex = cardIndex;
        this.unitId = data[0];
        this.portrait = portrait;
        this.frame = frame;
        this.halo = halo;
        this.banner = banner;
        this.description = GameView.monsterHelpTexts[data[2]];
        byte[] skills = GameData.skillTable[data[1]];
        this.lineCount = skills.length;
        this.lines = new String[this.lineCount];
        // The first three skill entries become "label : value" lines, with the label from
        // unitStatTexts[i2] and the value from unitStatTexts[skill + 3]. Later entries are single
        // texts at skill + 7. Example: skills {1,0,2,4} gives labels 0,1,2 paired with texts
        // 4,3,5, then a fourth line with text 11.
        for (int i2 = 0; i2 < this.lineCount; i2++) {
            int skill = skills[i2];
            if (i2 < 3) {
                this.lines[i2] = "-" + GameView.unitStatTexts[i2] + " : " + GameView.unitStatTexts[skill + 3];
            } else {
                this.lines[i2] = "-" + GameView.unitStatTexts[skill + 7];
            }
        }
        this.phase = 0;
    }

    /**
     * phase grows without bound and wraps as a byte. draw shows the panel only at exactly 1, so a
     * second call hides it again.
     */
    public void advancePhase() {
        this.phase = (byte) (this.phase + 1);
    }

    public void draw(Canvas g, int x, int y) {
        this.frameCount++;
        DrawUtils.drawScaledBitmapAligned(g, x, y, this.frame, 1.0f, 0, 0);
        DrawUtils.drawUnitIcon(g, this.unitId, x, y - 30, 0.6f, false);
        // frameCount % 10 makes the halo scale cycle from 1.0 to 1.045 over ten draws. For
        // example, frameCount 27 gives 1.0 + 7 * 0.005 = 1.035.
        DrawUtils.drawScaledBitmapAligned(g, x, y, this.halo, 1.0f + this.frameCount % 10 * 0.005f, 0, 0);
        if (this.phase == 1) {
            // Opaque black, drawn at alpha 100 to dim the screen.
            DrawUtils.fillRectWithAlpha(g, 0, 0, MMain.displayHeight, MMain.screenHeight, DrawUtils.COLOR_BLACK, 100);
            DrawUtils.drawScaledBitmapAligned(g, GameView.gridX, GameView.gridY - 230, this.banner, 1.0f, 0, 2);
            DrawUtils.setScaledTextSize(35);
            DrawUtils.drawTextAligned(g, GameView.gridX, GameView.gridY - 250, GameView.globalTexts[6], DrawUtils.COLOR_WHITE, 2);
            DrawUtils.drawScaledBitmapAligned(g, GameView.gridX, GameView.gridY, GameView.tileBitmaps[43], 1.5f, 0, 0);
            DrawUtils.fillRectOpaque(g, GameView.gridX - 320, GameView.gridY - 180, 180, 170, -4759242);
            DrawUtils.fillRectOpaque(g, GameView.gridX - 315, GameView.gridY - 175, 170, 160, -137275);
            DrawUtils.drawScaledBitmapAligned(g, GameView.gridX - 240, GameView.gridY - 30, this.portrait, 1.0f, 0, 2);
            DrawUtils.setScaledTextSize(35);
            DrawUtils.drawTextAligned(g, GameView.gridX, GameView.gridY - 170, this.title, -13823482, 0);
            DrawUtils.drawWrappedChars(g, this.description.toCharArray(), 200, GameView.gridX - 50, GameView.gridY - 140, 300, 33, -6795763);
            DrawUtils.fillRectOpaque(g, GameView.gridX - 300, GameView.gridY, 600, 3, -10140892);
            DrawUtils.setScaledTextSize(23);
            // Stat lines are laid out in two columns
            for (int i4 = 0; i4 < this.lineCount; i4++) {
                DrawUtils.drawTextAligned(g, (GameView.gridX - 240) + ((i4 % 2) * 280), (GameView.gridY + 50) + ((i4 / 2) * 40), this.lines[i4], -1216254, 0);
            }
            // The button uses tile bitmap 49 when MMain.loaded is set and 47 otherwise.
            DrawUtils.drawBitmapAligned(g, GameView.gridX, GameView.gridY + 210, GameView.tileBitmaps[MMain.loaded ? 49 : 47], 0, 2);
        }
    }
}
