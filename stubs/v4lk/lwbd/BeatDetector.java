// Stand-in for v4lk.lwbd.BeatDetector of the lwbd beat-detection library, written for this
// project (the library is not available here); it works on the app's own SoundFile. A beat is a
// short window whose energy is well above the average of the second before it.
package v4lk.lwbd;

import com.zalterio.soundfile.SoundFile;

import java.nio.ShortBuffer;
import java.util.ArrayList;

import v4lk.lwbd.util.Beat;

public class BeatDetector {
    private static final int WINDOW_FRAMES = 1024;
    private static final int HISTORY_WINDOWS = 43;
    private static final double THRESHOLD = 1.5;

    private static volatile BeatDetectionListener sListener;

    public interface BeatDetectionListener {
        void onBeatDetectionComplete(Beat[] beats);

        void onBeatDetectionCanceled();

        void onBeatDetectionProgress(double percent);
    }

    public static void setBeatDetectionListener(BeatDetectionListener listener) {
        sListener = listener;
    }

    public static void detectBeats(final SoundFile soundFile) {
        new Thread() {
            public void run() {
                ShortBuffer samples = soundFile.getSamples();
                int channels = soundFile.getChannels();
                int windows = soundFile.getNumSamples() / WINDOW_FRAMES;
                double[] history = new double[HISTORY_WINDOWS];
                double historySum = 0;
                ArrayList<Beat> beats = new ArrayList<>();
                for (int w = 0; w < windows; w++) {
                    if (soundFile.isCalculationsCanceled()) {
                        BeatDetectionListener listener = sListener;
                        if (listener != null) listener.onBeatDetectionCanceled();
                        return;
                    }
                    double energy = 0;
                    for (int i = 0; i < WINDOW_FRAMES * channels; i++) {
                        double s = samples.get() / 32768.0;
                        energy += s * s;
                    }
                    energy /= WINDOW_FRAMES;
                    if (w >= HISTORY_WINDOWS && energy > THRESHOLD * historySum / HISTORY_WINDOWS && energy > 1e-4) {
                        long timeMs = (long) w * WINDOW_FRAMES * 1000 / soundFile.getSampleRate();
                        beats.add(new Beat(timeMs, (float) energy));
                    }
                    historySum += energy - history[w % HISTORY_WINDOWS];
                    history[w % HISTORY_WINDOWS] = energy;
                    BeatDetectionListener listener = sListener;
                    if (listener != null && w % 100 == 0) listener.onBeatDetectionProgress((double) w / windows);
                }
                BeatDetectionListener listener = sListener;
                if (listener != null) listener.onBeatDetectionComplete(beats.toArray(new Beat[0]));
            }
        }.start();
    }
}
