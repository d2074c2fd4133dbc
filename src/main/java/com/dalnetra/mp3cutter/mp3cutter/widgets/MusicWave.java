/*
 * Keeps the last byte array handed in and, on each draw, joins its samples into one path across
 * the view's width with the vertical centre as silence. Each new array replaces the old one and
 * triggers a redraw.
 */
package com.dalnetra.mp3cutter.mp3cutter.widgets;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Draws the latest waveform capture of a Visualizer as a line across the view.
 */
public class MusicWave extends View {

    private byte[] bytes;
    private final Path path = new Path();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public MusicWave(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(2 * context.getResources().getDisplayMetrics().density);
        paint.setColor(Color.WHITE);
    }

    /**
     * Takes a Visualizer waveform capture: unsigned 8-bit samples, 128 being silence.
     */
    public void setWaveData(byte[] bytes) {
        this.bytes = bytes;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (bytes == null || bytes.length < 2) {
            return;
        }
        float width = getWidth();
        float mid = getHeight() / 2f;
        path.reset();
        for (int i = 0; i < bytes.length; i++) {
            // Dividing by length - 1 puts the first sample at x 0 and the last at the right edge,
            // which is why fewer than two samples are skipped.
            float x = width * i / (bytes.length - 1);
            // The mask reads the byte unsigned: 0 maps to the bottom edge, 128 to the middle and
            // 255 to just below the top.
            float y = mid - ((bytes[i] & 0xFF) - 128) * mid / 128;
            if (i == 0) {
                path.moveTo(x, y);
            } else {
                path.lineTo(x, y);
            }
        }
        canvas.drawPath(path, paint);
    }
}
