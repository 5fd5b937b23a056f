/*
 * Loops 16-bit PCM samples between a start marker and an end marker. It passes them through
 * SoundTouch for tempo and pitch and streams the result to an AudioTrack. Callers change markers,
 * position and state, while a background feed thread sleeps on resumeWaitNotify, copies the loop
 * into SoundTouch through loadBuffers and drains SoundTouch into the track. pauseAudioFeedThread
 * blocks until that thread has left its playing loops. Markers and positions are frames, while
 * mSamples positions are interleaved shorts, hence the multiplications by mChannels. State
 * changes, loop ends and track starts go to the listeners, the Metronome among them.
 */
package com.zalterio;

import android.app.Activity;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.os.Build;
import android.util.Log;

import com.zalterio.soundfile.SoundFile;

import io.github.junyuecao.soundtouch.SoundTouch;

import java.nio.Buffer;
import java.nio.ShortBuffer;
import java.util.ArrayList;

class SamplePlayer implements ISamplePlayer{
    private static final String LOG_TAG = "SamplePlayer";
    /**
     * Capacity of mSoundTouchBuffer in frames; receiveSamples is asked for at most this many
     * frames, so one drain step writes at most 4096 times mChannels shorts.
     */
    public static final int MAX_SOUNDTOUCH_BUFFER_SIZE = 4096;

    /**
     * Track head position at the last getCurrentPositionMs call, in output frames; setPlaybackPos
     * and setPlaybackPositionUpdateListenerFromPause reset it to 0.
     */
    private int lastPlaybackDataHeadPos = 0;
    /**
     * Estimated position in source frames, advanced by getCurrentPositionMs and set back to the
     * start marker at each loop end.
     */
    private int playbackHeadPos = 0;
    private int loopCounter = 0;

    /**
     * True while SoundTouch already holds input placed by prepareBuffer, so the feed thread's next
     * pass skips positioning mSamples and its first loadBuffers call; the thread clears it after
     * draining.
     */
    private boolean mPreloadedBuffer = false;
    private volatile boolean threadRunning;
    private Thread playerThread;
    private WaitNotify resumeWaitNotify;
    private WaitNotify pauseWaitNotify;

    private ShortBuffer mSamples;
    private short[] mBuffer;
    private volatile int mStartMarkerPos, mEndMarkerPos;
    private volatile int mPausePos;
    private AudioTrack largeAudioTrack;

    /**
     * Frame where the feed thread or prepareBuffer begins reading, and the frame at which
     * loadBuffers wraps back to the start marker.
     */
    private volatile int threadStartPos, threadEndPos;

    private ArrayList<ISamplePlayerListener> playerListener;

    private volatile int mStartMs, mEndMs;
    private volatile int mPauseMs;
    private int mSongDurationMs;
    private double mTempo;

    private boolean mMetronomeEnable = false;
    private boolean mTickCountdownEnable = false;
    private Metronome mMetronome;
    private float mVolume = 1;

    private SoundTouch mSoundTouch;
    private volatile PlayerState mPlayerState;
    private short[] mSoundTouchBuffer;
    private int mSampleRate;
    private int mChannels;



    @Override
    public void setMetronomeEnable(boolean value) {
        mMetronomeEnable = value;
    }

    @Override
    public void setTickCountdownEnable(boolean value) {
        mTickCountdownEnable = value;
    }

    @Override
    public void setMetronomeVolume(float volume) {
        mMetronome.setMetronomeVolume(volume);
    }

    @Override
    public boolean getMetronomeEnable() {
        return mMetronomeEnable;
    }

    @Override
    public boolean getTickCountdownEnable() {
        return mTickCountdownEnable;
    }

    @Override
    public void setTapTempo(int bpm){
        mMetronome.setTapTempo(bpm);
    }

    @Override
    public void addPlayerListener(ISamplePlayerListener listener){
        playerListener.add(listener);
    }

