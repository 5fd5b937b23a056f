// Stand-in for the TourGuide library's tourguide.tourguide.ToolTip (written for this project;
// the real library is not available here). Holds the settings TourGuide.playOn applies.
package tourguide.tourguide;

import android.graphics.Color;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;

public class ToolTip {

    String mTitle;
    String mDescription;
    int mTextColor = Color.WHITE;
    int mBackgroundColor = Color.DKGRAY;
    boolean mShadow = true;
    int mGravity = Gravity.BOTTOM;
    ViewGroup mCustomView;
    View.OnClickListener mOnClickListener;

    public ToolTip() {
    }

    public ToolTip setTitle(String title) {
        mTitle = title;
        return this;
    }

    public ToolTip setDescription(String description) {
        mDescription = description;
        return this;
    }

    public ToolTip setTextColor(int color) {
        mTextColor = color;
        return this;
    }

    public ToolTip setBackgroundColor(int color) {
        mBackgroundColor = color;
        return this;
    }

    public ToolTip setShadow(boolean shadow) {
        mShadow = shadow;
        return this;
    }

    /** Gravity.TOP places the tooltip above the target, otherwise below; LEFT/RIGHT align it. */
    public ToolTip setGravity(int gravity) {
        mGravity = gravity;
        return this;
    }

    /** Shown instead of the title/description layout. */
    public void setCustomView(ViewGroup view) {
        mCustomView = view;
    }

    public void setOnClickListener(View.OnClickListener listener) {
        mOnClickListener = listener;
    }
}
