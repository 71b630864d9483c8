/*
 * Declares a native converter from a pcm byte buffer to an mp3 buffer, backed by the "lame"
 * library loaded at class initialization.
 */
package com.weldator;

public class MP3Lame {

    //byte[]缓冲区转换为mp3
    public static native int converter(byte[] pcm,byte[] mp3);
    static{
        System.loadLibrary("lame");
    }
}
