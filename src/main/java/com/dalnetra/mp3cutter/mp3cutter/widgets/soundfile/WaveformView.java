/*
 * Renders SoundFile gains as one vertical bar per screen column and forwards touch gestures, as
 * pixel positions, to a WaveformListener that owns the editing logic. Selection, offset and
 * playback are pushed in by the caller; zoom changes rescale them here. Selection changes and
 * touch ups schedule a delayed idle callback, and every draw of a loaded file ends by calling
 * onWaveformChanged. The listener is called without checks, so it must be set before touches,
 * draws or an idle timeout.
 */
package com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

/**
 * Draws the frame gains of a SoundFile at one of a few zoom levels, the selection between start
 * and end, and the playback line. Positions (start, end, offset, playback) are pixels of the
 * whole waveform at the current zoom; the view shows the pixels from offset on.
 */
public class WaveformView extends View {

    public interface WaveformListener {
        void onWaveformTouchDown(float pixel);

        void onWaveformDrag(float pixel);

        void onWaveformTouchUp();

        void onWaveformFling(float pixelsPerSecond);

        void onWaveformTap();

        void onWaveformChanged();

        void onWaveformIdle();
    }

    // Waveform pixels per frame at each zoom level. Each level doubles the last, so a zoom in
    // followed by a zoom out gives back the same positions.
    private static final double[] ZOOM_LEVELS = {0.25, 0.5, 1.0, 2.0, 4.0};
    /**
     * Level 1 is 0.5 pixels per frame, so a new file starts at two frames per column.
     */
    private static final int START_ZOOM_LEVEL = 1;
    // How long nothing may move before the listener hears onWaveformIdle.
    private static final int IDLE_DELAY_MS = 500;

    private final Paint selectedPaint = new Paint();
    private final Paint unselectedPaint = new Paint();
    private final Paint selectionBackgroundPaint = new Paint();
    private final Paint borderPaint = new Paint();
    private final Paint playbackPaint = new Paint();
    private final GestureDetector gestureDetector;

    private WaveformListener listener;
    private SoundFile soundFile;
    private int[] gains;
    private int numFrames;
    private int minGain;
    /**
     * At least 1, so the height division never divides by zero, even when every frame has the same
     * gain.
     */
    private int gainRange;
    private double framesPerSecond;
    private int zoomLevel = START_ZOOM_LEVEL;
    private int selectionStart;
    private int selectionEnd;
    private int offset;
    private int playbackPos = -1;
    private boolean flung;

    /**
     * Removing any pending copy before posting means only the last change within 500 ms leads to a
     * call.
     */
    private final Runnable idleTask = new Runnable() {
        public void run() {
            listener.onWaveformIdle();
        }
    };

