/*
 * Plays short sound effects through one SoundPool held by a process-wide instance. init must run
 * before any load or play. loadSound maps a caller id to the pool's sound id, and playLooped
 * records the stream id so stopSound can end it. release tears everything down and clears the
 * singleton, so the next getInstance needs init again.
 */
package com.al.obvilix.settings;

import android.annotation.SuppressLint;
import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;

import java.util.HashMap;

public class SoundManager {

	private static SoundManager instance;

	private SoundPool soundPool;
	private HashMap<Integer,Integer> loadedIds;
	private HashMap<Integer,Integer> playingIds;
	private AudioManager audioManager;
	private Context context;
	private MediaPlayer mediaPlayer;

	private SoundManager() {
	}

	public static SoundManager getInstance() {
		if (null == instance) {
			instance = new SoundManager();
		}
		return instance;
	}

	@SuppressLint("UseSparseArrays")
	public void init(Context context) {
		this.context = context;
		// At most four streams play at once, on the music stream.
		soundPool = new SoundPool(4, AudioManager.STREAM_MUSIC, 1);
		loadedIds = new HashMap<Integer, Integer>();
		playingIds = new HashMap<Integer, Integer>();
		
		audioManager = (AudioManager)this.context.getSystemService(Context.AUDIO_SERVICE);
	}

	public void loadSound(int id, int resourceId) {
		int soundId = soundPool.load(context, resourceId, 1);
		loadedIds.put(id, soundId);
	}

	public void playSound(int id,float prio) {
		float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Volume is the music stream's level as a fraction, e.g. 10 of 15 gives about 0.67 per
		// side.
		float leftVolume = curVolume / maxVolume;
		float rightVolume = curVolume / maxVolume;
		// Priority is fixed at 1 and loop 0 plays once; the prio argument goes into SoundPool's
		// rate slot, where 1.0 is normal speed.
		soundPool.play(loadedIds.get(id), leftVolume, rightVolume, 1, 0, prio);
	}

	public void playLooped(int id,float prio) {
		float curVolume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
		float maxVolume = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		float leftVolume = curVolume / maxVolume;
		float rightVolume = curVolume / maxVolume;
		// Loop -1 repeats until stopped.
		int playingId = soundPool.play(loadedIds.get(id), leftVolume, rightVolume, 1, -1, prio);
		playingIds.put(id, playingId);
	}

	/**
	 * Only ids started by playLooped have a stream id recorded here.
	 */
	public void stopSound(int id) {
		soundPool.stop(playingIds.get(id));
		playingIds.remove(id);
	}

	public void unloadSound(int id) {
		if (null != soundPool) {
			// The mapping is kept when unload reports failure.
			if (soundPool.unload(loadedIds.get(id))) {
				loadedIds.remove(id);
			}
		}
	}

	public void release() {
		clearAll();
		soundPool.release();
		soundPool = null;
		audioManager.unloadSoundEffects();
		instance = null;
	}
	
	public void clearAll(){
		if (mediaPlayer!=null){
			mediaPlayer.release();
			mediaPlayer=null;
		}		
		if (loadedIds!=null){
			loadedIds.clear();
		}
		if (playingIds!=null){
			playingIds.clear();
		}
	}
}
