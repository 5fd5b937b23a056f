/*
 * Loads audio into one growable short array in one of three ways. A 16-bit PCM WAV stream is
 * parsed directly, any other file is decoded with MediaExtractor and MediaCodec, and live audio is
 * recorded from the microphone. Each completed load or recording ends in computeGains, which
 * derives the sample and frame counts and the per-frame peaks that the waveform display reads.
 * Frame ranges of the stored samples can be written back as an AAC .m4a file or as a WAV file.
 * Loading and recording report progress to a listener whose false answer stops the work.
 */
package com.zalterio.soundfile;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaCodecList;
import android.media.MediaExtractor;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.zalterio.Logger;

import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.ShortBuffer;
import java.util.Arrays;

/**
 * Audio held as interleaved 16-bit PCM, decoded from a file or recorded from the microphone.
 * A "frame" here is a block of SAMPLES_PER_FRAME samples per channel.
 */
public class SoundFile {
    private static final String LOG_TAG = "SoundFile";
    /**
     * Samples per channel in one frame; one frame of stereo audio is 2048 shorts.
     */
    private static final int SAMPLES_PER_FRAME = 1024;
    private static final int RECORD_SAMPLE_RATE = 44100;
    private static final String AAC_MIME = "audio/mp4a-latm";
    /**
     * Each dequeue waits at most 10 ms.
     */
    private static final long CODEC_TIMEOUT_US = 10000;
    // Consecutive empty polls after which the AAC encoder is taken as stuck.
    private static final int MAX_ENCODER_TRIES = 1000;

    /**
     * Often longer than the audio; only the first mLength shorts are valid.
     */
    private short[] mData = new short[0];
    private int mLength; // Shorts used in mData
    private int mSampleRate;
    private int mChannels;
    private int mNumSamples;
    private int mNumFrames;
    /**
     * Null until a load or recording completes.
     */
    private int[] mFrameGains;
    /**
     * Only stored and read in this class; nothing here acts on it.
     */
    private volatile boolean mCalculationsCanceled;

    public interface ProgressListener {
        /** Returns true to keep going. */
        boolean onProgress(double fractionComplete);
    }

    public interface LoadFileCancelCallback {
        /** Returns true to keep going. */
        boolean cancel();
    }

    /**
     * An empty sound: no samples, zero rate and channels, and null frame gains.
     */
    public static SoundFile create() {
        return new SoundFile();
    }

    public static SoundFile create(String path, ProgressListener progressListener) throws IOException {
        SoundFile soundFile = new SoundFile();
        // No context is passed, so the path must be a plain path or a file URI; a content URI
        // needs a context to open.
        if (!soundFile.loadFile(null, Uri.parse(path), progressListener, null)) {
            throw new IOException("Loading " + path + " was cancelled");
        }
        return soundFile;
    }

    /**
     * Gives an empty instance like create(); record fills it.
     */
    public static SoundFile createRecord() {
        return new SoundFile();
    }

    /** Decodes the whole file; returns false when a listener asked to stop. */
    public boolean loadFile(Context context, Uri uri, ProgressListener progressListener,
                            LoadFileCancelCallback cancelCallback) throws IOException {
        Logger.verbose(LOG_TAG, "loadFile " + uri);
        // Only the used length is reset; the old array stays until readWav or decode replaces it.
        mLength = 0;
        boolean content = "content".equals(uri.getScheme());
        // A plain path parses as a Uri without scheme; it is used as it is.
        File file = content ? null : new File(uri.getScheme() == null ? uri.toString() : uri.getPath());
        InputStream in = content ? context.getContentResolver().openInputStream(uri) : new FileInputStream(file);
        Boolean loaded;
        try {
            // The probing stream is always closed here. When the source is not a usable WAV,
            // decode opens it again on its own.
            loaded = readWav(in, progressListener, cancelCallback);
        } finally {
            in.close();
        }
        if (loaded == null) {
            loaded = decode(context, uri, file, progressListener, cancelCallback);
        }
        if (loaded) {
            computeGains();
        }
        return loaded;
    }

