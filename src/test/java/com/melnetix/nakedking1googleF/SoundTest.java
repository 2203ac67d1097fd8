/*
 * Robolectric tests that build a full MyGame activity and watch the SoundManager left in
 * GameView.audio through Robolectric's SoundPool and MediaPlayer shadows. Each switch test checks
 * the off case first, because a play recorded or a player created in the on case would stay and
 * spoil the off check.
 */
package com.melnetix.nakedking1googleF;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSoundPool;

/** Sound effects follow MMain.sfxOn, music MMain.musicOff. */
@RunWith(RobolectricTestRunner.class)
public class SoundTest {
    ActivityController<MyGame> controller;
    SoundManager audio;
    ShadowSoundPool pool;

    @Before
    public void start() {
        // No GameServerStub is started here; the URL only has to exist before the activity is
        // built.
        System.setProperty("game.serverUrl", "http://127.0.0.1:9/app/");
        controller = Robolectric.buildActivity(MyGame.class).setup();
        audio = GameView.audio;
        pool = shadowOf(audio.soundPool);
    }

    @After
    public void stop() {
        controller.pause().stop().destroy();
    }

    @Test
    public void effectsPlayOnlyWhileSoundIsOn() {
        MMain.sfxOn = false;
        audio.playSound(13, false);
        assertFalse(pool.wasResourcePlayed(R.raw.snd13));
        MMain.sfxOn = true;
        audio.playSound(13, false);
        assertTrue(pool.wasResourcePlayed(R.raw.snd13));
    }

    @Test
    public void musicPlaysOnlyWhileMusicIsOn() {
        // Gives every track a 1000 ms length and no preparation delay, so the shadow player can
        // prepare it.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MMain.musicOff = true;
        audio.playMusic(0, true, 1f);
        assertNull(audio.mediaPlayer);
        MMain.musicOff = false;
        audio.playMusic(0, true, 1f);
        assertNotNull(audio.mediaPlayer);
    }

    @Test
    public void aSoundLoadedForAPlayPlaysOnceWhenLoaded() {
        MMain.sfxOn = true;
        audio.playSound(13, false);
        // From here on, only plays triggered by load notices are counted.
        pool.clearPlayed();
        pool.notifyResourceLoaded(R.raw.snd13, true);
        // A repeated load notice must not replay the sound.
        pool.notifyResourceLoaded(R.raw.snd13, true);
        assertEquals(1, pool.getResourcePlaybacks(R.raw.snd13).size());
        audio.loadAll();
        // snd14 has no play pending, so its load stays silent.
        pool.notifyResourceLoaded(R.raw.snd14, true);
        assertFalse(pool.wasResourcePlayed(R.raw.snd14));
    }

    @Test
    public void aSoundFadesByItsDistanceOffScreen() {
        // For a point off screen by a hundredth of the display height, the volume must fall
        // between 0.12 and 0.3.
        float near = MMain.volumeAtX(-MMain.displayHeight / 100);
        assertTrue(near < 0.3f && near > 0.12f);
    }
}
