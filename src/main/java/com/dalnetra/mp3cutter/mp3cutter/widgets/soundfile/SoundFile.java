/*
 * Scans an MP3 file once, header by header, and builds parallel arrays of frame offset, length and
 * gain that the rest of the class reads. create checks the extension and calls readFile, which
 * skips any ID3v2 tag, slides a four-byte window over the bytes until it holds a valid header,
 * reads that frame whole and records it through addFrame. writeSegment later reopens the same file
 * and copies frames using only those arrays, so the file must not change between reading and
 * writing.
 */
package com.dalnetra.mp3cutter.mp3cutter.widgets.soundfile;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * An MP3 file (MPEG 1, 2 or 2.5 Layer III, CBR or VBR) read frame by frame without decoding. For
 * each frame it keeps the byte offset, the length and a gain for the waveform, taken from the
 * global_gain fields of the frame's side information.
 */
public class SoundFile {

    public interface ProgressListener {
        /**
         * Called while reading with the fraction of the file read so far. Returning false stops
         * reading; the frames read until then are kept.
         */
        boolean onProgress(double fractionComplete);
    }

    // Layer III bitrates in kbps by bitrate index, for MPEG 1 and for MPEG 2 / 2.5.
    private static final int[] BITRATES_V1 = {
            0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320, 0};
    private static final int[] BITRATES_V2 = {
            0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160, 0};
    // Sample rates by sample rate index, for MPEG 1; MPEG 2 halves them and MPEG 2.5 quarters them.
    private static final int[] SAMPLE_RATES_V1 = {44100, 48000, 32000};

    private File inputFile;
    private int numFrames;
    // numFrames + 1 entries: the last one is the byte just past the last frame.
    private int[] frameOffsets;
    private int[] frameLengths;
    private int[] frameGains;
    /**
     * sampleRate and samplesPerFrame come from the first frame; later frames must match its
     * version and sample rate, so both hold for the whole file.
     */
    private int sampleRate;
    private int samplesPerFrame;

    /**
     * Reads the file's frames. A file whose extension is not .mp3 gives null.
     */
    public static SoundFile create(String fileName, ProgressListener progressListener)
            throws IOException {
        File f = new File(fileName);
        if (!f.getName().toLowerCase().endsWith(".mp3")) {
            return null;
        }
        SoundFile soundFile = new SoundFile();
        soundFile.readFile(f, progressListener);
        return soundFile;
    }

    public int getNumFrames() {
        return numFrames;
    }

    public int[] getFrameGains() {
        return frameGains;
    }

    public int getSampleRate() {
        return sampleRate;
    }

    public int getSamplesPerFrame() {
        return samplesPerFrame;
    }

    /**
     * The byte offset of the frame in the file; numFrames gives the end of the last frame, and
     * any other frame outside the file gives -1.
     */
    public int frameToByteOffset(int frame) {
        if (frame < 0 || frame > numFrames) {
            return -1;
        }
        return frameOffsets[frame];
    }

    /**
     * Copies the bytes of frames startFrame to startFrame + numFrames - 1 into outputFile. Frames
     * past the end of the file are left out.
     */
    public void writeSegment(File outputFile, int startFrame, int numFrames) throws IOException {
        // Frames past the end are clipped here: startFrame 90 with 20 frames in a 100-frame file
        // copies frames 90 to 99.
        int endFrame = Math.min(startFrame + numFrames, this.numFrames);
        DataInputStream in = new DataInputStream(
                new BufferedInputStream(new FileInputStream(inputFile)));
        FileOutputStream out = new FileOutputStream(outputFile);
        byte[] buffer = new byte[2048];
        long pos = 0;
        for (int i = startFrame; i < endFrame; i++) {
            // Offsets only grow, so each frame is reached by skipping forward from the end of the
            // last one copied; bytes between frames are left out of the output.
            skipFully(in, frameOffsets[i] - pos);
            in.readFully(buffer, 0, frameLengths[i]);
            out.write(buffer, 0, frameLengths[i]);
            pos = frameOffsets[i] + frameLengths[i];
        }
        out.close();
        in.close();
    }

