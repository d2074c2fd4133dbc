/*
 * Builds the title from the file name first, then overwrites title and artist from the first
 * MediaStore row whose data column equals the path, if the query finds one.
 */
package com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile;

import android.app.Activity;
import android.database.Cursor;
import android.provider.MediaStore;

import java.io.File;

/**
 * The title and artist of an audio file, from its MediaStore row. Without a row the title is the
 * file name without its extension and the artist is null.
 */
public class SongMetadata {
    public String title;
    public String artist;

    public SongMetadata(Activity activity, String path) {
        String name = new File(path).getName();
        int dot = name.lastIndexOf('.');
        // "song.mp3" gives "song"; a name with no dot, or whose only dot is its first character
        // such as ".mp3", is kept whole.
        title = dot > 0 ? name.substring(0, dot) : name;

        Cursor cursor = activity.getContentResolver().query(
                MediaStore.Audio.Media.getContentUriForPath(path),
                new String[]{MediaStore.Audio.Media.TITLE, MediaStore.Audio.Media.ARTIST},
                MediaStore.Audio.Media.DATA + " = ?", new String[]{path}, null);
        // A null cursor keeps the name-based title and a null artist.
        if (cursor == null) {
            return;
        }
        if (cursor.moveToFirst()) {
            title = cursor.getString(0);
            artist = cursor.getString(1);
        }
        cursor.close();
    }
}
