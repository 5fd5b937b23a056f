// Stand-in for the TourGuide library's tourguide.tourguide.Overlay (written for this project;
// the real library is not available here). Holds the settings TourGuide.playOn applies.
package tourguide.tourguide;

import android.view.View;

public class Overlay {

    int mBackgroundColor = 0xCC000000;
    View.OnClickListener mOnClickListener;
    boolean mDisableClick;
    boolean mDisableClickThroughHole;

    public Overlay() {
    }

    public Overlay setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public Overlay setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
        return this;
    }

    /** When true, clicks on the overlay are absorbed without reaching its listener. */
    public Overlay disableClick(boolean disable) {
        mDisableClick = disable;
        return this;
    }

    /** When true, touches inside the hole are swallowed instead of reaching the target. */
    public Overlay disableClickThroughHole(boolean disable) {
        mDisableClickThroughHole = disable;
        return this;
    }
}
