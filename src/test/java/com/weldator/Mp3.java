/*
 * Sums the play time of an MP3 by walking its frames back to back, asserting a frame sync at each
 * frame start and that the last frame ends exactly at the end of the bytes.
 */
package com.weldator;

import static org.junit.Assert.assertEquals;

/** Reads an MP3 file's layer III frame headers, to tell its length. */
final class Mp3 {
    private static final int[] BITRATES_V1 = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
    private static final int[] BITRATES_V2 = {0, 8, 16, 24, 32, 40, 48, 56, 64, 80, 96, 112, 128, 144, 160};

    static double seconds(byte[] mp3) {
        double seconds = 0;
        int at = 0;
        while (at + 4 <= mp3.length) {
            int header = ((mp3[at] & 0xff) << 24) | ((mp3[at + 1] & 0xff) << 16) | ((mp3[at + 2] & 0xff) << 8) | (mp3[at + 3] & 0xff);
            assertEquals("frame sync at " + at, 0xFFE2, (header >>> 16) & 0xFFE6);
            int version = (header >> 19) & 3;
            int rate = new int[][] {{11025, 12000, 8000}, {}, {22050, 24000, 16000}, {44100, 48000, 32000}}[version][(header >> 10) & 3];
            int bitrate = (version == 3 ? BITRATES_V1 : BITRATES_V2)[(header >> 12) & 15];
            // Frame length comes from the header fields plus the padding bit: version 3 at bitrate
            // index 9 (128) and 44100 Hz gives 144 * 128000 / 44100 = 417 bytes, and each such
            // frame adds 1152 / 44100 seconds.
            at += (version == 3 ? 144 : 72) * bitrate * 1000 / rate + ((header >> 9) & 1);
            seconds += (version == 3 ? 1152.0 : 576.0) / rate;
        }
        assertEquals(mp3.length, at);
        return seconds;
    }
}
