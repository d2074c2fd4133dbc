/*
 * Exercises Mp3CutterActivity end to end. open registers the file's duration with
 * ShadowMediaPlayer and builds the activity with a MusicTrack extra, and loaded then waits for the
 * waveform. Each test types times into the start and end fields, presses buttons and checks what
 * was written. Saved files are found by name in AudioRepository.storageDirectory and counted back
 * through SoundFile. Every MediaStore insert lands in MediaStandIn, whose static rows each test
 * starts empty. The main looper is stepped by hand through waitUntil.
 */
package com.dalnetra.mp3cutter.mp3cutter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetra.mp3cutter.Mp3Fixture;
import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.activity.Mp3CutterActivity;
import com.dalnetra.mp3cutter.mp3cutter.model.MusicTrack;
import com.dalnetra.mp3cutter.mp3cutter.util.AudioRepository;
import com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile.SoundFile;
import com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile.WaveformView;
import com.dalnetra.mp3cutter.splashexit.activity.MyCreationActivity;
import com.jpardogo.android.googleprogressbar.library.GoogleProgressBar;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.function.BooleanSupplier;

/**
 * The cutter on MP3s made by Mp3Fixture: 200 frames of 1152 samples at 44.1 kHz last 5.22 s.
 * At the first zoom (half a pixel per frame) 1.0 s and 3.0 s fall on pixels 19 and 57, that is
 * frames 38 and 114.
 */
@RunWith(RobolectricTestRunner.class)
public class CutterAudioTest {
    private File dir;

    /** The phone's MediaStore as an app of target SDK 22 sees it: a row with _data is kept. */
    public static class MediaStandIn extends ContentProvider {
        /**
         * Static, so the test can read what the provider instance recorded; the copy-on-write list
         * accepts inserts from any thread.
         */
        static final List<ContentValues> rows = new CopyOnWriteArrayList<>();
        /**
         * Holds the thread check of the latest insert only.
         */
        static boolean insertedOnMainThread;

        public boolean onCreate() {
            return true;
        }

        public Uri insert(Uri uri, ContentValues values) {
            rows.add(values);
            insertedOnMainThread = Looper.getMainLooper().isCurrentThread();
            // The returned id equals the row count, so the first insert gets id 1.
            return ContentUris.withAppendedId(uri, rows.size());
        }

        public Cursor query(Uri uri, String[] p, String s, String[] a, String o) {
            return null;
        }

        public String getType(Uri uri) {
            return null;
        }

        public int delete(Uri uri, String s, String[] a) {
            return 0;
        }

        public int update(Uri uri, ContentValues v, String s, String[] a) {
            return 0;
        }
    }

    @Before
    public void setUp() {
        dir = RuntimeEnvironment.getApplication().getCacheDir();
        // Made up front so the directory exists before the activity runs.
        new File(AudioRepository.tempDirectory).mkdirs();
        MediaStandIn.rows.clear();
        // Registered under MediaStore's authority, so the app's MediaStore inserts reach
        // MediaStandIn.
        Robolectric.setupContentProvider(MediaStandIn.class, MediaStore.AUTHORITY);
    }

