/*
 * Robolectric tests for the editor's loop markers, zoom, waveform scrolling, slot list and slot
 * menu, and play-all mode. open() writes a three-second song in which sample i holds i / 2.
 * Because of this, played() can double each sample written by the audio track to recover the file
 * position it came from, and assertPixel compares that position to a marker pixel at 1024 samples
 * per pixel. Slots are checked by reading the JSON file next to the song, through mSong, which
 * open() sets. Dialogs are answered through their positive button with answer().
 */
package com.zalterio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.os.Environment;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.zalterio.composer.SlotListAdapter;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.file.Files;

public class EditorSlotsTest extends AppTest {
    /**
     * Set by open() and used by slots() to find the song's JSON file.
     */
    private File mSong;

    /** 3 s (130 pixels at zoom 0, 1024 samples each) whose sample i holds i / 2. */
    private ZalteRioEditActivity open() throws Exception {
        mSong = wav("song.wav", 3, new Sample() {
            public short at(int i) {
                return (short) (i / 2);
            }
        });
        return editor(mSong).get();
    }

    /** Plays; returns the first, lowest and highest file position of the first second written. */
    private static int[] played(ZalteRioEditActivity a) throws Exception {
        a.findViewById(R.id.play).performClick();
        waitUntil(() -> RecordingAudioTrack.played().length >= RATE);
        short[] p = RecordingAudioTrack.played();
        // Masking with 0xFFFF reads each short as unsigned, so positions whose halves passed 32767
        // and wrapped to negative values map back; r[1] starts at Integer.MAX_VALUE so that the
        // first sample replaces it.
        int[] r = {(p[0] & 0xFFFF) * 2, Integer.MAX_VALUE, 0};
        for (int i = 0; i < RATE; i++) {
            r[1] = Math.min(r[1], (p[i] & 0xFFFF) * 2);
            r[2] = Math.max(r[2], (p[i] & 0xFFFF) * 2);
        }
        return r;
    }

    private static void assertPixel(int pixel, int sample) {
        // The tolerance of 64 samples allows for playback that starts a little past the exact
        // marker sample.
        assertEquals(pixel * 1024, sample, 64);
    }

    private static void touch(View v, int action, float x, long t) {
        // Every event uses y = 10; only x and the event time matter to the views under test.
        MotionEvent e = MotionEvent.obtain(0, t, action, x, 10, 0);
        v.dispatchTouchEvent(e);
        e.recycle();
    }

    /** Slow enough not to fling. */
    private static void drag(View v, float from, float to) {
        touch(v, MotionEvent.ACTION_DOWN, from, 0);
        // The 2000 ms gap between down and move keeps the velocity low; the up comes 10 ms later
        // at the same x.
        touch(v, MotionEvent.ACTION_MOVE, to, 2000);
        touch(v, MotionEvent.ACTION_UP, to, 2010);
    }

    private static void dragMarker(ZalteRioEditActivity a, int id, int dx) {
        // Every drag starts at x = 100, so dx is the marker's move in pixels at the current zoom.
        drag(a.findViewById(id), 100, 100 + dx);
    }

