/*
 * Plays short effects through a SoundPool and music through a single MediaPlayer, each gated by a
 * flag in MMain. The SoundPoolWrapper made in the constructor builds soundPool and fills the
 * shared soundIds with -1, so it must run before any play call. Effects load lazily: a -1 entry is
 * loaded on first use and its id is stored in pendingId, which the wrapper's load listener uses to
 * play the sound once loading finishes. Each playMusic call replaces any previous player.
 */
package com.melnetix.nakedking1googleF;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

public class SoundManager {

	/**
	 * A sound index is a position in this array. soundIds is built to the same length, and
	 * playMusic also looks its soundIndex up here.
	 */
	final static int[] soundResIds = { R.raw.snd00, R.raw.snd01, R.raw.snd02,
			R.raw.snd03, R.raw.snd04, R.raw.snd05, R.raw.snd06, R.raw.snd07,
			R.raw.snd08, R.raw.snd09, R.raw.snd10, R.raw.snd11, R.raw.snd12,
			R.raw.snd13, R.raw.snd14, R.raw.snd15, R.raw.snd16, R.raw.snd17,
			R.raw.snd18, R.raw.snd19, R.raw.snd20, R.raw.snd21, R.raw.snd22,
			R.raw.snd23, R.raw.snd24, R.raw.snd25, R.raw.snd26, R.raw.snd27,
			R.raw.snd28, R.raw.snd29, R.raw.snd30, R.raw.snd31, R.raw.snd32,
			R.raw.snd33, R.raw.snd34, R.raw.snd35, R.raw.snd36, R.raw.snd37,
			R.raw.snd38, R.raw.snd39, R.raw.snd40, R.raw.snd41, R.raw.snd42,
			R.raw.snd43, R.raw.snd44, R.raw.snd45, R.raw.snd46, R.raw.snd47,
			R.raw.snd48, R.raw.snd49, R.raw.snd50, R.raw.snd51, R.raw.snd52,
			R.raw.snd53, R.raw.snd54, R.raw.snd55, R.raw.snd56, R.raw.snd57,
			R.raw.snd58 };

	static int soundState;
	Context context;
	static AudioManager audioManager;
        private SoundPool spareSoundPool;
        SoundPool soundPool;
	/**
	 * Pool ids by sound index, -1 until loaded; static and shared with SoundPoolWrapper, which
	 * allocates it.
	 */
	static int[] soundIds;
	int volume;
	int lastSoundIndex;
	/**
	 * Id of the last lazily loaded sound still waiting to play; the load listener sets it back to
	 * -1.
	 */
	int pendingId = -1;
	boolean looping;
	SoundPoolWrapper soundPoolWrapper;

	public SoundManager(Context context) {
		this.context = context;

		soundPoolWrapper = new SoundPoolWrapper(this, this.context, 10);

		audioManager = (AudioManager) this.context
				.getSystemService(Context.AUDIO_SERVICE);

		volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
	}

	static boolean soundPoolReady;

	public static AudioManager getAudioManager() {
		return audioManager;
	}

	/**
	 * Loads every sound up front and overwrites the -1 markers, so later plays skip the lazy load
	 * path.
	 */
	public void loadAll() {
		for (int i = 0; i < soundResIds.length; i++)
			soundIds[i] = soundPool.load(context, soundResIds[i], 1);
	}

	public void setVolume(int v) {
		// Flag 1 is AudioManager.FLAG_SHOW_UI, so the system volume panel appears.
		getAudioManager().setStreamVolume(AudioManager.STREAM_MUSIC, v, 1);

		volume = v;
	}

