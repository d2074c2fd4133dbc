/*
 * Checks the home, music list, contact list and My creations screens under Robolectric. One
 * provider class is registered for both the media and contacts authorities and answers from the
 * static tracks and people tables. setUp clears AudioRepository's static lists, points the system
 * ringtone at internal media 1, mounts external storage and writes empty files of set sizes, so
 * rows show real sizes. Each test changes the tables or files before building an activity, since
 * the screens read them when created or resumed. Helpers lay out a RecyclerView to reach its rows
 * and pop the next started intent; openFromHome goes through the home button, so each list gets
 * the intent that button builds.
 */
package com.dalnetra.mp3cutter.mp3cutter;

import static android.os.Looper.getMainLooper;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.media.MediaMetadataRetriever;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.os.Environment;
import android.provider.Settings;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.dalnetra.mp3cutter.R;
import com.dalnetra.mp3cutter.mp3cutter.activity.AudioPlayerActivity;
import com.dalnetra.mp3cutter.mp3cutter.activity.ContactSelectionActivity;
import com.dalnetra.mp3cutter.mp3cutter.activity.MainActivity;
import com.dalnetra.mp3cutter.mp3cutter.activity.Mp3CutterActivity;
import com.dalnetra.mp3cutter.mp3cutter.activity.MusicSelectionActivity;
import com.dalnetra.mp3cutter.mp3cutter.model.MusicTrack;
import com.dalnetra.mp3cutter.mp3cutter.util.AudioRepository;
import com.dalnetra.mp3cutter.splashexit.activity.MyCreationActivity;
import com.dalnetra.mp3cutter.splashexit.global.AppConfig;

import java.io.File;
import java.io.RandomAccessFile;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

/** Home, music list, contact list and My creations, on a MediaStore and contacts filled as a phone holds them. */
@RunWith(RobolectricTestRunner.class)
public class ListScreensTest {

    /** MediaStore audio rows: _id, _data, album_id, title, artist, album, duration. */
    static List<String[]> tracks = new ArrayList<>();
    /** Contacts: _id, display_name, phone number, custom_ringtone. */
    static List<String[]> people = new ArrayList<>();
    /** Titles of content://media/internal/audio/media/<index>. */
    static final String[] RINGS = {"", "Ring.ogg", "Bells.ogg"};

    /** The phone's MediaStore ("media") and contacts ("com.android.contacts") providers, just the paths the app asks. */
    public static class PhoneProvider extends ContentProvider {
        @Override
        public boolean onCreate() {
            return true;
        }

        /**
         * Selection and sort order are ignored, apart from the phones query's contact id, so any
         * order a screen shows is its own.
         */
        @Override
        public Cursor query(Uri uri, String[] projection, String sel, String[] args, String order) {
            String path = uri.getPath(), last = uri.getLastPathSegment();
            MatrixCursor c;
            // Every track row is returned for the media list.
            if (path.equals("/external/audio/media")) {
                c = new MatrixCursor(new String[]{"_id", "_data", "album_id", "title", "artist", "album", "duration"});
                for (String[] t : tracks) c.addRow(t);
            } else if (path.startsWith("/external/audio/albums/")) {
                // An empty cursor, so no album has art.
                c = new MatrixCursor(new String[]{"album_art"});
            } else if (path.startsWith("/internal/audio/media/")) {
                c = new MatrixCursor(new String[]{"_display_name", "_size"});
                // The media index at the end of the URI picks the title from RINGS, e.g. 1 gives
                // Ring.ogg; the size is always 1000.
                c.addRow(new Object[]{RINGS[Integer.parseInt(last)], "1000"});
            } else if (path.equals("/contacts")) {
                c = new MatrixCursor(new String[]{"_id", "display_name", "custom_ringtone", "has_phone_number"});
                // Every contact reports a phone number; the ringtone column is the fourth field,
                // the one update changes.
                for (String[] p : people) c.addRow(new Object[]{p[0], p[1], p[3], "1"});
            } else if (path.equals("/data/phones")) {
                c = new MatrixCursor(new String[]{"contact_id", "data1"});
                // args[0] is the contact id whose numbers are asked for.
                for (String[] p : people) if (p[0].equals(args[0])) c.addRow(new Object[]{p[0], p[2]});
            } else {
                // phone_lookup/<number>, asked for _ID and LOOKUP_KEY
                c = new MatrixCursor(projection);
                // Numbers must match exactly; the lookup key returned is "key" plus the id.
                for (String[] p : people) if (p[2].equals(last)) c.addRow(new Object[]{p[0], "key" + p[0]});
            }
            return c;
        }

