/*
 * Robolectric tests that open the editor activity on a generated one-second song and check three
 * behaviours. The first is the guided tour, which runs on first start and again from the help
 * button. The second is ad visibility, which follows whether the ad-removal purchase is owned in
 * BillingClient. The third is that a rotation keeps the loop, the playback and the selected slot,
 * and that back must be pressed twice within a short window to quit. Each test reads the
 * activity's marker fields (mStartPos, mEndPos, mMaxPos) directly to check where the loop is.
 */
package com.zalterio;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.zalterio.composer.SlotListAdapter;

import org.junit.Test;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileWriter;

public class EditorScreenTest extends AppTest {

    /**
     * Writes a one-second song whose sample i is i % 1000, so the waveform is a ramp that repeats
     * every 1000 samples.
     */
    static File song() throws Exception {
        return wav("song.wav", 1, new Sample() {
            public short at(int i) {
                return (short) (i % 1000);
            }
        });
    }

    @Test
    public void tourRunsOnFirstStartAndFromHelp() throws Exception {
        File song = song();
        // The editor is opened from an ACTION_EDIT intent whose data is the plain file path; while
        // the tour is still running, the end marker has not been placed yet and stays at 0.
        ZalteRioEditActivity activity =
                editor(new Intent(Intent.ACTION_EDIT, Uri.parse(song.getAbsolutePath()))).get();
        assertEquals(0, activity.mEndPos);
        ViewGroup decor = (ViewGroup) activity.getWindow().getDecorView();
        int[] titles = {R.string.guide_editor_play_title, R.string.guide_editor_cue_title,
                R.string.guide_editor_markers_title, R.string.guide_editor_select_all_title,
                R.string.guide_editor_options_title, R.string.guide_editor_add_slot_title,
                R.string.guide_editor_tap_play_title};
        // Each of the seven steps puts a tip at decor index 2, with its title as the tip's first
        // child. The clicks alternate between the view at index 1 and the tip itself, so the test
        // checks that either one moves the tour to its next step.
        for (int i = 0; i < titles.length; i++) {
            assertEquals(3, decor.getChildCount());
            ViewGroup tip = (ViewGroup) decor.getChildAt(2);
            assertEquals(activity.getString(titles[i]), ((TextView) tip.getChildAt(0)).getText().toString());
            decor.getChildAt(1 + i % 2).performClick();
            run(50);
        }
        // Once the last step is done, only the content view is left. The finished flag is then
        // stored, and the loop is set to the first third of the file (for example, end = 130 / 3 =
        // 43 for a 130-pixel file).
        assertEquals(1, decor.getChildCount());
        assertTrue(activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean(ZalteRioEditActivity.EDITOR_TOUR_GUIDE_FINISHED, false));
        assertEquals(0, activity.mStartPos);
        assertEquals(activity.mMaxPos / 3, activity.mEndPos);

        // Help clears the finished flag at once; reading it with a default of true and getting
        // false shows that it was written as false, not removed.
        activity.findViewById(R.id.help).performClick();
        assertFalse(activity.getPreferences(Context.MODE_PRIVATE)
                .getBoolean(ZalteRioEditActivity.EDITOR_TOUR_GUIDE_FINISHED, true));
        // The tour restarts only after a delay, so the clock is advanced 1100 ms before checking
        // that its first step is shown again.
        run(1100);
        assertEquals(3, decor.getChildCount());
        assertEquals(activity.getString(titles[0]),
                ((TextView) ((ViewGroup) decor.getChildAt(2)).getChildAt(0)).getText().toString());
    }

