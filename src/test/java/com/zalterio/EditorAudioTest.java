/*
 * Drives the editor through its audio features on files written to external storage. It covers
 * opening a file with its title, waveform size and slots file, opening through a document
 * provider, playing, pausing and cueing the loop, tempo and pitch, metronome countdown and ticks,
 * and recording. Playback is checked through the samples RecordingAudioTrack collects, and ticks
 * through Ticks, which counts SoundPool plays. Background work is awaited with waitUntil, and
 * alerts are read back as the latest shadow dialog.
 */
package com.zalterio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.SoundPool;
import android.net.Uri;
import android.os.Environment;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.view.KeyEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.Switch;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalterio.composer.SlotListAdapter;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.RandomAccessFile;
import java.nio.file.Files;
import java.util.concurrent.atomic.AtomicInteger;

@Config(shadows = EditorAudioTest.Ticks.class)
public class EditorAudioTest extends AppTest {
    /** Counts the sounds SoundPool plays: the metronome's ticks. */
    @Implements(SoundPool.class)
    public static class Ticks extends ShadowSoundPool {
        /**
         * Atomic because plays can come from a player thread while the test reads the count.
         */
        static final AtomicInteger sCount = new AtomicInteger();
        /**
         * Last pool that played, so a test can ask which sound resource it played.
         */
        static Ticks sLast;

        @Override
        @Implementation
        protected int _play(int id, float left, float right, int priority, int loop, float rate) {
            sLast = this;
            sCount.incrementAndGet();
            return super._play(id, left, right, priority, loop, rate);
        }
    }

    static File ext(String name) {
        return new File(Environment.getExternalStorageDirectory(), name);
    }

    static File song(String name) throws Exception {
        // Sample i holds (short) i, so a played value tells which source sample it came from: 44
        // is the 44th sample.
        return wav(name, 3, i -> (short) i);
    }

