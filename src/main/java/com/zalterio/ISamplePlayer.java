/*
 * Declares the controls of a player: play, cue, pause, stop and seek, tempo and pitch, volume and
 * mute, a loop between two millisecond positions, and a metronome with a tick countdown, plus
 * listeners for its events.
 */
package com.zalterio;

/**
 * The player the editor holds (mPlayer). SamplePlayer is its implementation.
 */
public interface ISamplePlayer {
    void setMetronomeEnable(boolean value);

    void setTickCountdownEnable(boolean value);

    void setMetronomeVolume(float volume);

    boolean getMetronomeEnable();

    boolean getTickCountdownEnable();

    void setTapTempo(int bpm);

    void addPlayerListener(ISamplePlayerListener listener);

    void setTempo(double tempo);

    void setPitch(double pitch);

    void setLoopPointsAtMsLive(int startMs, int endMs);

    void seekMs(int position);

    void play();

    void cue();

    void stop();

    void pause();

    boolean isPlaying();

    boolean isCountingDown();

    void release();

    void setVolume(float volume);

    float getVolume();

    /**
     * Toggles the volume between 0 and 1.
     */
    void setMuted();

    int getCurrentPositionMs();
}
