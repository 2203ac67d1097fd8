/*
 * Compares the label the package manager reports for the app with the app_name string from the
 * generated R class, so a resource build that did not reach the Robolectric run fails here.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** The resources that aapt builds from src/main/res reach the app under Robolectric. */
@RunWith(RobolectricTestRunner.class)
public class BuildFrameTest {
    @Test
    public void appLabelComesFromTheBuiltResources() {
        Context context = RuntimeEnvironment.getApplication();
        assertEquals(context.getString(R.string.app_name),
                context.getPackageManager().getApplicationLabel(context.getApplicationInfo()).toString());
    }
}
