/*
 * Builds storage paths and creates folders: saved output goes under a fixed folder on external
 * storage, and temporary folders go under the app's cache directory. All returned paths end with a
 * separator, so callers can append file names directly.
 */
package com.solnevik.rhythm.utils;

import android.os.Environment;

import com.solnevik.rhythm.App;

import java.io.File;

public class DownloadUtils {
    public final static String SAVE_DIR_NAME = "Rhythm";
    public final static String SD_PATH = Environment.getExternalStorageDirectory().getAbsolutePath();
    /**
     * Computed once at class load as the storage root plus the folder name and a trailing
     * separator.
     */
    public final static String SAVE_DIR = Environment.getExternalStorageDirectory().getAbsolutePath() + File.separator + DownloadUtils.SAVE_DIR_NAME + File.separator;

    public static void createSaveDir() {
        File rhythmDir = new File(SD_PATH, SAVE_DIR_NAME);
        if (!rhythmDir.exists()) {
            // The mkdirs result is not checked here.
            rhythmDir.mkdirs();
        }
    }

    public static String createSaveVideoDir(String videoName) {
        File file = new File(SAVE_DIR, videoName);
        if (!file.exists()) {
            file.mkdirs();
        }
        // The path is returned whether or not mkdirs succeeded.
        return file.getAbsolutePath() + File.separator;
    }

    public static String createTempDir(String dir) {
        // getCacheDir already ends with a separator, so "frames" gives "<cache>/frames/".
        String createDir = getCacheDir() + dir + File.separator;
        File file = new File(createDir);
        if (!file.exists()) {
            boolean b = file.mkdirs();
            // A null return means the folder could not be created.
            if (!b) createDir = null;
        }
        return createDir;
    }

    public static String getCacheDir() {
        // The external cache is used only when storage is mounted and it is non-null; otherwise
        // internal cache is used.
        return Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED) && App.get().getExternalCacheDir() != null
                ? App.get().getExternalCacheDir().getAbsolutePath() + File.separator : App.get().getCacheDir().getAbsolutePath() + File.separator;
    }
}
