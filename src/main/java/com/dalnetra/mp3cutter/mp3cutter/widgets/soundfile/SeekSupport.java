/*
 * Runs a one-time playback test and stores its boolean under one preference key, returning the
 * stored answer on every later call. A test run blocks the calling thread for the MediaPlayer
 * prepare plus up to a second of polling.
 */
package com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile;

import android.content.SharedPreferences;
import android.media.MediaPlayer;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;

/**
 * Finds out whether this device's MediaPlayer plays an MP3 given as a byte range that starts in
 * the middle of the file. The answer is kept in the given preferences, so the test runs once.
 */
public class SeekSupport {
    private static final String PREF_SEEK_SUPPORTED = "seek_supported";

    // A silent MPEG 1 Layer III frame: 44.1 kHz, 128 kbps, mono, no CRC, 417 bytes, 26 ms.
    private static final int FRAME_BYTES = 417;
    private static final int FRAMES = 100;

    /**
     * Writes a few silent frames to a temporary file and plays them from a frame in the middle.
     * Playback that moves on within a second means seeking by byte offset works. When the test
     * cannot tell (the player fails), the result is false.
     */
    public static boolean checkSeekSupport(SharedPreferences prefs) {
        // Checking contains, not a default value, lets a stored false count as an answer, so a
        // failed test is not repeated.
        if (prefs.contains(PREF_SEEK_SUPPORTED)) {
            return prefs.getBoolean(PREF_SEEK_SUPPORTED, false);
        }
        boolean supported = false;
        File file = null;
        MediaPlayer player = null;
        try {
            file = File.createTempFile("seektest", ".mp3");
            byte[] frames = new byte[FRAMES * FRAME_BYTES];
            // Only the first four bytes of each 417-byte frame are set; the rest stays zero.
            for (int i = 0; i < frames.length; i += FRAME_BYTES) {
                frames[i] = (byte) 0xFF;
                frames[i + 1] = (byte) 0xFB;
                frames[i + 2] = (byte) 0x90;
                frames[i + 3] = (byte) 0xC4;
            }
            FileOutputStream out = new FileOutputStream(file);
            out.write(frames);
            out.close();

            FileInputStream in = new FileInputStream(file);
            // Integer division gives 50 * 417 = 20850, the start of the 51st frame, so the player
            // gets the last 20850 of the 41700 bytes.
            long offset = FRAMES / 2 * FRAME_BYTES;
            player = new MediaPlayer();
            player.setDataSource(in.getFD(), offset, frames.length - offset);
            player.prepare();
            in.close();
            player.start();
            // Polls up to 20 times, 50 ms apart, and stops as soon as the position passes 0.
            for (int i = 0; i < 20 && !supported; i++) {
                Thread.sleep(50);
                supported = player.getCurrentPosition() > 0;
            }
        } catch (Exception e) {
            // Any exception, from file creation to playback, counts as no support; nothing is
            // rethrown, so the player and file are still released below.
            supported = false;
        }
        if (player != null) {
            player.release();
        }
        if (file != null) {
            file.delete();
        }
        // commit writes synchronously, so the answer is stored before this returns.
        prefs.edit().putBoolean(PREF_SEEK_SUPPORTED, supported).commit();
        return supported;
    }
}
