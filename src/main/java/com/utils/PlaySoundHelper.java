/*
 * Plays short sound effects. The constructor copies five named audio files from the app assets
 * into a "Kettle" folder under FileHelper's boot path when they are missing. PlayFile() plays such
 * a file with a fresh MediaPlayer that releases itself on completion. A SoundPool holds clips that
 * loadSfx() registers under caller keys, and play() looks them up. The static instance is only set
 * and read through setInstance() and getInstance(); the constructor doesn't set it.
 */
package com.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.util.Log;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;

public class PlaySoundHelper {
	private Context context;
	private SoundPool soundPool;
	private HashMap<Integer, Integer> soundPoolMap;
	public String warmTip = "audio.wav";
	public String onOk = "global.wav";
	public String msg = "msg.wav";
	public String btnWav = "shake.wav";
	public String tipWav = "system.wav";
	int streamVolume;
	private String soundPath;
	private static PlaySoundHelper instance = null; 
	
	public PlaySoundHelper(Context context) {
		this.context = context;
		// initSounds() doesn't use soundPath, but every CreateMP3() call does, so those calls must
		// come after soundPath is assigned.
		initSounds();
		soundPath = FileHelper.GetInstance().GetBootFilePath().getAbsolutePath()+"/Kettle";
		try {
			CreateMP3(getBtnWav(), btnWav);
			CreateMP3(getOkWav(), onOk);
			CreateMP3(getSysWav(), tipWav);
			CreateMP3(getMsgWav(), msg);
			CreateMP3(getWarmWav(), warmTip);

		} catch (IOException e) {
			e.printStackTrace();
		}
	} 
	public String getBtnWav() {
		return soundPath+"/"+btnWav;
	}
	public String getOkWav() {
		return soundPath+"/"+onOk;
	}
	public String getWarmWav() {
		return soundPath+"/"+warmTip;
	}
	public String getSysWav() {
		return soundPath+"/"+tipWav;
	}
	public String getMsgWav() {
		return soundPath+"/"+msg;
	}
	public void initSounds() {
		// The music stream volume is read once here, so play() keeps using that level even after
		// the user changes it.
		soundPool = new SoundPool(100, AudioManager.STREAM_MUSIC, 100);
		soundPoolMap = new HashMap<Integer, Integer>();
		AudioManager mgr = (AudioManager) context
		.getSystemService(Context.AUDIO_SERVICE);
		streamVolume = mgr.getStreamVolume(AudioManager.STREAM_MUSIC);
	}
	// 从 assets 复制音频文件到本地目录
	public void CreateMP3(String fullName, String fileName) throws IOException {
		File soundFile = new File(fullName);
		// Only missing files are copied, so existing files are never overwritten; mkdir() creates
		// just the last folder level, and a failed copy is only logged.
		if (!soundFile.exists()) {
			File f = new File(soundPath);
			// 如果文件夹不存在则创建
			if (!f.exists()) {
				f.mkdir();
			}
			try{
				InputStream is=context.getAssets().open(fileName);
				FileHelper.GetInstance().WriteFile(is, fullName);
			}
			catch(Exception e){
				Log.d("sysout", "CreateMP3:"+e.getMessage());
			}

		}
	}

	/**
	 * Expects a full path such as getOkWav(); every failure is logged and playback is skipped.
	 */
	public void PlayFile(String fileName) {
		try {
			MediaPlayer mPlayer = new MediaPlayer();
			FileInputStream fis = new FileInputStream(fileName);
			mPlayer.reset();
			mPlayer.setDataSource(fis.getFD());
			// the player keeps its own copy of the descriptor
			fis.close();
			mPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
			mPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
				public void onCompletion(MediaPlayer mp) {
					mp.release();
				}
			});
			mPlayer.prepare();
			mPlayer.start();

		} catch (Exception ex) {
			Log.d("sysout", "PlayFile Exception:" + ex.getMessage());
		}

	}
	public void loadSfx(int resId, int key) {
		// Maps the caller's key to the sample ID from SoundPool.load(); the key is also passed as
		// load's priority argument.
		soundPoolMap.put(key, soundPool.load(context, resId, key));
	}

	public void play(int sound, int uLoop) {
		// SoundPool takes a volume from 0 to 1: the stream's level over its highest
		AudioManager mgr = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
		float volume = (float) streamVolume / mgr.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		// Example: a stored level of 7 with a maximum of 15 gives volume 0.47. An unregistered key
		// makes get() return null, and unboxing it throws. uLoop is SoundPool's loop count, where
		// -1 loops forever.
		soundPool.play(soundPoolMap.get(sound), volume, volume, 1,
				uLoop, 1f);
	}
	public static PlaySoundHelper getInstance() {
		return instance;
	}
	public static void setInstance(PlaySoundHelper instance) {
		PlaySoundHelper.instance = instance;
	}
}
