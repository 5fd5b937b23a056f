// Stand-in for the native io.github.junyuecao SoundTouch wrapper, whose Android .so cannot load
// on the JVM. A replacement written for this project: pure Java, linear-interpolation resampling
// for pitch plus overlap-add (OLA) time stretch for tempo, each grain nudged by up to SEEK_MS to
// where it best matches the previous one (WSOLA-style) so a steady tone keeps its pitch.
// Only what SamplePlayer uses is here.
package io.github.junyuecao.soundtouch;

public class SoundTouch {
    private static final double WINDOW_MS = 30.0;
    private static final double SEEK_MS = 10.0;
    private static final double ONE = 4294967296.0; // 2^32: positions are 32.32 fixed point

    private int mChannels = 1;
    private int mSampleRate = 44100;
    private double mTempo = 1.0;
    private double mPitchSemiTones = 0.0;

    // Input FIFO: mInFrames frames of interleaved raw samples.
    private short[] mIn = new short[0];
    private int mInFrames;
    // Resampled (pitch-shifted, faster) audio waiting for the OLA stage, interleaved.
    private float[] mMid = new float[0];
    private int mMidFrames;
    // Output FIFO: frames mOutPos..mOutFrames-1 are ready to be received.
    private short[] mOut = new short[0];
    private int mOutPos, mOutFrames;
    // Processing state.
    private long mResamplePos;         // read position in mIn, frames in 32.32 fixed point
    private long mOlaPos;              // nominal analysis position in mMid, 32.32 fixed point
    private int mNatural;              // where the previous grain would continue in mMid
    private float[] mWindow = new float[0];
    private float[] mAcc = new float[0]; // overlap-add accumulator, one window long
    private boolean mFirstGrain = true;  // the first grain is not faded in

    public SoundTouch() {
    }

    public void setChannels(int channels) {
        mChannels = Math.max(1, channels);
        clear();
    }

    public void setSampleRate(int sampleRate) {
        mSampleRate = Math.max(1, sampleRate);
        clear();
    }

    public void setTempo(double tempo) {
        if (tempo > 0) mTempo = tempo;
    }

    public void setPitchSemiTones(double semitones) {
        mPitchSemiTones = semitones;
    }

    public void putSamples(short[] samples, int numFrames) {
        int n = Math.max(0, Math.min(numFrames, samples.length / mChannels));
        mIn = grow(mIn, (mInFrames + n) * mChannels);
        System.arraycopy(samples, 0, mIn, mInFrames * mChannels, n * mChannels);
        mInFrames += n;
        process();
    }

    public int receiveSamples(short[] output, int maxFrames) {
        int n = Math.min(Math.min(maxFrames, output.length / mChannels), mOutFrames - mOutPos);
        if (n <= 0) return 0;
        System.arraycopy(mOut, mOutPos * mChannels, output, 0, n * mChannels);
        mOutPos += n;
        if (mOutPos == mOutFrames) mOutPos = mOutFrames = 0;
        return n;
    }

    public void clear() {
        mInFrames = 0;
        mOutPos = mOutFrames = 0;
        resetProcessing();
    }

    public void release() {
        clear();
        mIn = new short[0];
        mMid = new float[0];
        mOut = new short[0];
    }

    private void resetProcessing() {
        mMidFrames = 0;
        mResamplePos = 0;
        mOlaPos = 0;
        mNatural = 0;
        java.util.Arrays.fill(mAcc, 0f);
        mFirstGrain = true;
    }

