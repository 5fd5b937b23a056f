/*
 * Player states; the metronome reacts only to PAUSED and STOPPED.
 */
package com.zalterio;

public enum PlayerState {
    PLAYING,
    STOPPED,
    PAUSED,
    COUNTDOWN
}