    public SamplePlayer(Activity activity, ShortBuffer samples, int sampleRate, int channels, int numSamples) {
        mSamples = samples;
        mSampleRate = sampleRate;
        mChannels = channels;
        mSongDurationMs = (int)samplesToMs(numSamples);
        mTempo = 1;
        mSoundTouch = new SoundTouch();
        mSoundTouch.setChannels(mChannels);
        mSoundTouch.setSampleRate(mSampleRate);
        mSoundTouch.setTempo(mTempo);

        threadRunning = true;
        resumeWaitNotify = new WaitNotify();
        pauseWaitNotify = new WaitNotify();

        playerListener = new ArrayList<>();
        mMetronome = new Metronome(activity);
        // The Metronome is registered before any state change, so it receives every one.
        addPlayerListener(mMetronome);
        setTapTempo(65);

        int minBufferSize = AudioTrack.getMinBufferSize(mSampleRate, mChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO :
                AudioFormat.CHANNEL_OUT_STEREO, AudioFormat.ENCODING_PCM_16BIT);

        // The track buffer holds at least one second of 16-bit audio: at 44100 Hz stereo, 2 * 2 *
        // 44100 = 176400 bytes, so mBuffer holds 88200 shorts (44100 frames), which is also the
        // size of each loadBuffers chunk.
        int actualBufferSize = minBufferSize < (2 * mChannels * mSampleRate) ? 2 * mChannels * mSampleRate :
                        minBufferSize;
        mBuffer = new short[actualBufferSize/2];
        mSoundTouchBuffer = new short[MAX_SOUNDTOUCH_BUFFER_SIZE * mChannels];

        // Stream mode with a buffer of mBuffer.length * 2 bytes; the track is not started here,
        // the feed thread starts it after a write that does not fit.
        largeAudioTrack = new AudioTrack(AudioManager.STREAM_MUSIC,
                mSampleRate,
                mChannels == 1 ? AudioFormat.CHANNEL_OUT_MONO : AudioFormat.CHANNEL_OUT_STEREO,
                AudioFormat.ENCODING_PCM_16BIT, mBuffer.length *2, AudioTrack.MODE_STREAM);

        playerThread = null;
        setState(PlayerState.STOPPED);
        playerThread = new Thread() {
            @Override
            public void run() {
                int previousFeedingChunk = 0;
                while (threadRunning) {
                    // Blocks until resumeAudioFeedThread or release signals; WaitNotify keeps a
                    // signal sent before the wait, so it is not lost.
                    resumeWaitNotify.doWait();
                    if (isPlaying()) {
                        // Samples still pending from the last pass come from before the pause,
                        // and clearAudioTracks has dropped the audio around them.
                        previousFeedingChunk = 0;
                        // Without a preloaded buffer, reading starts at threadStartPos, converted
                        // from frames to interleaved shorts.
                        if (!mPreloadedBuffer) {
                            ((Buffer) mSamples).position(threadStartPos * mChannels);
                        } else {
                            Logger.verbose(LOG_TAG, "playing from prepared buffer");
                        }
                        // Each pass hands SoundTouch one mBuffer of input and then drains its
                        // output; once the state is no longer PLAYING the passes end.
                        while (isPlaying()) {
                            if (!mPreloadedBuffer) {
                                int endPosition = threadEndPos * mChannels;
                                loadBuffers(endPosition);
                            } else {
                                Logger.verbose(LOG_TAG, "buffer was preloaded");
                            }
                            while (isPlaying()){
                                int restoredChunk;
                                // previousFeedingChunk counts shorts received from SoundTouch but
                                // not yet taken by the track. While it is positive those are
                                // written first and nothing new is received; restoredChunk is what
                                // it falls back to when a write completes or nothing arrives.
                                if (previousFeedingChunk > 0){
                                    restoredChunk = 0;
                                }else{
                                    // receiveSamples returns frames; multiplying by mChannels
                                    // gives shorts, the unit write uses.
                                    int receivedChunk = mSoundTouch.receiveSamples(mSoundTouchBuffer, MAX_SOUNDTOUCH_BUFFER_SIZE) * mChannels;
                                    restoredChunk = previousFeedingChunk;
                                    previousFeedingChunk = receivedChunk;
                                }

                                // SoundTouch has nothing left, load the next buffer
                                if (previousFeedingChunk <= 0){
                                    previousFeedingChunk = restoredChunk;
                                    break;
                                }

                                // Blocking write; it returns the number of shorts taken, or a
                                // negative error code.
                                int retChunk = largeAudioTrack.write(mSoundTouchBuffer, 0, previousFeedingChunk);
                                // On a short write the unwritten tail moves to the front of
                                // mSoundTouchBuffer, listeners hear onPlayerStarted and the track
                                // is started, on every short write, not only the first. Example:
                                // 8192 shorts offered and 3000 taken leave 5192 shorts at index 0
                                // for the next step.
                                if (retChunk >= 0 && retChunk < previousFeedingChunk){
                                    previousFeedingChunk -= retChunk;
                                    for (int i = 0; i < previousFeedingChunk; i++)
                                    {
                                        mSoundTouchBuffer[i] = mSoundTouchBuffer[retChunk + i];
                                    }

                                    if (isPlaying() && playerListener != null){
                                        for (ISamplePlayerListener listener : playerListener){
                                            listener.onPlayerStarted();
                                        }
                                    }

                                    largeAudioTrack.play();
                                }else{
                                    // After a full write or an error, previousFeedingChunk falls
                                    // back to restoredChunk, which is never positive on either
                                    // path, so the next step receives fresh output.
                                    previousFeedingChunk = restoredChunk;
                                }

                                if (retChunk < 0){
                                    // Error occurred
                                    Logger.verbose(LOG_TAG, "AudioTrack error: " + retChunk);
                                }
                            }

                            // SoundTouch is drained or the state changed; a next pass loads input
                            // from where the last loadBuffers call left mSamples.
                            mPreloadedBuffer = false;
                            Logger.verbose(LOG_TAG, "preloaded buffer disable");
                        }
                    }
                    // Wakes pauseAudioFeedThread once this pass has left the playing loops, also
                    // when a pause came before this wake-up. From then on this thread no longer
                    // touches SoundTouch or the track.
                    pauseWaitNotify.doNotify();
                }

            }
        };
        playerThread.start();
    }

