/*
 * Animates a four-armed spinner. The constructor starts an endless ObjectAnimator that writes
 * rotationAngle through setRotationAngle, and invalidateSelf there asks the host to redraw. draw
 * then turns the canvas by that angle and paints the arm shape four times. The arm's five vertices
 * and the pivot come from measureDrawable, which runs on each bounds change. Builder supplies the
 * four colours, taken from a resource unless replaced.
 */
package com.jpardogo.android.googleprogressbar.library;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PixelFormat;
import android.graphics.Point;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.view.animation.Interpolator;
import android.view.animation.LinearInterpolator;

/**
 * Draws four copies of one five-point path, each turned a further quarter turn about the centre
 * and filled with its own colour. The whole group is also turned by the animated rotationAngle.
 */
public class NexusRotationCrossDrawable extends Drawable implements Drawable.Callback {

    /**
     * Static, so every instance shares one interpolator; being linear, it keeps each half turn at
     * a constant speed.
     */
    private static final Interpolator LINEAR_INTERPOLATOR = new LinearInterpolator();
    /**
     * Vertices of one arm, all up-left of the pivot; the other three arms are this same shape
     * turned about the pivot.
     */
    private Point[] arrowPoints;
    private Paint paint4;
    private Paint paint3;
    private Paint paint2;
    private Paint paint1;
    private Path path;
    /**
     * Degrees, between 0 and 360 as the animator drives it.
     */
    private int rotationAngle;
    /**
     * The bounds' absolute horizontal centre; it also serves as the pivot's y and as the half size
     * in measureDrawable.
     */
    private int center;

    /**
     * colors needs at least four entries. Indexes 0 to 3 are read and any extra entries are
     * ignored; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public NexusRotationCrossDrawable(int[] colors) {
        // The five points stay null until onBoundsChange fills them, so bounds must be set before
        // the first draw.
        arrowPoints = new Point[5];
        path = new Path();

        paint1 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint1.setColor(colors[0]);

        paint2 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint2.setColor(colors[1]);

        paint3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint3.setColor(colors[2]);

        paint4 = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint4.setColor(colors[3]);

        // The rotation loop starts as soon as the drawable is built.
        initObjectAnimator();
    }

    private void initObjectAnimator() {
        // ObjectAnimator sets "rotationAngle" through a method named setRotationAngle(int), found
        // by reflection, so the string and that method name must match.
        final ObjectAnimator animator = ObjectAnimator.ofInt(this, "rotationAngle", 0, 180);
        animator.setInterpolator(LINEAR_INTERPOLATOR);
        // Each run turns 180 degrees in 150 ms. One full turn takes 150 ms of turning, a 600 ms
        // pause, 150 ms more and a 300 ms pause, 1200 ms in all.
        animator.setDuration(150);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // After a run that leaves rotationAngle at 180, the next run covers 180 to 360
                // after a 600 ms pause. Otherwise rotationAngle is reset to 0 and 0 to 180 runs
                // after 300 ms.
                if (rotationAngle == 180) {
                    animator.setIntValues(180, 360);
                    animator.setStartDelay(600);
                } else {
                    animator.setIntValues(0, 180);
                    animator.setStartDelay(300);
                    // Going from 360 back to 0 draws the same picture, since a full turn brings
                    // every coloured arm back to its place, so no redraw is needed here.
                    rotationAngle = 0;
                }
                // Restarting the same animator from its own end callback keeps the loop going, and
                // the start delay just set applies to this restart.
                animator.start();
            }
        });
        // The first run has no start delay and begins from 0.
        animator.start();
    }

    /**
     * Every animator step lands here, and invalidateSelf asks the host, through its callback, to
     * draw again with the new angle.
     */
    public void setRotationAngle(final int angle) {
        rotationAngle = angle;
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas canvas) {
        drawArrows(canvas);
    }

    private void drawArrows(final Canvas canvas) {
        // center is used for both x and y, so the pivot is the true centre only for square bounds
        // whose left equals their top.
        canvas.rotate(rotationAngle, center, center);

        // The path is rebuilt on every frame from the current points and closed back to the first.
        path.reset();
        path.moveTo(arrowPoints[0].x, arrowPoints[0].y);
        for (int i = 1; i < arrowPoints.length; i++) {
            path.lineTo(arrowPoints[i].x, arrowPoints[i].y);
        }
        path.lineTo(arrowPoints[0].x, arrowPoints[0].y);

        // Each save/restore pair keeps one arm's extra rotation from adding to the next. The outer
        // rotation by rotationAngle stays in force for all four arms.
        canvas.save();
        // paint1 colours the unturned arm; paint2 to paint4 colour the arms a quarter, half and
        // three quarters of a turn further clockwise.
        canvas.drawPath(path, paint1);
        canvas.restore();

        canvas.save();
        canvas.rotate(90, center, center);
        canvas.drawPath(path, paint2);
        canvas.restore();

        canvas.save();
        canvas.rotate(180, center, center);
        canvas.drawPath(path, paint3);
        canvas.restore();

        canvas.save();
        canvas.rotate(270, center, center);
        canvas.drawPath(path, paint4);
        canvas.restore();
    }

