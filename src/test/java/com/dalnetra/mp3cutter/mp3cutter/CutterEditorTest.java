/*
 * Drives the cutter screen under Robolectric on a generated MP3 whose player reports 10449 ms,
 * checking marker dragging, zoom, typed times, held keys, playback ranges and release on close.
 * setUp writes the file and opens the activity with it, as the music list does. It then polls the
 * main looper until the waveform, player and visualizer all exist, so every test starts from a
 * loaded screen at the zoom level of 200 pixels, two frames per pixel. Tests read and set the
 * activity's private fields through reflection and advance the paused main looper with idle or
 * idleFor. They call frame() where the activity reacts only when the waveform draws.
 */
package com.dalnetra.mp3cutter.mp3cutter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.Handler;
import android.os.SystemClock;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AbsoluteLayout;
import android.widget.EditText;
import android.widget.SeekBar;

import com.dalnetra.mp3cutter.Mp3Fixture;
import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.activity.Mp3CutterActivity;
import com.dalnetra.mp3cutter.mp3cutter.model.MusicTrack;
import com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile.MarkerView;
import com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile.WaveformView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.time.Duration;

/** The cutter's waveform and markers, on 400 frames (10.45 s) as the music list opens it. */
@RunWith(RobolectricTestRunner.class)
public class CutterEditorTest {

    /**
     * Kept so the close test can take the same activity through pause, stop and destroy.
     */
    private ActivityController<Mp3CutterActivity> controller;
    private Mp3CutterActivity activity;
    private WaveformView waveform;
    private MarkerView startMarker;
    private MarkerView endMarker;

    @Before
    public void setUp() throws Exception {
        // Every data source the shadow player gets reports 10449 ms and prepares with no delay, so
        // positions line up with the 10.45 s of frames.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10449, 0));
        Application app = RuntimeEnvironment.getApplication();
        // The answer SeekSupport keeps: play the whole file, not byte ranges.
        app.getSharedPreferences("mp3cutter.activity.Mp3CutterActivity", 0).edit().putBoolean("seek_supported", false).commit();
        MusicTrack track = new MusicTrack();
        track.setPath(Mp3Fixture.write(new File(app.getFilesDir(), "song.mp3"), 400, 170).getPath());
        track.setTitle("song");
        Intent intent = new Intent(app, Mp3CutterActivity.class).putExtra("music", track);
        controller = Robolectric.buildActivity(Mp3CutterActivity.class, intent).setup();
        activity = controller.get();
        waveform = activity.findViewById(R.id.waveform);
        startMarker = activity.findViewById(R.id.startmarker);
        endMarker = activity.findViewById(R.id.endmarker);
        // Each pass sleeps 10 ms so work not on the main looper can progress, then runs what the
        // looper holds; after 500 passes, about 5 s, the loop gives up and the asserts below fail
        // instead of hanging.
        for (int i = 0; i < 500 && !(waveform.hasSoundFile() && player() != null
                && ReflectionHelpers.getField(activity, "visualizer") != null); i++) {
            Thread.sleep(10);
            shadowOf(getMainLooper()).idle();
        }
        // At this zoom level 400 frames map to 200 pixels, two frames per pixel, and the end
        // marker starts on the last pixel.
        assertEquals(200, waveform.getMaxPixels());
        assertEquals(200, waveform.getEnd());
        frame(); // as on a phone, the loaded waveform is drawn once
    }

    private MediaPlayer player() {
        return ReflectionHelpers.getField(activity, "mediaPlayer");
    }

    private static void touch(View view, int action, float x) {
        long now = SystemClock.uptimeMillis();
        // y is fixed at 10 and down time equals event time; the event comes from a pool, so it is
        // recycled once dispatched.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, 10, 0);
        view.dispatchTouchEvent(event);
        event.recycle();
    }

    /**
     * With a single move the marker shifts by to minus from, e.g. 100 to 140 is +40 pixels,
     * whatever the marker's own position.
     */
    private static void drag(View view, float from, float to) {
        touch(view, MotionEvent.ACTION_DOWN, from);
        touch(view, MotionEvent.ACTION_MOVE, to);
        touch(view, MotionEvent.ACTION_UP, to);
    }