    SamplePlayer(Activity activity, SoundFile soundFile) {
        this(activity, soundFile.getSamples(), soundFile.getSampleRate(), soundFile.getChannels(), soundFile.getNumSamples());
    }

    @Override
    public void setTempo(double tempo) {
        // stop(false) halts the feed thread and clears SoundTouch before the tempo changes,
        // leaving STOPPED at the start marker; prepareBuffer then refills SoundTouch at the new
        // tempo, and the Metronome gets the same factor.
        stop(false);
        mTempo = tempo;
        mSoundTouch.setTempo(tempo);
        mMetronome.setTempoFactor(tempo);
        prepareBuffer();
    }

    @Override
    public void setPitch(double pitch) {
        // Same order as setTempo, with the shift given in semitones.
        stop(false);
        mSoundTouch.setPitchSemiTones(pitch);
        prepareBuffer();
    }

    public void prepareBuffer(){
        Logger.verbose(LOG_TAG, "prepareBuffer");
        // An empty loop has nothing to play; at the end of the file there is nothing to read.
        if (mEndMarkerPos <= mStartMarkerPos) return;
        ((Buffer) mSamples).position(threadStartPos * mChannels);
        loadBuffers(threadEndPos * mChannels);
        mPreloadedBuffer = true;
    }



    private void loadBuffers(int endPos) {
        // endPos and all positions here are in shorts. With at least a full buffer before endPos,
        // one bulk read fills mBuffer and leaves mSamples right after it.
        int remaining = endPos - mSamples.position();
        if (remaining >= mBuffer.length) {
            mSamples.get(mBuffer);
        } else {
            // Loop is short, need to repeat
            mSamples.get(mBuffer, 0, remaining);
            ((Buffer) mSamples).position(mStartMarkerPos * mChannels);
            int segmentSize = endPos - mSamples.position();
            // A loop of zero or negative length counts as 1 short, so the division below is never
            // by zero.
            if (segmentSize <= 0){
                segmentSize = 1;
            }
            int totalPut = remaining;
            // The rest of mBuffer gets whole loop copies and then a partial head. Example: a
            // 1000-short buffer, 300 shorts left before endPos and a 200-short loop give 3 copies
            // (totalPut 900) and a 100-short head, leaving mSamples 100 shorts past the start
            // marker.
            int repeatTimes = (mBuffer.length - remaining) / segmentSize;
            for (int i = 0; i < repeatTimes; i++) {
                ((Buffer) mSamples).position(mStartMarkerPos * mChannels);
                mSamples.get(mBuffer, i * segmentSize + remaining, segmentSize);
                totalPut += segmentSize;
            }
            ((Buffer) mSamples).position(mStartMarkerPos * mChannels);
            mSamples.get(mBuffer, totalPut, mBuffer.length - totalPut); // head of second part
        }
        // putSamples takes frames, so the sample count is divided by the channel count.
        mSoundTouch.putSamples(mBuffer, mBuffer.length / mChannels);
    }