    /**
     * Passes the request on with this drawable as the source, so the host redraws it.
     */
    @Override
    public void invalidateDrawable(final Drawable who) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.invalidateDrawable(this);
        }
    }

    @Override
    public void scheduleDrawable(final Drawable who, final Runnable what, final long when) {
        // Nothing is scheduled when no callback is attached.
        final Callback callback = getCallback();
        if (callback != null) {
            callback.scheduleDrawable(this, what, when);
        }
    }

    @Override
    public void unscheduleDrawable(final Drawable who, final Runnable what) {
        final Callback callback = getCallback();
        if (callback != null) {
            callback.unscheduleDrawable(this, what);
        }
    }

    @Override
    public void setAlpha(final int alpha) {
        // One alpha goes to all four arms and replaces the alpha carried in each colour.
        paint1.setAlpha(alpha);
        paint2.setAlpha(alpha);
        paint3.setAlpha(alpha);
        paint4.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        // Passing null removes any filter from all four paints.
        paint1.setColorFilter(cf);
        paint2.setColorFilter(cf);
        paint3.setColorFilter(cf);
        paint4.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Anti-aliased edges and the gaps between arms need per-pixel alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        // Points are recomputed on every bounds change, so a resize reshapes the arms.
        measureDrawable(bounds);
    }

    /**
     * Worked example for width 100: center=50, offset=2, deviation=6,
     * corner=50-(int)(50/1.414)=15. That gives points (48,48), (48,42), (21,15), (15,21) and
     * (42,48). Integer division makes offset 0 below width 50 and deviation 0 below width 15.
     */
    private void measureDrawable(Rect bounds) {
        center = bounds.centerX();

        // Both sizes come from the width alone; the height is never read.
        final int offsetFromCenterX = bounds.width() / 50;
        final int bigPathDeviation = bounds.width() / 15;
        // A point at (corner, corner) lies a distance of center from the centre along the up-left
        // diagonal.
        final int smallSquareCorner = center - (int) (center / Math.sqrt(2));

        // In the width-100 example, turning (48,48) about 50 gives (52,48), (52,52) and (48,52),
        // so neighbouring arms stay 4 pixels apart and a small open square is left at the centre.
        arrowPoints[0] = new Point(center - offsetFromCenterX, center - offsetFromCenterX);
        arrowPoints[1] = new Point(arrowPoints[0].x, arrowPoints[0].y - bigPathDeviation);
        // Points 2 and 3 lie bigPathDeviation to either side of (smallSquareCorner,
        // smallSquareCorner) and give the arm its wide outer end: (21,15) and (15,21) in the
        // example.
        arrowPoints[2] = new Point(smallSquareCorner + bigPathDeviation, smallSquareCorner);
        arrowPoints[3] = new Point(smallSquareCorner, smallSquareCorner + bigPathDeviation);
        arrowPoints[4] = new Point(arrowPoints[0].x - bigPathDeviation, arrowPoints[0].y);
    }

    /**
     * It starts with the colours from the R.array.google_colors resource, colors(int[]) replaces
     * them, and build() builds the drawable.
     */
    public static class Builder {

        private int[] colors;

        public Builder(Context context) {
            initDefaults(context);
        }

        private void initDefaults(Context context) {
            colors = context.getResources().getIntArray(R.array.google_colors);
        }

        public Builder colors(int[] colors) {
            // Only an array of exactly four colours is accepted; the resource default is not
            // checked this way.
            if (colors == null || colors.length != 4) {
                throw new IllegalArgumentException("Your color array must " +
                        "contains 4 values");
            }
            // The array is kept by reference, so changes the caller makes before build() is
            // called change the colours.
            this.colors = colors;
            return this;
        }

        public Drawable build() {
            // Each call returns a new drawable, which starts its own animator at once.
            return new NexusRotationCrossDrawable(colors);
        }
    }
}
