/*
 * Robolectric tests that open AudioPlayerActivity on a small file named by the "audio" extra. They
 * check play and pause from the button and the album art, seeking by touch on the ring, the clock
 * and arc that follow progress, the waveform drawn from Visualizer bytes, and the release of the
 * Visualizer and the player. setUp makes every source report 10 s, so each expected number (00:10,
 * 2500 ms, 108 degrees) comes from that duration. The player is the static
 * AudioRepository.mediaPlayer, which the activity and all tests share, and tearDown pauses it.
 */
package com.dalnetra.mp3cutter.mp3cutter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.media.MediaPlayer;
import android.media.audiofx.Visualizer;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.activity.AudioPlayerActivity;
import com.dalnetra.mp3cutter.mp3cutter.util.AudioRepository;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowCanvas;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowLegacyCanvas;
import org.robolectric.shadows.ShadowLegacyPath;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPath;
import org.robolectric.shadows.ShadowVisualizer;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.Arrays;

/** The player as My creations opens it. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.LEGACY) // drawing is read back from ShadowLegacyCanvas
public class PlayerTest {

    /**
     * Kept so a test can drive the activity's lifecycle after setup, as the release test does with
     * pause, stop and destroy.
     */
    private ActivityController<AudioPlayerActivity> controller;
    private AudioPlayerActivity activity;

    @Before
    public void setUp() throws Exception {
        // The player is given a FileDescriptor, whose key is not the path: every source lasts 10 s.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // Only the file's existence and name matter here: the provider above gives 10 s for any
        // source, and the name is what the song title shows.
        File file = new File(RuntimeEnvironment.getApplication().getFilesDir(), "song.mp3");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[2048]);
        }
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AudioPlayerActivity.class)
                .putExtra("audio", file.getPath());
        // setup() takes the activity through create, start and resume, so the player and its views
        // exist before any test runs.
        controller = Robolectric.buildActivity(AudioPlayerActivity.class, intent).setup();
        activity = controller.get();
        // Runs the tasks the activity posted to the main looper while starting, so every test
        // begins after them.
        shadowOf(getMainLooper()).idle();
    }

    @After
    public void tearDown() {
        // Pausing ends the progress thread.
        if (AudioRepository.mediaPlayer.isPlaying()) {
            AudioRepository.mediaPlayer.pause();
        }
    }

    private String text(int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /**
     * Each getDrawable call gives a new Drawable, so the icon is matched by the ConstantState its
     * resource shares rather than by identity.
     */
    private boolean shows(int drawable) {
        ImageView play = activity.findViewById(R.id.baseedit_playorpause);
        return play.getDrawable().getConstantState() == activity.getDrawable(drawable).getConstantState();
    }

    /**
     * Draws the view into a fresh bitmap of its own size and returns the canvas shadow that
     * recorded the arcs and paths; the view must be laid out, since Bitmap.createBitmap rejects a
     * zero width or height.
     */
    private static ShadowLegacyCanvas draw(View view) {
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        view.draw(canvas);
        return Shadow.extract(canvas);
    }

    private void play() {
        activity.findViewById(R.id.baseedit_playorpause).performClick();
    }

    @Test
    public void buttonAndAlbumArtTogglePlayback() {
        assertEquals("song.mp3", text(R.id.songname));
        play();
        assertTrue(AudioRepository.mediaPlayer.isPlaying());
        assertTrue(shows(R.drawable.pause_icon));
        assertNotNull(activity.findViewById(R.id.circleimg).getAnimation());
        // 10000 ms from the media info provider, shown as minutes and seconds.
        assertEquals("00:10", text(R.id.baseedit_alltime));

        // Tapping the album art also toggles playback: here it pauses, swaps the icon back and
        // stops the turning animation.
        activity.findViewById(R.id.circleimg).performClick();
        assertFalse(AudioRepository.mediaPlayer.isPlaying());
        assertTrue(shows(R.drawable.play_icon));
        assertNull(activity.findViewById(R.id.circleimg).getAnimation());

        activity.findViewById(R.id.circleimg).performClick();
        assertTrue(AudioRepository.mediaPlayer.isPlaying());
        play();
        assertFalse(AudioRepository.mediaPlayer.isPlaying());
    }

    @Test
    public void dragOnRingSeeksPlayer() {
        play(); // sets the ring's range to the duration
        play(); // paused: the art stops turning (its frames would move the clock on in idle)
        View ring = activity.findViewById(R.id.musicseek);
        float cx = ring.getWidth() / 2f, cy = ring.getHeight() / 2f;
        // The touch radius is the ring's half size less 8 dp. A DOWN at (cx + r, cy) lies 90
        // degrees clockwise from the top, so 90/360 of 10000 ms gives 2500; the bottom, at 180
        // degrees, gives 5000.
        float r = Math.min(cx, cy) - 8 * activity.getResources().getDisplayMetrics().density;
        long t = SystemClock.uptimeMillis();
        // Down on the right side of the ring (a quarter), drag to the bottom (half), release.
        assertTrue(ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx + r, cy, 0)));
        shadowOf(getMainLooper()).idle(); // the seek completes
        assertEquals(2500, AudioRepository.mediaPlayer.getCurrentPosition());
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_MOVE, cx, cy + r, 0));
        ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, cx, cy + r, 0));
        shadowOf(getMainLooper()).idle();
        assertEquals(5000, AudioRepository.mediaPlayer.getCurrentPosition());
        // A touch inside the ring is not a seek.
        assertFalse(ring.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, cx, cy, 0)));
    }

    @Test
    public void progressUpdatesMoveRingAndClock() throws Exception {
        View ring = activity.findViewById(R.id.musicseek);
        assertEquals(0, draw(ring).getDrawnArc(0).sweepAngle, 0.01);
        // Frames wait for the clock: the endless art rotation would otherwise push it on by itself.
        ShadowChoreographer.setPaused(true);
        play();
        // Moves the looper clock 3 s ahead; the shadow player's position follows that clock,
        // giving 3000 ms.
        shadowOf(getMainLooper()).idleFor(Duration.ofSeconds(3));
        Thread.sleep(300); // the progress thread posts every 100 ms
        shadowOf(getMainLooper()).idle();

        assertEquals("00:03", text(R.id.baseedit_nowtime));
        assertEquals(3000, AudioRepository.mediaPlayer.getCurrentPosition());
        // 3 s of 10 s: the arc from the top, clockwise, over 108 degrees.
        ShadowCanvas.ArcPaintHistoryEvent arc = draw(ring).getDrawnArc(0);
        // Android measures arc angles clockwise from three o'clock, so -90 is the top, and
        // 3000/10000 × 360 = 108.
        assertEquals(-90, arc.startAngle, 0.01);
        assertEquals(108, arc.sweepAngle, 0.01);
    }

    @Test
    public void visualizerBytesReachWaveView() {
        View wave = activity.findViewById(R.id.musicWave);
        assertFalse(draw(wave).hasDrawnPath());
        // The Visualizer is a private field of the activity, read by reflection so that its shadow
        // can be fed.
        Visualizer visualizer = ReflectionHelpers.getField(activity, "visualizer");
        ShadowVisualizer shadow = shadowOf(visualizer);
        shadow.setSource(new ShadowVisualizer.VisualizerSource() {
            @Override
            public int getWaveForm(byte[] waveform) {
                Arrays.fill(waveform, (byte) 255); // loudest: the line runs along the top
                return Visualizer.SUCCESS;
            }
        });
        shadow.triggerDataCapture();
        ShadowLegacyPath path = Shadow.extract(draw(wave).getDrawnPath(0));
        assertEquals(1024, path.getPoints().size());
        for (ShadowPath.Point point : path.getPoints()) {
            // (byte) 255 is -1 in Java's signed bytes; every point is expected at height/256, for
            // example y = 1 for a 256-pixel-high view.
            assertEquals(wave.getHeight() / 256f, point.getY(), 0.01);
        }
    }

    @Test
    public void leavingReleasesTheVisualizerAndTheNextFileReleasesThePlayer() {
        MediaPlayer first = AudioRepository.mediaPlayer;
        Visualizer visualizer = ReflectionHelpers.getField(activity, "visualizer");
        // Runs the activity through to onDestroy, after which the Visualizer must be released: its
        // getEnabled then throws IllegalStateException.
        controller.pause().stop().destroy();
        assertThrows(IllegalStateException.class, visualizer::getEnabled);
        // A second activity opened on the same intent must release the first MediaPlayer, which
        // the MediaPlayer state machine then marks as END.
        Robolectric.buildActivity(AudioPlayerActivity.class, activity.getIntent()).setup();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(first).getState());
    }

    @Test
    public void doneGoesBack() {
        activity.findViewById(R.id.done).performClick();
        assertTrue(activity.isFinishing());
    }
}