        @Override
        public int update(Uri uri, ContentValues values, String sel, String[] args) {
            // contacts/lookup/<key>/<id>
            for (String[] p : people) if (p[0].equals(uri.getLastPathSegment())) p[3] = values.getAsString("custom_ringtone");
            return 1;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String sel, String[] args) {
            return 0;
        }
    }

    File music;
    String big, tiny;

    @Before
    public void setUp() throws Exception {
        // The repository keeps its lists in statics that outlive a single test, so they are
        // emptied before each one.
        AudioRepository.audioTracks = new ArrayList<>();
        AudioRepository.audioFolders = new ArrayList<>();
        AudioRepository.contacts = new ArrayList<>();
        AudioRepository.ringtoneName = null;
        AudioRepository.ringtoneSize = null;
        AppConfig.acLink = "";
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Index 1 of RINGS, so the default ringtone's title reads Ring.ogg.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.RINGTONE, "content://media/internal/audio/media/1");
        // One class under both authorities; reading the statics is how each provider instance sees
        // the test data.
        Robolectric.setupContentProvider(PhoneProvider.class, "media");
        Robolectric.setupContentProvider(PhoneProvider.class, "com.android.contacts");

        music = new File(Environment.getExternalStorageDirectory(), "Music");
        music.mkdirs();
        // 1572864 bytes is 1.5 × 1048576, shown as 1.5 MB; the 512-byte file is the one the music
        // list refuses.
        big = file(music, "zulu.mp3", 1572864);
        tiny = file(music, "tiny.mp3", 512);
        tracks.clear();
        // 185000 ms shows as 03:05; artist "Alpha" before "beta" puts Tiny first only when case is
        // ignored.
        tracks.add(new String[]{"1", big, "3", "Zulu", "beta", "B", "185000"});
        tracks.add(new String[]{"2", tiny, "4", "Tiny", "Alpha", "A", "1000"});
        people.clear();
        // bob's ringtone is the system default's settings URI and Alice's is null; both must show
        // the default's title.
        people.add(new String[]{"1", "bob", "5550102", "content://settings/system/ringtone"});
        people.add(new String[]{"2", "Alice", "5550101", null});
    }

    /**
     * setLength gives the exact size without writing content, which is all the listings and size
     * checks read.
     */
    static String file(File dir, String name, long size) throws Exception {
        File f = new File(dir, name);
        try (RandomAccessFile raf = new RandomAccessFile(f, "rw")) {
            raf.setLength(size);
        }
        return f.getPath();
    }

