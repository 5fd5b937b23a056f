/*
 * Robolectric tests for the activity that lists audio files and opens the editor. Each test
 * installs rows into HostMediaStore, whose rows appear to hold a path, a title, an artist and a
 * fourth field, and then builds the activity with start(). The list is read as "title/artist"
 * strings after the main looper idles, and expect() polls until those rows match. Permission
 * requests are checked with asked() and answered with answer(), and the intents the activity
 * starts are checked with editorStarted() or read from the shadow activity.
 */
package com.zalterio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.appcompat.widget.SearchView;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

public class SelectScreenTest extends AppTest {
    /**
     * The values PackageManager uses for granted and denied permission results, passed as the
     * single result in answer().
     */
    static final int GRANTED = 0, DENIED = -1;
    ZalteRioSelectActivity activity;

    void start() {
        activity = Robolectric.buildActivity(ZalteRioSelectActivity.class).setup().get();
    }

    ShadowApplication app() {
        return shadowOf(RuntimeEnvironment.getApplication());
    }

    RecyclerView list() {
        // Idling the main looper for 100 ms lets pending list updates reach the RecyclerView
        // before its children are read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        return (RecyclerView) activity.findViewById(R.id.media_list);
    }

    List<String> rows() {
        RecyclerView list = list();
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // Only the rows laid out as children are read, so these checks cover short lists that
            // fit on screen.
            rows.add(((TextView) row.findViewById(R.id.audio_title)).getText() + "/"
                    + ((TextView) row.findViewById(R.id.audio_artist)).getText());
        }
        return rows;
    }

    void expect(final String... rows) throws Exception {
        waitUntil(new Callable<Boolean>() {
            public Boolean call() {
                return rows().equals(Arrays.asList(rows));
            }
        });
    }

    SearchView search() {
        Toolbar bar = (Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar);
        MenuItem item = bar.getMenu().findItem(R.id.action_search_filter);
        // The search view exists only once the action item is expanded; the assertion checks that
        // the expansion happened.
        assertTrue(item.expandActionView());
        return (SearchView) item.getActionView();
    }

    ShadowActivity.PermissionsRequest asked(String permission) {
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // The request must ask for exactly this one permission.
        assertArrayEquals(new String[] {permission}, request.requestedPermissions);
        // Activities started before the request are cleared, so later checks of the next started
        // activity see only what follows the answer.
        shadowOf(activity).clearNextStartedActivities();
        return request;
    }

    void answer(ShadowActivity.PermissionsRequest request, int result) {
        // A grant is also recorded in the shadow application, so permission checks made after the
        // callback pass; a denial only changes the result passed in.
        if (result == GRANTED) app().grantPermissions(request.requestedPermissions);
        activity.onRequestPermissionsResult(request.requestCode, request.requestedPermissions, new int[] {result});
    }

    void editorStarted(String data, boolean recording) {
        Intent intent = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_EDIT, intent.getAction());
        assertEquals(ZalteRioEditActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(data, intent.getDataString());
        // The default is the opposite of the expected value, so a missing extra fails the
        // assertion.
        assertEquals(recording, intent.getBooleanExtra("isRecording", !recording));
    }

    String text(int id) {
        return activity.getString(id);
    }

    @Test
    public void listsAudio() throws Exception {
        HostMediaStore.install(new String[] {"/a.mp3", "Alpha", "Ann", "X"}, new String[] {"/b.mp3", "Beta", "Bob", "Y"});
        start();
        assertEquals(Arrays.asList("Alpha/Ann", "Beta/Bob"), rows());
    }

    @Test
    public void listsAudioOnlyAfterReadPermissionIsGranted() throws Exception {
        HostMediaStore.install(new String[] {"/a.mp3", "Alpha", "Ann", "X"});
        app().denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        start();
        ShadowActivity.PermissionsRequest request = asked(Manifest.permission.READ_EXTERNAL_STORAGE);
        // A denial shows the toast and leaves the list empty.
        answer(request, DENIED);
        assertEquals(text(R.string.storage_read_permission_not_granted), ShadowToast.getTextOfLatestToast());
        assertEquals(0, rows().size());
        // The query is typed before the grant, and the list that loads afterwards is already
        // filtered by it.
        search().setQuery("alp", false);
        answer(request, GRANTED);
        assertEquals(Arrays.asList("Alpha/Ann"), rows());
    }

    @Test
    public void unusableStorageEndsWithAlert() {
        String[] states = {Environment.MEDIA_MOUNTED_READ_ONLY, Environment.MEDIA_SHARED, Environment.MEDIA_REMOVED};
        int[] messages = {R.string.sdcard_readonly, R.string.sdcard_shared, R.string.no_sdcard};
        for (int i = 0; i < states.length; i++) {
            ShadowEnvironment.setExternalStorageState(states[i]);
            start();
            AlertDialog alert = null;
            // Dialogs from earlier iterations stay in the shown list, so the one still showing
            // with this state's message is picked out.
            for (Dialog d : ShadowDialog.getShownDialogs()) {
                if (d.isShowing() && text(messages[i]).equals(shadowOf((AlertDialog) d).getMessage().toString())) alert = (AlertDialog) d;
            }
            assertNotNull(alert);
            // For every unusable storage state, confirming the alert finishes the activity.
            click(alert, DialogInterface.BUTTON_POSITIVE);
            assertTrue(activity.isFinishing());
        }
    }

    @Test
    public void filtersRowsAsTextIsTyped() throws Exception {
        HostMediaStore.install(new String[] {"/a.mp3", "Alpha", "Ann", "Xalb"},
                new String[] {"/b.mp3", "Beta", "Bob", null}, new String[] {"/c.mp3", "Gamma", null, "Yalb"});
        start();
        SearchView search = search();
        // Filtering ignores case and matches the title, the artist or the fourth field. "alp"
        // keeps only Alpha, "BOB" matches Beta's artist, and "yAlB" matches Gamma's fourth field.
        search.setQuery("alp", false);
        expect("Alpha/Ann");
        search.setQuery("BOB", false);
        expect("Beta/Bob");
        // A tap while the list is filtered opens the file of the visible row, /b.mp3.
        list().getChildAt(0).performClick();
        editorStarted("/b.mp3", false);
        search.setQuery("yAlB", false);
        // A null artist is shown as empty text, so the row reads "Gamma/".
        expect("Gamma/");
        search.setQuery("", false);
        expect("Alpha/Ann", "Beta/Bob", "Gamma/");
    }

    @Test
    public void tappingRowOpensEditor() {
        HostMediaStore.install(new String[] {"/music/My Song.mp3", "Song", "Me", "X"});
        start();
        list().getChildAt(0).performClick();
        // The space in the file path is percent-encoded in the intent's data.
        editorStarted("/music/My%20Song.mp3", false);
    }

    @Test
    public void deletesConfirmedRowAndKeepsFilter() throws Exception {
        File dir = Environment.getExternalStorageDirectory();
        File a = new File(dir, "a.mp3"), b = new File(dir, "b.mp3"), c = new File(dir, "c.mp3");
        for (File f : new File[] {a, b, c}) assertTrue(f.createNewFile());
        HostMediaStore.install(new String[] {c.getPath(), "Gamma", "Y", ""},
                new String[] {a.getPath(), "Alpha", "X", ""}, new String[] {b.getPath(), "Beta", "X", ""});
        start();
        search().setQuery("x", false);
        expect("Alpha/X", "Beta/X");
        // A long press asks for confirmation, with the row title quoted in the dialog title.
        list().getChildAt(0).performLongClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Delete \"Alpha\"", shadowOf(confirm).getTitle().toString());
        // The negative button keeps the file.
        click(confirm, DialogInterface.BUTTON_NEGATIVE);
        assertTrue(a.exists());
        list().getChildAt(0).performLongClick();
        click(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);
        assertFalse(a.exists());
        // Once the file is deleted, the list is reloaded with the "x" filter still applied,
        // leaving only Beta.
        expect("Beta/X");
    }

    @Test
    public void recordButtonOpensEditorForRecording() {
        app().denyPermissions(Manifest.permission.RECORD_AUDIO);
        start();
        View record = activity.findViewById(R.id.record_fab);
        record.performClick();
        ShadowActivity.PermissionsRequest request = asked(Manifest.permission.RECORD_AUDIO);
        answer(request, DENIED);
        // When recording is denied, no editor is started.
        assertNull(shadowOf(activity).getNextStartedActivity());
        answer(request, GRANTED);
        // Recording opens the editor with empty data and isRecording set to true. Once the
        // permission is granted, a later click opens it directly.
        editorStarted("", true);
        record.performClick();
        editorStarted("", true);
    }

    @Test
    public void openButtonOpensPickedDocument() {
        start();
        View open = activity.findViewById(R.id.open_audio_fab);
        assertEquals(View.VISIBLE, open.getVisibility());
        open.performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The button starts a chooser that wraps an ACTION_OPEN_DOCUMENT intent, for a result.
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getAction());
        shadowOf(activity).clearNextStartedActivities();
        // A cancelled result starts nothing, while an OK result passes the document URI to the
        // editor unchanged.
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_CANCELED, null);
        assertNull(shadowOf(activity).getNextStartedActivity());
        shadowOf(activity).receiveResult(chooser, Activity.RESULT_OK, new Intent().setData(Uri.parse("content://docs/song%201")));
        editorStarted("content://docs/song%201", false);
    }

    @Test
    public void backTwiceWithinTwoSecondsLeaves() {
        start();
        back();
        assertEquals(text(R.string.click_back_again_to_exit), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(activity).getNextStartedActivity());
        back();
        // A second back within the window starts the home screen instead of finishing the
        // activity.
        Intent home = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_MAIN, home.getAction());
        assertTrue(home.hasCategory(Intent.CATEGORY_HOME));
        // After 2000 ms the window has closed, so a third back only shows the toast again, which
        // makes two toasts, and starts nothing.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2000));
        back();
        assertEquals(2, ShadowToast.shownToastCount());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    void back() {
        // Both the down and the up key event are sent, as the system would for a single press.
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        activity.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_BACK));
    }
}