    private short[] convertStereoToMono(short[] stereo) {
        return convertStereoToMono(stereo, stereo.length);
    }

    /**
     * Works in place: the first half of the given array is overwritten with the average of each
     * left and right pair, and the same array is returned. The sum is an int, so it cannot
     * overflow. Example: {100, 200, -50, 50} becomes {150, 0, -50, 50}.
     */
    private short[] convertStereoToMono(short[] stereo, int numberToConvert) {
        short[] mono = stereo;
        int stereoLength = numberToConvert / 2;
        for (int i = 0; i < stereoLength; i++) {
            short left = stereo[2 * i];
            short right = stereo[2 * i + 1];
            short avg = (short) ((left + right) / 2);
            mono[i] = avg;

        }
        return mono;
    }

    public int getSongDurationMs() {
        return mSongDurationMs;
    }

    /**
     * Setting the start also moves threadStartPos, so the next read begins at the new marker.
     */
    public void setStartMs(int startMs) {
        mStartMs = startMs;
        mStartMarkerPos = msToSamples(mStartMs);
        threadStartPos = mStartMarkerPos;
    }

    public void setEndMs(int endMs) {
        mEndMs = endMs;
        mEndMarkerPos = msToSamples(endMs);
        threadEndPos = mEndMarkerPos;
    }

    private void setPauseMs(long pauseMs) {
        mPauseMs = (int)pauseMs;
        mPausePos = msToSamples(pauseMs);
    }

    @Override
    public synchronized void setLoopPointsAtMsLive(int startMs, int endMs){
        Logger.verbose(LOG_TAG, "endMs=" + endMs);

        boolean playing = isPlaying();
        // Position and playing flag are read before anything stops, since stopping clears the
        // track that getCurrentPositionMs reads.
        int currentPositionMs = getCurrentPositionMs();

        int croppedStartMs = cropMsPosition(startMs);
        int croppedEndMs = cropMsPosition(endMs);

        // The start is clamped to the end so the markers never cross; equal markers make play() do
        // nothing.
        setStartMs(croppedStartMs > croppedEndMs ? croppedEndMs : croppedStartMs);
        setEndMs(croppedEndMs);

        //Stop playback if is playing and countdown if is counting down or paused
        if (mPlayerState == PlayerState.PLAYING){
            // A playing player is left PAUSED rather than STOPPED, so the play() call further down
            // resumes through the pause path, with no countdown.
            stop(false);
            setState(PlayerState.PAUSED);
        }else if(mPlayerState == PlayerState.PAUSED){
            stop(true);
        }else if(mPlayerState == PlayerState.STOPPED){
            stop(true);
        }else if(mPlayerState == PlayerState.COUNTDOWN){
            stop(true);
        }

        // Example: loop moved to 1000..3000 ms while at 2500 ms keeps 2500; at 3500 ms the
        // position goes to the new start.
        if (currentPositionMs > startMs &&
                currentPositionMs < endMs){
            //Playback position is inside new loop points, continue audio at that position
            setPauseMs(currentPositionMs);
            setPlaybackPos(msToSamples(currentPositionMs));
        }else{
            //Playback position is outside loop points, move to start marker position
            setPauseMs(mStartMs);
            setPlaybackPos(mStartMarkerPos);
        }

        if (playing){
            play();
        }
    }

    /**
     * With a duration of 5000 ms, -20 gives 1, 7000 gives 5000 and 300 stays 300.
     */
    public int cropMsPosition(int position){
        int cropped = position;
        if (position <= 0){
            cropped = 1;
        }

        if (position >= getSongDurationMs()){
            cropped = getSongDurationMs();
        }


        return cropped;
    }

