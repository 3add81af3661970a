package com.dorvovan.oaf.apiv3.device.beeper;

import android.media.AudioManager;
import android.media.ToneGenerator;

/** Beeps through the audio output, for terminals without a hardware beeper. */
public class SoundManager {
    private final ToneGenerator mTone = new ToneGenerator(AudioManager.STREAM_SYSTEM, ToneGenerator.MAX_VOLUME);

    /** Beeps for the given milliseconds. */
    public void beep(int millis) {
        mTone.startTone(ToneGenerator.TONE_PROP_BEEP, millis);
    }

    /** Beeps for the given milliseconds; 0 when the tone started, -1 otherwise. */
    public int beep(short millis) {
        return mTone.startTone(ToneGenerator.TONE_PROP_BEEP, millis) ? 0 : -1;
    }
}
