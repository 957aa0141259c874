/*
 * Shared setup for the tests: a process-wide stub API server, plus Robolectric shadows that grant
 * storage permissions, prepare the downloader's storage and providers, fix media durations and
 * pump the main looper while background work runs.
 */
package com.solnevik.rhythm;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.media.MediaDataSource;
import android.os.Looper;

import androidx.core.content.FileProvider;

import com.liulishuo.okdownload.OkDownloadProvider;


import com.solnevik.rhythm.net.Rest;
import com.solnevik.rhythm.utils.DownloadUtils;

import java.nio.file.Paths;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowStatFs;
import org.robolectric.shadows.util.DataSource;

import stubserver.StubApiServer;

/** What the device, its user and the network do for the tests: the stub API server, permissions, media durations. */
public final class TestEnv {
    /**
     * Static, so one server serves every test in the process.
     */
    private static StubApiServer server;

    private TestEnv() {
    }

    /** Starts the stub API server once and points the app at it, before Rest.api is first built. */
    public static synchronized StubApiServer server() throws Exception {
        // synchronized together with this null check makes tests racing here share one server, and
        // the host is set only once.
        if (server == null) {
            server = StubApiServer.start(0);
            Rest.INSTANCE.setRelease_host(server.baseUrl());
        }
        return server;
    }

    public static void grantStorage() {
        Application app = (Application) org.robolectric.RuntimeEnvironment.getApplication();
        // Granted on the Robolectric application's shadow, so permission checks through that
        // context pass.
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    }

    /**
     * What the device gives the downloader: the manifest's providers created, free space on the storage, and the
     * storage where DownloadUtils first found it (its paths are fixed once per process, Robolectric's storage per test).
     */
    public static void downloads() {
        ShadowEnvironment.setExternalStorageDirectory(Paths.get(DownloadUtils.SD_PATH));
        Robolectric.setupContentProvider(OkDownloadProvider.class);
        Robolectric.setupContentProvider(FileProvider.class);
        ShadowStatFs.registerStats("/", 100000, 50000, 50000);
    }

    /** Tells the media player how long a source plays (ms); MediaDataSource sources share one key. */
    public static void mediaDuration(String source, int ms) {
        // The cast picks the MediaDataSource overload of toDataSource, with null as the shared
        // key.
        DataSource ds = source == null ? DataSource.toDataSource((MediaDataSource) null) : DataSource.toDataSource(source);
        ShadowMediaPlayer.addMediaInfo(ds, new ShadowMediaPlayer.MediaInfo(ms, 0));
    }

    /** Runs the main looper until cond holds, letting background threads (network, encoder) work. */
    public static void waitFor(BooleanSupplier cond, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (!cond.getAsBoolean()) {
            // The timeout is checked after each failed look at cond, so with 20000 ms the last
            // check can come slightly after 20 seconds.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            // Runs tasks already posted to the paused main looper, then sleeps 20 ms so other
            // threads can post more.
            shadowOf(Looper.getMainLooper()).idle();
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        // A final idle runs whatever was posted in the step that made cond true.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