    @Override
    public void seekMs(int position){
        Logger.verbose(LOG_TAG, "seekMs");
        boolean playing = isPlaying();
        position = cropMsPosition(position);
        // At or past the loop end there is nothing left to read, so playback starts at the start
        // marker, as in setLoopPointsAtMsLive.
        if (position >= mEndMs) position = mStartMs;

        // stop(false) leaves STOPPED; the state then becomes PAUSED so play() resumes at the new
        // position without a countdown, and when not playing prepareBuffer preloads from there.
        stop(false);
        setPauseMs(position);
        setState(PlayerState.PAUSED);
        setPlaybackPos(msToSamples(position));
        if (playing){
            play();
        }else{
            prepareBuffer();
        }
    }

    public void resumeAudioFeedThread()
    {
        Logger.verbose(LOG_TAG, "resumeAudioFeedThread");
        // The state must be PLAYING before the signal, because the feed thread checks isPlaying
        // right after it wakes.
        setState(PlayerState.PLAYING);
        resumeWaitNotify.doNotify();
    }

    public void pauseAudioFeedThread()
    {
        Logger.verbose(LOG_TAG, "pauseAudioFeedThread");
        setState(PlayerState.PAUSED);
        // Pausing the track lets a blocking write in the feed thread return early, so the thread
        // can see the PAUSED state.
        largeAudioTrack.pause();
        // Blocks until the feed thread leaves its playing loops. Call only while PLAYING: the
        // thread signals pauseWaitNotify once after each wake-up by resumeAudioFeedThread.
        pauseWaitNotify.doWait();

    }

    @Override
    public void play() {
        // Nothing happens unless the loop has positive length, nor when already PLAYING or
        // COUNTDOWN.
        if (mEndMs > mStartMs){
            if(mPlayerState==PlayerState.PAUSED){
                Logger.verbose("Metronome", "from PlayerState.PAUSED");
                if (mMetronomeEnable){
                    Logger.verbose("Metronome", "mMetronomeEnable=true");
                    mMetronome.restart();
                } else{
                    Logger.verbose("Metronome", "mMetronomeEnable=false");
                }
                setPlaybackPositionUpdateListenerFromPause();
                resumeAudioFeedThread();
            }else if(mPlayerState==PlayerState.STOPPED){
                Logger.verbose(LOG_TAG, "from PlayerState.STOPPED");
                Logger.verbose(LOG_TAG, "mTickCountdownEnable=" + mTickCountdownEnable);
                // From STOPPED the state turns COUNTDOWN first; the callback then rewinds to the
                // start marker, arms the periodic loop-end notification and starts feeding.
                setState(PlayerState.COUNTDOWN);
                mMetronome.countdown(mMetronomeEnable, mTickCountdownEnable, 8, new Runnable() {
                    @Override
                    public void run() {
                        setPlaybackPos(mStartMarkerPos);
                        setPlaybackPositionUpdateListenerFromStop();
                        resumeAudioFeedThread();
                    }
                });
            }
        }
    }

    @Override
    public void cue() {
        boolean isPlaying = isPlaying();
        // Rewinds to the start marker; a player that was playing restarts from STOPPED, so it goes
        // through the countdown again.
        stop(true);
        if (isPlaying) {
            play();
        }
    }

    @Override
    public void stop() {
        stop(true);
    }

    /**
     * Only PLAYING needs the feed thread paused, and loopCounter resets only there. The rewind and
     * clearing run in every state; prepBuf false lets callers that reposition or change SoundTouch
     * settings preload afterwards.
     */
    private void stop(boolean prepBuf) {
        if (mPlayerState == PlayerState.PLAYING){
            loopCounter = 0;
            pauseAudioFeedThread();
            setState(PlayerState.STOPPED);
        }else if(mPlayerState == PlayerState.COUNTDOWN){
            setState(PlayerState.STOPPED);
        }else if(mPlayerState == PlayerState.PAUSED){
            setState(PlayerState.STOPPED);
        }

        setPlaybackPos(mStartMarkerPos);

        clearAudioTracks();

        if(prepBuf){
            prepareBuffer();
        }
    }

