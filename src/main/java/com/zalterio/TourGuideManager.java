/*
 * Runs a step-by-step guided tour over a list of views, highlighting one target at a time under a
 * dimmed overlay with a tooltip. Targets are queued with addTarget, and start shows the first
 * step. A click on the overlay or the tooltip clears the current step, advances the shared index
 * and shows the next target. Once the index passes the last target, the listener is told and the
 * finished flag is set. One TourGuide and Overlay serve every step, while each step builds its own
 * ToolTip.
 */
package com.zalterio;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;

import java.util.ArrayList;

import tourguide.tourguide.Overlay;
import tourguide.tourguide.ToolTip;
import tourguide.tourguide.TourGuide;

public class TourGuideManager implements View.OnClickListener {

    private static final String LOG_TAG = "TourGuideManager";

    private TourGuideListener listener;
    private Overlay overlay;
    private TourGuide tourGuide;
    private ToolTip toolTip;
    private ArrayList<TourGuideTarget> targets;
    private int index;
    private boolean finished;

    public class TourGuideTarget {

        public String title;
        public String description;
        public View target;
        public ViewGroup customView;
        public int gravity;

        public TourGuideTarget(String title, String description, View target, ViewGroup customView, int gravity) {
            this.title = title;
            this.description = description;
            this.target = target;
            this.customView = customView;
            this.gravity = gravity;
        }

    }

    public interface TourGuideListener {
        public void onTourFinished();
    }

    public TourGuideManager(Activity activity) {

        // set overlay
        overlay = new Overlay();
        overlay.setBackgroundColor(Color.parseColor("#DD000000"));
        // Overlay taps go to onClick, so tapping anywhere on the dimmed area advances the tour.
        overlay.setOnClickListener(this);
        overlay.disableClick(false);
        overlay.disableClickThroughHole(true);

        // set tour guide manager
        tourGuide = new TourGuide(activity);
        tourGuide.motionType(TourGuide.MotionType.ALLOW_ALL);
        
        // set tooltip
        toolTip = new ToolTip();
        toolTip.setOnClickListener(this);

        // set overlay
        tourGuide.setOverlay(overlay);

        // the list of targets in the current tour
        targets = new ArrayList<TourGuideTarget>();
        index = 0;
        finished = false;

    }

    public void addTarget(String title, String description, View target, ViewGroup customView, int gravity) {
        targets.add(new TourGuideTarget(title, description, target, customView, gravity));
    }

    /**
     * Later targets shift down one position, but the current index is not adjusted.
     */
    public void removeTarget(int index) {
        targets.remove(index);
    }

    public void removeAllTargets() {
        targets.clear();
    }

    public void setListener(TourGuideListener listener) {
        this.listener = listener;
    }

    public void cleanUp() {
        tourGuide.cleanUp();
    }

    public Overlay getOverlay() {
        return overlay;
    }

    public boolean isFinished() {
        return finished;
    }

    public void setTarget(int index) {

        // The index is stored before the range check, so getTargetIndex reports even an
        // out-of-range request; with three targets, setTarget(3) stores 3 and shows nothing.
        this.index = index;

        if (this.index < 0 || this.index > targets.size() - 1) {
            return;
        }

        TourGuideTarget target = targets.get(this.index);

        // create the toolTip
        toolTip = new ToolTip();

        // add the custom view
        if (target.customView != null) {
            toolTip.setCustomView(target.customView);
        } else {
            // Without a custom view, a text tooltip is built with white text on a transparent
            // background, placed by the target's gravity.
            toolTip.setTitle(target.title)
                    .setDescription(target.description)
                    .setTextColor(Color.parseColor("#ffffff"))
                    .setBackgroundColor(Color.parseColor("#00000000"))
                    .setShadow(false)
                    .setGravity(target.gravity);
        }

        // The new tooltip needs its own click listener, or tapping it would not advance the tour.
        toolTip.setOnClickListener(this);

        // set the toolTip and start playing
        tourGuide.setToolTip(toolTip);
        tourGuide.playOn(target.target);

    }

    public int getTargetIndex(){
        return index;
    }

    public void start(int index) {
        // Resetting the flag lets a finished tour be replayed from any step.
        finished = false;
        setTarget(index);
    }

    @Override
    public void onClick(View v) {
        Logger.verbose(LOG_TAG, "TourGuide clicked");
        // The current step is cleared before advancing, so only one highlight shows at a time.
        tourGuide.cleanUp();
        index++;
        // With three targets, a click on step 2 makes index 3, which ends the tour; the listener
        // runs before finished is set, so isFinished still returns false inside the callback.
        if (index >= targets.size()) {
            if (listener != null) {
                listener.onTourFinished();
            }
            finished = true;
            return;
        }
        setTarget(index);
    }

}
