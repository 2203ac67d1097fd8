/*
 * Creates the owner SoundManager's SoundPool with up to 30 streams and resets
 * SoundManager.soundIds to -1 for every sound, choosing the SoundPool API by platform level.
 */
package com.melnetix.nakedking1googleF;

import android.annotation.TargetApi;
import android.content.Context;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.media.SoundPool;
import android.os.Build;

public class SoundPoolWrapper {

    final SoundManager owner; 	// the SoundManager whose pool is built here

    @TargetApi(Build.VERSION_CODES.LOLLIPOP)
	@SuppressWarnings("deprecation")
	public SoundPoolWrapper(SoundManager owner, Context context, int maxStreams) {

	this.owner = owner;

        // From Lollipop on, the pool is built with game audio attributes, soundPoolReady is set
        // and a load listener is added. The older path does none of these, so there a lazily
        // loaded sound is not played again once loading finishes.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {

			SoundManager.soundPoolReady = true;
			AudioAttributes attrs = new AudioAttributes.Builder()
			.setUsage(AudioAttributes.USAGE_GAME)
			.setContentType(AudioAttributes.CONTENT_TYPE_SONIFICATION)
			.build();

			owner.soundPool = new SoundPool.Builder()
			.setAudioAttributes(attrs)
			.setMaxStreams(30)
			.build();

			SoundManager.soundIds = new int[SoundManager.soundResIds.length];

			for (int i = 0; i < SoundManager.soundResIds.length; i++) {
				SoundManager.soundIds[i] = -1;
			}
			
			owner.soundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {

				@Override
				public void onLoadComplete(SoundPool pool, int id,
						int status) {

					// Plays the just-loaded sound once if a play was waiting for it. An owner
					// volume of 5 plays at 0.5.
					if (status == 0 && id == owner.pendingId) {
					owner.pendingId = -1;
					owner.soundPool.play(id,
							owner.volume * .1f, owner.volume * .1f, 0, 0, 1);
					}
				}
			});
		} else  {
	// The deprecated constructor uses the music stream, and its last argument is the sample-rate
	// quality, which has no effect.
	owner.soundPool = new SoundPool(30, AudioManager.STREAM_MUSIC, 0);

	SoundManager.soundIds = new int[SoundManager.soundResIds.length];

	for (int i = 0; i < SoundManager.soundIds.length; i++) {
	    SoundManager.soundIds[i] = -1;
	}
    }
    }

    /**
     * After release the pool can't be used again to load or play sounds.
     */
    public void releasePool() {
        owner.soundPool.release();
    }
}
