// Stand-in for danikula videocache (not served): caches videos on disk. getProxyUrl gives the
// cached file's URI once the whole video is cached; until then it gives the original URL and
// downloads the video into <cache dir>/video-cache in the background.
package com.danikula.videocache;

import android.content.Context;
import android.net.Uri;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.MessageDigest;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public class HttpProxyCacheServer {
    private static final String TAG = "HttpProxyCacheServer";
    private final File mCacheDir;
    private final Set<String> mLoading = new HashSet<>();
    private final ExecutorService mExecutor = Executors.newSingleThreadExecutor();

    public HttpProxyCacheServer(Context context) {
        mCacheDir = new File(context.getApplicationContext().getCacheDir(), "video-cache");
    }

    public String getProxyUrl(String url) {
        if (url == null || !url.startsWith("http")) return url;
        File file = cacheFile(url);
        if (file.exists()) return Uri.fromFile(file).toString();
        synchronized (mLoading) {
            if (mLoading.add(url)) mExecutor.execute(() -> download(url, file));
        }
        // Here the plain URL comes back; the library returns an address on its local proxy, which
        // streams the video while caching it.
        return url;
    }

    private void download(String url, File file) {
        File part = new File(file.getPath() + ".download");
        try {
            // Files are never evicted here; by default the library keeps its cache under a total
            // size limit.
            mCacheDir.mkdirs();
            HttpURLConnection connection = (HttpURLConnection) new URL(url).openConnection();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) throw new IOException("HTTP " + connection.getResponseCode());
            try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) != -1) out.write(buffer, 0, n);
            } finally {
                connection.disconnect();
            }
            if (!part.renameTo(file)) throw new IOException("cannot rename " + part);
        } catch (Exception e) {
            Log.w(TAG, "caching " + url + " failed", e);
            part.delete();
        } finally {
            synchronized (mLoading) {
                mLoading.remove(url);
            }
        }
    }

    private File cacheFile(String url) {
        String name;
        try {
            name = String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(url.getBytes("UTF-8"))));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
        String path = Uri.parse(url).getLastPathSegment();
        int dot = path == null ? -1 : path.lastIndexOf('.');
        return new File(mCacheDir, dot >= 0 ? name + path.substring(dot) : name);
    }
}
