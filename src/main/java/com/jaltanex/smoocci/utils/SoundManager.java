/*
 * Plays one deletion sound effect through a lazily created, process-wide instance built on the
 * application context. The constructor builds the SoundPool and loads the sound, and each play
 * call reads the current system stream volume.
 */
package com.jaltanex.smoocci.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.jaltanex.smoocci.R;
import com.jaltanex.smoocci.TheApp;

public class SoundManager {

    private static SoundManager _instance;

    private SoundPool spool;
    private int soundDeleteID;

    private AudioManager mAudioManager;

    private SoundManager(Context context) {
        // Up to two sounds can play at once on the system stream.
        spool = new SoundPool(2, AudioManager.STREAM_SYSTEM, 0);
        soundDeleteID = spool.load(context, R.raw.sword_delete, 1);
        mAudioManager = (AudioManager) TheApp.getStaticApplicationContext().getSystemService(Context.AUDIO_SERVICE);

    }

    public static SoundManager getInstance() {
        if (_instance == null) {
            _instance = new SoundManager(TheApp.getStaticApplicationContext());
        }
        return _instance;
    }

    private float getCurrentVolume() {
        int audioCurrentVolume = mAudioManager.getStreamVolume(AudioManager.STREAM_SYSTEM);
        int audioMaxVolume = mAudioManager.getStreamMaxVolume(AudioManager.STREAM_SYSTEM);

        // The ratio is lowered by 0.01, so full system volume plays at 0.99.
        return (float) audioCurrentVolume / audioMaxVolume - 0.01f;
    }

    public void playSoundDelete() {
        float volume = getCurrentVolume();
        spool.play(soundDeleteID, volume, volume, 1, 0, 1f);
    }
}