    @Override
    public void pause() {
        if (mPlayerState == PlayerState.PLAYING) {
            // Read before the track is paused and cleared, and kept strictly inside the markers so
            // the resume distance mEndMs - mPauseMs stays positive.
            int currentPositionMs = getCurrentPositionMsCropped();

            Logger.verbose(LOG_TAG, "currentPositionMs=" + currentPositionMs);
            pauseAudioFeedThread();

            clearAudioTracks();

            setPauseMs(currentPositionMs);
            setPlaybackPos(msToSamples(currentPositionMs));

            // SoundTouch is refilled from the pause position, so the feed thread's next pass can
            // skip loading.
            prepareBuffer();
        }else if(mPlayerState == PlayerState.COUNTDOWN){
            setState(PlayerState.STOPPED);
        }
    }

    public void setPlaybackPositionUpdateListenerFromStop(){
        largeAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack t) {

            }

            @Override
            public void onPeriodicNotification(AudioTrack t) {
                Log.v(LOG_TAG, "setPlaybackPositionUpdateListenerFromStop->onPeriodicNotification");

                //onPeriodicNotification is when the looping happens
                loopCounter ++;
                // The position estimate jumps back to the start marker, so getCurrentPositionMs
                // keeps counting from there.
                playbackHeadPos = mStartMarkerPos;
                if (playerListener != null){
                    for (ISamplePlayerListener listener : playerListener) {
                        listener.onPlayerLoopEnded(loopCounter);
                    }
                }
            }
        });
        // One period is one loop as heard, the loop length divided by tempo in output frames.
        // Example: a 2000 ms loop at tempo 1.25 and 44100 Hz gives 2000 * 0.8 * 44.1 = 70560
        // frames.
        largeAudioTrack.setPositionNotificationPeriod((int)((mEndMs - mStartMs) * (1/mTempo) * mSampleRate / 1000.0)); // in frames

    }

    public void setPlaybackPositionUpdateListenerFromPause(){
        // Playback resumes mid-loop, so the first loop end comes from a one-shot marker at the
        // distance left to mEndMs; only when it fires is the periodic notification armed, and
        // until then periodic events reach the empty handler below.
        lastPlaybackDataHeadPos = 0;
        largeAudioTrack.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
            @Override
            public void onMarkerReached(AudioTrack t) {
                playbackHeadPos = mStartMarkerPos;
                loopCounter ++;
                if (playerListener != null){
                    for (ISamplePlayerListener listener : playerListener) {
                        listener.onPlayerLoopEnded(loopCounter);
                    }
                }

                t.setPlaybackPositionUpdateListener(new AudioTrack.OnPlaybackPositionUpdateListener() {
                    @Override
                    public void onMarkerReached(AudioTrack t) {

                    }

                    @Override
                    public void onPeriodicNotification(AudioTrack t) {
                        playbackHeadPos = mStartMarkerPos;
                        if (playerListener != null){
                            loopCounter ++;
                            if (playerListener != null){
                                for (ISamplePlayerListener listener : playerListener) {
                                    listener.onPlayerLoopEnded(loopCounter);
                                }
                            }
                        }
                    }
                });
                t.setPositionNotificationPeriod((int)((mEndMs - mStartMs) * (1/mTempo) * mSampleRate / 1000.0)); // in frames
            }

            @Override
            public void onPeriodicNotification(AudioTrack t) {

            }
        });
        // Example: end 4000 ms, pause 3000 ms, tempo 1 and 44100 Hz put the marker 44100 frames
        // past the current head.
        final int posBeforeNextMark = (int)((mEndMs - mPauseMs) * (1/mTempo) * mSampleRate / 1000.0);
        largeAudioTrack.setNotificationMarkerPosition(largeAudioTrack.getPlaybackHeadPosition() + posBeforeNextMark); // in frames
    }

    private void setState(PlayerState newState){
        mPlayerState = newState;
        // Every call is reported to all listeners, even when the state is unchanged.
        if (playerListener != null){
            for (ISamplePlayerListener listener : playerListener) {
                listener.onPlayerStateChanged(mPlayerState);
            }
        }
    }

    @Override
    public boolean isPlaying() {
        return mPlayerState == PlayerState.PLAYING;
    }

    @Override
    public boolean isCountingDown(){
        return mPlayerState == PlayerState.COUNTDOWN;
    }

    private void clearAudioTracks()
    {
        // Drops SoundTouch's buffered samples and the track's queued audio, so the next play
        // starts from fresh input.
        mSoundTouch.clear();
        largeAudioTrack.pause();
        largeAudioTrack.stop();
        largeAudioTrack.flush();
    }

    @Override
    public void release() {
        stop(false);
        // After stop(false) the state is STOPPED, so the woken thread skips playing, signals
        // pauseWaitNotify, sees threadRunning false and ends; join waits for that before the
        // objects it uses are released.
        threadRunning = false;
        if (playerThread != null) {
            try {
                resumeWaitNotify.doNotify();
                playerThread.join();
            } catch (InterruptedException e) {
                Log.v("Error", e.getMessage());
            }
            playerThread = null;
        }
        Log.v(LOG_TAG, "Player released");


        //Metronome
        mMetronome.release();
        Log.v(LOG_TAG, "Metronome released");

        //AudioTrack
        largeAudioTrack.release();
        Log.v(LOG_TAG, "Audio track released");

        //Soundtouch
        mSoundTouch.release();
        Log.v(LOG_TAG, "Sound touch released");
    }

    @Override
    public void setVolume(float volume) {
        // Below API 21 the call is ignored and mVolume is not updated.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            mVolume = volume;
            largeAudioTrack.setVolume(volume);
        }
    }

    @Override
    public float getVolume(){
        return mVolume;
    }

    @Override
    public void setMuted() {
        // Toggles between silent and full: 0 becomes 1 and any other volume becomes 0.
        setVolume(getVolume() == 0 ? 1 : 0);
    }

    private class MonitorObject {

    }

    /**
     * A one-slot signal: doNotify sets a flag and wakes one waiter, and doWait returns once the
     * flag is set and clears it. A notify before the wait is kept, several notifies before a wait
     * count as one, and an interrupt is only logged while the wait goes on.
     */
    private class WaitNotify {

        MonitorObject myMonitorObject = new MonitorObject();
        boolean wasSignalled = false;

        public void doWait() {
            synchronized (myMonitorObject) {
                // The loop guards against spurious wake-ups and returns at once if the flag was
                // set earlier.
                while (!wasSignalled) {
                    try {
                        myMonitorObject.wait();
                    } catch (InterruptedException e) {
                        Log.v(LOG_TAG, "WaitNotify exception: " + e.toString());
                    }
                }

                wasSignalled = false;
            }
        }

        public void doNotify() {
            synchronized (myMonitorObject) {
                wasSignalled = true;
                Log.v(LOG_TAG, "doNotify");
                myMonitorObject.notify();
            }
        }
    }

    public void setPlaybackPos(int playbackPos){
        // Sets both the position estimate and where the feed thread starts reading, and zeroes the
        // last head reading so the next getCurrentPositionMs measures the track head from 0.
        lastPlaybackDataHeadPos = 0;
        playbackHeadPos = playbackPos;
        threadStartPos = playbackPos;
    }

    @Override
    public int getCurrentPositionMs()
    {
        // Each output frame consumed mTempo source frames, so the head's advance since the last
        // call is scaled by mTempo. Example: estimate 44100, head moved from 0 to 22050, tempo 2
        // gives 88200 frames, 2000 ms at 44100 Hz. Both values are stored, so each call consumes
        // its delta.
        int dataHeadPos = largeAudioTrack.getPlaybackHeadPosition();
        int deltaData = (int)(playbackHeadPos + ((dataHeadPos - lastPlaybackDataHeadPos) * mTempo));
        playbackHeadPos = deltaData;
        lastPlaybackDataHeadPos = dataHeadPos;
        return (int)(deltaData * (1000.0 / mSampleRate)); //Approximative time in ms
    }

    public int getCurrentPositionMsCropped(){
        int positionMs = getCurrentPositionMs();
        // Keeps the result strictly inside the markers: with 1000..3000 ms, 900 gives 1001 and
        // 3000 gives 2999.
        if (positionMs <= mStartMs) positionMs = mStartMs + 1;
        if (positionMs >= mEndMs) positionMs = mEndMs - 1;
        return positionMs;
    }

    public long samplesToMs(long samples)
    {
        // Example: 441000 frames at 44100 Hz give 10000 ms; the long product keeps samples * 1000
        // from overflowing int.
        return samples * 1000 / mSampleRate;
    }

    public int msToSamples(long ms)
    {
        // Truncates toward zero: 1500 ms at 44100 Hz is 66150 frames.
        return (int)(((double) ms / 1000) * mSampleRate);
    }

}