    private Mp3CutterActivity open(File song, String title) {
        // Keyed by the file's path, with no preparation delay. 5224 ms is 200 frames × 1152
        // samples / 44100 Hz = 5.2245 s, rounded down.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(song.getPath()),
                new ShadowMediaPlayer.MediaInfo(5224, 0));
        MusicTrack track = new MusicTrack();
        track.setPath(song.getPath());
        track.setTitle(title);
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Mp3CutterActivity.class)
                .putExtra("music", track);
        return Robolectric.buildActivity(Mp3CutterActivity.class, intent).setup().get();
    }

    private Mp3CutterActivity loaded(String title, int frames) throws Exception {
        // All frames carry global gain 120.
        Mp3CutterActivity activity = open(Mp3Fixture.write(new File(dir, title + ".mp3"), frames, 120), title);
        WaveformView waveform = activity.findViewById(R.id.waveform);
        waitUntil(waveform::hasSoundFile);
        // The marker times are written 100 ms later.
        shadowOf(getMainLooper()).idleFor(Duration.ofMillis(200));
        return activity;
    }

    /** Runs main looper tasks one by one: idle() would not return while the save spinner turns. */
    private static void waitUntil(BooleanSupplier done) throws InterruptedException {
        // At most 2000 rounds of a 2 ms sleep plus one main-looper task. The final assert fails
        // the test if the condition never became true.
        for (int i = 0; i < 2000 && !done.getAsBoolean(); i++) {
            Thread.sleep(2);
            shadowOf(getMainLooper()).runOneTask();
        }
        assertTrue(done.getAsBoolean());
    }

    private static void select(Mp3CutterActivity activity, String start, String end) {
        TextView startText = activity.findViewById(R.id.starttext);
        TextView endText = activity.findViewById(R.id.endtext);
        // Each field gets focus before its text changes, as when a user edits it.
        startText.requestFocus();
        startText.setText(start);
        endText.requestFocus();
        endText.setText(end);
    }

    private static File saved(String title) {
        File[] files = new File(AudioRepository.storageDirectory).listFiles(
                (d, name) -> name.startsWith(title + "Mp3 Cutter_") && name.endsWith(".mp3"));
        // Saved names start with the title plus "Mp3 Cutter_", and exactly one match is required.
        assertEquals(1, files.length);
        return files[0];
    }

    private static int frames(File file) throws Exception {
        // Counts frames by reading the file back with the app's own SoundFile.
        return SoundFile.create(file.getPath(), f -> true).getNumFrames();
    }

    private static ContentValues insertedRow() {
        // Exactly one insert is expected per save.
        assertEquals(1, MediaStandIn.rows.size());
        return MediaStandIn.rows.get(0);
    }

    @Test
    public void loadsTrackAndShowsItsFrames() throws Exception {
        Mp3CutterActivity activity = loaded("song", 200);

        assertEquals("0.00", ((TextView) activity.findViewById(R.id.starttext)).getText().toString());
        // The end field starts at the full 5.2245 s length, shown to two decimals.
        assertEquals("5.22", ((TextView) activity.findViewById(R.id.endtext)).getText().toString());
        // 255 is full opacity for both markers.
        assertEquals(255, ((ImageView) activity.findViewById(R.id.startmarker)).getImageAlpha());
        assertEquals(255, ((ImageView) activity.findViewById(R.id.endmarker)).getImageAlpha());
    }

    @Test
    public void unsupportedExtensionIsReportedAndNothingShown() throws Exception {
        // MP3 bytes under a .wav name, so only the extension differs from a good file.
        Mp3CutterActivity activity = open(Mp3Fixture.write(new File(dir, "song.wav"), 200, 120), "song");
        waitUntil(() -> !ShadowLog.getLogsForTag("Ringdroid").isEmpty());

        assertEquals("handleFatalError", ShadowLog.getLogsForTag("Ringdroid").get(0).msg);
        assertFalse(((WaveformView) activity.findViewById(R.id.waveform)).hasSoundFile());
        // No dialog left over from the load is still showing.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void saveTrimmedWritesTheSelection() throws Exception {
        Mp3CutterActivity activity = loaded("cut", 200);
        select(activity, "1.0", "3.0");
        activity.findViewById(R.id.savesong).performClick();
        // While the cut is written, the save dialog shows the library's spinner.
        ViewGroup content = ShadowDialog.getLatestDialog().findViewById(android.R.id.content);
        // The spinner is the first child of the dialog's first content child.
        assertTrue(((ViewGroup) content.getChildAt(0)).getChildAt(0) instanceof GoogleProgressBar);
        waitUntil(activity::isFinishing);

        File out = saved("cut");
        // 76 frames at 1152 samples each and 44100 Hz give 87552 / 44100 = 1.985 s, which is the
        // 1985 ms duration checked below.
        assertEquals(114 - 38, frames(out));
        ContentValues row = insertedRow();
        assertEquals(out.getPath(), row.getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(1985, (int) row.getAsInteger(MediaStore.Audio.Media.DURATION));
        assertTrue(row.getAsBoolean(MediaStore.Audio.Media.IS_MUSIC));
        assertEquals(MyCreationActivity.class.getName(),
                shadowOf(activity).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void saveWithoutSelectionJoinsHeadAndTail() throws Exception {
        Mp3CutterActivity activity = loaded("rest", 200);
        // Delete is pressed before the range is typed, so the save keeps everything outside 1.0 to
        // 3.0.
        activity.findViewById(R.id.btnDelete).performClick();
        select(activity, "1.0", "3.0");
        // The save reads the joined file's duration back; the shadow knows it for the names the
        // next few seconds give.
        long now = System.currentTimeMillis();
        // Five names cover a save that finishes up to four seconds from now. The 3000 ms read back
        // is what the duration check expects, not the real length of 124 frames.
        for (int s = 0; s < 5; s++) {
            String name = "restMp3 Cutter_" + new SimpleDateFormat("yyyyMMdd_HHmmss")
                    .format(new Date(now + s * 1000)) + ".mp3";
            ShadowMediaMetadataRetriever.addMetadata(DataSource.toDataSource(activity,
                    Uri.parse(new File(AudioRepository.storageDirectory, name).getAbsolutePath())),
                    MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");
        }
        activity.findViewById(R.id.savesong).performClick();
        waitUntil(activity::isFinishing);

        // Frames 0-37 before the selection, then 114-199 after it.
        File out = saved("rest");
        assertEquals(38 + 86, frames(out));
        assertEquals(out.getPath(), insertedRow().getAsString(MediaStore.MediaColumns.DATA));
        assertEquals(3000, (int) insertedRow().getAsInteger(MediaStore.Audio.Media.DURATION));
        assertTrue(MediaStandIn.insertedOnMainThread);
    }

    @Test
    public void previewTappedBeforeThePlayerIsReadyDoesNothing() throws Exception {
        // The seek test runs before the player is made; its source, the one open() does not
        // name, waits until the tap is done.
        CountDownLatch tapped = new CountDownLatch(1);
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            try {
                tapped.await();
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            return new ShadowMediaPlayer.MediaInfo(5224, 0);
        });
        Mp3CutterActivity activity = open(Mp3Fixture.write(new File(dir, "early.mp3"), 200, 120), "early");
        activity.findViewById(R.id.yrplay).performClick();
        // The private mediaPlayer field is read by reflection; null shows the tap created no
        // player.
        assertNull(ReflectionHelpers.getField(activity, "mediaPlayer"));
        // Releases the blocked source so the player setup can finish after the test.
        tapped.countDown();
    }

    @Test
    public void tinyOutputIsDeletedAndReported() throws Exception {
        Mp3CutterActivity activity = loaded("tiny", 200);
        // One pixel per frame: 1.0 s and 1.03 s are frames 38 and 39, one frame of 417 bytes.
        activity.findViewById(R.id.mZoomInButton).performClick();
        select(activity, "1.0", "1.03");
        activity.findViewById(R.id.savesong).performClick();
        // The load and save progress dialogs are AlertDialogs too.
        waitUntil(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));

        // The latest dialog is now the error dialog, whose message must be too_small_error.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals(activity.getString(R.string.too_small_error), shadowOf(dialog).getMessage().toString());
        assertEquals(0, new File(AudioRepository.storageDirectory).listFiles(
                (d, name) -> name.startsWith("tinyMp3 Cutter_")).length);
        assertTrue(MediaStandIn.rows.isEmpty());
        // The activity stays open after the error, whereas a good save finishes it.
        assertFalse(activity.isFinishing());
    }

    @Test
    public void writtenSegmentReadsBackAsTheSameFrames() throws Exception {
        // An ID3v2 tag of 10 + 20 bytes, then three frames of gain 100 and three of gain 200.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bytes.write(new byte[]{'I', 'D', '3', 3, 0, 0, 0, 0, 0, 20});
        bytes.write(new byte[20]);
        bytes.write(Mp3Fixture.frames(3, 100));
        bytes.write(Mp3Fixture.frames(3, 200));
        File song = new File(dir, "tagged.mp3");
        Files.write(song.toPath(), bytes.toByteArray());
        SoundFile sound = SoundFile.create(song.getPath(), f -> true);
        // 30 tag bytes plus two frames of 417 bytes give 864.
        int at = 30 + 2 * Mp3Fixture.FRAME_BYTES;
        assertEquals(at, sound.frameToByteOffset(2));

        File segment = new File(dir, "segment.mp3");
        // Three frames from frame 2: the last gain-100 frame and the first two gain-200 frames.
        sound.writeSegment(segment, 2, 3);

        SoundFile back = SoundFile.create(segment.getPath(), f -> true);
        assertEquals(3, back.getNumFrames());
        assertArrayEquals(new int[]{100, 200, 200}, Arrays.copyOf(back.getFrameGains(), 3));
        // The segment is a byte copy of those frames, with no tag in front.
        assertArrayEquals(Arrays.copyOfRange(bytes.toByteArray(), at, at + 3 * Mp3Fixture.FRAME_BYTES),
                Files.readAllBytes(segment.toPath()));
    }

    @Test
    public void cancelStopsLoading() throws Exception {
        // A named pipe holds the load until the test writes to it.
        File song = new File(dir, "pipe.mp3");
        // Needs a system with mkfifo; reading the pipe blocks until a writer opens it and writes.
        new ProcessBuilder("mkfifo", song.getPath()).start().waitFor();
        Mp3CutterActivity activity = open(song, "pipe");
        // Cancels the load dialog while the load is still blocked on the pipe.
        ShadowDialog.getLatestDialog().cancel();
        shadowOf(getMainLooper()).idle();
        // Writing 100 frames lets the blocked load go on, so the earlier cancel is what decides
        // the outcome.
        try (FileOutputStream out = new FileOutputStream(song)) {
            out.write(Mp3Fixture.frames(100, 120));
        }
        waitUntil(activity::isFinishing);

        // No waveform was set even though valid frames arrived.
        assertFalse(((WaveformView) activity.findViewById(R.id.waveform)).hasSoundFile());
    }
}
