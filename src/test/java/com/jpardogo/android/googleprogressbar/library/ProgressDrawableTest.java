/*
 * Robolectric tests of NexusRotationCrossDrawable built through its Builder. The four arm colours
 * come from R.array.google_colors unless colors() gives four others. The cross turns through a
 * "rotationAngle" property that ObjectAnimator drives. TurnCanvas records every rotate call, and
 * arms reads the paint colour of each drawn path from the canvas shadow.
 */
package com.jpardogo.android.googleprogressbar.library;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.Drawable;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowCanvas;

@RunWith(RobolectricTestRunner.class)
public class ProgressDrawableTest {
    private final Context context = RuntimeEnvironment.getApplication();

    /** Records the turns a draw makes: the cross's angle (when not 0), then the three arms'. */
    private static class TurnCanvas extends Canvas {
        final List<Float> turns = new ArrayList<>();

        TurnCanvas() {
            super(Bitmap.createBitmap(100, 100, Bitmap.Config.ARGB_8888));
        }

        @Override
        public void rotate(float degrees) {
            turns.add(degrees);
            super.rotate(degrees);
        }
    }

    /** Draws the drawable and gives the colours of its four arms in drawing order. */
    private static int[] arms(Drawable drawable, Canvas canvas) {
        drawable.setBounds(0, 0, 100, 100);
        drawable.draw(canvas);
        ShadowCanvas shadow = shadowOf(canvas);
        // Takes one colour for each path the drawable drew, in drawing order.
        int[] colors = new int[shadow.getPathPaintHistoryCount()];
        for (int i = 0; i < colors.length; i++) {
            colors[i] = shadow.getDrawnPathPaint(i).getColor();
        }
        return colors;
    }

    @Test
    public void builderTakesGoogleColorsThroughThePinnedIdAndTurns() {
        int[] colors = context.getResources().getIntArray(R.array.google_colors);
        assertEquals(4, colors.length);
        Drawable drawable = new NexusRotationCrossDrawable.Builder(context).build();
        TurnCanvas before = new TurnCanvas();
        assertArrayEquals(colors, arms(drawable, before));
        // At angle 0 the cross itself is not turned, so only the turns to the second, third and
        // fourth arms are recorded.
        assertEquals(Arrays.asList(90f, 180f, 270f), before.turns);

        // The drawable's animator turns the cross through the "rotationAngle" property.
        ObjectAnimator.ofInt(drawable, "rotationAngle", 0, 180).setCurrentPlayTime(300);
        TurnCanvas after = new TurnCanvas();
        arms(drawable, after);
        assertEquals(Arrays.asList(180f, 90f, 180f, 270f), after.turns);
    }

    @Test
    public void givenColorsReplaceTheDefaultsAndOnlyFourAreAccepted() {
        int[] mine = {Color.RED, Color.GREEN, Color.BLUE, Color.MAGENTA};
        Drawable drawable = new NexusRotationCrossDrawable.Builder(context).colors(mine).build();
        assertArrayEquals(mine, arms(drawable, new TurnCanvas()));
        // Both a null array and three colours must make colors() throw IllegalArgumentException,
        // before build is reached.
        for (int[] wrong : new int[][]{null, {Color.RED, Color.GREEN, Color.BLUE}}) {
            try {
                new NexusRotationCrossDrawable.Builder(context).colors(wrong);
                fail("accepted " + (wrong == null ? "null" : wrong.length + " colours"));
            } catch (IllegalArgumentException expected) {
            }
        }
    }
}
