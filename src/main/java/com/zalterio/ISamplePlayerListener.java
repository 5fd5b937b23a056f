package com.zalterio;

/**
 * Receives the player's events. Metronome and the editor implement it.
 */
public interface ISamplePlayerListener {
    void onPlayerStarted();

    void onPlayerLoopEnded(int loopId);

    void onPlayerStateChanged(PlayerState playerState);
}
