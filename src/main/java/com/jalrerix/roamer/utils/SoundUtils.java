/*
 * Singleton that plays short call-progress tones through a SoundPool on the voice-call stream. The
 * constructor loads the four EarlyMedia clips, and a load-complete listener marks each Sound as
 * loaded, which play waits for. playLooped replays a clip on a per-sound Timer until stop clears
 * allowedToPlay. stop halts the timer and the stream unless the sound was last played as
 * unstoppable. Playback volume follows the current voice-call volume.
 */
package com.jalrerix.roamer.utils;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;

import com.jalrerix.roamer.R;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

public class SoundUtils {

    private static SoundUtils instance = null;
    /**
     * Caps simultaneous streams at five, all on AUDIO_STREAM.
     */
    SoundPool mSoundPool;
    /**
     * Keyed by EarlyMedia names, and each value keeps its SoundPool sample id and the id of its
     * current stream.
     */
    HashMap<String, Sound> mSounds = new HashMap<>();
    int AUDIO_STREAM = AudioManager.STREAM_VOICE_CALL;
    private Context mContext;

    SoundUtils(Context context) {
        this.mContext = context;
        this.mSoundPool = new SoundPool(5, AUDIO_STREAM, 0);
        this.mSoundPool.setOnLoadCompleteListener(new SoundPool.OnLoadCompleteListener() {
            @Override
            public void onLoadComplete(SoundPool soundPool, int sampleId, int status) {
                // Status 0 is SoundPool's success code. The Sound is found by scanning for the
                // sample id.
                SoundUtils.this.getSoundById(sampleId).setLoaded((status == 0));
            }
        });

        initSounds();
    }

    /**
     * The first caller's context loads the clips. Later calls only swap mContext, which is then
     * used for the volume lookup.
     */
    public static synchronized SoundUtils getInstance(Context context) {
        if (instance == null) {
            instance = new SoundUtils(context);
        } else {
            instance.mContext = context;
        }

        return instance;
    }