    static View row(Activity activity, int listId, int pos) {
        RecyclerView rv = activity.findViewById(listId);
        // Robolectric does no layout pass here by itself, so measuring and laying out at 480 ×
        // 2000 makes the list bind its rows; an unbound position would give a null holder and a
        // NullPointerException.
        rv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 480, 2000);
        return rv.findViewHolderForAdapterPosition(pos).itemView;
    }

    static String text(Activity activity, int listId, int pos, int id) {
        return ((TextView) row(activity, listId, pos).findViewById(id)).getText().toString();
    }

    static Intent next(Activity activity) {
        // Each call removes the intent it returns, so calls in a row see successive launches, and
        // null when none is left.
        return shadowOf(activity).getNextStartedActivity();
    }

    /** Home as the splash opens it, resumed; the list screen its button opens. */
    static <T extends Activity> T openFromHome(Class<T> screen, int button) {
        // setup takes home through create, start and resume.
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        home.findViewById(button).performClick();
        Intent intent = next(home);
        assertEquals(screen.getName(), intent.getComponent().getClassName());
        // The screen is built from the very intent the button started.
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    @Test
    public void homeLoadsTracksAndContactsOnResumeAndItsButtonsOpenTheirScreens() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity home = controller.get();

        // sorted by artist ignoring case (Alpha before beta), contacts by name
        assertEquals("Tiny", AudioRepository.audioTracks.get(0).getTitle());
        assertEquals("Zulu", AudioRepository.audioTracks.get(1).getTitle());
        // Folders are stored with a trailing slash.
        assertEquals(music.getPath() + "/", AudioRepository.audioFolders.get(0));
        assertEquals("Alice", AudioRepository.contacts.get(0).getName());
        assertEquals("bob", AudioRepository.contacts.get(1).getName());
        // Loading again on resume must not add the contacts twice.
        controller.pause().resume();
        assertEquals(2, AudioRepository.contacts.size());

        home.findViewById(R.id.ringtone).performClick();
        assertEquals(MusicSelectionActivity.class.getName(), next(home).getComponent().getClassName());
        home.findViewById(R.id.contacts).performClick();
        assertEquals(ContactSelectionActivity.class.getName(), next(home).getComponent().getClassName());
        // Set before the click, as the link is read when it happens.
        AppConfig.acLink = "https://play.google.com/store/apps/developer?id=Dalnetra";
        home.findViewById(R.id.moreapps).performClick();
        Intent view = next(home);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals(Uri.parse(AppConfig.acLink), view.getData());
    }

    @Test
    public void moreAppsOfflineToastsAndOpensNothing() {
        MainActivity home = Robolectric.buildActivity(MainActivity.class).setup().get();
        ConnectivityManager cm = (ConnectivityManager) home.getSystemService(ConnectivityManager.class);
        // No active network, so the click has nothing to open.
        shadowOf(cm).setActiveNetworkInfo(null);
        AppConfig.acLink = "https://play.google.com/store/apps/developer?id=Dalnetra";
        home.findViewById(R.id.moreapps).performClick();
        assertEquals("No Internet Connection..", ShadowToast.getTextOfLatestToast());
        assertNull(next(home));
    }

    @Test
    public void musicListShowsTracksRefusesTinyFileAndOpensCutterWithTrack() {
        MusicSelectionActivity list = openFromHome(MusicSelectionActivity.class, R.id.ringtone);
        assertEquals(View.GONE, list.findViewById(R.id.nomusicfound).getVisibility());
        // Row 1, because Tiny sorts first.
        assertEquals("Zulu", text(list, R.id.rvMusicList, 1, R.id.musicname));
        assertEquals("beta", text(list, R.id.rvMusicList, 1, R.id.singer));
        assertEquals("03:05", text(list, R.id.rvMusicList, 1, R.id.musictime));
        assertEquals("1.5 MB", text(list, R.id.rvMusicList, 1, R.id.musicsize));

        // Tiny, 512 bytes, is refused with a dialog and launches nothing.
        row(list, R.id.rvMusicList, 0).performClick();
        AlertDialog refused = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(refused.isShowing());
        assertEquals(list.getString(R.string.alertfile), shadowOf(refused).getTitle().toString());
        assertNull(next(list));

        row(list, R.id.rvMusicList, 1).performClick();
        Intent cut = next(list);
        assertEquals(Mp3CutterActivity.class.getName(), cut.getComponent().getClassName());
        // The track goes as a Serializable extra under "music", the key the cutter reads.
        assertEquals(big, ((MusicTrack) cut.getSerializableExtra("music")).getPath());
    }

    @Test
    public void musicListWithNoTracksShowsNoMusicText() {
        // Cleared before home is built, since home loads the tracks when it starts.
        tracks.clear();
        MusicSelectionActivity list = openFromHome(MusicSelectionActivity.class, R.id.ringtone);
        assertEquals(View.VISIBLE, list.findViewById(R.id.nomusicfound).getVisibility());
        assertEquals(View.GONE, list.findViewById(R.id.rvMusicList).getVisibility());
    }

    @Test
    public void contactListShowsContactsAndPickedRingtoneBecomesCustomRingtone() {
        ContactSelectionActivity list = openFromHome(ContactSelectionActivity.class, R.id.contacts);
        assertEquals("A", text(list, R.id.rvContactList, 0, R.id.firstlatter));
        assertEquals("Alice", text(list, R.id.rvContactList, 0, R.id.contactname));
        assertEquals("5550101", text(list, R.id.rvContactList, 0, R.id.contactnumber));
        // Both contacts show the default's title: Alice has no ringtone and bob's is the default's
        // URI.
        assertEquals("Default ringtone(Ring.ogg)", text(list, R.id.rvContactList, 0, R.id.contactringtone));
        assertEquals("Default ringtone(Ring.ogg)", text(list, R.id.rvContactList, 1, R.id.contactringtone));

        // Row 0 is Alice, as contacts are sorted by name.
        row(list, R.id.rvContactList, 0).performClick();
        Intent picker = next(list);
        assertEquals(RingtoneManager.ACTION_RINGTONE_PICKER, picker.getAction());
        Uri bells = Uri.parse("content://media/internal/audio/media/2");
        // receiveResult hands the list the picker's answer as the picker would, with media 2,
        // Bells.ogg.
        shadowOf(list).receiveResult(picker, Activity.RESULT_OK,
                new Intent().putExtra(RingtoneManager.EXTRA_RINGTONE_PICKED_URI, bells));

        // people.get(1) is Alice; the provider was given the picked ringtone's title.
        assertEquals("Bells.ogg", people.get(1)[3]);
        assertEquals("Bells.ogg", text(list, R.id.rvContactList, 0, R.id.contactringtone));
        assertEquals("Default ringtone(Ring.ogg)", text(list, R.id.rvContactList, 1, R.id.contactringtone));
        // Reloading after the pick must not add the contacts twice.
        assertEquals(2, AudioRepository.contacts.size());
    }

    @Test
    public void contactsAreListedInOrderOnAPhoneWithNoDefaultRingtone() {
        // A phone with no default ringtone must still list every contact in name order.
        Settings.System.putString(RuntimeEnvironment.getApplication().getContentResolver(),
                Settings.System.RINGTONE, null);
        Robolectric.buildActivity(MainActivity.class).setup();
        assertEquals(2, AudioRepository.contacts.size());
        assertEquals("Alice", AudioRepository.contacts.get(0).getName());
    }

    @Test
    public void myCreationsListsPlaysSharesAndDeletesAudioOverOneKb() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Mp3 Cutter");
        new File(dir, "temp").mkdirs();
        // b.mp3 and A.aac are over 1 KB; c.mp3 at exactly 1024 bytes and d.wav are not listed, nor
        // is the temp folder.
        String b = file(dir, "b.mp3", 2048), a = file(dir, "A.aac", 1572864);
        file(dir, "c.mp3", 1024);
        file(dir, "d.wav", 4096);
        // 125000 ms shows as 02:05 and 3000 ms as 00:03.
        ShadowMediaMetadataRetriever.addMetadata(b, MediaMetadataRetriever.METADATA_KEY_DURATION, "125000");
        ShadowMediaMetadataRetriever.addMetadata(a, MediaMetadataRetriever.METADATA_KEY_DURATION, "3000");

        MyCreationActivity screen = Robolectric.buildActivity(MyCreationActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MyCreationActivity.class)).setup().get();
        assertEquals(2, MyCreationActivity.creations.size());
        assertEquals("A.aac", text(screen, R.id.rv_mycreation, 0, R.id.item_success_title));
        assertEquals("00:03", text(screen, R.id.rv_mycreation, 0, R.id.item_success_time));
        assertEquals("1.5 MB", text(screen, R.id.rv_mycreation, 0, R.id.item_success_size));
        assertEquals("b.mp3", text(screen, R.id.rv_mycreation, 1, R.id.item_success_title));
        assertEquals("02:05", text(screen, R.id.rv_mycreation, 1, R.id.item_success_time));
        // The screen asks for RECORD_AUDIO once it opens.
        ShadowActivity.PermissionsRequest asked = shadowOf(screen).getLastRequestedPermission();
        assertEquals(android.Manifest.permission.RECORD_AUDIO, asked.requestedPermissions[0]);
        // denied with "never ask again", so no rationale is to be shown: not asked again
        shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(asked.requestedPermissions[0], false);
        screen.onRequestPermissionsResult(1, asked.requestedPermissions, new int[]{PackageManager.PERMISSION_DENIED});
        assertSame(asked, shadowOf(screen).getLastRequestedPermission());

        // Row 1 is b.mp3; its right side opens the player with the file path under "audio".
        row(screen, R.id.rv_mycreation, 1).findViewById(R.id.rlright).performClick();
        Intent play = next(screen);
        assertEquals(AudioPlayerActivity.class.getName(), play.getComponent().getClassName());
        assertEquals(b, play.getStringExtra("audio"));

        row(screen, R.id.rv_mycreation, 1).findViewById(R.id.item_success_share).performClick();
        Intent chooser = next(screen);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real ACTION_SEND intent, whose stream is the file's URI.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(Uri.fromFile(new File(b)), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // Always row 0: once A.aac is gone, b.mp3 moves up into it.
        for (String gone : new String[]{a, b}) {
            row(screen, R.id.rv_mycreation, 0).findViewById(R.id.item_success_delete).performClick();
            ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
            // Runs what the dialog's confirm posted, so the deletion and list update are done
            // before the check.
            shadowOf(getMainLooper()).idle();
            assertFalse(new File(gone).exists());
        }
        // With nothing left the empty view shows and the list hides.
        assertEquals(View.VISIBLE, screen.findViewById(R.id.novideoimage).getVisibility());
        assertEquals(View.GONE, screen.findViewById(R.id.rv_mycreation).getVisibility());
        assertEquals("No Audio Found..", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void myCreationsRowWithOnlyAnAlbumTagShowsZeroTimeAndMusicIcon() throws Exception {
        File dir = new File(Environment.getExternalStorageDirectory(), "Mp3 Cutter");
        dir.mkdirs();
        // The file has only an album tag, no duration and no picture.
        ShadowMediaMetadataRetriever.addMetadata(file(dir, "e.mp3", 2048), MediaMetadataRetriever.METADATA_KEY_ALBUM, "Best");
        MyCreationActivity screen = Robolectric.buildActivity(MyCreationActivity.class).setup().get();
        assertEquals("00:00", text(screen, R.id.rv_mycreation, 0, R.id.item_success_time));
        ImageView image = row(screen, R.id.rv_mycreation, 0).findViewById(R.id.item_success_image);
        // With no embedded picture the row shows the music drawable.
        assertEquals(R.drawable.music, shadowOf(image.getDrawable()).getCreatedFromResId());
    }
}
