/*
 * Draws a ring with a progress arc and a thumb, and turns touches on the ring into progress values
 * for one listener. Everything drawn is worked out from progress, max and the view size at draw
 * time, so a change only needs an invalidate. A drag runs onStartTrackingTouch, then progress
 * changes marked fromUser true, then onStopTrackingTouch; calls to setProgress or setMax report
 * fromUser false and never start or stop tracking.
 */
package com.dalnetra.mp3cutter.mp3cutter.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * A seek bar drawn as a ring: the arc from the top, clockwise, shows progress / max and a thumb
 * sits at its end. A touch on the ring sets the progress from the touch's angle.
 */
public class CircularSeekBar extends View {

    public interface OnCircularSeekBarChangeListener {
        void onProgressChanged(CircularSeekBar circularSeekBar, int progress, boolean fromUser);

        void onStopTrackingTouch(CircularSeekBar seekBar);

        void onStartTrackingTouch(CircularSeekBar seekBar);
    }

    private int progress = 0;
    private int max = 100;
    /**
     * True from a DOWN that landed on the ring until the next UP or CANCEL; MOVE events are
     * ignored while it is false.
     */
    private boolean tracking = false;
    private OnCircularSeekBarChangeListener listener;

    private final float strokeWidth;
    private final float thumbRadius;
    // How far from the ring, inwards or outwards, a touch still counts as on it.
    private final float touchWidth;
    private final Paint ringPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint progressPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint thumbPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final RectF arcRect = new RectF();

    public CircularSeekBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        float density = context.getResources().getDisplayMetrics().density;
        strokeWidth = 4 * density;
        thumbRadius = 8 * density;
        // At a density of 2 the stroke is 8 px, the thumb radius 16 px and the touch band 48 px
        // either side of the ring.
        touchWidth = 24 * density;
        ringPaint.setStyle(Paint.Style.STROKE);
        ringPaint.setStrokeWidth(strokeWidth);
        ringPaint.setColor(Color.LTGRAY);
        progressPaint.setStyle(Paint.Style.STROKE);
        progressPaint.setStrokeWidth(strokeWidth);
        progressPaint.setStrokeCap(Paint.Cap.ROUND);
        progressPaint.setColor(Color.RED);
        thumbPaint.setColor(Color.RED);
    }

    public void setOnSeekBarChangeListener(OnCircularSeekBarChangeListener listener) {
        this.listener = listener;
    }

    /**
     * max is stored first so that the clamp in setProgress pulls a too-large progress down to the
     * new max, reported with fromUser false.
     */
    public void setMax(int max) {
        this.max = max;
        if (progress > max) {
            setProgress(max, false);
        }
        invalidate();
    }

    public void setProgress(int progress) {
        setProgress(progress, false);
    }

    private void setProgress(int progress, boolean fromUser) {
        // Clamping keeps negative arguments and out-of-range angles at 0..max; an unchanged result
        // sends no callback.
        progress = Math.max(0, Math.min(progress, max));
        if (progress == this.progress) {
            return;
        }
        this.progress = progress;
        invalidate();
        if (listener != null) {
            listener.onProgressChanged(this, progress, fromUser);
        }
    }

    private float radius() {
        // Insetting by the thumb radius keeps the thumb inside the view; a 200 by 300 view with a
        // 16 px thumb gives a radius of 84.
        return Math.min(getWidth(), getHeight()) / 2f - thumbRadius;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float cx = getWidth() / 2f;
        float cy = getHeight() / 2f;
        float r = radius();
        canvas.drawCircle(cx, cy, r, ringPaint);
        // Canvas angles run clockwise from three o'clock, so starting at -90 puts zero at the top;
        // progress 25 of 100 sweeps 90 degrees to the right side. A max of 0 or less draws no arc.
        float sweep = max > 0 ? 360f * progress / max : 0;
        arcRect.set(cx - r, cy - r, cx + r, cy + r);
        canvas.drawArc(arcRect, -90, sweep, false, progressPaint);
        // The thumb sits at the arc's end: a sweep of 90 gives 0 radians and so the point (cx + r,
        // cy).
        double angle = Math.toRadians(sweep - 90);
        canvas.drawCircle(cx + r * (float) Math.cos(angle), cy + r * (float) Math.sin(angle), thumbRadius, thumbPaint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float dx = event.getX() - getWidth() / 2f;
        float dy = event.getY() - getHeight() / 2f;
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Touches off the ring (e.g. on the image inside it) are left to the views below.
                if (Math.abs(Math.hypot(dx, dy) - radius()) > touchWidth) {
                    return false;
                }
                tracking = true;
                // Stopping the parent from intercepting keeps a scrolling container from taking
                // over a drag around the ring.
                if (getParent() != null) {
                    getParent().requestDisallowInterceptTouchEvent(true);
                }
                if (listener != null) {
                    listener.onStartTrackingTouch(this);
                }
                setProgressFromAngle(dx, dy);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (tracking) {
                    setProgressFromAngle(dx, dy);
                }
                return tracking;
            // UP and CANCEL end tracking alike, so a cancelled drag still sends
            // onStopTrackingTouch.
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (tracking) {
                    tracking = false;
                    if (listener != null) {
                        listener.onStopTrackingTouch(this);
                    }
                    return true;
                }
                return false;
        }
        return false;
    }

    /**
     * The angle is measured clockwise from the top of the ring, so the top is 0 and the right
     * side is max / 4.
     */
    private void setProgressFromAngle(float dx, float dy) {
        // Passing dx first and -dy second turns screen coordinates into a clockwise angle from the
        // top: above the centre gives 0, right 90, below 180 and left -90, which the next step
        // makes 270.
        double degrees = Math.toDegrees(Math.atan2(dx, -dy));
        if (degrees < 0) {
            degrees += 360;
        }
        // With max 200, a touch at the right gives 90 / 360 * 200 = 50. Rounding sends an angle
        // just short of the top, such as 359.5 with max 100, to 100 rather than 0.
        setProgress((int) Math.round(degrees / 360 * max), true);
    }
}
