/*
 * MP3Lame's native side: converter(wavPath, mp3Path) turns a 16-bit PCM WAV file into an MP3
 * file with LAME. It returns 0 on success, and a negative number when the WAV can't be read or
 * the MP3 can't be written.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <lame/lame.h>

#define FRAMES 4096

static unsigned int le16(const unsigned char *p) { return p[0] | (p[1] << 8); }
static unsigned long le32(const unsigned char *p) { return le16(p) | ((unsigned long) le16(p + 2) << 16); }

static char *path_of(JNIEnv *env, jbyteArray bytes) {
    jsize length = (*env)->GetArrayLength(env, bytes);
    char *path = calloc(length + 1, 1);
    (*env)->GetByteArrayRegion(env, bytes, 0, length, (jbyte *) path);
    return path;
}

/* Leaves the file at the start of the samples; returns their byte count, or -1. */
static long read_header(FILE *in, int *channels, int *rate) {
    unsigned char riff[12], chunk[8], fmt[16];
    int format = 0, bits = 0;
    if (fread(riff, 1, 12, in) != 12 || memcmp(riff, "RIFF", 4) || memcmp(riff + 8, "WAVE", 4))
        return -1;
    while (fread(chunk, 1, 8, in) == 8) {
        unsigned long size = le32(chunk + 4);
        if (!memcmp(chunk, "data", 4))
            return format == 1 && bits == 16 && *channels >= 1 && *channels <= 2 && *rate > 0 ? (long) size : -1;
        if (!memcmp(chunk, "fmt ", 4)) {
            if (size < 16 || fread(fmt, 1, 16, in) != 16)
                return -1;
            format = le16(fmt);
            *channels = le16(fmt + 2);
            *rate = le32(fmt + 4);
            bits = le16(fmt + 14);
            size -= 16;
        }
        if (fseek(in, size + (size & 1), SEEK_CUR))
            return -1;
    }
    return -1;
}

static int convert(const char *wav_path, const char *mp3_path) {
    short pcm[FRAMES * 2];
    unsigned char mp3[FRAMES * 5 / 4 * 2 + 7200];
    int channels = 0, rate = 0, result = 0;
    FILE *in = fopen(wav_path, "rb"), *out;
    long remaining = in ? read_header(in, &channels, &rate) : -1;
    lame_t lame;
    if (remaining < 0) {
        if (in)
            fclose(in);
        return -1;
    }
    out = fopen(mp3_path, "w+b");
    if (!out) {
        fclose(in);
        return -2;
    }
    lame = lame_init();
    lame_set_in_samplerate(lame, rate);
    lame_set_num_channels(lame, channels);
    lame_set_mode(lame, channels == 1 ? MONO : JOINT_STEREO);
    if (lame_init_params(lame) < 0)
        result = -3;
    while (result == 0 && remaining >= 2 * channels) {
        long want = remaining / (2 * channels) < FRAMES ? remaining / (2 * channels) : FRAMES;
        int frames = (int) fread(pcm, 2 * channels, want, in), written;
        if (frames <= 0)
            break;
        remaining -= (long) frames * 2 * channels;
        written = channels == 1 ? lame_encode_buffer(lame, pcm, pcm, frames, mp3, sizeof mp3)
                                : lame_encode_buffer_interleaved(lame, pcm, frames, mp3, sizeof mp3);
        if (written < 0 || fwrite(mp3, 1, written, out) != (size_t) written)
            result = -4;
    }
    if (result == 0) {
        int written = lame_encode_flush(lame, mp3, sizeof mp3);
        if (written < 0 || fwrite(mp3, 1, written, out) != (size_t) written)
            result = -4;
        else
            lame_mp3_tags_fid(lame, out);
    }
    lame_close(lame);
    fclose(in);
    if (fclose(out) != 0 && result == 0)
        result = -4;
    return result;
}

JNIEXPORT jint JNICALL Java_com_weldator_MP3Lame_converter(JNIEnv *env, jclass cls, jbyteArray wav, jbyteArray mp3) {
    char *wav_path = path_of(env, wav), *mp3_path = path_of(env, mp3);
    int result = convert(wav_path, mp3_path);
    free(wav_path);
    free(mp3_path);
    return result;
}
