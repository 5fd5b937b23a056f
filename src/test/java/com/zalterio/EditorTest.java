package com.zalterio;

import static org.junit.Assert.*;

import android.view.View;

import org.junit.Test;

import java.io.File;

public class EditorTest extends AppTest {

    @Test
    public void opensAudio() throws Exception {
        File song = wav("song.wav", 3, new Sample() {
            public short at(int i) {
                return (short) (i % 1000);
            }
        });
        ZalteRioEditActivity activity = editor(song).get();
        assertEquals("song", activity.getSongTitle());
        assertEquals("song", activity.getTitle().toString());
        assertTrue(activity.mMaxPos > 0);
        assertEquals(0, activity.mStartPos);
        assertEquals(activity.mMaxPos / 3, activity.mEndPos);
        assertTrue(new File(song.getPath() + "_slots.json").exists());
        activity.findViewById(R.id.play).performClick();
        run(500);
        short[] played = RecordingAudioTrack.played();
        System.out.println("played " + played.length);
        assertTrue(played.length > 1000);
        for (int i = 0; i < 1000; i++) assertEquals((44 + i) % 1000, played[i]);
    }
}
