/*
 * Lazily created singleton that plays one of two short clips through a SoundPool. init must
 * succeed first: it loads two asset clips and sets the init field to 0, which isInit, getEnable
 * and playSound check. playSound drops calls that arrive within 30 ms of the previous one and
 * posts playback to ThreadPool. release frees the pool, clears the singleton and resets init, so
 * the next init reloads everything. The enable flag only affects getEnable; playSound does not
 * read it.
 */
package com.obrovik.usdk.util;

import android.content.Context;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class SoundTool {

    private final String TAG = "sound";
    private static final int MAX_SOUNDS = 1;

    protected static volatile SoundTool instance = null;
    protected SoundPool soundPool;

    /**
     * -1 means the clips are not loaded and 0 means they are loaded.
     */
    int init = -1;

    protected int SOUND_ONE;
    protected int SOUND_TWO;

    protected boolean isEnable = false;
    protected float mVolume = 0.4f;
    private long startSoundTime = 0;

    private SoundTool() {
    }


    public static synchronized SoundTool getInstance() {
        if (null == instance) {
            instance = new SoundTool();
        }
        return instance;
    }


    public boolean getEnable(){
        return init == 0 && isEnable;
    }

    @SuppressWarnings("deprecation")
    public int init(Context context) {
        if (context == null) {
            Log.e(TAG, "init:    context == null");
            return -1;
        }
        // Once loaded, later calls skip reloading and just return 0.
        if (init != 0) {
            try {
                // Allows up to 10 streams at once (MAX_SOUNDS * 10) on the music stream.
                soundPool = new SoundPool(MAX_SOUNDS * 10, AudioManager.STREAM_MUSIC, 5);
                // load returns a sound id at once while decoding goes on in the background.
                SOUND_ONE = soundPool.load(context.getAssets().openFd("scan_buzzer.ogg"), 1);
                SOUND_TWO = soundPool.load(context.getAssets().openFd("barcodebeep.ogg"), 1);
                // Reached only if both loads succeed; if openFd throws, init stays -1 even though
                // soundPool has already been created.
                init = 0;
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(TAG, "init() Exception:" + e.getMessage());
            }
        }
        return init;
    }

    public boolean isInit() {
        if (init != 0) {
            LogUtils.i(TAG, "SoundTool init == " + init);
            return false;
        } else {
            return true;
        }
    }

    public void playSound(final int mode) {
        long curTime = System.currentTimeMillis();
        // The window is reset even when init is not 0. Example: calls at 1000 and 1020 ms play
        // once, and a call at 1030 ms plays again.
        if (curTime - startSoundTime >= 30) {
            startSoundTime = curTime;
            if (init != 0) {
                LogUtils.i(TAG, "SoundTool init == " + init);
                return;
            }
            try {
                ThreadPool.getInstance().addTask(new Runnable() {
                    @Override
                    public void run() {
                        // Modes other than 1 and 2 play nothing.
                        switch (mode) {
                            case 1:
                                // Same volume on both channels, priority 1, loop 0 for a single
                                // play, normal rate 1.0.
                                soundPool.play(SOUND_ONE, mVolume, mVolume, 1, 0, 1.0f);
                                break;
                            case 2:
                                soundPool.play(SOUND_TWO, mVolume, mVolume, 1, 0, 1.0f);
                                break;
                        }
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
                LogUtils.e(TAG, "playSound() Exception:" + e.getMessage());
            }
        }
    }

    public void release() {
        LogUtils.i(TAG, "release()");
        if (soundPool != null) {
            try {
                soundPool.release();
            } catch (Exception e) {
                e.printStackTrace();
            }
            soundPool = null;
            // The singleton is cleared only when a pool existed.
            instance = null;
        }
        // Runs even when no pool existed, and init is always reset to -1 afterwards.
        ThreadPool.getInstance().stopThreadPool();
        init = -1;
    }

    public void setEnable(boolean enable) {
        isEnable = enable;
        LogUtils.i(TAG, "setEnable()   " + isEnable);
    }

    /**
     * 设置蜂鸣器声音大小   1  -  10; 超出则不可用
     */
    public int setVolume(int sound) {
        // Example: 4 gives 4 / 10f = 0.4f and returns 0; 0 or 11 leaves mVolume unchanged and
        // returns 255.
        if (sound > 0 && sound <= 10) {
            mVolume = sound / 10f;
            return 0;
        } else {
            LogUtils.i(TAG, "setVolume()   " + sound + "   " + mVolume);
            return 255;
        }
    }
}