    static void write(File file, String text) throws Exception {
        // The parent folder is created first, since a write into a missing folder would throw.
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes());
    }

    static String read(File file) throws Exception {
        return new String(Files.readAllBytes(file.toPath()));
    }

    static CharSequence slotText(ZalteRioEditActivity a) {
        RecyclerView list = a.findViewById(R.id.slots_view);
        // Only a laid-out first row has a view holder to read the slot text from.
        return ((SlotListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(0)).slotIdTextView.getText();
    }

    static AlertDialog menu(ZalteRioEditActivity a, int item) {
        slotMenu(a, item);
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    static Intent recording() {
        // The URI is empty; the recording extra makes the editor open the recorder instead of a
        // file.
        Intent intent = new Intent(Intent.ACTION_EDIT, Uri.parse(""));
        return intent.putExtra("isRecording", true).putExtra(ZalteRioSelectActivity.SKIP_TOUR_GUIDE, true);
    }

    @Test
    public void opensAudioWithTitleWaveformAndSlots() throws Exception {
        File song = song("song.wav");
        HostMediaStore.install(new String[] {song.getPath(), "Tune", "Band", "Album"});
        File slots = new File(song.getPath() + "_slots.json");
        write(slots, "{\"slots\": [{\"id\": 1, \"start\": 0.25, \"end\": 0.5, \"name\": \"Verse\"}], \"tap_tempo\": 90}");
        ZalteRioEditActivity a = editor(song).get();
        // The title joins the media store row's title and artist as "title - artist".
        assertEquals("Tune - Band", a.getTitle().toString());
        // 3 s are 132300 samples: 130 frames of 1024, one pixel each at zoom level 0.
        assertEquals(130, a.mMaxPos);
        assertEquals("Verse", slotText(a).toString());
        // The first slot is selected: 0.25 and 0.5 of 130 pixels.
        assertEquals(32, a.mStartPos);
        assertEquals(65, a.mEndPos);
        // The markers' inner edges meet the region's edges.
        assertEquals(33, a.findViewById(R.id.endmarker).getLeft() - a.findViewById(R.id.startmarker).getRight());
        // On opening, the editor rewrites the slots file in its own form: every value as a string,
        // the defaults for pitch, repeats and tempo added, and tap_tempo carried over.
        assertEquals("{\"slots\": [\n{\"id\" : \"1\", \"start\" : \"0.25\", \"end\" : \"0.5\", \"pitch\" : \"0.0\", "
                + "\"repeats\" : \"1\", \"name\" : \"Verse\", \"tempo\" : \"1.0\"}], \"tap_tempo\": \"90\"}\n", read(slots));
    }

    @Test
    public void readsSlotsFromTheZalteRioFolderAndAlertsOnUndecodableFiles() throws Exception {
        // The wav helper's output stream does not create folders, so Music must exist first.
        ext("Music").mkdirs();
        File song = song("Music/b.wav");
        // The slots file exists only in the ZalteRio folder; after opening, a copy sits beside the
        // song, as the assertion below checks.
        write(ext("ZalteRio/b.wav_slots.json"), "{\"slots\": [{\"id\": 3, \"start\": 0.1, \"end\": 0.2, \"name\": \"Solo\"}]}");
        ZalteRioEditActivity a = editor(song).get();
        // With no media store row, the title is the file name without its extension.
        assertEquals("b", a.getTitle().toString());
        assertEquals("Solo", slotText(a).toString());
        assertTrue(read(ext("Music/b.wav_slots.json")).contains("\"name\" : \"Solo\""));

        File bad = ext("bad.wav");
        write(bad, "not audio");
        // Built directly without waiting for a load, since this file cannot be decoded; the
        // failure alert shows up later, so its title is polled.
        a = Robolectric.buildActivity(ZalteRioEditActivity.class, new Intent(Intent.ACTION_EDIT, Uri.parse(bad.getPath()))).setup().get();
        waitUntil(() -> "Failure".equals(String.valueOf(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle())));
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_POSITIVE);
        // Confirming the failure alert finishes the activity.
        assertTrue(a.isFinishing());
    }

    /** A document provider: serves picked.wav by file descriptor and names it. */
    public static class Documents extends ContentProvider {
        public boolean onCreate() { return true; }
        /**
         * Ignores the projection and returns one display name, which the editor turns into the
         * title.
         */
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            MatrixCursor cursor = new MatrixCursor(new String[] {OpenableColumns.DISPLAY_NAME});
            cursor.addRow(new Object[] {"picked.wav"});
            return cursor;
        }
        public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every URI opens the same file, read-only.
            return ParcelFileDescriptor.open(ext("picked.wav"), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        public String getType(Uri uri) { return "audio/wav"; }
        public Uri insert(Uri uri, ContentValues values) { return null; }
        public int delete(Uri uri, String selection, String[] args) { return 0; }
        public int update(Uri uri, ContentValues values, String selection, String[] args) { return 0; }
    }

    @Test
    public void opensAPickedDocumentThroughTheContentResolver() throws Exception {
        song("picked.wav");
        // Registers under the external storage documents authority, so the content URI below
        // resolves to Documents.
        Robolectric.setupContentProvider(Documents.class, "com.android.externalstorage.documents");
        Uri uri = Uri.parse("content://com.android.externalstorage.documents/document/primary%3ADownload%2Fpicked.wav");
        ZalteRioEditActivity a = editor(new Intent(Intent.ACTION_EDIT, uri).putExtra(ZalteRioSelectActivity.SKIP_TOUR_GUIDE, true)).get();
        assertEquals("picked", a.getTitle().toString());
        assertEquals(130, a.mMaxPos);
    }

    @Test
    public void playsPausesAndCuesTheLoop() throws Exception {
        ZalteRioEditActivity a = editor(song("song.wav")).get();
        // A file without slots starts with a region from 0 to a third of the width, 130 / 3 = 43
        // pixels.
        assertEquals(0, a.mStartPos);
        assertEquals(a.mMaxPos / 3, a.mEndPos);
        View play = a.findViewById(R.id.play);
        play.performClick();
        // At 1024 samples a pixel, the end marker at 43 lies near sample 44032, so 50000 samples
        // include at least one wrap back to the start.
        waitUntil(() -> RecordingAudioTrack.played().length > 50000);
        short[] played = RecordingAudioTrack.played();
        // The loop runs from 1 ms (sample 44) to the end marker, then starts again.
        int end = (int) (a.getWaveformView().pixelsToMillisecs(a.mEndPos) / 1000.0 * RATE);
        for (int k = 0; k < played.length; k++) {
            // The k-th played sample is 44 plus k modulo the loop length, so the loop restarts at
            // 44 right after reaching end - 1.
            assertEquals((short) (44 + k % (end - 44)), played[k]);
        }
        play.performClick();
        int n = RecordingAudioTrack.played().length;
        Thread.sleep(200);
        // After the pause, 200 ms pass without a single new sample.
        assertEquals(n, RecordingAudioTrack.played().length);

        KeyEvent space = new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE);
        // Space toggles playback like the button: the first press resumes and the second pauses.
        a.onKeyDown(KeyEvent.KEYCODE_SPACE, space);
        waitUntil(() -> RecordingAudioTrack.played().length > n);
        a.onKeyDown(KeyEvent.KEYCODE_SPACE, space);
        RecordingAudioTrack.clear();
        // Cue moves the play position back to the start marker, so the next play begins at sample
        // 44 again.
        a.findViewById(R.id.cue).performClick();
        play.performClick();
        waitUntil(() -> RecordingAudioTrack.played().length > 0);
        assertEquals(44, RecordingAudioTrack.played()[0]);

        // Equal start and end make an empty loop, so play writes nothing and the button goes back
        // to its Play state.
        a.loadMarkersFromPositions(20, 20);
        RecordingAudioTrack.clear();
        play.performClick();
        Thread.sleep(200);
        assertEquals(0, RecordingAudioTrack.played().length);
        assertEquals("Play", play.getContentDescription());
    }

    @Test
    public void tempoAndPitchBarsChangeThePlayedAudio() throws Exception {
        // A 441 Hz sine whose amplitude grows with the position.
        ZalteRioEditActivity a = editor(wav("sine.wav", 3, i -> (short) ((1000 + i / 8) * Math.sin(i * Math.PI / 50)))).get();
        AlertDialog d = menu(a, R.id.action_change_tempo_pitch);
        ((SeekBar) d.findViewById(R.id.tempo_seekbar)).setProgress(100);
        ((SeekBar) d.findViewById(R.id.pitch_seekbar)).setProgress(100);
        assertEquals("Tempo: 200.0%", ((TextView) d.findViewById(R.id.choose_tempo_textview)).getText().toString());
        assertEquals("Pitch: 12.0", ((TextView) d.findViewById(R.id.choose_pitch_textview)).getText().toString());
        click(d, AlertDialog.BUTTON_POSITIVE);
        View play = a.findViewById(R.id.play);
        play.performClick();
        waitUntil(() -> RecordingAudioTrack.played().length > 20000);
        play.performClick();
        short[] out = RecordingAudioTrack.played();
        int crossings = 0;
        // Counts sign changes over the first 20000 output samples; at 4 per 100 samples that is
        // 800.
        for (int k = 1; k < 20000; k++) {
            if ((out[k - 1] < 0) != (out[k] < 0)) crossings++;
        }
        int peak = 0;
        // Takes the peak over 200 output samples, which at 882 Hz span about four periods, so the
        // sine reaches its full amplitude, expected near 1000 + 20244 / 8 = 3530.
        for (int k = 10000; k < 10200; k++) {
            peak = Math.max(peak, Math.abs(out[k]));
        }
        // +12 semitones: 882 Hz, 4 crossings per 100 samples; x2: output 10000-10200 plays source 20044-20444.
        assertEquals(800, crossings, 20);
        assertEquals(1000 + 20244 / 8, peak, 100);
    }

    @Test
    public void metronomeCountsDownThenTicksWithTheLoop() throws Exception {
        File song = song("song.wav");
        ZalteRioEditActivity a = editor(song).get();
        View play = a.findViewById(R.id.play);
        play.performClick();
        waitUntil(() -> RecordingAudioTrack.played().length > 0);
        play.performClick();
        AlertDialog d = menu(a, R.id.action_metronome);
        ((EditText) d.findViewById(R.id.bpm_value)).setText("600");
        ((Switch) d.findViewById(R.id.countdown_switch)).setChecked(true);
        ((Switch) d.findViewById(R.id.metronome_switch)).setChecked(true);
        click(d, AlertDialog.BUTTON_POSITIVE);
        // The chosen tempo is saved to the slots file as tap_tempo.
        assertTrue(read(new File(song.getPath() + "_slots.json")).endsWith("\"tap_tempo\": \"600\"}\n"));

        RecordingAudioTrack.clear();
        Ticks.sCount.set(0);
        play.performClick();
        waitUntil(() -> RecordingAudioTrack.played().length > 0);
        // 8 countdown ticks of 100 ms come first; the cue made the loop start at its start marker.
        int ticks = Ticks.sCount.get();
        // Counted once the first sample arrives, so the 8 countdown ticks are in, and ticks that
        // keep time with the loop may already add more.
        assertTrue(ticks >= 8);
        assertEquals(44, RecordingAudioTrack.played()[0]);
        // Waits for more than two further ticks during playback, then checks that the last sound
        // played was the bar resource.
        waitUntil(() -> Ticks.sCount.get() > ticks + 2);
        play.performClick();
        assertTrue(Ticks.sLast.wasResourcePlayed(R.raw.mertobar));

        // An empty tempo field keeps the tempo.
        d = menu(a, R.id.action_metronome);
        ((EditText) d.findViewById(R.id.bpm_value)).setText("");
        click(d, AlertDialog.BUTTON_POSITIVE);
        assertTrue(read(new File(song.getPath() + "_slots.json")).endsWith("\"tap_tempo\": \"600\"}\n"));
        // Pausing at once during the countdown returns.
        final ISamplePlayer player = a.mPlayer;
        // Alternates play and pause 100 times from another thread; a play or pause that blocked
        // through the countdown would leave the thread alive.
        Thread presses = new Thread(() -> {
            for (int i = 0; i < 100; i++) {
                player.play();
                player.pause();
            }
        });
        presses.start();
        presses.join(10000);
        // The thread must end within the 10 s join.
        assertFalse(presses.isAlive());
    }

    @Test
    public void recordsNamesSavesAndOpensTheRecording() throws Exception {
        // The microphone yields 0, 1, 2 and so on, so sample 1000 of the saved file must read
        // 1000.
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            int mNext;

            public int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
                for (int i = 0; i < size; i++) buffer[offset + i] = (short) mNext++;
                return size;
            }
        });
        ZalteRioEditActivity a = editor(recording()).get();
        AlertDialog recorder = ShadowAlertDialog.getLatestAlertDialog();
        TextView timer = recorder.findViewById(R.id.record_audio_timer);
        String start = timer.getText().toString();
        // Waits for two changes of the timer text, so the recording runs for at least one full
        // timer step.
        waitUntil(() -> !timer.getText().toString().equals(start));
        String running = timer.getText().toString();
        waitUntil(() -> !timer.getText().toString().equals(running));
        click(recorder, AlertDialog.BUTTON_POSITIVE);

        // The recorder dialog gives way to the naming dialog.
        waitUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != recorder);
        AlertDialog name = ShadowAlertDialog.getLatestAlertDialog();
        click(name, AlertDialog.BUTTON_POSITIVE);
        // An empty name is refused with a toast, and a new naming dialog replaces the old one.
        assertEquals("The file name must not be empty", ShadowToast.getTextOfLatestToast());
        assertNotSame(name, name = ShadowAlertDialog.getLatestAlertDialog());
        ((EditText) shadowOf(name).getView()).setText("take one");
        click(name, AlertDialog.BUTTON_POSITIVE);
        waitUntil(a::isLoadingSongCompleted);

        // "take one" is saved without its space, as takeone.wav in the ZalteRio folder.
        File saved = ext("ZalteRio/takeone.wav");
        assertFalse(ext("ZalteRio/takeone.m4a").exists());
        assertTrue(new File(saved.getPath() + "_slots.json").exists());
        try (RandomAccessFile in = new RandomAccessFile(saved, "r")) {
            // Past the 44-byte header, one pixel covers 1024 mono samples, or 2048 bytes, rounded
            // up: 100000 data bytes give ceil(48.8) = 49.
            assertEquals((int) Math.ceil((in.length() - 44) / 2048.0), a.mMaxPos);
            in.seek(44 + 2 * 1000);
            // Byte 44 + 2000 starts sample 1000; RandomAccessFile reads big-endian, so the bytes
            // are reversed back.
            assertEquals(1000, Short.reverseBytes(in.readShort()));
        }
    }

    @Test
    public void cancellingTheRecordingClosesTheEditor() throws Exception {
        ZalteRioEditActivity a = editor(recording()).get();
        // The negative button cancels the recording, and with nothing to edit the editor finishes.
        click(ShadowAlertDialog.getLatestAlertDialog(), AlertDialog.BUTTON_NEGATIVE);
        waitUntil(a::isFinishing);
    }
}
