/*
 * Renders a SoundFile's frame gains as one vertical line per pixel column, shading the selected
 * range and marking the playback position. It turns touches, flings and pinches into
 * WaveformListener calls. A pinch only asks the listener to zoom; the view changes its own zoom
 * only through zoomIn, zoomOut and setZoom. Selection, offset and playback share one pixel scale,
 * so zoomIn and zoomOut rescale them together, and the conversion methods map those pixels to
 * seconds, milliseconds and frames.
 */
package com.zalterio;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import com.zalterio.soundfile.SoundFile;

/**
 * Draws the waveform of a SoundFile with the selected region, the playback line and the zoom.
 * Zoom level z shows 2^z pixels per frame, from 1 (level 0) to 16 (the last level).
 * Positions (start, end, offset, playback) are pixels at the current zoom level.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void waveformTouchStart(float x);
        void waveformTouchMove(float x);
        void waveformTouchEnd(float x);
        void waveformFling(float x);
        void waveformDraw();
        void waveformZoomIn();
        void waveformZoomOut();
    }

    private static final String LOG_TAG = "WaveformView";
    /**
     * Levels run from 0 to 4, so the closest zoom shows 16 pixels per frame.
     */
    private static final int NUM_ZOOM_LEVELS = 5;

    private Paint mSelectedLinePaint;
    private Paint mUnselectedLinePaint;
    private Paint mSelectedBkgndPaint;
    private Paint mPlaybackLinePaint;

    private SoundFile mSoundFile;
    /**
     * Loudest frame gain, drawn as the full half-height; at 0 every line is drawn at its minimum
     * height.
     */
    private int mMaxGain;
    private int mZoomLevel;
    private int mSelectionStart;
    private int mSelectionEnd;
    private int mOffset;
    private int mPlaybackPos = -1;
    private WaveformListener mListener;
    private GestureDetector mGestureDetector;
    private ScaleGestureDetector mScaleGestureDetector;
    private float mInitialScaleSpan;

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mSelectedLinePaint = newPaint(Color.rgb(0x4f, 0xc3, 0xf7));
        mUnselectedLinePaint = newPaint(Color.rgb(0x78, 0x78, 0x78));
        mSelectedBkgndPaint = newPaint(Color.rgb(0x26, 0x32, 0x38));
        mPlaybackLinePaint = newPaint(Color.RED);

        mGestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float vx, float vy) {
                if (mListener != null) {
                    mListener.waveformFling(vx);
                }
                return true;
            }
        });
        // A pinch zooms one level each time the finger span grows past 1.4 or shrinks below 0.7
        // of the span at the last zoom step.
        mScaleGestureDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScaleBegin(ScaleGestureDetector d) {
                mInitialScaleSpan = d.getCurrentSpan();
                return true;
            }

            @Override
            public boolean onScale(ScaleGestureDetector d) {
                float span = d.getCurrentSpan();
                if (mListener != null && mInitialScaleSpan > 0) {
                    if (span / mInitialScaleSpan > 1.4f) {
                        mListener.waveformZoomIn();
                        // Resetting the reference makes each further 40% spread one more step: a
                        // span growing from 100 to 150 zooms in once, and the next step needs more
                        // than 210.
                        mInitialScaleSpan = span;
                    } else if (span / mInitialScaleSpan < 0.7f) {
                        mListener.waveformZoomOut();
                        mInitialScaleSpan = span;
                    }
                }
                return true;
            }
        });
    }

    private static Paint newPaint(int color) {
        Paint paint = new Paint();
        paint.setAntiAlias(false);
        paint.setColor(color);
        return paint;
    }

    public void setListener(WaveformListener listener) {
        mListener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        Logger.verbose(LOG_TAG, "setSoundFile called");
        mSoundFile = soundFile;
        // Gains are normalised by the loudest frame when drawn.
        mMaxGain = 0;
        // A sound file without gains leaves mMaxGain at 0, and the draw loop then has no frames to
        // draw.
        int[] gains = soundFile.getFrameGains();
        if (gains != null) {
            for (int i = 0; i < gains.length; i++) {
                mMaxGain = Math.max(mMaxGain, gains[i]);
            }
        }
    }

    public boolean hasSoundFile() {
        return mSoundFile != null;
    }

    public boolean isInitialized() {
        return mSoundFile != null;
    }

    public void recomputeHeights(float density) {
        // Only the playback line width depends on the density.
        mPlaybackLinePaint.setStrokeWidth(Math.max(1f, density));
    }

    private int pixelsPerFrame() {
        return 1 << mZoomLevel;
    }

    public int maxPos() {
        if (mSoundFile == null) {
            return 0;
        }
        // Width of the whole file in pixels: 1000 frames at level 2 give 4000.
        return mSoundFile.getNumFrames() * pixelsPerFrame();
    }

    public void zoomIn() {
        if (mZoomLevel >= NUM_ZOOM_LEVELS - 1) {
            return;
        }
        mZoomLevel++;
        // Doubling the pixel positions along with the scale keeps the same audio under the
        // selection edges and under the left edge of the view.
        mSelectionStart *= 2;
        mSelectionEnd *= 2;
        mOffset *= 2;
        invalidate();
    }

    public void zoomOut() {
        if (mZoomLevel <= 0) {
            return;
        }
        mZoomLevel--;
        // Integer halving drops an odd half pixel, so 7 becomes 3 and zooming back in gives 6.
        mSelectionStart /= 2;
        mSelectionEnd /= 2;
        mOffset /= 2;
        invalidate();
    }

    public int getZoom() {
        return mZoomLevel;
    }

    public void setZoom(int level) {
        // Out-of-range levels are clamped. Unlike zoomIn and zoomOut, this does not rescale the
        // start, end or offset, so callers pass matching positions through setParameters.
        mZoomLevel = Math.max(0, Math.min(NUM_ZOOM_LEVELS - 1, level));
        invalidate();
    }

    public int getStart() {
        return mSelectionStart;
    }

    public int getEnd() {
        return mSelectionEnd;
    }

    public int getOffset() {
        return mOffset;
    }

    /**
     * Stores the values without redrawing; they show only after the next invalidate.
     */
    public void setParameters(int start, int end, int offset) {
        mSelectionStart = start;
        mSelectionEnd = end;
        mOffset = offset;
    }

    public void setPlayback(int pos) {
        mPlaybackPos = pos;
    }

    // Pixels per second at the current zoom; 0 without a sound file.
    private double pixelsPerSecond() {
        if (mSoundFile == null) {
            return 0;
        }
        // Frames per second times pixels per frame: at 44100 Hz, 1024 samples per frame and level
        // 0 this is about 43.07 pixels per second.
        return 1.0 * mSoundFile.getSampleRate() * pixelsPerFrame() / mSoundFile.getSamplesPerFrame();
    }

    public double pixelsToSeconds(int pixels) {
        double pps = pixelsPerSecond();
        return pps == 0 ? 0 : pixels / pps;
    }

    public int pixelsToMillisecs(int pixels) {
        // The + 0.5 rounds to nearest for non-negative values: 100 px at 43.07 px/s is 2321.99 ms,
        // giving 2322.
        return (int) (pixelsToSeconds(pixels) * 1000.0 + 0.5);
    }

    public int millisecsToPixels(int msecs) {
        return (int) (msecs * pixelsPerSecond() / 1000.0 + 0.5);
    }

    public int secondsToFrames(double seconds) {
        if (mSoundFile == null) {
            return 0;
        }
        // Does not depend on the zoom level: 1 s at 44100 Hz and 1024 samples per frame rounds
        // 43.07 to 43 frames.
        return (int) (1.0 * seconds * mSoundFile.getSampleRate() / mSoundFile.getSamplesPerFrame() + 0.5);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        // The scale detector sees every event first; while a pinch is in progress, no other
        // gesture or touch callback fires.
        mScaleGestureDetector.onTouchEvent(event);
        if (mScaleGestureDetector.isInProgress()) {
            return true;
        }
        // When the gesture detector reports an event as handled, the raw touch callbacks are
        // skipped. Only onFling returns true here, so this is the release that ends a fling, and
        // that fling brings waveformFling instead of waveformTouchEnd.
        if (mGestureDetector.onTouchEvent(event)) {
            return true;
        }
        if (mListener == null) {
            return true;
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                mListener.waveformTouchStart(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                mListener.waveformTouchMove(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                mListener.waveformTouchEnd(event.getX());
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (mSoundFile != null) {
            drawWaveform(canvas);
        }
        if (mListener != null) {
            mListener.waveformDraw();
        }
    }

    // One vertical line per pixel, from the gain of the frame under that pixel.
    private void drawWaveform(Canvas canvas) {
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int ctr = height / 2;
        int[] gains = mSoundFile.getFrameGains();
        int numFrames = gains == null ? 0 : Math.min(gains.length, mSoundFile.getNumFrames());
        int ppf = pixelsPerFrame();

        for (int x = 0; x < width; x++) {
            int pos = mOffset + x;
            // Each frame spans ppf columns: at level 2, positions 0 to 3 draw frame 0 and
            // positions 4 to 7 draw frame 1.
            int frame = pos / ppf;
            if (pos < 0 || frame >= numFrames) {
                continue;
            }
            boolean selected = pos >= mSelectionStart && pos < mSelectionEnd;
            if (selected) {
                canvas.drawLine(x + 0.5f, 0, x + 0.5f, height, mSelectedBkgndPaint);
            }
            // Gains scale to the half-height minus one pixel: with a height of 201 (ctr 100) and a
            // max of 127, a gain of 64 gives an h of about 49.9.
            float h = mMaxGain > 0 ? (float) gains[frame] * (ctr - 1) / mMaxGain : 0;
            // Each line runs from ctr - h to ctr + 1 + h, so a silent frame still shows one pixel
            // at the centre.
            canvas.drawLine(x + 0.5f, ctr - h, x + 0.5f, ctr + 1 + h,
                    selected ? mSelectedLinePaint : mUnselectedLinePaint);
        }

        // Playback uses the same zoomed pixels as the offset, so the line is drawn only when it
        // falls inside the visible width.
        int playX = mPlaybackPos - mOffset;
        if (mPlaybackPos >= 0 && playX >= 0 && playX < width) {
            canvas.drawLine(playX + 0.5f, 0, playX + 0.5f, height, mPlaybackLinePaint);
        }
    }
}