    public WaveformView(Context context, AttributeSet attrs) {
        super(context, attrs);
        selectedPaint.setColor(Color.rgb(255, 152, 0));
        unselectedPaint.setColor(Color.rgb(120, 120, 120));
        selectionBackgroundPaint.setColor(Color.argb(40, 255, 152, 0));
        borderPaint.setColor(Color.WHITE);
        playbackPaint.setColor(Color.RED);
        setDensity(1.0f);

        gestureDetector = new GestureDetector(context, new GestureDetector.SimpleOnGestureListener() {
            @Override
            public boolean onSingleTapUp(MotionEvent e) {
                listener.onWaveformTap();
                return true;
            }

            @Override
            public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
                flung = true;
                listener.onWaveformFling(velocityX);
                return true;
            }
        });
    }

    public void setListener(WaveformListener listener) {
        this.listener = listener;
    }

    public void setSoundFile(SoundFile soundFile) {
        this.soundFile = soundFile;
        // gains can be longer than numFrames, since SoundFile keeps spare capacity, so only the
        // first numFrames entries are read.
        numFrames = soundFile.getNumFrames();
        gains = soundFile.getFrameGains();
        // For 44.1 kHz MPEG 1 this is 44100 / 1152, about 38.28 frames per second.
        framesPerSecond = soundFile.getSampleRate() / (double) soundFile.getSamplesPerFrame();
        int max = 0;
        minGain = Integer.MAX_VALUE;
        // With no frames, minGain stays at Integer.MAX_VALUE and gainRange becomes 1, but
        // getMaxPixels is then 0 and no column is drawn.
        for (int i = 0; i < numFrames; i++) {
            max = Math.max(max, gains[i]);
            minGain = Math.min(minGain, gains[i]);
        }
        // Heights run from the quietest frame to the loudest one.
        gainRange = Math.max(1, max - minGain);
        // A new file resets the zoom but not the selection or offset, which come from
        // setSelection.
        zoomLevel = START_ZOOM_LEVEL;
        invalidate();
    }

    public boolean hasSoundFile() {
        return soundFile != null;
    }

    /**
     * Line widths follow the screen density.
     */
    public void setDensity(float density) {
        borderPaint.setStrokeWidth(1.5f * density);
        playbackPaint.setStrokeWidth(2 * density);
    }

    private double pixelsPerFrame() {
        return ZOOM_LEVELS[zoomLevel];
    }

    /**
     * The width of the whole waveform at the current zoom.
     */
    public int getMaxPixels() {
        return (int) (numFrames * pixelsPerFrame());
    }

    public boolean canZoomIn() {
        return zoomLevel < ZOOM_LEVELS.length - 1;
    }

    public boolean canZoomOut() {
        return zoomLevel > 0;
    }

    public void zoomIn() {
        if (canZoomIn()) {
            zoomLevel++;
            rescale(2, 1);
        }
    }

    public void zoomOut() {
        if (canZoomOut()) {
            zoomLevel--;
            rescale(1, 2);
        }
    }

    /**
     * Scales the selection by mul / div and moves the offset so that the time at the view's
     * centre stays at the centre.
     */
    private void rescale(int mul, int div) {
        // With width 400 and offset 100, zooming in moves the centre pixel 300 to 600, so the new
        // offset is 400; the offset never drops below 0.
        int half = getMeasuredWidth() / 2;
        selectionStart = selectionStart * mul / div;
        selectionEnd = selectionEnd * mul / div;
        offset = Math.max(0, (offset + half) * mul / div - half);
        invalidate();
    }

    public int secondsToFrames(double seconds) {
        return (int) (seconds * framesPerSecond + 0.5);
    }

    public int secondsToPixels(double seconds) {
        // At 38.28 frames per second and 0.5 pixels per frame, 10 seconds is 191.4 + 0.5,
        // truncated to 191 pixels.
        return (int) (seconds * framesPerSecond * pixelsPerFrame() + 0.5);
    }

    public double pixelsToSeconds(int pixels) {
        return pixels / (framesPerSecond * pixelsPerFrame());
    }

    public int msToPixels(int msecs) {
        return secondsToPixels(msecs / 1000.0);
    }

    public int pixelsToMs(int pixels) {
        return (int) (pixelsToSeconds(pixels) * 1000.0 + 0.5);
    }

    /**
     * Nothing is redrawn here; the new values show at the next draw.
     */
    public void setSelection(int start, int end, int offset) {
        // Any change restarts the wait for the waveform to come to rest.
        if (start != selectionStart || end != selectionEnd || offset != this.offset) {
            postIdle();
        }
        selectionStart = start;
        selectionEnd = end;
        this.offset = offset;
    }

    public int getStart() {
        return selectionStart;
    }

    public int getEnd() {
        return selectionEnd;
    }

    public int getOffset() {
        return offset;
    }

    /**
     * The playback line's waveform pixel; -1 hides it.
     */
    public void setPlayback(int pos) {
        playbackPos = pos;
    }

    private void postIdle() {
        removeCallbacks(idleTask);
        postDelayed(idleTask, IDLE_DELAY_MS);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            // Clearing flung before the detector sees the down keeps a new gesture from being
            // dropped because of the last one's fling.
            flung = false;
        }
        // The detector sees every event first; its tap and fling callbacks run while it handles
        // the up.
        gestureDetector.onTouchEvent(event);
        // A fling ends the gesture in place of a touch up.
        if (flung) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                listener.onWaveformTouchDown(event.getX());
                break;
            case MotionEvent.ACTION_MOVE:
                listener.onWaveformDrag(event.getX());
                break;
            case MotionEvent.ACTION_UP:
                listener.onWaveformTouchUp();
                // Idle is posted on a plain touch up, but not after a fling, which returns above.
                postIdle();
                break;
        }
        return true;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (soundFile == null) {
            return;
        }
        int width = getMeasuredWidth();
        int height = getMeasuredHeight();
        int center = height / 2;
        double pixelsPerFrame = pixelsPerFrame();
        int maxPixels = getMaxPixels();

        // Positions are shifted by offset into view coordinates; parts past either edge are
        // clipped by the canvas.
        canvas.drawRect(selectionStart - offset, 0, selectionEnd - offset, height,
                selectionBackgroundPaint);

        for (int x = 0; x < width && offset + x < maxPixels; x++) {
            int pixel = offset + x;
            // A column shows the loudest of the frames it covers.
            int first = (int) (pixel / pixelsPerFrame);
            // At 0.25 pixels per frame, pixel 3 covers frames 12 to 15; at 2 pixels per frame,
            // pixel 3 gives first 1 and takes only frame 1, so zoomed-in columns repeat a frame.
            int last = Math.min(numFrames, Math.max(first + 1, (int) ((pixel + 1) / pixelsPerFrame)));
            int gain = minGain;
            for (int i = first; i < last; i++) {
                gain = Math.max(gain, gains[i]);
            }
            // Heights run from 1 for the quietest frame to center for the loudest: with center
            // 100, a gain of minGain + gainRange gives 99 + 1 = 100. The long cast keeps the
            // product from overflowing.
            int h = (int) ((long) (gain - minGain) * (center - 1) / gainRange) + 1;
            // A column counts as selected from selectionStart up to, but not including,
            // selectionEnd.
            Paint paint = pixel >= selectionStart && pixel < selectionEnd
                    ? selectedPaint : unselectedPaint;
            canvas.drawLine(x, center - h, x, center + h, paint);
        }

        canvas.drawLine(selectionStart - offset, 0, selectionStart - offset, height, borderPaint);
        canvas.drawLine(selectionEnd - offset, 0, selectionEnd - offset, height, borderPaint);

        if (playbackPos >= 0) {
            canvas.drawLine(playbackPos - offset, 0, playbackPos - offset, height, playbackPaint);
        }

        // The listener may move the view on; it asks for the next draw if so.
        listener.onWaveformChanged();
    }
}
