/*
 * Wraps one SoundPool holding three loaded sounds behind a lazily made singleton. A static muted
 * flag gates every play. getInstance refreshes the flag from settings, and setMuted writes it both
 * to the flag and to settings.
 */
package com.evnelia.actvs.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.evnelia.actvs.R;
import com.evnelia.actvs.preferences.SettingsPrefs;

/**
 * The game's three sounds, loaded once. Nothing plays while muted; the muted state is kept in the
 * settings.
 */
public class SoundEffects {

    /**
     * Static, so every caller shares it, even callers holding an instance from before.
     */
    public static boolean muted;

    private static SoundEffects instance;

    private SoundPool soundPool;
    private int yes;
    private int no;
    private int success;

    private SoundEffects(Context context) {
        // Plays at most three streams at once on the music stream.
        soundPool = new SoundPool(3, AudioManager.STREAM_MUSIC, 0);
        // load returns the sound ID that play needs; a sound may not be ready to play at once
        // after loading.
        yes = soundPool.load(context, R.raw.yes, 1);
        no = soundPool.load(context, R.raw.no, 1);
        success = soundPool.load(context, R.raw.success, 1);
    }

    public static synchronized SoundEffects getInstance(Context context) {
        if (instance == null)
            instance = new SoundEffects(context.getApplicationContext());
        // Runs on every call, not only the first, so the flag always matches the saved setting
        // after getInstance.
        muted = SettingsPrefs.getInstance(context).getBoolean("muted", false);
        return instance;
    }

    public void setMuted(Context context, boolean muted) {
        SoundEffects.muted = muted;
        SettingsPrefs.getInstance(context).putBoolean("muted", muted).commit();
    }

    public void playYes() {
        play(yes);
    }

    public void playNo() {
        play(no);
    }

    public void playSuccess() {
        play(success);
    }

    private void play(int sound) {
        // The arguments are full left and right volume, priority 1, no looping and normal rate.
        if (!muted)
            soundPool.play(sound, 1, 1, 1, 0, 1);
    }
}