    private void process() {
        int ch = mChannels;
        if (mTempo == 1.0 && mPitchSemiTones == 0.0) {
            // Pass-through: every frame put in comes out unchanged.
            resetProcessing();
            makeOutRoom(mInFrames);
            System.arraycopy(mIn, 0, mOut, mOutFrames * ch, mInFrames * ch);
            mOutFrames += mInFrames;
            mInFrames = 0;
            return;
        }
        // 1. Resample by rate: r times faster and r times higher.
        double rate = Math.pow(2.0, mPitchSemiTones / 12.0);
        long step = Math.round(rate * ONE);
        mMid = grow(mMid, (mMidFrames + (int) (mInFrames / rate) + 2) * ch);
        while ((int) (mResamplePos >> 32) + 1 < mInFrames) {
            int i = (int) (mResamplePos >> 32);
            double f = (mResamplePos & 0xFFFFFFFFL) / ONE;
            for (int c = 0; c < ch; c++) {
                mMid[mMidFrames * ch + c] =
                        (float) (mIn[i * ch + c] * (1 - f) + mIn[(i + 1) * ch + c] * f);
            }
            mMidFrames++;
            mResamplePos += step;
        }
        int used = (int) Math.min(mResamplePos >> 32, mInFrames);
        System.arraycopy(mIn, used * ch, mIn, 0, (mInFrames - used) * ch);
        mInFrames -= used;
        mResamplePos -= (long) used << 32;

        // 2. Overlap-add with a Hann window at 50 % overlap; analysis hop = synthesis hop * stretch.
        int win = 2 * Math.max(16, (int) (mSampleRate * WINDOW_MS / 2000.0));
        int hop = win / 2;
        int seek = (int) (mSampleRate * SEEK_MS / 1000.0);
        if (mWindow.length != win) {
            mWindow = new float[win];
            for (int i = 0; i < win; i++) mWindow[i] = (float) (0.5 - 0.5 * Math.cos(2 * Math.PI * i / win));
        }
        if (mAcc.length != win * ch) mAcc = new float[win * ch];
        long anaHop = Math.round(hop * (mTempo / rate) * ONE);
        while ((int) (mOlaPos >> 32) + seek + win <= mMidFrames) {
            int nominal = (int) (mOlaPos >> 32);
            int start = mFirstGrain ? nominal : bestStart(nominal, seek, hop);
            for (int i = 0; i < win; i++) {
                float w = (mFirstGrain && i < hop) ? 1f : mWindow[i];
                for (int c = 0; c < ch; c++) mAcc[i * ch + c] += mMid[(start + i) * ch + c] * w;
            }
            mFirstGrain = false;
            mNatural = start + hop;
            makeOutRoom(hop);
            for (int k = 0; k < hop * ch; k++) {
                long v = Math.round(mAcc[k]);
                mOut[mOutFrames * ch + k] = (short) Math.max(Short.MIN_VALUE, Math.min(Short.MAX_VALUE, v));
            }
            mOutFrames += hop;
            System.arraycopy(mAcc, hop * ch, mAcc, 0, hop * ch);
            java.util.Arrays.fill(mAcc, hop * ch, win * ch, 0f);
            mOlaPos += anaHop;
        }
        int drop = Math.max(0, Math.min(Math.min((int) (mOlaPos >> 32) - seek, mNatural), mMidFrames));
        System.arraycopy(mMid, drop * ch, mMid, 0, (mMidFrames - drop) * ch);
        mMidFrames -= drop;
        mOlaPos -= (long) drop << 32;
        mNatural -= drop;
    }

    /** Start within nominal +- seek whose first half best matches the previous grain's continuation. */
    private int bestStart(int nominal, int seek, int hop) {
        int ch = mChannels, best = nominal;
        double bestScore = -Double.MAX_VALUE;
        for (int cand = Math.max(0, nominal - seek); cand <= nominal + seek; cand++) {
            double corr = 0, energy = 1e-9;
            for (int k = 0; k < hop * ch; k += 2 * ch) { // every other frame is precise enough
                float a = mMid[cand * ch + k];
                corr += a * mMid[mNatural * ch + k];
                energy += a * a;
            }
            double score = corr / Math.sqrt(energy);
            if (score > bestScore) { bestScore = score; best = cand; }
        }
        return best;
    }

    /** Makes room for frames more output frames, moving pending output to the front first. */
    private void makeOutRoom(int frames) {
        int pending = mOutFrames - mOutPos;
        if (mOutPos > 0) {
            System.arraycopy(mOut, mOutPos * mChannels, mOut, 0, pending * mChannels);
            mOutPos = 0;
            mOutFrames = pending;
        }
        mOut = grow(mOut, (pending + frames) * mChannels);
    }

    private static short[] grow(short[] a, int size) {
        return a.length >= size ? a : java.util.Arrays.copyOf(a, Math.max(size, a.length * 3 / 2));
    }

    private static float[] grow(float[] a, int size) {
        return a.length >= size ? a : java.util.Arrays.copyOf(a, Math.max(size, a.length * 3 / 2));
    }
}