    private int markerX(View marker) {
        // This is the marker's place in its AbsoluteLayout, in screen pixels, not a waveform
        // pixel.
        return ((AbsoluteLayout.LayoutParams) marker.getLayoutParams()).x;
    }

    /** One frame: the waveform draws and tells the activity, which moves on what is moving. */
    private void frame() {
        waveform.draw(new Canvas(Bitmap.createBitmap(320, 200, Bitmap.Config.ARGB_8888)));
    }

    @Test
    public void draggingStartMovesBothMarkersAndEndCannotPassStart() {
        // Start 0 to 40; the end, pushed by the same 40 to 240, is clamped to 200.
        drag(startMarker, 100, 140);
        assertEquals(40, waveform.getStart());
        assertEquals(200, waveform.getEnd()); // held at the end of the file
        // A -20 drag moves both, since the end is no longer held at the limit: start 20, end 180.
        drag(startMarker, 100, 80);
        assertEquals(20, waveform.getStart());
        assertEquals(180, waveform.getEnd());
        // A -300 drag of the end would pass the start, so the end stops at the start's 20 and the
        // start is not pushed.
        drag(endMarker, 300, 0);
        assertEquals(20, waveform.getEnd());
        assertEquals(20, waveform.getStart());
    }

    @Test
    public void zoomInThenOutRestoresPositionsAndButtonsFollowLimits() {
        drag(startMarker, 0, 30);
        View zoomIn = activity.findViewById(R.id.mZoomInButton);
        View zoomOut = activity.findViewById(R.id.mZoomOutButton);
        int offset = waveform.getOffset();
        // Each zoom-in doubles every pixel value, so after three the start is 30 × 8 = 240 and the
        // end 200 × 8 = 1600, and the last step reaches the highest level.
        for (int i = 0; i < 3; i++) {
            zoomIn.performClick();
        }
        assertEquals(240, waveform.getStart());
        assertEquals(1600, waveform.getEnd());
        assertEquals(1600, waveform.getMaxPixels());
        assertFalse(zoomIn.isEnabled());
        assertTrue(zoomOut.isEnabled());
        // Three zoom-outs undo the three zoom-ins exactly, scroll offset included.
        for (int i = 0; i < 3; i++) {
            zoomOut.performClick();
        }
        assertEquals(30, waveform.getStart());
        assertEquals(200, waveform.getEnd());
        assertEquals(offset, waveform.getOffset());
        assertTrue(zoomIn.isEnabled());
        // One more halves 200 to 100, the lowest level, so zoom-out turns off.
        zoomOut.performClick();
        assertEquals(100, waveform.getMaxPixels());
        assertFalse(zoomOut.isEnabled());
    }

    @Test
    public void typedSecondsMoveTheMarkers() {
        EditText startText = activity.findViewById(R.id.starttext);
        EditText endText = activity.findViewById(R.id.endtext);
        // Focus goes to the field before its text changes, as when a person types in it.
        startText.requestFocus();
        startText.setText("2.0");
        // 2 s is 76.6 frames, 38 pixels at the first zoom level.
        assertEquals(38, waveform.getStart());
        int x = markerX(startMarker);
        // 4 s is 153.1 frames, 76.6 pixels, rounded to 77, so the marker moves right by the 39
        // pixels the start gained.
        startText.setText("4");
        assertEquals(77, waveform.getStart());
        assertEquals(x + 39, markerX(startMarker));
        endText.requestFocus();
        // 5 s is 191.4 frames, 95.7 pixels, rounded to 96.
        endText.setText("5");
        assertEquals(96, waveform.getEnd());
    }

    @Test
    public void tapOnWaveformPlaysFromThereToTheNextMarker() {
        EditText startText = activity.findViewById(R.id.starttext);
        startText.requestFocus();
        startText.setText("4");
        // 20 pixels is 40 frames, about 1.04 s, before the 4 s start marker, so playback runs up
        // to that marker.
        touch(waveform, MotionEvent.ACTION_DOWN, 20);
        touch(waveform, MotionEvent.ACTION_UP, 20);
        shadowOf(getMainLooper()).idle();
        assertTrue(player().isPlaying());
        assertEquals(waveform.pixelsToMs(20), player().getCurrentPosition());
        // After 2 s the position is near 3.04 s; frame() lets the activity compare it with the
        // marker.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(2000));
        frame();
        assertTrue(player().isPlaying()); // not yet at the start marker, 4 s
        // 1.6 s more gives about 4.64 s, past the marker, so the next frame stops playback.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1600));
        frame();
        assertFalse(player().isPlaying());
        assertTrue(player().getCurrentPosition() >= 4000);
    }

