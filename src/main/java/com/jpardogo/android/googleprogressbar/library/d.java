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
 * and filled with its own colour. The whole group is also turned by the animated angle i.
 */
public class d extends Drawable implements Drawable.Callback {

    private static final Interpolator a_4 = new LinearInterpolator();
    private Point[] c;
    private Paint h;
    private Paint g;
    private Paint f;
    private Paint e_3;
    private Path d_3;
    private int i;
    private int b;

    /**
     * colors needs at least four entries. Indexes 0 to 3 are read and any extra entries are
     * ignored; a shorter array throws ArrayIndexOutOfBoundsException.
     */
    public d(int[] colors) {
        // The five points stay null until onBoundsChange fills them, so bounds must be set before
        // the first draw.
        c = new Point[5];
        d_3 = new Path();

        e_3 = new Paint(Paint.ANTI_ALIAS_FLAG);
        e_3.setColor(colors[0]);

        f = new Paint(Paint.ANTI_ALIAS_FLAG);
        f.setColor(colors[1]);

        g = new Paint(Paint.ANTI_ALIAS_FLAG);
        g.setColor(colors[2]);

        h = new Paint(Paint.ANTI_ALIAS_FLAG);
        h.setColor(colors[3]);

        // The rotation loop starts as soon as the drawable is built.
        a();
    }

    private void a() {
        // ObjectAnimator sets "rotationAngle" through a method named setRotationAngle(int), found
        // by reflection, so the string and that method name must match.
        final ObjectAnimator animator = ObjectAnimator.ofInt(this, "rotationAngle", 0, 180);
        animator.setInterpolator(a_4);
        animator.setDuration(150);
        animator.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(final Animator animation) {
                // After a run that leaves i at 180, the next run covers 180 to 360 after a 600 ms
                // pause. Otherwise i is reset to 0 and 0 to 180 runs after 300 ms.
                if (i == 180) {
                    animator.setIntValues(180, 360);
                    animator.setStartDelay(600);
                } else {
                    animator.setIntValues(0, 180);
                    animator.setStartDelay(300);
                    i = 0;
                }
                // Restarting the same animator from its own end callback keeps the loop going, and
                // the start delay just set applies to this restart.
                animator.start();
            }
        });
        animator.start();
    }

    public void setRotationAngle(final int angle) {
        i = angle;
        invalidateSelf();
    }

    @Override
    public void draw(final Canvas canvas) {
        a(canvas);
    }

    private void a(final Canvas canvas) {
        // b is used for both x and y, so the pivot is the true centre only for square bounds whose
        // left equals their top.
        canvas.rotate(i, b, b);

        // The path is rebuilt on every frame from the current points and closed back to c[0].
        d_3.reset();
        d_3.moveTo(c[0].x, c[0].y);
        // This loop counter shadows the field i; inside the loop i is an index, not the angle.
        for (int i = 1; i < c.length; i++) {
            d_3.lineTo(c[i].x, c[i].y);
        }
        d_3.lineTo(c[0].x, c[0].y);

        // Each save/restore pair keeps one arm's extra rotation from adding to the next. The outer
        // rotation by i stays in force for all four arms.
        canvas.save();
        canvas.drawPath(d_3, e_3);
        canvas.restore();

        canvas.save();
        canvas.rotate(90, b, b);
        canvas.drawPath(d_3, f);
        canvas.restore();

        canvas.save();
        canvas.rotate(180, b, b);
        canvas.drawPath(d_3, g);
        canvas.restore();

        canvas.save();
        canvas.rotate(270, b, b);
        canvas.drawPath(d_3, h);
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
        e_3.setAlpha(alpha);
        f.setAlpha(alpha);
        g.setAlpha(alpha);
        h.setAlpha(alpha);
    }

    @Override
    public void setColorFilter(final ColorFilter cf) {
        e_3.setColorFilter(cf);
        f.setColorFilter(cf);
        g.setColorFilter(cf);
        h.setColorFilter(cf);
    }

    @Override
    public int getOpacity() {
        // Anti-aliased edges and the gaps between arms need per-pixel alpha.
        return PixelFormat.TRANSLUCENT;
    }

    @Override
    protected void onBoundsChange(final Rect bounds) {
        super.onBoundsChange(bounds);
        a(bounds);
    }

    /**
     * Worked example for width 100: b=50, offset=2, deviation=6, corner=50-(int)(50/1.414)=15.
     * That gives points (48,48), (48,42), (21,15), (15,21) and (42,48). Integer division makes
     * offset 0 below width 50 and deviation 0 below width 15.
     */
    private void a(Rect bounds) {
        b = bounds.centerX();

        final int offsetFromCenterX = bounds.width() / 50;
        final int bigPathDeviation = bounds.width() / 15;
        // A point at (corner, corner) lies b away from the centre along the up-left diagonal.
        final int smallSquareCorner = b - (int) (b / Math.sqrt(2));

        c[0] = new Point(b - offsetFromCenterX, b - offsetFromCenterX);
        c[1] = new Point(c[0].x, c[0].y - bigPathDeviation);
        c[2] = new Point(smallSquareCorner + bigPathDeviation, smallSquareCorner);
        c[3] = new Point(smallSquareCorner, smallSquareCorner + bigPathDeviation);
        c[4] = new Point(c[0].x - bigPathDeviation, c[0].y);
    }

    /**
     * Builder. It starts with the colours from the e.a.google_colors resource, a(int[]) replaces
     * them, and a() builds the drawable.
     */
    public static class a {

        private int[] a_4;

        public a(Context context) {
            a(context);
        }

        private void a(Context context) {
            a_4 = context.getResources().getIntArray(e.a.google_colors);
        }

        public a a(int[] colors) {
            // Only an array of exactly four colours is accepted; the resource default is not
            // checked this way.
            if (colors == null || colors.length != 4) {
                throw new IllegalArgumentException("Your color array must " +
                        "contains 4 values");
            }
            // The array is kept by reference, so changes the caller makes before a() is called
            // change the colours.
            this.a_4 = colors;
            return this;
        }

        public Drawable a() {
            return new d(a_4);
        }
    }
}