    private static void keyRight(ZalteRioEditActivity a, int id) {
        // The marker must have focus for the activity to route the D-pad key to it.
        a.findViewById(id).requestFocus();
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT));
        a.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
    }

    /** Types text (if any) into the latest dialog and presses its positive button. */
    private static void answer(String text) throws Exception {
        AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
        // A null text presses the positive button without typing, for confirmation dialogs that
        // have no text field.
        if (text != null) ((EditText) shadowOf(d).getView()).setText(text);
        d.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        run(50);
    }

    private static void addSlot(ZalteRioEditActivity a, String name) throws Exception {
        a.findViewById(R.id.add_slot_button).performClick();
        answer(name);
        // The wait of 550 ms lets the new slot appear in the list before the next step.
        run(550);
    }

    private static void clickSlot(ZalteRioEditActivity a, int position) {
        RecyclerView list = a.findViewById(R.id.slots_view);
        list.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.slot_text).performClick();
    }

    private static String info(ZalteRioEditActivity a) {
        return ((TextView) a.findViewById(R.id.info)).getText().toString();
    }

    private JSONObject slot(int i) throws Exception {
        return slots().getJSONObject(i);
    }

    private JSONArray slots() throws Exception {
        // The JSON file sits at the song's path plus "_slots.json", and its slots array holds the
        // slots in list order.
        return new JSONObject(new String(Files.readAllBytes(new File(mSong + "_slots.json").toPath()))).getJSONArray("slots");
    }

    @Test
    public void draggedMarkersSetTheLoopZoomKeepsItAndAllSelectsTheFile() throws Exception {
        ZalteRioEditActivity a = open();
        dragMarker(a, R.id.startmarker, 10);
        // The end marker starts at pixel 43, a third of 130, so moving it by -13 puts the loop at
        // pixels 10 to 30.
        dragMarker(a, R.id.endmarker, -13);
        WaveformView w = a.getWaveformView();
        int startMs = w.pixelsToMillisecs(10);
        int endMs = w.pixelsToMillisecs(30);
        a.waveformZoomIn();
        // Zooming in doubles the width to 260 pixels and keeps the markers at the same times;
        // zooming out gives back exactly pixels 10 and 30.
        assertEquals(260, a.mMaxPos);
        assertEquals(startMs, w.pixelsToMillisecs(a.mStartPos));
        assertEquals(endMs, w.pixelsToMillisecs(a.mEndPos));
        a.waveformZoomOut();
        assertEquals(130, a.mMaxPos);
        assertEquals(10, a.mStartPos);
        assertEquals(30, a.mEndPos);
        // Playback starts at the start marker and, over a second, stays between the markers, which
        // shows that it loops over the region.
        int[] r = played(a);
        assertPixel(10, r[0]);
        assertPixel(10, r[1]);
        assertPixel(30, r[2]);

        // This click pauses playback, and the recording is cleared so that the next played() sees
        // only the whole-file loop.
        a.findViewById(R.id.play).performClick();
        RecordingAudioTrack.clear();
        a.findViewById(R.id.all).performClick();
        assertEquals(0, a.mStartPos);
        assertEquals(a.mMaxPos, a.mEndPos);
        r = played(a);
        assertEquals(44, r[1]);
        // Once All is selected, playback goes past pixel 43, where the end marker was by default.
        assertTrue(r[2] > 43 * 1024);
    }

    @Test
    public void markersAreClampedPushEachOtherAndMoveWithKeys() throws Exception {
        ZalteRioEditActivity a = open();
        a.findViewById(R.id.play).performClick();
        // A drag past the right edge clamps the start marker to mMaxPos and pushes the end marker
        // along with it; the drag also stops playback.
        dragMarker(a, R.id.startmarker, 1000);
        assertEquals(a.mMaxPos, a.mStartPos);
        assertEquals(a.mMaxPos, a.mEndPos);
        assertFalse(a.mPlayer.isPlaying());
        keyRight(a, R.id.endmarker);
        assertEquals(a.mMaxPos, a.mEndPos);
        // Dragging the end marker past the left edge likewise pushes the start marker down to 0.
        dragMarker(a, R.id.endmarker, -1000);
        assertEquals(0, a.mStartPos);
        assertEquals(0, a.mEndPos);
        keyRight(a, R.id.startmarker);
        keyRight(a, R.id.endmarker);
        // After pixel 0, the start key gives 1 and the end key gives 2.
        assertEquals(1, a.mStartPos);
        assertEquals(2, a.mEndPos);
        // The keys' region reaches the player when the key is released.
        RecordingAudioTrack.clear();
        assertPixel(1, played(a)[0]);
    }

    @Test
    public void waveformDragAndFlingScrollAndATapSeeks() throws Exception {
        ZalteRioEditActivity a = open();
        WaveformView w = a.getWaveformView();
        int offset = w.getOffset();
        drag(w, 200, 250);
        // Dragging right by 50 pixels lowers the offset by 50, so the content follows the finger.
        assertEquals(offset - 50, w.getOffset());
        // A screen x plus the offset gives a waveform pixel, so this x taps pixel 20 under the
        // offset left by the drag.
        float x = 20 - w.getOffset();
        touch(w, MotionEvent.ACTION_DOWN, x, 3000);
        touch(w, MotionEvent.ACTION_UP, x, 3050);
        assertPixel(20, played(a)[0]);
        // A seek past the loop's end plays from its start marker.
        a.findViewById(R.id.play).performClick();
        // Playback is paused first; 2500 ms is past the default loop, which ends at pixel 43 of
        // 130 in a 3 s file.
        a.mPlayer.seekMs(2500);
        RecordingAudioTrack.clear();
        assertPixel(0, played(a)[0]);
        offset = w.getOffset();
        // This swipe moves 60 pixels in 20 ms. Because the offset then grows by more than 60, the
        // scroll keeps going after the finger lifts.
        touch(w, MotionEvent.ACTION_DOWN, 250, 4000);
        touch(w, MotionEvent.ACTION_MOVE, 220, 4010);
        touch(w, MotionEvent.ACTION_UP, 190, 4020);
        assertTrue(offset + " to " + w.getOffset(), w.getOffset() > offset + 60);

        // Seeks in quick succession while playing each return.
        final ISamplePlayer player = a.mPlayer;
        Thread seeks = new Thread(() -> {
            for (int i = 0; i < 50; i++) player.seekMs(500);
        });
        seeks.start();
        // Fifty seeks from another thread must finish within 20 s; a thread still alive after the
        // join means a seek blocked.
        seeks.join(20000);
        assertFalse(seeks.isAlive());
    }

    @Test
    public void slotsAreAddedSelectedAndReordered() throws Exception {
        // An unreadable slots file is replaced on the first change.
        Files.write(new File(Environment.getExternalStorageDirectory(), "song.wav_slots.json").toPath(), "{".getBytes());
        ZalteRioEditActivity a = open();
        // Intro takes the default markers, 0 to 43; Verse is added after the start marker moves,
        // so it takes 10 to 43, and the last added slot is the one selected.
        addSlot(a, "Intro");
        dragMarker(a, R.id.startmarker, 10);
        addSlot(a, "Verse");
        assertEquals("Verse", info(a));
        clickSlot(a, 0);
        assertEquals("Intro", info(a));
        assertEquals(0, a.mStartPos);
        assertEquals(43, a.mEndPos);
        dragMarker(a, R.id.endmarker, -23);
        // Moving to another slot after changing the end marker asks first. The positive answer
        // saves the change into Intro, which gives the end of 20 / 130 checked after the move
        // below.
        clickSlot(a, 1);
        answer(null);
        assertEquals(10, a.mStartPos);
        assertEquals(43, a.mEndPos);
        ((SlotListAdapter) ((RecyclerView) a.findViewById(R.id.slots_view)).getAdapter()).onItemMove(0, 1);
        assertEquals(2, slots().length());
        assertEquals("Verse", slot(0).getString("name"));
        assertEquals(10 / 130.0, slot(0).getDouble("start"), 1e-9);
        assertEquals("Intro", slot(1).getString("name"));
        assertEquals(20 / 130.0, slot(1).getDouble("end"), 1e-9);
    }

    @Test
    public void slotMenuSavesRenamesAndDeletes() throws Exception {
        ZalteRioEditActivity a = open();
        addSlot(a, "A");
        addSlot(a, "B");
        dragMarker(a, R.id.endmarker, -23);
        // Save writes the changed end marker, pixel 20, into the selected slot B.
        slotMenu(a, R.id.action_save_slot);
        assertEquals(20 / 130.0, slot(1).getDouble("end"), 1e-9);
        slotMenu(a, R.id.action_rename_slot);
        answer("Chorus");
        assertEquals("Chorus", slot(1).getString("name"));
        assertEquals("Chorus", info(a));
        // After the confirmed delete, only A is left and no slot is selected, so a later rename
        // only shows the toast.
        slotMenu(a, R.id.action_delete_slot);
        answer(null);
        assertEquals(1, slots().length());
        assertEquals("A", slot(0).getString("name"));
        slotMenu(a, R.id.action_rename_slot);
        assertEquals(a.getString(R.string.no_slot_selected), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void playAllPlaysEachSlotItsRepeatsThenStopsAtTheFirst() throws Exception {
        ZalteRioEditActivity a = open();
        addSlot(a, "A");
        dragMarker(a, R.id.startmarker, 10);
        addSlot(a, "B");
        // The menu used to turn on play-all does not yet show the repeat item; once it is on, the
        // first slot, A, is selected.
        assertFalse(slotMenu(a, R.id.action_play_all).getMenu().findItem(R.id.action_repeat_slot).isVisible());
        assertTrue(a.mPlayAllSlotsMode);
        assertEquals("A", info(a));
        String[] in = {"3", "abc", "2", "0", "2"};
        // A count that is not a number, or is zero, is stored as 1; valid counts are stored as
        // typed.
        int[] out = {3, 1, 2, 1, 2};
        for (int i = 0; i < in.length; i++) {
            Menu m = slotMenu(a, R.id.action_repeat_slot).getMenu();
            assertTrue(m.findItem(R.id.action_play_all).isChecked());
            assertTrue(m.findItem(R.id.action_repeat_slot).isVisible());
            answer(in[i]);
            assertEquals(in[i], out[i], slot(0).getInt("repeats"));
        }

        a.findViewById(R.id.play).performClick();
        // With A set to 2 repeats, A stays after the first loop end, and B starts at its own start
        // marker after the second. When B's loop ends, the editor goes back to A at pixel 0 and
        // stops playback.
        a.onPlayerLoopEnded(1);
        run(50);
        assertEquals("A", info(a));
        a.onPlayerLoopEnded(2);
        run(50);
        assertEquals("B", info(a));
        assertEquals(10, a.mStartPos);
        assertTrue(a.mPlayer.isPlaying());
        a.onPlayerLoopEnded(3);
        run(50);
        assertEquals("A", info(a));
        assertEquals(0, a.mStartPos);
        assertFalse(a.mPlayer.isPlaying());
    }
}