    /**
     * Linear search by SoundPool sample id, returning null if no sound has that id.
     */
    public Sound getSoundById(int id) {
        Iterator<Map.Entry<String, Sound>> iterator = mSounds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Sound> entry = iterator.next();
            Sound value = entry.getValue();
            if (value.getId() == id) {
                return value;
            }
        }
        return null;
    }

    private synchronized void initSounds() {
        // Sounds being used on the app
        mSounds.put(EarlyMedia.RINGING, new Sound(mSoundPool.load(mContext, R.raw.early_media, 1)));//Ringing
        mSounds.put(EarlyMedia.CONNECTING, new Sound(mSoundPool.load(mContext, R.raw.early_media_connecting, 1))); //Connecting
        mSounds.put(EarlyMedia.BUSY, new Sound(mSoundPool.load(mContext, R.raw.early_media_busy, 1))); //Busy
        mSounds.put(EarlyMedia.CALL_END, new Sound(mSoundPool.load(mContext, R.raw.early_media_call_end, 1))); //EndCall
    }

    /**
     * By default every other sound is stopped first and this one stays stoppable.
     */
    public void play(String sound) {
        this.play(sound, true, false);
    }

    public void play(String sound, boolean stopOthers) {
        this.play(sound, stopOthers, false);
    }

    /**
     * Others are stopped even when the requested clip is not loaded yet, in which case nothing
     * plays.
     */
    public synchronized void play(String sound, boolean stopOthers, boolean unstoppable) {
        if (stopOthers) {
            this.stopAll();
        }

        if (this.isSoundLoaded(sound)) {
            float volume = this.getCurrentVoiceVolume();
            Sound soundObject = mSounds.get(sound);
            soundObject.setUnstoppable(unstoppable);
            // Plays with equal left and right volume, priority 1, no loop and normal rate. The
            // returned stream id is kept so stop can halt it, and SoundPool returns 0 when it
            // fails to play.
            soundObject.setStreamId(mSoundPool.play(soundObject.getId(), volume, volume, 1, 0, 1f));
        }
    }

    public void playLooped(final String sound, int delay, int interval) {
        this.playLooped(sound, delay, interval, true);
    }

    /**
     * resetTimer cancels any earlier schedule for this sound, so each sound has one loop at most.
     * With delay 0 and interval 3000 the clip replays every 3 s without stopping the others.
     */
    public synchronized void playLooped(final String sound, int delay, int interval, boolean stopOthers) {
        if (stopOthers) {
            this.stopAll();
        }

        final Sound roamerSound = mSounds.get(sound);
        roamerSound.allowedToPlay = true;
        final Timer timer = roamerSound.resetTimer();

        timer.scheduleAtFixedRate(new TimerTask() {
            @Override
            public void run() {
                // After stop clears allowedToPlay, the next tick calls stop again instead of
                // playing.
                if (roamerSound.allowedToPlay) {
                    SoundUtils.this.play(sound, false);
                } else {
                    SoundUtils.this.stop(sound);
                }
            }
        }, delay, interval);
    }

    public synchronized void stop(String sound) {
        Sound soundObject = mSounds.get(sound);
        soundObject.allowedToPlay = false;
        // For an unstoppable sound, or one with no recorded stream, only allowedToPlay is cleared,
        // and the timer and stream are left running.
        if (!soundObject.isUnstoppable() && soundObject.getStreamId() != 0) {

            soundObject.resetTimer();
            mSoundPool.stop(soundObject.getStreamId());
            // A stream id of 0 marks the sound as not playing.
            soundObject.setStreamId(0);
        }
    }

    /**
     * Calls stop for every key, so unstoppable sounds keep playing.
     */
    public synchronized void stopAll() {
        Iterator<Map.Entry<String, Sound>> iterator = mSounds.entrySet().iterator();
        while (iterator.hasNext()) {
            Map.Entry<String, Sound> entry = iterator.next();
            String key = entry.getKey();
            this.stop(key);
        }
    }

    public synchronized boolean isSoundLoaded(String sound) {
        // Reports the flag set by the load-complete listener, and the key must be one of the
        // EarlyMedia names.
        return mSounds.get(sound).isLoaded();
    }

    private synchronized float getCurrentVoiceVolume() {
        AudioManager audioManager = (AudioManager) mContext.getSystemService(Context.AUDIO_SERVICE);
        float actualVolume = audioManager.getStreamVolume(AUDIO_STREAM);
        float maxVolume = audioManager.getStreamMaxVolume(AUDIO_STREAM);
        // Gives a 0 to 1 ratio for SoundPool: stream volume 3 of a maximum of 5 gives 0.6.
        return actualVolume / maxVolume;
    }

    /**
     * The keys of mSounds, each mapped to one raw clip in initSounds.
     */
    public static class EarlyMedia {
        public static String RINGING = "early_media_ringing";
        public static String CONNECTING = "early_media_connecting";
        public static String BUSY = "early_media_busy";
        public static String CALL_END = "early_media_call_end";
    }

    /**
     * Per-clip state: the loaded flag, sample and stream ids, the loop permission and the loop
     * timer.
     */
    public class Sound {

        boolean loaded = false;
        /**
         * id is the sample id from SoundPool.load; streamId is 0 until a play succeeds.
         */
        int id, streamId = 0;
        boolean allowedToPlay = false;
        Timer soundTimer = new Timer();
        boolean unstoppable = false;

        public Sound(int id) {
            this.id = id;
        }

        /**
         * A cancelled Timer cannot be scheduled again, so a fresh one replaces it and is returned
         * for playLooped to use.
         */
        public synchronized Timer resetTimer() {
            if (soundTimer != null) {
                soundTimer.cancel();
                soundTimer.purge();
            }

            soundTimer = new Timer();
            return soundTimer;
        }

        public boolean isUnstoppable() {
            return unstoppable;
        }

        public void setUnstoppable(boolean unstoppable) {
            this.unstoppable = unstoppable;
        }

        public int getId() {
            return this.id;
        }

        public int getStreamId() {
            return this.streamId;
        }

        public void setStreamId(int streamId) {
            this.streamId = streamId;
        }

        public void setLoaded(boolean loaded) {
            this.loaded = loaded;
        }

        public boolean isLoaded() {
            return this.loaded;
        }

        public Timer getTimer() {
            return soundTimer;
        }
    }
}