    @Test
    public void spacePlaysFromTheStartMarker() {
        drag(startMarker, 0, 50);
        // onKeyDown is called directly, as the activity gets a space key no view has handled.
        activity.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        shadowOf(getMainLooper()).idle();
        assertTrue(player().isPlaying());
        assertEquals(waveform.pixelsToMs(50), player().getCurrentPosition());
    }

    @Test
    public void heldKeyMovesMarkerFasterUntilReleased() {
        startMarker.requestFocus();
        for (int repeat = 0; repeat < 10; repeat++) {
            // Repeat counts 0 to 9 make this look like one key held down.
            startMarker.dispatchKeyEvent(new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_RIGHT, repeat));
        }
        // Five steps of 1 pixel, then five of 2.
        assertEquals(15, waveform.getStart());
        // The release resets the speed, so a fresh press of left moves only 1 pixel back.
        startMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_DPAD_RIGHT));
        startMarker.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DPAD_LEFT));
        assertEquals(14, waveform.getStart());
    }

    @Test
    public void rewindWhilePlayingARangeStopsAtTheStartMarker() {
        // Set after setUp, so it overrides the stored false for this activity alone.
        ReflectionHelpers.setField(activity, "seekSupported", true); // the player gets byte ranges
        drag(startMarker, 0, 50);
        activity.onKeyDown(KeyEvent.KEYCODE_SPACE, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_SPACE));
        // One second of playback from the start marker before the rewind.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(1000));
        activity.findViewById(R.id.rew).performClick();
        shadowOf(getMainLooper()).idle();
        // The range begins at the start marker, so the range's own position 0 is that marker.
        assertEquals(0, player().getCurrentPosition());
    }

    @Test
    public void previewBarPastTheHeadSeeksIntoTheTailOfTheWholeFile() {
        // With delete chosen, the preview is the part before the start marker, the head, followed
        // by the part after the end marker, the tail.
        activity.findViewById(R.id.btnDelete).performClick();
        EditText startText = activity.findViewById(R.id.starttext);
        EditText endText = activity.findViewById(R.id.endtext);
        startText.requestFocus();
        startText.setText("2");
        endText.requestFocus();
        endText.setText("4");
        // This idleFor runs the looper for 200 ms, so the head's length is taken before the seek
        // bar moves.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200)); // the head's length is taken
        SeekBar bar = activity.findViewById(R.id.seeksong);
        // The listener is read from SeekBar's own private field, so the call below acts as a user
        // drag without touch events.
        SeekBar.OnSeekBarChangeListener listener = ReflectionHelpers.getField(bar, "mOnSeekBarChangeListener");
        // One second into the result past the head is one second past the end marker.
        listener.onProgressChanged(bar, waveform.pixelsToMs(waveform.getStart()) + 1000, true);
        shadowOf(getMainLooper()).idle();
        // The head is about 2 s here, so progress near 3 s maps to about 5 s in the file, the end
        // marker's 4 s plus 1 s.
        assertEquals(waveform.pixelsToMs(waveform.getEnd()) + 1000, player().getCurrentPosition());
    }

    @Test
    public void closingReleasesPlayerAndVisualizerAndStopsTheClock() {
        MediaPlayer player = player();
        Visualizer visualizer = ReflectionHelpers.getField(activity, "visualizer");
        // Runs the whole teardown from the resumed state.
        controller.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(player).getState());
        // A released Visualizer throws IllegalStateException when used, which shows it was
        // released.
        assertThrows(IllegalStateException.class, visualizer::getEnabled);
        Handler uiHandler = ReflectionHelpers.getField(activity, "uiHandler");
        // No time update is left queued to run against the destroyed screen.
        assertFalse(uiHandler.hasCallbacks(ReflectionHelpers.getField(activity, "updateTimeTask")));
    }
}
