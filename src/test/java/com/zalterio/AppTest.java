/*
 * Base for editor tests. Before each test it mounts storage, grants storage and recording
 * permissions, and empties both the media store rows and the record of played samples; after each
 * test it destroys every editor it opened. RecordingAudioTrack takes over AudioTrack writes and
 * copies each accepted sample into a shared static buffer, which tests read through played().
 * Helpers write mono 16-bit WAV files, open the editor and wait until its song has loaded, and
 * advance the main looper on its clock while background threads run in real time.
 */
package com.zalterio;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.media.AudioTrack;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.widget.PopupMenu;

import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;

import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.concurrent.Callable;

/**
 * Runs the app as its users do, with Robolectric as the host: storage mounted, its permissions
 * granted, the media store of HostMediaStore, and an audio track that records what is played.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppTest.RecordingAudioTrack.class)
public abstract class AppTest {
    /**
     * Sample rate both for the WAV files written here and for sizing the buffer of played samples.
     */
    static final int RATE = 44100;

    /** A track that takes shorts as a device does: while stopped, until its buffer is full. */
    @Implements(AudioTrack.class)
    public static class RecordingAudioTrack extends ShadowAudioTrack {
        /**
         * Holds up to 8 seconds of mono samples at RATE, 352800 shorts.
         */
        static final short[] sPlayed = new short[RATE * 8];
        /**
         * Number of valid samples in sPlayed; read and written only under sPlayed's lock.
         */
        static int sCount;
        /**
         * Shorts this track accepted while not playing since its last flush.
         */
        private int mBuffered;
        @RealObject private AudioTrack mTrack;

        @Implementation
        protected int native_write_short(short[] data, int offset, int size, int format, boolean blocking) {
            // While not playing, a write is cut to the room left in the track buffer: with 1024
            // frames, 2 channels and 1500 shorts held, a write of 1000 is cut to 548, and once the
            // buffer is full it returns 0.
            if (mTrack.getPlayState() != AudioTrack.PLAYSTATE_PLAYING) {
                size = Math.min(size, Math.max(0, mTrack.getBufferSizeInFrames() * mTrack.getChannelCount() - mBuffered));
                mBuffered += size;
            } else {
                // While playing, a blocking write takes as long as the audio it gives.
                try {
                    // For example 4410 mono shorts at 44100 Hz sleep 100 ms, so player threads
                    // advance at about real speed.
                    Thread.sleep(1000L * size / mTrack.getChannelCount() / mTrack.getSampleRate());
                } catch (InterruptedException e) {
                    // An interrupted write records nothing and reports 0 shorts taken.
                    return 0;
                }
            }
            synchronized (sPlayed) {
                // Samples beyond capacity are not stored, but the full size is still returned to
                // the writer.
                int n = Math.min(size, sPlayed.length - sCount);
                System.arraycopy(data, offset, sPlayed, sCount, n);
                sCount += n;
            }
            return size;
        }

        @Implementation
        protected void flush() {
            // Emptying the count lets writes made before the next play fill the buffer again.
            mBuffered = 0;
        }

        static short[] played() {
            synchronized (sPlayed) {
                // Returns a copy, so later writes do not change what the caller holds.
                return java.util.Arrays.copyOf(sPlayed, sCount);
            }
        }

        static void clear() {
            synchronized (sPlayed) {
                // Only the count is reset; later writes overwrite the old samples.
                sCount = 0;
            }
        }
    }

    /** Editors opened by this test; destroyed after it, so their players stop writing. */
    private static final java.util.List<ActivityController<?>> sOpened = new java.util.ArrayList<>();

    @After
    public void closeEditors() {
        for (ActivityController<?> c : sOpened) {
            // Skips editors the test has already destroyed.
            if (!c.get().isDestroyed()) c.destroy();
        }
        sOpened.clear();
    }

    @Before
    public void setUpHost() {
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO);
        // Installs no rows, so each test starts from an empty media store unless it installs its
        // own.
        HostMediaStore.install();
        RecordingAudioTrack.clear();
    }

    /** A mono 16-bit WAV in external storage whose sample i is value(i). */
    static File wav(String name, double seconds, Sample value) throws Exception {
        File file = new File(Environment.getExternalStorageDirectory(), name);
        // For example 3 s gives 132300 samples.
        int n = (int) (seconds * RATE);
        try (DataOutputStream out = new DataOutputStream(new FileOutputStream(file))) {
            out.writeBytes("RIFF");
            // The RIFF size counts the 36 header bytes after this field plus the data, so 132300
            // samples give 36 + 264600 = 264636; reverseBytes turns DataOutputStream's big-endian
            // output into the little-endian WAV layout.
            out.writeInt(Integer.reverseBytes(36 + 2 * n));
            out.writeBytes("WAVEfmt ");
            out.writeInt(Integer.reverseBytes(16));
            // Format 1 is PCM; the next short is the channel count, 1.
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeShort(Short.reverseBytes((short) 1));
            out.writeInt(Integer.reverseBytes(RATE));
            // Byte rate is 44100 samples of 2 bytes, 88200 per second, followed by a block align
            // of 2 and 16 bits per sample.
            out.writeInt(Integer.reverseBytes(RATE * 2));
            out.writeShort(Short.reverseBytes((short) 2));
            out.writeShort(Short.reverseBytes((short) 16));
            out.writeBytes("data");
            out.writeInt(Integer.reverseBytes(2 * n));
            for (int i = 0; i < n; i++) {
                // Each sample is a short, so a generator such as i -> (short) i wraps past 32767.
                out.writeShort(Short.reverseBytes(value.at(i)));
            }
        }
        return file;
    }

    interface Sample {
        short at(int i);
    }

    /** Opens the editor on a file as the select screen does, without the first-run tour. */
    static ActivityController<ZalteRioEditActivity> editor(File file) throws Exception {
        // Spaces are written as %20 so that the path parses as a single URI.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(file.getAbsolutePath().replaceAll(" ", "%20")));
        intent.putExtra(ZalteRioSelectActivity.SKIP_TOUR_GUIDE, true);
        return editor(intent);
    }

    static ActivityController<ZalteRioEditActivity> editor(Intent intent) throws Exception {
        final ActivityController<ZalteRioEditActivity> controller =
                Robolectric.buildActivity(ZalteRioEditActivity.class, intent).setup();
        sOpened.add(controller);
        // A recording intent starts the recorder instead of loading a file, so there is no load to
        // wait for.
        if (!intent.getBooleanExtra("isRecording", false)) {
            waitUntil(new Callable<Boolean>() {
                public Boolean call() {
                    return controller.get().isLoadingSongCompleted();
                }
            });
            // Gives work posted after the load a second of looper time before the test inspects
            // the editor.
            run(1000);
        }
        return controller;
    }

    /** Runs the main looper for ms of its clock, letting background threads work meanwhile. */
    static void run(long ms) throws InterruptedException {
        // 1000 ms takes 20 steps of 5 ms real sleep and 50 ms of looper clock, about 100 ms in
        // real time.
        for (long t = 0; t < ms; t += 50) {
            Thread.sleep(5);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
        }
    }

    /** Opens the editor's slot menu and clicks one of its items. */
    static PopupMenu slotMenu(ZalteRioEditActivity activity, int item) {
        activity.findViewById(R.id.slot_popup_menu).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        // Invokes the item listener directly through the shadow, then idles so that whatever the
        // click posted has run.
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(item));
        shadowOf(Looper.getMainLooper()).idle();
        return popup;
    }

    static void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void waitUntil(Callable<Boolean> condition) throws Exception {
        // Fails the test after 20 s of real time; each check idles the main looper, so main-thread
        // work can make the condition true.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.call()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }
}
