package com.melnetix.android.googlePlay;

import android.app.Activity;

/**
 * The project's base activity. Only plain Activity API is used on it; sign-in is not rebuilt.
 */
public abstract class BaseGameActivity extends Activity {
}
