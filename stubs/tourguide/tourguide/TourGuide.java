// Stand-in for the TourGuide library's tourguide.tourguide.TourGuide (written for this project;
// the real library is not available here). Draws a dimming overlay with a hole over the target
// and a tooltip beside it, both added to the activity's decor view.
package tourguide.tourguide;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Rect;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

/**
 * Dims the activity's decor view with an even-odd path that leaves a rectangular hole over the
 * target, and lets a touch that starts in the hole fall through to the target unless that is
 * disabled. A tooltip is placed above or below the hole. playOn waits until the target is laid out
 * before showing, and cleanUp cancels that wait and removes both views. This stub draws no
 * animated pointer, unlike the real library.
 */
public class TourGuide {

    public enum MotionType { ALLOW_ALL }

    private final Activity mActivity;
    private Overlay mOverlay;
    private ToolTip mToolTip;
    private View mOverlayView;
    private View mToolTipView;
    private View mPendingTarget;
    private Runnable mPendingShow;
    private final Rect mHole = new Rect();

    public TourGuide(Activity activity) {
        mActivity = activity;
    }

    /**
     * In this stub the argument is ignored and every gesture in the hole is handled alike. The
     * real library keeps the motion type, and also offers CLICK_ONLY and SWIPE_ONLY besides
     * ALLOW_ALL, to limit which gestures reach the target.
     */
    public TourGuide motionType(MotionType motionType) {
        return this;
    }

    public TourGuide setOverlay(Overlay overlay) {
        mOverlay = overlay;
        return this;
    }

    public TourGuide setToolTip(ToolTip toolTip) {
        mToolTip = toolTip;
        return this;
    }

    /** Shows the overlay and tooltip over target, waiting for its layout if needed. */
    public TourGuide playOn(final View target) {
        cleanUp();
        if (target == null || target.isLaidOut()) {
            show(target);
        } else {
            mPendingTarget = target;
            mPendingShow = new Runnable() {
                @Override
                public void run() {
                    mPendingTarget = null;
                    mPendingShow = null;
                    show(target);
                }
            };
            target.post(mPendingShow);
        }
        return this;
    }

    /** Removes whatever is shown (or pending); safe to call when nothing is shown. */
    public void cleanUp() {
        if (mPendingTarget != null) {
            mPendingTarget.removeCallbacks(mPendingShow);
        }
        mPendingTarget = null;
        mPendingShow = null;
        detach(mOverlayView);
        detach(mToolTipView);
        mOverlayView = null;
        mToolTipView = null;
    }

    private static void detach(View view) {
        if (view != null && view.getParent() instanceof ViewGroup) {
            ((ViewGroup) view.getParent()).removeView(view);
        }
    }

    private void show(View target) {
        ViewGroup decor = (ViewGroup) mActivity.getWindow().getDecorView();
        final Overlay overlay = mOverlay != null ? mOverlay : new Overlay();
        if (target != null) {
            int[] t = new int[2];
            int[] d = new int[2];
            target.getLocationInWindow(t);
            decor.getLocationInWindow(d);
            mHole.set(t[0] - d[0], t[1] - d[1],
                    t[0] - d[0] + target.getWidth(), t[1] - d[1] + target.getHeight());
        } else {
            mHole.setEmpty();
        }

        mOverlayView = new View(mActivity) {
            private final Paint mPaint = new Paint();
            private final Path mPath = new Path();
            private boolean mDownInHole;

            @Override
            protected void onDraw(Canvas canvas) {
                mPaint.setColor(overlay.mBackgroundColor);
                mPath.reset();
                mPath.setFillType(Path.FillType.EVEN_ODD);
                mPath.addRect(0, 0, getWidth(), getHeight(), Path.Direction.CW);
                if (!mHole.isEmpty()) {
                    mPath.addRect(mHole.left, mHole.top, mHole.right, mHole.bottom, Path.Direction.CW);
                }
                canvas.drawPath(mPath, mPaint);
            }

            @Override
            public boolean onTouchEvent(MotionEvent event) {
                int action = event.getActionMasked();
                if (action == MotionEvent.ACTION_DOWN) {
                    mDownInHole = mHole.contains((int) event.getX(), (int) event.getY());
                    // false lets the touch fall through to the target underneath
                    return !mDownInHole || overlay.mDisableClickThroughHole;
                }
                if (action == MotionEvent.ACTION_UP && !mDownInHole && !overlay.mDisableClick
                        && !mHole.contains((int) event.getX(), (int) event.getY())) {
                    performClick();
                }
                return true;
            }
        };
        if (!overlay.mDisableClick && overlay.mOnClickListener != null) {
            mOverlayView.setOnClickListener(overlay.mOnClickListener);
        }
        decor.addView(mOverlayView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT));

        if (mToolTip != null) {
            mToolTipView = buildToolTipView(mToolTip);
            detach(mToolTipView);
            decor.addView(mToolTipView, new FrameLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT));
            placeToolTip(decor, mToolTipView, mToolTip.mGravity);
        }
    }

    private View buildToolTipView(ToolTip toolTip) {
        View view = toolTip.mCustomView;
        if (view == null) {
            LinearLayout layout = new LinearLayout(mActivity);
            layout.setOrientation(LinearLayout.VERTICAL);
            layout.setBackgroundColor(toolTip.mBackgroundColor);
            int pad = (int) (8 * mActivity.getResources().getDisplayMetrics().density);
            layout.setPadding(pad, pad, pad, pad);
            if (toolTip.mShadow) {
                layout.setElevation(pad / 2f);
            }
            TextView title = new TextView(mActivity);
            title.setText(toolTip.mTitle);
            title.setTextColor(toolTip.mTextColor);
            title.setTextSize(18);
            TextView description = new TextView(mActivity);
            description.setText(toolTip.mDescription);
            description.setTextColor(toolTip.mTextColor);
            layout.addView(title);
            layout.addView(description);
            view = layout;
        }
        if (toolTip.mOnClickListener != null) {
            view.setOnClickListener(toolTip.mOnClickListener);
        }
        return view;
    }

    /** Puts the tooltip above (TOP) or below the hole, aligned to its LEFT/RIGHT edge or centred. */
    private void placeToolTip(ViewGroup decor, View tip, int gravity) {
        int width = decor.getWidth() > 0 ? decor.getWidth()
                : mActivity.getResources().getDisplayMetrics().widthPixels;
        int height = decor.getHeight() > 0 ? decor.getHeight()
                : mActivity.getResources().getDisplayMetrics().heightPixels;
        tip.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.AT_MOST),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.AT_MOST));
        int w = tip.getMeasuredWidth();
        int h = tip.getMeasuredHeight();

        int horizontal = Gravity.getAbsoluteGravity(gravity, decor.getLayoutDirection())
                & Gravity.HORIZONTAL_GRAVITY_MASK;
        int x;
        if (horizontal == Gravity.LEFT) {
            x = mHole.left;
        } else if (horizontal == Gravity.RIGHT) {
            x = mHole.right - w;
        } else {
            x = mHole.centerX() - w / 2;
        }
        x = Math.max(0, Math.min(x, width - w));
        int y = (gravity & Gravity.VERTICAL_GRAVITY_MASK) == Gravity.TOP ? mHole.top - h : mHole.bottom;
        // The tooltip is laid out at the decor's top-left, so the translation is its position.
        tip.setTranslationX(x);
        tip.setTranslationY(y);
    }
}