    @Test
    public void adsShowUnlessRemovalIsOwned() throws Exception {
        ZalteRioEditActivity activity = editor(song()).get();
        View ad = activity.findViewById(R.id.adView);
        Menu menu = ((Toolbar) activity.findViewById(androidx.appcompat.R.id.action_bar)).getMenu();
        assertNotEquals(View.GONE, ad.getVisibility());
        // With no purchase owned, the remove-ads item only shows the not-found toast and leaves
        // the ad in place.
        assertTrue(shadowOf(activity).clickMenuItem(R.id.action_remove_ads));
        assertEquals(activity.getString(R.string.purchase_item_not_found), ShadowToast.getTextOfLatestToast());
        assertNotEquals(View.GONE, ad.getVisibility());
        BillingClient.addPurchase(new Purchase("com.zalterio.removeads", "token"));
        try {
            // The options menu is prepared again by hand, because ad visibility and the remove-ads
            // item are updated from onPrepareOptionsMenu.
            activity.onPrepareOptionsMenu(menu);
            assertEquals(View.GONE, ad.getVisibility());
            assertFalse(menu.findItem(R.id.action_remove_ads).isVisible());
            // Restoring ads shows the ad and the remove item again, and the purchase list becomes
            // empty. A later prepare therefore keeps the ad visible.
            assertTrue(shadowOf(activity).clickMenuItem(R.id.action_restore_ads));
            assertEquals(View.VISIBLE, ad.getVisibility());
            assertTrue(menu.findItem(R.id.action_remove_ads).isVisible());
            assertTrue(new BillingClient(activity).queryPurchases().isEmpty());
            activity.onPrepareOptionsMenu(menu);
            assertEquals(View.VISIBLE, ad.getVisibility());
        } finally {
            // The purchase was added through the static addPurchase, so its token is consumed here
            // even if an assertion fails, which keeps it from reaching later tests.
            new BillingClient(activity).consume("token");
        }
    }

    @Test
    public void rotationKeepsStateAndBackTwiceQuits() throws Exception {
        File song = song();
        FileWriter slots = new FileWriter(song.getPath() + "_slots.json");
        // Slot start and end are fractions of the whole file; the second slot, b, spans 0.4 to
        // 0.6.
        slots.write("{\"slots\": [{\"id\": \"1\", \"start\": \"0.1\", \"end\": \"0.2\", \"name\": \"a\"},"
                + " {\"id\": \"2\", \"start\": \"0.4\", \"end\": \"0.6\", \"name\": \"b\"}]}");
        slots.close();
        ActivityController<ZalteRioEditActivity> controller = editor(song);
        ZalteRioEditActivity activity = controller.get();
        RecyclerView list = (RecyclerView) activity.findViewById(R.id.slots_view);
        ((SlotListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(1)).slotIdTextView.performClick();
        run(100);
        activity.waveformZoomIn();
        int max = activity.mMaxPos;
        int start = activity.mStartPos;
        int endPos = activity.mEndPos + 20;
        View end = activity.findViewById(R.id.endmarker);
        // A 20-pixel drag of the end marker, from x 100 to 120, moves mEndPos by exactly 20 at the
        // zoomed-in scale.
        end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 120, 10, 0));
        end.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 120, 10, 0));
        assertEquals(endPos, activity.mEndPos);
        activity.findViewById(R.id.play).performClick();
        run(100);
        assertTrue(activity.mPlayer.isPlaying());

        Configuration config = new Configuration(activity.getResources().getConfiguration());
        config.orientation = config.orientation == Configuration.ORIENTATION_LANDSCAPE
                ? Configuration.ORIENTATION_PORTRAIT : Configuration.ORIENTATION_LANDSCAPE;
        // Robolectric reuses the activity and calls onConfigurationChanged only when the activity
        // handles the change itself, so assertSame shows the editor was not recreated.
        controller.configurationChange(config);
        run(3000);
        assertSame(activity, controller.get());
        assertEquals(max, activity.mMaxPos);
        assertEquals(start, activity.mStartPos);
        assertEquals(endPos, activity.mEndPos);
        assertTrue(activity.mPlayer.isPlaying());
        list = (RecyclerView) activity.findViewById(R.id.slots_view);
        View slot = ((SlotListAdapter.ItemViewHolder) list.findViewHolderForAdapterPosition(1)).slotIdTextView;
        // The slot selected before the rotation still has the red border, so the selection
        // survives along with the markers and playback.
        assertEquals(R.drawable.slot_text_view_border_red, shadowOf(slot.getBackground()).getCreatedFromResId());

        activity.onBackPressed();
        assertEquals(activity.getString(R.string.click_back_again_to_quit_editor), ShadowToast.getTextOfLatestToast());
        // Once more than 2 s have passed after the first press, the next press only shows the
        // toast again. Only a second press within the window finishes the activity.
        run(2100);
        activity.onBackPressed();
        assertFalse(activity.isFinishing());
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        // The lifecycle is run to destroy so that the playing player is released when the test
        // ends.
        controller.pause().stop().destroy();
    }
}
