/*
 * Plays a click sample at a tempo-derived interval on one background worker thread, optionally
 * counting down ticks before running a loop runnable. Public calls and player callbacks set shared
 * flags; restart() wakes the worker through one WaitNotify, and stop() blocks on another until the
 * worker leaves its ticking loop. The worker waits out any leftover pause delay, plays a tick,
 * then polls the clock, ticking every mTickDelayMs and decrementing mTickCounter. release() ends
 * the thread and frees the SoundPool.
 */
package com.zalterio;

import android.app.Activity;
import android.media.AudioManager;
import android.media.SoundPool;
import android.util.Log;

public class Metronome implements ISamplePlayerListener {
    private static final String LOG_TAG = "Metronome";
    private int mTapTempo;
    private double mTempoFactor = 1.0;
    private boolean mMetronomeEnable = false;
    private boolean mTickCountdownEnable = false;
    private Thread mThread;
    /**
     * Cleared only by release(), which ends the worker's outer loop.
     */
    private volatile boolean mMetronomeTaskRunning = true;
    /**
     * Tick period from updateTickDelay(); 0 until a tempo or factor is set.
     */
    private long mTickDelayMs = 0;
    /**
     * True while the worker should tick; stop() clears it and then waits for the worker to
     * acknowledge.
     */
    private volatile boolean mPlayMetronome = false;
    private Runnable mCountdownRunnable = null;
    /**
     * Countdown ticks still to play; it goes negative once the countdown is over, and stop()
     * resets it to 0.
     */
    private int mTickCounter = 0;
    private long mMetronomeStartTimeMs;
    /**
     * Time left until the next tick when paused, used as the first delay after the next restart.
     */
    private long mMetronomePauseDelayMs;
    private float mMetronomeVolume = 1.0f;

    private SoundPool mSoundPool;
    private int mMetroSoundId;
    private WaitNotify restartWaitNotify;
    private WaitNotify stopWaitNotify;

    public Metronome(Activity activity) {
        // Up to 5 simultaneous streams on the music stream.
        mSoundPool = new SoundPool(5, AudioManager.STREAM_MUSIC, 0);
        mMetroSoundId = mSoundPool.load(activity, R.raw.mertobar, 1);
        restartWaitNotify = new WaitNotify();
        stopWaitNotify = new WaitNotify();

        mThread = new Thread(new Runnable() {
            @Override
            public void run() {
                while (mMetronomeTaskRunning) {
                    // Blocks until restart() or release() signals.
                    restartWaitNotify.doWait();  // Wait doNotify from restart()

                    // Goes straight back to waiting when neither metronome nor countdown is
                    // enabled, or when stop() came first; either way stop() is released.
                    if (!mMetronomeEnable && !mTickCountdownEnable || !mPlayMetronome) {
                        stopWaitNotify.doNotify();
                        continue;
                    }

                    mMetronomeStartTimeMs = System.currentTimeMillis();
                    // Polls until the leftover pause delay has passed, or stops early if playing
                    // is cancelled; e.g. a pause 300 ms into a 500 ms tick leaves 200 ms here.
                    while (mPlayMetronome) {
                        if ((System.currentTimeMillis() - mMetronomeStartTimeMs) <= mMetronomePauseDelayMs) continue;

                        break;
                    }

                    // The first tick plays whatever the enable flags are. With measures 4, it
                    // drops the counter to 3; ticks at 3, 2 and 1 play as countdown; at 0 only the
                    // metronome clicks and the counter hits -1.
                    if (mPlayMetronome) {
                        mSoundPool.play(mMetroSoundId, mMetronomeVolume, mMetronomeVolume, 0, 0, 1.0f);
                        --mTickCounter;
                        mMetronomeStartTimeMs = System.currentTimeMillis();
                    }

                    while (mPlayMetronome) {
                        long msNow = System.currentTimeMillis();
                        if ((msNow - mMetronomeStartTimeMs) > mTickDelayMs) {
                            mMetronomeStartTimeMs = msNow;
                            if (mTickCountdownEnable && mTickCounter > 0) {
                                mSoundPool.play(mMetroSoundId, mMetronomeVolume, mMetronomeVolume, 0, 0, 1.0f);
                            }
                            if (mMetronomeEnable && mTickCounter <= 0) {
                                mSoundPool.play(mMetroSoundId, mMetronomeVolume, mMetronomeVolume, 0, 0, 1.0f);
                            }
                            --mTickCounter;
                        }
                        // The runnable runs on this worker thread and is nulled so it fires only
                        // once per countdown.
                        if (mTickCounter == -1 && mTickCountdownEnable) {
                            if (mCountdownRunnable != null) {
                                mCountdownRunnable.run();
                                mCountdownRunnable = null;
                            }
                        }
                    }
                    // Releases a stop() call waiting for the loop to end.
                    stopWaitNotify.doNotify();
                }
            }
        });

        mThread.start();
    }

