/*
 * Overrides two static Visualizer queries with fixed answers, so code that sizes its capture from
 * them gets usable values under Robolectric.
 */
package com.dalnetra.mp3cutter;

import android.media.audiofx.Visualizer;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowVisualizer;

/**
 * Host set-up (robolectric.properties): Robolectric's Visualizer has no capture size range or
 * rate, so the player and the cutter would fail in onCreate; these are a phone's.
 */
@Implements(Visualizer.class)
public class PhoneVisualizer extends ShadowVisualizer {
    @Implementation
    protected static int[] getCaptureSizeRange() {
        // Minimum and maximum capture size, in that order.
        return new int[]{128, 1024};
    }

    @Implementation
    protected static int getMaxCaptureRate() {
        return 20000;
    }
}
