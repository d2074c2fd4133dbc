/*
 * Builds test MP3 data as back-to-back identical frames. Each frame is a fixed header followed by
 * zero bytes, with one gain value written in twice. write stores the frames as a file and creates
 * its folder first.
 */
package com.dalnetra.mp3cutter;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Makes silent MPEG-1 Layer III frames (44.1 kHz, 128 kbps, mono, no CRC, 417 bytes, 1152
 * samples each). Both granules carry the given global_gain and no main data, so a decoder plays
 * silence while a frame scanner reads the gain from the side information.
 */
public class Mp3Fixture {
    public static final int FRAME_BYTES = 417;

    public static byte[] frames(int count, int globalGain) {
        byte[] out = new byte[count * FRAME_BYTES];
        for (int i = 0; i < count; i++) {
            int at = i * FRAME_BYTES;
            out[at] = (byte) 0xFF;
            out[at + 1] = (byte) 0xFB;
            out[at + 2] = (byte) 0x90;
            out[at + 3] = (byte) 0xC4;
            // Side info starts at byte 4: global_gain sits at bits 39 and 98 (granules 0 and 1).
            putBits(out, (at + 4) * 8 + 39, globalGain);
            // For frame 0 the first gain starts at bit 32+39=71, which is byte 8, bit 7 counted
            // from the top. The second starts at bit 130, which is byte 16, bit 2.
            putBits(out, (at + 4) * 8 + 98, globalGain);
        }
        return out;
    }

    public static File write(File file, int count, int globalGain) throws IOException {
        file.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(file);
        out.write(frames(count, globalGain));
        out.close();
        return file;
    }

    /**
     * Writes the low 8 bits of value, high bit first, from absolute bit position bit. It only ORs
     * bits in, so the target bits must be zero, as they are in a fresh array.
     */
    private static void putBits(byte[] b, int bit, int value) {
        for (int i = 0; i < 8; i++) {
            if ((value & (0x80 >> i)) != 0) {
                b[(bit + i) / 8] |= (byte) (0x80 >> ((bit + i) % 8));
            }
        }
    }
}