    public void countdown(boolean metronomeOn, boolean countdownOn, int measures, Runnable playLoop) {
        mMetronomeEnable = metronomeOn;
        mTickCountdownEnable = countdownOn;
        if (mTickCountdownEnable) {
            // stop() resets the counter to 0, so it comes first; restart() wakes the worker only
            // once the counter and the runnable are set.
            stop();
            mCountdownRunnable = playLoop;
            mTickCounter = measures;
            restart();
        } else {
            // Without a countdown the loop starts at once on the caller's thread.
            if (playLoop != null) {
                playLoop.run();
            }
            mCountdownRunnable = null;
        }
    }

    private void updateTickDelay() {
        // Integer division comes first: 120 gives 500, and a factor of 1.5 then gives 333 ms.
        double interval = 60000 / mTapTempo;
        interval /= mTempoFactor;
        mTickDelayMs = (int)interval;
    }

    public void setTapTempo(int tapTempo) {
        mTapTempo = tapTempo;
        updateTickDelay();
    }

    public void setMetronomeVolume(float volume) {
        mMetronomeVolume = volume;
    }

    public void setTempoFactor(double tempoFactor) {
        mTempoFactor = tempoFactor;
        updateTickDelay();
    }

    /**
     * Stopping first makes sure the previous ticking loop has ended before the worker is re-armed.
     */
    public synchronized void restart() {
        stop();
        mPlayMetronome = true;
        restartWaitNotify.doNotify();
    }

    public synchronized void stop() {
        // Waits only if ticking is active; otherwise the counter is left unchanged.
        if (mPlayMetronome) {
            mPlayMetronome = false;
            stopWaitNotify.doWait(); // Wait until metronome thread is completely stopped
            mTickCounter = 0;
        }
    }

    public void pause() {
        stop();
        // Time since the last tick; e.g. a 500 ms period paused 300 ms in stores 200 ms.
        long deltaMs = System.currentTimeMillis() - mMetronomeStartTimeMs;
        mMetronomePauseDelayMs = mTickDelayMs - deltaMs;
    }

    public void release() {
        mPlayMetronome = false;
        mMetronomeTaskRunning = false;
        // Wakes the worker from doWait so it sees the cleared run flag and exits.
        restartWaitNotify.doNotify();
        if (mThread != null) {
            try {
                mThread.join();
            } catch (InterruptedException e) {
                Log.v(LOG_TAG, e.getMessage());
            }
            mThread = null;
        }
        mSoundPool.release();
        mSoundPool = null;
    }

    /**
     * The flag remembers a notify sent before anyone waits, so that signal is not lost; each
     * doWait consumes one signal.
     */
    private class WaitNotify {

        MonitorObject myMonitorObject = new MonitorObject();
        boolean wasSignalled = false;

        public void doWait() {
            synchronized(myMonitorObject) {
                // The loop re-checks the flag after spurious wakeups; an interrupt is logged and
                // waiting continues.
                while(!wasSignalled) {
                    try {
                        myMonitorObject.wait();
                    } catch (InterruptedException e) {
                        Log.v(LOG_TAG, "WaitNotify exception: " + e.toString());
                    }
                }
                //clear signal and continue running.
                wasSignalled = false;
            }
        }

        public void doNotify() {
            synchronized(myMonitorObject) {
                wasSignalled = true;
                Log.v(LOG_TAG, "doNotify");
                myMonitorObject.notify();
            }
        }
    }

    private class MonitorObject {
        // No logic present, used only as a signal.
    }

    @Override
    public void onPlayerStarted() {
        // During a countdown the countdown drives the start, so only plain metronome mode restarts
        // here.
        if (mTickCountdownEnable || !mMetronomeEnable) return;

        restart();
    }

    @Override
    public void onPlayerLoopEnded(int loopId) {
        if (mMetronomeEnable) {
            // Each loop end re-syncs the beat, with the first tick at once.
            mMetronomePauseDelayMs = 0;
            restart();
        }
    }

    @Override
    public void onPlayerStateChanged(PlayerState playerState) {
        switch (playerState) {
            case PAUSED:
                if (mMetronomeEnable || mTickCountdownEnable) {
                    pause();
                }
                break;
            case STOPPED:
                if (mMetronomeEnable || mTickCountdownEnable) {
                    // Unlike pause, a stop clears the leftover delay, so the next restart ticks
                    // immediately.
                    mMetronomePauseDelayMs = 0;
                    stop();
                }
                break;
        }
    }
}