	public void playSound(int index, float vol) {

		// An index of -1 means no sound. Playback happens only while MMain.sfxOn is true.
		if (index == -1 || !MMain.sfxOn)
			return;

		try {
			if (soundIds[index] == -1) {
				soundIds[index] = soundPool.load(context, soundResIds[index], 1);
				pendingId = soundIds[index];
			}

			// vol is used for both channels; a loop count of 0 plays once at normal rate.
			soundPool.play(soundIds[index], vol, vol, 0, 0, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public void ignoreSound(int index, boolean looping) {
	}

	public void playSound(int index, boolean looping) {
		playWithStreamVolume(index, looping);
	}

	public void play(int index, boolean looping) {
		playWithStreamVolume(index, looping);
	}

	/**
	 * autoPause pauses every active pool stream, as well as stopping the music.
	 */
	public void stop() {
		stopMusic();
		soundPool.autoPause();
	}

	public void playSoundLooped(int index, boolean looping, float vol) {

		if (index == -1 || !MMain.sfxOn)
			return;

		try {
			if (soundIds[index] == -1) {
				soundIds[index] = soundPool.load(context, soundResIds[index], 1);
				pendingId = soundIds[index];
			}

			// A loop count of -1 repeats until the stream is stopped.
			soundPool.play(soundIds[index], vol, vol, 0, looping ? -1 : 0, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	public synchronized void processBytes(byte[] buf, boolean stereo) {

	}

	public void playWithStreamVolume(int index, boolean looping) {

		if (index == -1 || !MMain.sfxOn)
			return;

		this.looping = looping;
		this.lastSoundIndex = index;

		try {
			if (soundIds[index] == -1) {
				soundIds[index] = soundPool.load(context, soundResIds[index], 1);
				pendingId = soundIds[index];
			}

			// Stream volume is scaled by 0.1, so a level of 7 plays at 0.7.
			int vol = getAudioManager().getStreamVolume(
					AudioManager.STREAM_MUSIC);
			float volFl = vol * .1f;
			soundPool.play(soundIds[index], volFl, volFl, 0, 0, 1);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	MediaPlayer mediaPlayer;

	/**
	 * soundIndex is an index into soundResIds, where playMusic looks it up.
	 */
	public void playMusicIfEnabled(int soundIndex, boolean looping, float vol) {

		if (soundIndex == -1 || MMain.musicOff)
			return; // don't play music

		this.looping = looping;
		this.lastSoundIndex = soundIndex;
		try {
			// A non-looping request only updates lastSoundIndex and looping.
			if (!this.looping) { // only looping music is played here

			} else playMusic(soundIndex, looping, vol);
		} catch (Exception e) {
			e.printStackTrace();
			MMain.printLog("PLAY SOUND EXCEPTION---------2--------->" + e);
		}
	}

	public void pauseMusic() {
		if (mediaPlayer != null) {
			mediaPlayer.pause();
		}
	}

	public void playMusic(int soundIndex, boolean looping, float vol) {
		if (MMain.musicOff)
			return;
		try {
			// The old player is stopped and released before a new one is made, so only one player
			// holds audio resources at a time.
			if (mediaPlayer != null) {
				mediaPlayer.stop();
				mediaPlayer.reset();
				mediaPlayer.release();
			}
			mediaPlayer = null;

			System.gc();

			mediaPlayer = MediaPlayer.create(context, soundResIds[soundIndex]);

			// MediaPlayer.create returns null when the resource can't be prepared, and then
			// nothing starts.
			if (mediaPlayer != null) {
				mediaPlayer.setVolume(vol, vol);
				mediaPlayer.setLooping(looping);
				mediaPlayer.start();
			}
		} catch (Exception e) {
			e.printStackTrace();
			MMain.printLog("PLAY MP3 EXCEPTION------------------>");
		}
	}

	public void replayLastSound() {
		playWithStreamVolume(lastSoundIndex, looping);
	}

	public int getVolume() {
		return volume;
	}

	/**
	 * Keeps the stopped player; the next playMusic releases it and creates a new one, whereas
	 * pauseMusic leaves it able to resume with start.
	 */
	public void stopMusic() {
		if (mediaPlayer != null) {
			mediaPlayer.stop();
		}
	}
}