    private void readFile(File f, ProgressListener progressListener) throws IOException {
        inputFile = f;
        long fileSize = f.length();
        frameOffsets = new int[1024];
        frameLengths = new int[1024];
        frameGains = new int[1024];
        numFrames = 0;

        DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(f)));
        // 2048 bytes hold any frame this class accepts: the longest frameLength can return is
        // 1441, for 320 kbps at 32 kHz or 160 kbps at 8 kHz.
        byte[] frame = new byte[2048];
        long pos = 0;

        // An ID3v2 tag: "ID3", version (2 bytes), flags, then its size as four 7-bit bytes, not
        // counting the 10-byte header or the footer that flag 0x10 adds.
        in.mark(10);
        // The mark lets reset return to the start when the first ten bytes are not a tag or the
        // file is shorter than ten bytes.
        try {
            in.readFully(frame, 0, 10);
            if (frame[0] == 'I' && frame[1] == 'D' && frame[2] == '3') {
                // Size bytes 00 00 02 01 give 2 << 7 | 1 = 257, so the tag takes 267 bytes and pos
                // resumes at 267.
                int size = ((frame[6] & 0x7F) << 21) | ((frame[7] & 0x7F) << 14)
                        | ((frame[8] & 0x7F) << 7) | (frame[9] & 0x7F);
                if ((frame[5] & 0x10) != 0) {
                    size += 10;
                }
                skipFully(in, size);
                pos = 10 + size;
            } else {
                in.reset();
            }
        } catch (EOFException e) {
            in.reset();
        }

        // The header is the last four bytes read. Bytes that do not start a frame of the same
        // version, layer and sample rate as the first one are passed over one at a time.
        int header = 0;
        int headerBytes = 0;
        int firstHeader = 0;
        int b;
        while ((b = in.read()) >= 0) {
            pos++;
            header = (header << 8) | b;
            headerBytes++;
            int length = frameLength(header);
            // The mask keeps the sync, version and layer bits and the sample rate index, so later
            // frames must agree with the first on those; protection, bitrate, padding and channel
            // fields may differ, which lets VBR files through.
            if (headerBytes < 4 || length == 0
                    || (numFrames > 0 && (header & 0xFFFE0C00) != (firstHeader & 0xFFFE0C00))) {
                continue;
            }
            // The four header bytes already consumed are put back at the front of the buffer so
            // frameGain sees the whole frame; the other length - 4 bytes follow them.
            frame[0] = (byte) (header >> 24);
            frame[1] = (byte) (header >> 16);
            frame[2] = (byte) (header >> 8);
            frame[3] = (byte) header;
            try {
                in.readFully(frame, 4, length - 4);
            } catch (EOFException e) {
                // A frame cut short at the end of the file is left out.
                break;
            }
            if (numFrames == 0) {
                firstHeader = header;
                sampleRate = sampleRate(header);
                samplesPerFrame = isMpeg1(header) ? 1152 : 576;
            }
            // pos counts bytes consumed, so right after the header it stands 4 past the frame's
            // start.
            addFrame((int) (pos - 4), length, frameGain(frame));
            pos += length - 4;
            // Clearing the window makes the next candidate start right after this frame, and four
            // fresh bytes are read before it is tested.
            header = 0;
            headerBytes = 0;
            if (!progressListener.onProgress((double) pos / fileSize)) {
                break;
            }
        }
        in.close();
        // The entry past the last frame gives frameToByteOffset(numFrames) the end of the data;
        // with no frames it is 0.
        frameOffsets[numFrames] = numFrames > 0
                ? frameOffsets[numFrames - 1] + frameLengths[numFrames - 1] : 0;
    }

    private void addFrame(int offset, int length, int gain) {
        // One entry more than numFrames is kept free for the end offset.
        if (numFrames + 1 >= frameOffsets.length) {
            // With 1023 frames in 1024 slots the next add grows the arrays to 2048, so index
            // numFrames is always free for the end offset.
            int size = frameOffsets.length * 2;
            int[] offsets = new int[size];
            int[] lengths = new int[size];
            int[] gains = new int[size];
            System.arraycopy(frameOffsets, 0, offsets, 0, numFrames);
            System.arraycopy(frameLengths, 0, lengths, 0, numFrames);
            System.arraycopy(frameGains, 0, gains, 0, numFrames);
            frameOffsets = offsets;
            frameLengths = lengths;
            frameGains = gains;
        }
        frameOffsets[numFrames] = offset;
        frameLengths[numFrames] = length;
        frameGains[numFrames] = gain;
        numFrames++;
    }

    /*
     * The 4-byte frame header, from the top bit: 11 sync bits (all 1), version (2 bits: 00 MPEG
     * 2.5, 10 MPEG 2, 11 MPEG 1), layer (2 bits: 01 Layer III), protection (1 bit, 0 when a 16-bit
     * CRC follows the header), bitrate index (4), sample rate index (2), padding (1), private (1),
     * channel mode (2 bits, 11 mono), mode extension (2), copyright (1), original (1), emphasis (2).
     */

    private static boolean isMpeg1(int header) {
        return ((header >> 19) & 3) == 3;
    }

    private static boolean isMono(int header) {
        return ((header >> 6) & 3) == 3;
    }

    private static int sampleRate(int header) {
        int version = (header >> 19) & 3;
        int rate = SAMPLE_RATES_V1[(header >> 10) & 3];
        // Version 3 is MPEG 1, 2 is MPEG 2 and 0 is MPEG 2.5; version 1 and rate index 3 never
        // reach here, because frameLength rejects them before calling this.
        return version == 3 ? rate : version == 2 ? rate / 2 : rate / 4;
    }

    /**
     * The frame's length in bytes, header included, or 0 when the header is not a Layer III frame
     * header this reads (free format and reserved values included).
     */
    private static int frameLength(int header) {
        // Rejects, in order: a missing 11-bit sync, the reserved version 01, any layer but Layer
        // III, and the reserved sample rate index 3.
        if ((header & 0xFFE00000) != 0xFFE00000 || ((header >> 19) & 3) == 1
                || ((header >> 17) & 3) != 1 || ((header >> 10) & 3) == 3) {
            return 0;
        }
        int bitrateIndex = (header >> 12) & 15;
        int bitrate = (isMpeg1(header) ? BITRATES_V1 : BITRATES_V2)[bitrateIndex] * 1000;
        if (bitrate == 0) {
            return 0;
        }
        // MPEG 1 at 128 kbps and 44.1 kHz gives 144 * 128000 / 44100 = 417 bytes by integer
        // division, 418 with padding; the product peaks at 144 * 320000, well inside int.
        int padding = (header >> 9) & 1;
        // 1152 samples of 1/8 byte per bit for MPEG 1, 576 for MPEG 2 and 2.5.
        return (isMpeg1(header) ? 144 : 72) * bitrate / sampleRate(header) + padding;
    }

    /**
     * The largest global_gain of the frame's granules and channels. The side information follows
     * the header (and the CRC, if any). MPEG 1 has main_data_begin (9 bits), private bits (5 mono,
     * 3 stereo) and scfsi (4 per channel), then two granules of 59 bits per channel; MPEG 2 and 2.5
     * have main_data_begin (8), private bits (1 mono, 2 stereo) and one granule of 63 bits per
     * channel. In each granule, global_gain follows part2_3_length (12) and big_values (9).
     */
    private static int frameGain(byte[] frame) {
        int header = ((frame[0] & 0xFF) << 24) | ((frame[1] & 0xFF) << 16)
                | ((frame[2] & 0xFF) << 8) | (frame[3] & 0xFF);
        int channels = isMono(header) ? 1 : 2;
        // Side information starts after the 4-byte header, or after 6 bytes when the protection
        // bit is 0 and a CRC follows.
        int bit = (((header >> 16) & 1) == 0 ? 6 : 4) * 8;
        int granules;
        int granuleBits;
        if (isMpeg1(header)) {
            // For MPEG 1 stereo without CRC the granules start at bit 32 + 9 + 3 + 8 = 52, and
            // global_gain of entry i sits at 52 + 59 * i + 21.
            bit += 9 + (channels == 1 ? 5 : 3) + 4 * channels;
            granules = 2;
            granuleBits = 59;
        } else {
            bit += 8 + channels;
            granules = 1;
            granuleBits = 63;
        }
        int gain = 0;
        for (int i = 0; i < granules * channels; i++) {
            gain = Math.max(gain, readBits(frame, bit + i * granuleBits + 21, 8));
        }
        return gain;
    }

    private static int readBits(byte[] data, int bit, int count) {
        int value = 0;
        for (int i = bit; i < bit + count; i++) {
            // Reads most significant bit first: bit 0 is the top bit of byte 0 and bit 9 the
            // second bit of byte 1.
            value = (value << 1) | ((data[i / 8] >> (7 - i % 8)) & 1);
        }
        return value;
    }

    private static void skipFully(InputStream in, long count) throws IOException {
        while (count > 0) {
            long skipped = in.skip(count);
            // skip may return 0 before the end; reading one byte either moves on or finds the end
            // of file, which ends skipping without an error.
            if (skipped <= 0) {
                if (in.read() < 0) {
                    return;
                }
                skipped = 1;
            }
            count -= skipped;
        }
    }
}
