/*
 * Runs each start request's download on a cached thread pool and keeps one cancel flag per
 * FROM_URI in a concurrent map. A worker streams the HTTP body into a .part file next to TO_PATH,
 * checks the flag between buffers, and renames the part onto the target when the body is complete.
 * Every failure deletes the part and reports ERROR. A CANCEL request only sets the flag; the
 * worker acts on it at its next check. The service stops itself once no download is registered.
 */
package com.aldaria.lapoenya;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * Downloads FROM_URI over HTTP into TO_PATH, each download on its own thread. The file is written
 * beside the target and renamed onto it when whole, so TO_PATH never holds part of a download.
 * Broadcasts DOWNLOADING, PROGRESS, then DOWNLOADED, CANCELLED or ERROR, each carrying the start
 * intent's extras. The CANCEL action stops the download of FROM_URI.
 */
public class FileDownloader extends Service {

    private final ExecutorService executor = Executors.newCachedThreadPool();

    /**
     * The cancel flag of each download under way, by URI.
     */
    private final Map<String, AtomicBoolean> running = new ConcurrentHashMap<>();

    /**
     * The request's extras go in first and the result extras after, so a key found in both takes
     * the result's value.
     */
    private void send(String action, Intent request, Intent extras) {
        LocalBroadcastManager.getInstance(this).sendBroadcast(new Intent(
                "com.aldaria.lapoenya.FileDownloader.broadcast." + action)
                .addCategory(Intent.CATEGORY_DEFAULT).putExtras(request).putExtras(extras));
    }

    private void download(Intent request, AtomicBoolean cancelled) {
        final String uri = request.getStringExtra("com.aldaria.lapoenya.extra.FROM_URI");
        final File target = new File(request.getStringExtra("com.aldaria.lapoenya.extra.TO_PATH"));
        // The part file is the target path plus ".part", so "/x/song.mp3" is written as
        // "/x/song.mp3.part".
        final File part = new File(target.getPath() + ".part");
        // Sent before connecting, so listeners see DOWNLOADING even for downloads that fail at
        // once.
        send("DOWNLOADING", request, new Intent());
        try {
            HttpURLConnection connection = (HttpURLConnection) new URL(uri).openConnection();
            try {
                final String accept = request.getStringExtra("com.aldaria.lapoenya.extra.ACCEPT_HEADER");
                if (accept != null) {
                    connection.setRequestProperty("Accept", accept);
                }
                // Any final status other than 200 becomes an IOException and ends in the ERROR
                // broadcast.
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    throw new IOException("HTTP " + connection.getResponseCode());
                }
                final String type = connection.getContentType();
                final ArrayList<String> unacceptable = request.getStringArrayListExtra(
                        "com.aldaria.lapoenya.extra.UNACCEPTABLE_MIME_TYPES");
                // The content type is matched by prefix, so an entry "text/" rejects "text/html;
                // charset=utf-8". A missing type or a missing list skips the check.
                if ((type != null) && (unacceptable != null)) {
                    for (String mimeType : unacceptable) {
                        if (type.startsWith(mimeType)) {
                            throw new IOException(type);
                        }
                    }
                }
                // getContentLength gives -1 when the server sends no length, and that -1 goes out
                // unchanged as TOTAL_BYTES.
                final long total = connection.getContentLength();
                long done = 0;
                // Because reported starts at 0, the first buffer sends a PROGRESS report at once.
                long reported = 0;
                try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(part)) {
                    final byte[] buffer = new byte[8192];
                    int count;
                    // The flag is read before each read, so a cancel takes effect after at most
                    // one more buffer, once a blocking read returns.
                    while (!cancelled.get() && ((count = in.read(buffer)) >= 0)) {
                        out.write(buffer, 0, count);
                        done += count;
                        // At most two progress reports a second
                        if (System.currentTimeMillis() - reported >= 500) {
                            reported = System.currentTimeMillis();
                            send("PROGRESS", request, new Intent()
                                    .putExtra("com.aldaria.lapoenya.extra.PROGRESS_BYTES", done)
                                    .putExtra("com.aldaria.lapoenya.extra.TOTAL_BYTES", total));
                        }
                    }
                }
            } finally {
                connection.disconnect();
            }
            // A cancel leaves a partial part file, which is deleted instead of renamed.
            if (cancelled.get()) {
                part.delete();
                send("CANCELLED", request, new Intent());
            } else if (part.renameTo(target)) {
                send("DOWNLOADED", request, new Intent());
            } else {
                throw new IOException(target.getPath());
            }
        } catch (IOException exception) {
            part.delete();
            send("ERROR", request, new Intent().putExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE",
                    getString(R.string.unable_to_download_file, uri)));
        }
    }

    @Override
    public int onStartCommand(final Intent intent, int flags, int startId) {
        final String uri = intent.getStringExtra("com.aldaria.lapoenya.extra.FROM_URI");
        if ("com.aldaria.lapoenya.FileDownloader.action.CANCEL".equals(intent.getAction())) {
            // A CANCEL for a URI with no download under way does nothing.
            final AtomicBoolean cancelled = running.get(uri);
            if (cancelled != null) {
                cancelled.set(true);
            }
        } else {
            final AtomicBoolean cancelled = new AtomicBoolean();
            // A second request for the same URI replaces the map entry, so a later CANCEL reaches
            // only the newest download's flag.
            running.put(uri, cancelled);
            executor.execute(new Runnable() {
                @Override
                public void run() {
                    download(intent, cancelled);
                    // The two-argument remove drops the entry only while it still holds this
                    // download's flag, so an older download that finishes does not unregister a
                    // newer one for the same URI.
                    running.remove(uri, cancelled);
                    if (running.isEmpty()) {
                        stopSelf();
                    }
                }
            });
        }
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not offered; all work goes through start intents and local broadcasts.
        return null;
    }
}
