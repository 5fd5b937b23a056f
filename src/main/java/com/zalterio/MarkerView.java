/*
 * Turns touches, focus, key presses and redraws on a marker image into calls on its
 * MarkerListener, passing the marker itself so one listener can serve several markers. A touch
 * down also requests focus, which brings a markerFocus call through onFocusChanged. Held left and
 * right keys build up a velocity that any key release resets. Every callback is skipped while no
 * listener is set.
 */
package com.zalterio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;

import androidx.appcompat.widget.AppCompatImageView;

/**
 * A draggable, focusable marker image (start or end of the loop). Touches report raw screen x,
 * and the left/right keys move it with a speed that grows while the key repeats.
 */
public class MarkerView extends AppCompatImageView {

    public interface MarkerListener {
        void markerTouchStart(MarkerView marker, float pos);
        void markerTouchMove(MarkerView marker, float pos);
        void markerTouchEnd(MarkerView marker);
        void markerFocus(MarkerView marker);
        void markerLeft(MarkerView marker, int velocity);
        void markerRight(MarkerView marker, int velocity);
        void markerEnter(MarkerView marker);
        void markerKeyUp();
        void markerDraw();
    }

    private static final String LOG_TAG = "MarkerView";
    /**
     * Cap on the per-press step, reached on the tenth key-down without a release.
     */
    private static final int MAX_VELOCITY = 10;

    /**
     * Grows by one for each key-down of any key and returns to 0 on any key-up.
     */
    private int mVelocity;
    private MarkerListener mListener;

    public MarkerView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setListener(MarkerListener listener) {
        mListener = listener;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                requestFocus();
                if (mListener != null) {
                    // Raw x is in screen coordinates, so moving the marker does not shift the
                    // reference point of later move events.
                    mListener.markerTouchStart(this, event.getRawX());
                }
                break;
            case MotionEvent.ACTION_MOVE:
                if (mListener != null) {
                    mListener.markerTouchMove(this, event.getRawX());
                }
                break;
            case MotionEvent.ACTION_UP:
                if (mListener != null) {
                    mListener.markerTouchEnd(this);
                }
                break;
        }
        // Returning true for every action, including the first down, is what makes the view
        // receive the move and up events that follow.
        return true;
    }

    @Override
    protected void onFocusChanged(boolean gainFocus, int direction, Rect previouslyFocusedRect) {
        super.onFocusChanged(gainFocus, direction, previouslyFocusedRect);
        if (gainFocus && mListener != null) {
            Logger.verbose(LOG_TAG, "onFocusChanged gained focus");
            mListener.markerFocus(this);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mListener != null) {
            // Called after the image has been drawn, on every redraw.
            mListener.markerDraw();
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // The first press moves 1 pixel; each repeat moves one more, up to MAX_VELOCITY.
        if (mVelocity < MAX_VELOCITY) {
            mVelocity++;
        }
        if (mListener != null) {
            switch (keyCode) {
                case KeyEvent.KEYCODE_DPAD_LEFT:
                    mListener.markerLeft(this, mVelocity);
                    return true;
                case KeyEvent.KEYCODE_DPAD_RIGHT:
                    mListener.markerRight(this, mVelocity);
                    return true;
                case KeyEvent.KEYCODE_DPAD_CENTER:
                case KeyEvent.KEYCODE_ENTER:
                    mListener.markerEnter(this);
                    return true;
            }
        }
        // Other keys, and any key while no listener is set, fall through to the default handling;
        // they still raise the velocity.
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean onKeyUp(int keyCode, KeyEvent event) {
        // Any key release, not only an arrow, restarts the next press at velocity 1.
        mVelocity = 0;
        if (mListener != null) {
            mListener.markerKeyUp();
        }
        return super.onKeyUp(keyCode, event);
    }
}
