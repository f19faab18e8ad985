/*
 * Custom view that maps millisecond values onto its width and lets a touch drag one of two thumbs.
 * The setters store values and invalidate, so onDraw repaints from the current fields; changed
 * also pushes both thumb values to the listener. toX and toValue are inverse mappings that share
 * an inset of half a thumb at each end, so a thumb drawn at toX(v) is picked up again as about v.
 */
package com.solroria.edxschoolkiosk;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * Trim bar over a video: values are milliseconds from 0 to max. Draws the track, the span between
 * its two thumbs and, while playing, a progress marker. A drag moves the nearer thumb, keeping the
 * thumbs at least the minimum difference apart, unless the slice is blocked.
 */
public class VideoSliceSeekBar extends View {
    public interface SeekBarChangeListener {
        void SeekBarValueChanged(int leftThumb, int rightThumb);
    }

    private static final int THUMB_WIDTH = 12;
    /**
     * Value of playingProgress that tells onDraw to leave the marker out.
     */
    private static final int NO_PROGRESS = -1;

    private SeekBarChangeListener listener;
    private int maxValue = 100;
    private int leftProgress = 0;
    private int rightProgress = 100;
    private int progressMinDiff = 0;
    private int playingProgress = NO_PROGRESS;
    private boolean blocked = false;
    /**
     * Chosen on ACTION_DOWN and kept for the rest of the gesture, so moves keep driving the same
     * thumb even when the finger gets nearer the other one.
     */
    private boolean draggingLeft;
    private final Paint track = new Paint();
    private final Paint span = new Paint();
    private final Paint thumb = new Paint();
    private final Paint marker = new Paint();

    public VideoSliceSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        track.setColor(0xFF555555);
        span.setColor(0xFF1E88E5);
        thumb.setColor(0xFFFFFFFF);
        marker.setColor(0xFFFFC107);
    }

    public void setSeekBarChangeListener(SeekBarChangeListener listener) {
        this.listener = listener;
    }

    public void setMaxValue(int maxValue) {
        this.maxValue = maxValue;
        invalidate();
    }

    public void setProgressMinDiff(int progressMinDiff) {
        this.progressMinDiff = progressMinDiff;
    }

    public void setLeftProgress(int progress) {
        // Clamped to 0..maxValue only; unlike a drag, this does not enforce progressMinDiff or
        // keep left below right.
        leftProgress = Math.max(0, Math.min(progress, maxValue));
        changed();
    }

    public void setRightProgress(int progress) {
        rightProgress = Math.max(0, Math.min(progress, maxValue));
        changed();
    }

    public int getLeftProgress() {
        return leftProgress;
    }

    public int getRightProgress() {
        return rightProgress;
    }

    public void setSliceBlocked(boolean blocked) {
        this.blocked = blocked;
    }

    public void videoPlayingProgress(int progress) {
        playingProgress = progress;
        invalidate();
    }

    public void removeVideoStatusThumb() {
        playingProgress = NO_PROGRESS;
        invalidate();
    }

    private void changed() {
        invalidate();
        if (listener != null)
            listener.SeekBarValueChanged(leftProgress, rightProgress);
    }

    private float toX(int value) {
        int usable = getWidth() - THUMB_WIDTH;
        // Half a thumb of inset at each end keeps both thumbs fully visible: with width 412 and
        // maxValue 1000, value 500 maps to 6 + 400 * 0.5 = 206. A maxValue of 0 puts every value
        // at the left inset instead of dividing by zero.
        return THUMB_WIDTH / 2f + (maxValue > 0 ? usable * (float) value / maxValue : 0);
    }

    private int toValue(float x) {
        // Keeping usable at 1 or more avoids a division by zero before layout. With x = 206, width
        // 412 and maxValue 1000, this gives round(200 * 1000 / 400) = 500, which is then clamped
        // to 0..maxValue.
        int usable = Math.max(1, getWidth() - THUMB_WIDTH);
        int value = Math.round((x - THUMB_WIDTH / 2f) * maxValue / usable);
        return Math.max(0, Math.min(value, maxValue));
    }

    @Override
    protected void onDraw(Canvas canvas) {
        int h = getHeight();
        // Track and span fill the middle third of the height; thumbs and marker use the full
        // height so they stand out over it.
        canvas.drawRect(toX(0), h / 3f, toX(maxValue), h * 2 / 3f, track);
        canvas.drawRect(toX(leftProgress), h / 3f, toX(rightProgress), h * 2 / 3f, span);
        canvas.drawRect(toX(leftProgress) - THUMB_WIDTH / 2f, 0, toX(leftProgress) + THUMB_WIDTH / 2f, h, thumb);
        canvas.drawRect(toX(rightProgress) - THUMB_WIDTH / 2f, 0, toX(rightProgress) + THUMB_WIDTH / 2f, h, thumb);
        if (playingProgress != NO_PROGRESS)
            canvas.drawRect(toX(playingProgress) - 2, 0, toX(playingProgress) + 2, h, marker);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (blocked)
            return false;
        int value = toValue(event.getX());
        // The nearer thumb wins on touch-down, and a tie goes to the left: with left 200, right
        // 800 and a touch at 500, both distances are 300, so the left thumb moves.
        if (event.getAction() == MotionEvent.ACTION_DOWN)
            draggingLeft = Math.abs(value - leftProgress) <= Math.abs(value - rightProgress);
        else if (event.getAction() != MotionEvent.ACTION_MOVE)
            return true;
        if (draggingLeft)
            leftProgress = Math.max(0, Math.min(value, rightProgress - progressMinDiff));
        else
            rightProgress = Math.min(maxValue, Math.max(value, leftProgress + progressMinDiff));
        changed();
        return true;
    }
}
