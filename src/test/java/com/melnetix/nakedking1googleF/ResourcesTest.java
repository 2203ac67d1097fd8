/*
 * Loads every image name listed in ResourceTable, plus a few named separately, through
 * MMain.loadBitmap, and checks that each string array in the application's resources is at least
 * as long as the largest index its readers use. The image test sets MMain.context first because
 * loadBitmap takes only a name.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.content.res.Resources;
import android.graphics.Bitmap;

import java.lang.reflect.Field;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every image name the game loads is an asset PNG, and the arrays are as long as their readers need. */
@RunWith(RobolectricTestRunner.class)
public class ResourcesTest {

    @Test
    public void everyNamedImageLoads() throws Exception {
        MMain.context = RuntimeEnvironment.getApplication();
        for (Field f : ResourceTable.class.getDeclaredFields()) {
            // get(null) reads static fields, and setAccessible lets it read private ones too;
            // fields that are neither String[] nor String[][] are passed over.
            f.setAccessible(true);
            Object v = f.get(null);
            if (v instanceof String[][]) {
                for (String[] row : (String[][]) v) for (String n : row) assertLoads(n);
            } else if (v instanceof String[]) {
                for (String n : (String[]) v) assertLoads(n);
            }
        }
        // These names are loaded on their own because none of them come from ResourceTable's
        // arrays.
        for (String n : new String[] {"logo", "md", "ef38", "ui_ss6", "ditem0", "ditem1", "ditem2"}) assertLoads(n);
        Bitmap md = MMain.loadBitmap("md");
        // A width of 1000 px is 10 cells of 100 px per row, and a height of at least 800 px gives
        // at least 8 rows, so the image holds at least 80 cells.
        assertTrue("md holds a 100 px cell per unit id", md.getWidth() == 1000 && md.getHeight() >= 800);
    }

    private static void assertLoads(String name) {
        assertNotNull(name + ".png", MMain.loadBitmap(name));
    }

    @Test
    public void arraysHoldTheEntriesTheirReadersIndex() {
        Resources r = RuntimeEnvironment.getApplication().getResources();
        // Each pair is an array id and its minimum length. The strMonHelp minimum follows
        // helpPortraits.length, so adding a portrait needs another help entry.
        int[][] min = {{R.array.popup_messages, 37}, {R.array.shot_messages, 4}, {R.array.king_help, 17},
                {R.array.strDialog_1, 7}, {R.array.strDialog_2, 5}, {R.array.strLoadHelp, 6}, {R.array.strGlobal, 7},
                {R.array.strUnitName, 21}, {R.array.strStageName, 13}, {R.array.strEvent, 3}, {R.array.strPost, 1},
                {R.array.strMonHelp, GameData.helpPortraits.length}, {R.array.strUnitStat, 20}, {R.array.strInfo, 8},
                {R.array.strBossDlg, 9}, {R.array.str_unitDlg, 21}, {R.array.str_verHelp, 10}, {R.array.strHelp, 8},
                {R.array.strTimeUnit, 4}};
        for (int[] m : min) {
            assertTrue(r.getResourceEntryName(m[0]), r.getStringArray(m[0]).length >= m[1]);
        }
    }
}
