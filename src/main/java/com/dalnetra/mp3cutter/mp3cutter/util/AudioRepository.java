/*
 * Static state and helpers shared by the app: storage path constants, the loaded track, folder and
 * contact lists, the default-ringtone name and size, and one MediaPlayer. The loaders query
 * MediaStore and ContactsContract through a ContentResolver; tracks come back sorted by artist and
 * contacts sorted by name. getAudioFolders derives folder prefixes from audioTracks, so it depends
 * on that list already being set. Playback replaces any earlier player before preparing a new one.
 * releasePlayer and isPlaying share the class lock, which the background progress loop uses when
 * it polls.
 */
package com.dalnetra.mp3cutter.mp3cutter.util;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.provider.ContactsContract;
import android.provider.MediaStore;
import android.util.Log;
import android.widget.Toast;

import com.dalnetra.mp3cutter.mp3cutter.model.ContactItem;
import com.dalnetra.mp3cutter.mp3cutter.model.MusicTrack;

import java.io.File;
import java.io.FileInputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Iterator;

public class AudioRepository {

    /**
     * Resolves to "<external storage>/Mp3 Cutter/", so tempAudioPath becomes "<external
     * storage>/Mp3 Cutter/temp/temp.mp3".
     */
    public static final String storageDirectory = Environment.getExternalStorageDirectory() + File.separator + "Mp3 Cutter" + File.separator;
    public static final String tempDirectory = storageDirectory + "temp" + File.separator;
    public static final String tempAudioPath = tempDirectory + "temp.mp3";
    public static final String tempVideoPath = tempDirectory + "tempvideo";
    /**
     * Replaced as a whole by callers with the result of loadAudioTracks; activities index into it
     * directly by adapter position.
     */
    public static ArrayList<MusicTrack> audioTracks = new ArrayList<>();
    public static ArrayList<String> audioFolders = new ArrayList<>();
    /**
     * Created when the class loads, so it is bound to the looper of whichever thread first touches
     * AudioRepository.
     */
    public static Handler uiHandler = new Handler();
    public static ArrayList<ContactItem> contacts = new ArrayList<>();
    /**
     * Written by loadRingtoneInfo and kept between calls; loadContacts puts the name into its
     * display text.
     */
    public static String ringtoneName = null;
    public static String ringtoneSize = null;

    /**
     * An instance method, so createAppDirectories makes a throwaway instance to call it.
     */
    public boolean isSdCardMounted() {
        String state = Environment.getExternalStorageState();
        if (state.equals(Environment.MEDIA_MOUNTED)) {
            return true;
        } else
            return false;
    }

