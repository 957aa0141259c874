/*
 * Declares the Java side of the native ffmpeg code: static calls report the version and codec list
 * and mux an audio and a video file, while instance calls init, write frames and free.
 */
package com.solnevik.rhythm;

import android.graphics.Bitmap;

public class FFmpegEncoder {
    static {
        System.loadLibrary("ijkffmpeg");
        System.loadLibrary("native-lib");
    }

    public static native String getVersion();

    public static native String listAllCodec();

    public static native void muxing(String videoFile, String audioFile, String outputFile);


    public native int init(String audioPath, String prefixVideoPath, String outputPath, int width, int height, long durationSeconds);

    public native int writeFrame(Bitmap bitmap);

    public native int free();
}