    /** Reads a 16-bit PCM WAV; null when the stream is not one. */
    private Boolean readWav(InputStream in, ProgressListener listener, LoadFileCancelCallback cancel)
            throws IOException {
        byte[] b = new byte[12];
        if (readAll(in, b, 12) < 12 || !"RIFF".equals(new String(b, 0, 4, "US-ASCII"))
                || !"WAVE".equals(new String(b, 8, 4, "US-ASCII"))) {
            // null, not false, means another decoder should try; false is kept for a stop request.
            return null;
        }
        int channels = 0;
        while (true) {
            if (readAll(in, b, 8) < 8) {
                throw new EOFException("WAV file has no data chunk");
            }
            String id = new String(b, 0, 4, "US-ASCII");
            // The 32-bit size is read unsigned into a long, so sizes above 2^31 stay positive.
            long size = ByteBuffer.wrap(b, 4, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() & 0xffffffffL;
            if (id.equals("fmt ")) {
                // Chunks are padded to an even length, so an odd size reads one extra byte: a
                // 17-byte fmt chunk reads 18.
                byte[] fmt = new byte[(int) (size + (size & 1))];
                if (readAll(in, fmt, fmt.length) < 16) {
                    throw new EOFException("Short WAV fmt chunk");
                }
                ByteBuffer f = ByteBuffer.wrap(fmt).order(ByteOrder.LITTLE_ENDIAN);
                // Offsets follow the WAV fmt layout: format tag 1 is integer PCM, and offset 14
                // holds the bits per sample. Any other format returns null, so MediaCodec decodes
                // the file instead.
                if (f.getShort(0) != 1 || f.getShort(14) != 16) {
                    return null;
                }
                channels = f.getShort(2);
                mSampleRate = f.getInt(4);
            } else if (id.equals("data")) {
                if (channels <= 0) {
                    throw new IOException("WAV data chunk without fmt chunk");
                }
                mChannels = channels;
                // Makes room for the declared data, up to 2^25 shorts; longer data grows the array
                // through ensureCapacity.
                mData = new short[(int) Math.min(size / 2, 1 << 25)];
                byte[] chunk = new byte[65536];
                long done = 0;
                while (done < size) {
                    // Masking the low bit keeps only whole 16-bit samples.
                    int n = readAll(in, chunk, (int) Math.min(chunk.length, size - done)) & ~1;
                    if (n == 0) {
                        break; // The file ends before the size the header gives.
                    }
                    ensureCapacity(n / 2);
                    ByteBuffer.wrap(chunk, 0, n).order(ByteOrder.LITTLE_ENDIAN).asShortBuffer()
                            .get(mData, mLength, n / 2);
                    mLength += n / 2;
                    done += n;
                    // Progress is the fraction of the declared data size read so far.
                    if (!keepGoing(listener, cancel, (double) done / size)) {
                        return false;
                    }
                }
                // Chunks after the data chunk are never read.
                return true;
            } else {
                // Unknown chunks, such as LIST, are skipped together with their pad byte.
                skipAll(in, size + (size & 1));
            }
        }
    }

    /** Decodes the first audio track with MediaExtractor and MediaCodec. */
    private boolean decode(Context context, Uri uri, File file, ProgressListener listener,
                           LoadFileCancelCallback cancel) throws IOException {
        MediaExtractor extractor = new MediaExtractor();
        MediaCodec codec = null;
        ParcelFileDescriptor pfd = null;
        try {
            if (file == null) {
                pfd = context.getContentResolver().openFileDescriptor(uri, "r");
                extractor.setDataSource(pfd.getFileDescriptor());
            } else {
                extractor.setDataSource(file.getPath());
            }
            MediaFormat format = null;
            for (int i = 0; i < extractor.getTrackCount(); i++) {
                MediaFormat f = extractor.getTrackFormat(i);
                // Only the first audio track is selected; any other tracks are ignored.
                if (f.getString(MediaFormat.KEY_MIME).startsWith("audio/")) {
                    extractor.selectTrack(i);
                    format = f;
                    break;
                }
            }
            if (format == null) {
                throw new IOException("No audio track in " + uri);
            }
            mSampleRate = format.getInteger(MediaFormat.KEY_SAMPLE_RATE);
            mChannels = format.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
            long durationUs = format.containsKey(MediaFormat.KEY_DURATION) ? format.getLong(MediaFormat.KEY_DURATION) : 0;
            // Preallocates the expected sample count plus 4096 shorts of slack, capped at 2^25.
            // For example, 10 s of 44.1 kHz stereo gives 882000 + 4096; a missing duration gives
            // only the slack.
            mData = new short[(int) Math.min(durationUs * mSampleRate / 1000000 * mChannels + 4096, 1 << 25)];

            codec = MediaCodec.createDecoderByType(format.getString(MediaFormat.KEY_MIME));
            codec.configure(format, null, null, 0);
            codec.start();
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            boolean inputDone = false;
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (index >= 0) {
                        int size = extractor.readSampleData(codec.getInputBuffer(index), 0);
                        // A negative size means the extractor has no more samples, so an empty
                        // end-of-stream buffer is queued and input stops.
                        if (size < 0) {
                            codec.queueInputBuffer(index, 0, 0, 0, MediaCodec.BUFFER_FLAG_END_OF_STREAM);
                            inputDone = true;
                        } else {
                            codec.queueInputBuffer(index, 0, size, extractor.getSampleTime(), 0);
                            extractor.advance();
                        }
                    }
                }
                int index = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                // The decoder's output rate and channel count replace the container's values,
                // because the stored samples follow the decoder's output.
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    MediaFormat out = codec.getOutputFormat();
                    mSampleRate = out.getInteger(MediaFormat.KEY_SAMPLE_RATE);
                    mChannels = out.getInteger(MediaFormat.KEY_CHANNEL_COUNT);
                } else if (index >= 0) {
                    ByteBuffer buffer = codec.getOutputBuffer(index);
                    buffer.position(info.offset);
                    buffer.limit(info.offset + info.size);
                    // Output bytes are read as little-endian 16-bit samples.
                    ShortBuffer shorts = buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer();
                    ensureCapacity(shorts.remaining());
                    int n = shorts.remaining();
                    shorts.get(mData, mLength, n);
                    mLength += n;
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        // Decoding ends when the decoder marks its last output buffer, not when
                        // the input runs out.
                        return true;
                    }
                }
                // Progress follows the presentation time of the last output buffer; without a
                // duration it stays 0.
                double fraction = durationUs > 0 ? Math.min(1.0, info.presentationTimeUs / (double) durationUs) : 0;
                if (!keepGoing(listener, cancel, fraction)) {
                    return false;
                }
            }
        } finally {
            if (codec != null) {
                codec.release();
            }
            extractor.release();
            if (pfd != null) {
                pfd.close();
            }
        }
    }

    /** Records mono 44.1 kHz from the microphone until the listener answers false. */
    public void record(ProgressListener progressListener) {
        Logger.verbose(LOG_TAG, "record");
        mSampleRate = RECORD_SAMPLE_RATE;
        mChannels = 1;
        // Starts with 20 s of room; ensureCapacity grows the array as the recording runs.
        mData = new short[RECORD_SAMPLE_RATE * 20];
        mLength = 0;
        int minBufferSize = AudioRecord.getMinBufferSize(RECORD_SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        // The recorder buffer holds at least one second of 16-bit mono audio, which is 88200
        // bytes.
        AudioRecord recorder = new AudioRecord(MediaRecorder.AudioSource.MIC, RECORD_SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT,
                Math.max(minBufferSize, RECORD_SAMPLE_RATE * 2));
        short[] buffer = new short[1024];
        long startMs = System.currentTimeMillis();
        recorder.startRecording();
        try {
            while (true) {
                int n = recorder.read(buffer, 0, buffer.length);
                if (n > 0) {
                    ensureCapacity(n);
                    System.arraycopy(buffer, 0, mData, mLength, n);
                    mLength += n;
                }
                double seconds = (double) mLength / RECORD_SAMPLE_RATE;
                // The listener gets the elapsed seconds of audio rather than a 0..1 fraction, and
                // decides when to stop.
                if (!progressListener.onProgress(seconds)) {
                    break;
                }
                // A device read blocks until data comes; a source that answers at once (as under
                // Robolectric) is held back to real time so the storage does not explode.
                long aheadMs = (long) (seconds * 1000) - (System.currentTimeMillis() - startMs);
                // For example, after 1.5 s of wall time with 2.0 s of samples read, the loop
                // sleeps 500 ms.
                if (aheadMs > 0) {
                    try {
                        Thread.sleep(aheadMs);
                    } catch (InterruptedException e) {
                        // An interrupt ends the recording but keeps what was captured.
                        break;
                    }
                }
            }
        } finally {
            recorder.stop();
            recorder.release();
        }
        // Runs after the recorder is released, so the gains cover exactly the captured samples.
        computeGains();
    }

    /** Returns a read-only view of all interleaved samples, positioned at 0. */
    public ShortBuffer getSamples() {
        return ShortBuffer.wrap(mData, 0, mLength).asReadOnlyBuffer();
    }

    public int getSampleRate() {
        return mSampleRate;
    }

    public int getChannels() {
        return mChannels;
    }

    /** Samples per channel. */
    public int getNumSamples() {
        return mNumSamples;
    }

    public int getSamplesPerFrame() {
        return SAMPLES_PER_FRAME;
    }

    public int getNumFrames() {
        return mNumFrames;
    }

    /** Per frame, the peak absolute sample over all channels divided by 256 (0..127). */
    public int[] getFrameGains() {
        return mFrameGains;
    }

    public void cancelCalculations(boolean cancel) {
        mCalculationsCanceled = cancel;
    }

    public boolean isCalculationsCanceled() {
        return mCalculationsCanceled;
    }

    /** Writes the frame range as AAC in an MPEG-4 (.m4a) file; throws without an AAC encoder. */
    public void WriteFile(File outputFile, int startFrame, int numFrames) throws IOException {
        // Frame indices become short offsets into mData, clamped to the stored samples, so a range
        // past the end writes only what exists.
        int start = clampShorts(startFrame);
        int end = clampShorts(startFrame + numFrames);
        MediaFormat format = MediaFormat.createAudioFormat(AAC_MIME, mSampleRate, mChannels);
        format.setInteger(MediaFormat.KEY_AAC_PROFILE, MediaCodecInfo.CodecProfileLevel.AACObjectLC);
        // 64 kbps per channel, so stereo is encoded at 128 kbps.
        format.setInteger(MediaFormat.KEY_BIT_RATE, 64000 * mChannels);
        // Robolectric hands out a pass-through codec for any type, so the codec list is asked first.
        if (new MediaCodecList(MediaCodecList.REGULAR_CODECS).findEncoderForFormat(format) == null) {
            throw new IOException("No AAC encoder");
        }
        MediaCodec codec = MediaCodec.createEncoderByType(AAC_MIME);
        MediaMuxer muxer = null;
        try {
            codec.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
            codec.start();
            muxer = new MediaMuxer(outputFile.getPath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
            MediaCodec.BufferInfo info = new MediaCodec.BufferInfo();
            int track = -1;
            int pos = start;
            boolean inputDone = false;
            int tries = 0;
            while (true) {
                if (!inputDone) {
                    int index = codec.dequeueInputBuffer(CODEC_TIMEOUT_US);
                    if (index >= 0) {
                        ByteBuffer buffer = codec.getInputBuffer(index);
                        buffer.clear();
                        // n is the number of shorts that fit the input buffer, rounded down to
                        // whole sample groups: an 8190-byte buffer in stereo takes 4094 shorts.
                        int n = Math.min(end - pos, buffer.remaining() / 2 / mChannels * mChannels);
                        buffer.order(ByteOrder.LITTLE_ENDIAN).asShortBuffer().put(mData, pos, n);
                        // Timestamps come from the sample position: 88200 shorts of stereo at
                        // 44100 Hz are 1000000 microseconds.
                        long timeUs = (long) (pos - start) / mChannels * 1000000L / mSampleRate;
                        pos += n;
                        // The buffer that reaches the end carries the end-of-stream flag; an empty
                        // range sends a single empty buffer with that flag.
                        inputDone = pos >= end;
                        codec.queueInputBuffer(index, 0, n * 2, timeUs,
                                inputDone ? MediaCodec.BUFFER_FLAG_END_OF_STREAM : 0);
                    }
                }
                int index = codec.dequeueOutputBuffer(info, CODEC_TIMEOUT_US);
                if (index == MediaCodec.INFO_OUTPUT_FORMAT_CHANGED) {
                    // The track is added and the muxer started when the encoder announces its
                    // output format, before any sample is written.
                    track = muxer.addTrack(codec.getOutputFormat());
                    muxer.start();
                } else if (index >= 0) {
                    tries = 0;
                    // Codec-config buffers are not written as samples, because the track format
                    // added above carries that setup data.
                    if ((info.flags & MediaCodec.BUFFER_FLAG_CODEC_CONFIG) == 0 && info.size > 0) {
                        muxer.writeSampleData(track, codec.getOutputBuffer(index), info);
                    }
                    codec.releaseOutputBuffer(index, false);
                    if ((info.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) != 0) {
                        break;
                    }
                } else if (++tries > MAX_ENCODER_TRIES) {
                    // tries counts consecutive polls without output and resets on each output
                    // buffer, so the encoder gets at least 1000 times 10 ms before this error.
                    throw new IOException("AAC encoder gives no output");
                }
            }
            // stop runs only on a normal end; after an exception the muxer is just released.
            muxer.stop();
        } finally {
            codec.release();
            if (muxer != null) {
                muxer.release();
            }
        }
    }

    /** Writes the frame range as a 16-bit PCM WAV file. */
    public void WriteWAVFile(File outputFile, int startFrame, int numFrames) throws IOException {
        int start = clampShorts(startFrame);
        int end = clampShorts(startFrame + numFrames);
        int dataBytes = (end - start) * 2;
        ByteBuffer header = ByteBuffer.allocate(44).order(ByteOrder.LITTLE_ENDIAN);
        // The RIFF size counts everything after its own 8-byte header: 36 header bytes plus the
        // data.
        header.put("RIFF".getBytes("US-ASCII")).putInt(36 + dataBytes).put("WAVEfmt ".getBytes("US-ASCII"));
        // Byte rate and block align follow from 16-bit samples: 44100 Hz stereo gives 176400 bytes
        // per second and 4 bytes per block.
        header.putInt(16).putShort((short) 1).putShort((short) mChannels).putInt(mSampleRate)
                .putInt(mSampleRate * mChannels * 2).putShort((short) (mChannels * 2)).putShort((short) 16);
        header.put("data".getBytes("US-ASCII")).putInt(dataBytes);
        OutputStream out = new BufferedOutputStream(new FileOutputStream(outputFile));
        try {
            out.write(header.array());
            ByteBuffer chunk = ByteBuffer.allocate(65536).order(ByteOrder.LITTLE_ENDIAN);
            for (int pos = start; pos < end; ) {
                // Writes at most 32768 shorts, which is 64 KiB, per pass.
                int n = Math.min(end - pos, chunk.capacity() / 2);
                chunk.clear();
                chunk.asShortBuffer().put(mData, pos, n);
                out.write(chunk.array(), 0, n * 2);
                pos += n;
            }
        } finally {
            out.close();
        }
    }

    /** Index in mData of the first short of a frame, clamped to the samples. */
    private int clampShorts(int frame) {
        // The long product avoids int overflow for large frame numbers; frame 10 of stereo audio
        // starts at short 20480.
        long shorts = (long) frame * SAMPLES_PER_FRAME * mChannels;
        // The upper bound is mLength rounded down to whole sample groups, and negative frames
        // clamp to 0.
        return (int) Math.max(0, Math.min(shorts, mLength / mChannels * mChannels));
    }

    private void computeGains() {
        mNumSamples = mLength / mChannels;
        // Rounds up, so a trailing partial frame counts: 2500 samples make 3 frames.
        mNumFrames = (mNumSamples + SAMPLES_PER_FRAME - 1) / SAMPLES_PER_FRAME;
        mFrameGains = new int[mNumFrames];
        int blockShorts = SAMPLES_PER_FRAME * mChannels;
        for (int i = 0; i < mNumFrames; i++) {
            int peak = 0;
            // The last frame may be shorter, so the scan stops at mLength.
            int end = Math.min(mLength, (i + 1) * blockShorts);
            for (int j = i * blockShorts; j < end; j++) {
                peak = Math.max(peak, Math.abs(mData[j]));
            }
            // abs(-32768) is 32768, so the peak is clamped to 32767 before dividing, and the
            // result lies in 0..127.
            mFrameGains[i] = Math.min(peak, 32767) / 256;
        }
    }

    private void ensureCapacity(int more) {
        if (mLength + more > mData.length) {
            // Grows by half or to the exact need, whichever is larger: 100000 shorts that need
            // 1000 more become 150000.
            mData = Arrays.copyOf(mData, Math.max(mLength + more, mData.length * 3 / 2));
        }
    }

    private static boolean keepGoing(ProgressListener listener, LoadFileCancelCallback cancel, double fraction) {
        // Both answers must be true to continue, and the cancel callback is not asked once the
        // progress listener says stop.
        return listener.onProgress(fraction) && (cancel == null || cancel.cancel());
    }

    /** Reads up to len bytes; fewer only at the end of the stream. */
    private static int readAll(InputStream in, byte[] buffer, int len) throws IOException {
        int total = 0;
        while (total < len) {
            // read may return fewer bytes than asked, so the loop repeats until the length is
            // filled or the stream ends.
            int n = in.read(buffer, total, len - total);
            if (n < 0) {
                break;
            }
            total += n;
        }
        return total;
    }

    private static void skipAll(InputStream in, long n) throws IOException {
        while (n > 0) {
            long skipped = in.skip(n);
            // skip may return 0 without reaching the end, so a single read tells the two cases
            // apart and counts as one skipped byte.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    throw new EOFException("WAV file ends inside a chunk");
                }
                skipped = 1;
            }
            n -= skipped;
        }
    }
}