    /**
     * mkdir creates a single level, so the app directory has to exist before the temp directory
     * inside it is created; that is why the parent comes first.
     */
    public static void createAppDirectories(Context context) {
        if (new AudioRepository().isSdCardMounted()) {
            // App Directory
            File directory = new File(storageDirectory);
            if (!directory.exists()) {
                directory.mkdir();
            }

            // Temp Directory
            File tempDirectory = new File(AudioRepository.tempDirectory);
            if (!tempDirectory.exists()) {
                tempDirectory.mkdir();
            }

        } else {
            Toast.makeText(context, "no SD Card", Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Appends to the static contacts list without clearing it. Each phone row adds one
     * ContactItem, so a contact with two numbers appears twice. Any exception is printed, and the
     * list keeps whatever was added before it.
     */
    public static void loadContacts(Context context) {
        try {
            ContentResolver cr = context.getContentResolver();
            Cursor cursor = cr.query(ContactsContract.Contacts.CONTENT_URI, null, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    String id = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts._ID));
                    String name = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.DISPLAY_NAME));
                    String customRingtone = cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.CUSTOM_RINGTONE));
                    Log.e("R", " " + customRingtone);
                    // Runs once per contact row, and its result lands in the static ringtoneName
                    // used below.
                    Uri defaultRingtoneUri = RingtoneManager.getActualDefaultRingtoneUri(context.getApplicationContext(), RingtoneManager.TYPE_RINGTONE);
                    RingtoneManager.getRingtone(context, defaultRingtoneUri);
                    // A phone with no default ringtone has no URI to look up.
                    if (defaultRingtoneUri != null) {
                        loadRingtoneInfo(context, defaultRingtoneUri);
                    }
                    Log.e("d R", " Default ringtone(" + ringtoneName + ")");
                    // HAS_PHONE_NUMBER is read as text and parsed; contacts with 0 are skipped
                    // entirely.
                    if (Integer.parseInt(cursor.getString(cursor.getColumnIndex(ContactsContract.Contacts.HAS_PHONE_NUMBER))) > 0) {
                        Cursor pCur = cr.query(ContactsContract.CommonDataKinds.Phone.CONTENT_URI, null, ContactsContract.CommonDataKinds.Phone.CONTACT_ID + " = ?", new String[]{id}, null);
                        while (pCur.moveToNext()) {
                            String phno = pCur.getString(pCur.getColumnIndex(ContactsContract.CommonDataKinds.Phone.NUMBER));
                            // A missing custom ringtone and the system default-ringtone URI both
                            // display as the default. For example, with ringtoneName "Ring.ogg"
                            // the text becomes "Default ringtone(Ring.ogg)".
                            if (customRingtone == null) {
                                customRingtone = "Default ringtone(" + ringtoneName + ")";
                            }
                            if (customRingtone.equalsIgnoreCase("content://settings/system/ringtone")) {
                                customRingtone = "Default ringtone(" + ringtoneName + ")";
                            }
                            ContactItem item = new ContactItem(id, name, phno, customRingtone);
                            contacts.add(item);
                        }
                        pCur.close();

                    }
                } while (cursor.moveToNext());
            }
            if (cursor != null) {
                cursor.close();
            }
            // A case-insensitive sort by display name over the whole static list, including
            // entries from earlier calls.
            Collections.sort(contacts, new Comparator<ContactItem>() {
                public int compare(ContactItem o1, ContactItem o2) {
                    return compareByName(o1, o2);
                }

                public int compareByName(ContactItem first, ContactItem second) {
                    return first.getName().compareToIgnoreCase(second.getName());
                }
            });

        } catch (Exception e1) {
            e1.printStackTrace();
        }
        Log.e("Contact List Size", " " + contacts.size());
    }

    /**
     * For content URIs, reads DISPLAY_NAME and SIZE from the first row. For other URIs, or a query
     * with no row, values from an earlier call stay in place. The fallbacks below apply only while
     * a field is still null.
     */
    public static void loadRingtoneInfo(Context context, Uri uri) {
        if (uri.getScheme().equals("content")) {
            Cursor cursor = context.getContentResolver().query(uri, null, null, null, null);
            try {
                if (cursor != null && cursor.moveToFirst()) {
                    ringtoneName = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.DISPLAY_NAME));
                    ringtoneSize = cursor.getString(cursor.getColumnIndex(MediaStore.Audio.AudioColumns.SIZE));
                }
            } finally {
                if (cursor != null) {
                    cursor.close();
                }
            }
        }
        if (ringtoneName == null) {
            // Falls back to the last path segment; for a path "/media/internal/audio/media/12",
            // the name becomes "12".
            ringtoneName = uri.getPath();
            int cut = ringtoneName.lastIndexOf('/');
            if (cut != -1) {
                ringtoneName = ringtoneName.substring(cut + 1);
            }
        }
        if (ringtoneSize == null) {
            ringtoneSize = uri.getPath();
        }
    }

    /**
     * Returns a new list rather than filling audioTracks; the caller assigns it.
     */
    public static ArrayList<MusicTrack> loadAudioTracks(Context context) {
        ArrayList<MusicTrack> tracks = new ArrayList<MusicTrack>();

        Cursor audioCursor = context.getContentResolver().query(MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, null,null,null,null);

        if (audioCursor != null) {
            if (audioCursor.getCount() > 0) {
                // loop through the data
                audioCursor.moveToFirst();
                while (!audioCursor.isAfterLast()) {

                    MusicTrack track = new MusicTrack();

                    track.setId(audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media._ID)));
                    track.setPath(audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DATA)));
                    if (track.getPath()!=null && track.getPath().contains(".")) {
                        String path = track.getPath();
                        // The name is the text between the last '/' and the last '.', so
                        // "/sdcard/Music/song.mp3" gives "song".
                        String name = path.substring(path.lastIndexOf("/") + 1, path.lastIndexOf("."));
                        if (!name.isEmpty() && name != null && !name.equals("")) {
                            track.setName(name);
                        } else {
                            track.setName("unknown");
                        }
                    } else {
                        break;
                    }
                    track.setAlbumId(audioCursor.getInt(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM_ID)));
                    track.setTitle(audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.TITLE)));
                    track.setArtist(audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ARTIST)));
                    track.setAlbum(audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.ALBUM)));
                    track.setDuration(audioCursor.getString(audioCursor.getColumnIndex(MediaStore.Audio.Media.DURATION)));
                    tracks.add(track);
                    audioCursor.moveToNext();
                }
            }
            audioCursor.close();
        }
        // A case-insensitive sort by artist; MusicSelectionActivity shows tracks in this order.
        Collections.sort(tracks, new Comparator<MusicTrack>() {
            public int compare(MusicTrack o1, MusicTrack o2) {
                return compareByArtist(o1, o2);
            }

            public int compareByArtist(MusicTrack first, MusicTrack second) {
                return first.getArtist().compareToIgnoreCase(second.getArtist());
            }
        });
        return tracks;
    }

    /**
     * Adds one entry per track whose path has a '/', keeping the trailing slash and any
     * duplicates. For example, "/sdcard/Music/a.mp3" and "/sdcard/Music/b.mp3" both add
     * "/sdcard/Music/".
     */
    public static ArrayList<String> getAudioFolders() {

        ArrayList<String> folderpaths = new ArrayList<String>();

        Iterator<MusicTrack> iTracks = audioTracks.iterator();
        while (iTracks.hasNext()) {
            MusicTrack track = iTracks.next();
            String filepath = track.getPath();
            String folder = null;
            if (filepath.contains("/")) {
                int idx = filepath.lastIndexOf("/");
                folder = filepath.substring(0, idx + 1);
                folderpaths.add(folder);
            }
        }

        return folderpaths;
    }

    /**
     * Looks up the album row by id and returns its ALBUM_ART column, or null when the query gives
     * no row.
     */
    public static String getAlbumArt(Context context, int albumId) {

        String albumArt = null;
        final String selection = null;
        String[] header = new String[]{MediaStore.Audio.AlbumColumns.ALBUM_ART};

        Cursor cursor = context.getContentResolver().query(Uri.parse("content://media/external/audio/albums/" + Integer.toString(albumId)),
                header, selection, null, null);

        if (cursor.getCount() > 0 && cursor.getColumnCount() > 0) {
            cursor.moveToNext();
            albumArt = cursor.getString(0);
        }

        cursor.close();
        cursor = null;

        return albumArt;
    }

    /**
     * Turns a millisecond string into "mm:ss", with minutes wrapping at 60. "215000" gives 3 min
     * 35 s, so "03:35"; "3723000" (1 h 2 min 3 s) gives "02:03". Text that is not a number throws
     * NumberFormatException.
     */
    public static String formatDuration(String duration) {
        long dur = Long.valueOf(duration);

        long seconds = dur / 1000;
        seconds = seconds % 60;
        long minutes = dur / (60 * 1000);
        minutes = minutes % 60;

        return String.format("%02d:%02d", minutes, seconds);
    }

    /**
     * The one player shared by the whole app; startPlayback replaces it and releasePlayer clears
     * it to null.
     */
    public static MediaPlayer mediaPlayer;

    /**
     * Leaves the player prepared but not started, so the caller must start it. On any exception
     * the trace is printed and the new player is left unprepared.
     */
    public static void startPlayback(String filePath) {
        releasePlayer(); // Make sure to release player before playing next file

        try {
            AudioRepository.mediaPlayer = new MediaPlayer();
            AudioRepository.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);

            FileInputStream inputStream = new FileInputStream(filePath);
            AudioRepository.mediaPlayer.setDataSource(inputStream.getFD());
            inputStream.close();
            AudioRepository.mediaPlayer.prepare();
        } catch (Exception ex) {
            ex.printStackTrace();
        }
    }

    /**
     * Stops a playing player, then resets, releases and nulls it, so a later isPlaying or release
     * call sees null instead of a released player.
     */
    private static synchronized void releasePlayer() {
        if (AudioRepository.mediaPlayer != null) {
            if (mediaPlayer.isPlaying())
                mediaPlayer.stop();
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }
    }

    /**
     * A background thread sends message what=1 to the handler every 100 ms while playback runs. It
     * ends when playback stops, the player is released, or the thread is interrupted. If no player
     * exists at start, the thread ends at once.
     */
    public void startProgressUpdates(final Handler handler) {
        Thread thread = new Thread(new Runnable() {
            public void run() {
                if (mediaPlayer != null) {
                    while (isPlaying()) {
                        try {
                            // notify the handler while playback is running
                            Message.obtain(handler,
                                    1)
                                    .sendToTarget();
                            Thread.sleep(100L);
                        } catch (InterruptedException e) {
                            e.printStackTrace();
                            break;
                        }
                    }
                }
            }
        });
        thread.start();
    }

    /** Takes the same lock as releasePlayer, so the progress loop never reads a released player. */
    private static synchronized boolean isPlaying() {
        return mediaPlayer != null && mediaPlayer.isPlaying();
    }
}
