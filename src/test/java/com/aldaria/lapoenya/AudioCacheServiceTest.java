/*
 * Drives AudioCacheService against a JDK HttpServer on a free local port that serves a complete
 * 100 000-byte song, an endless stream and a short HTML page; any other path gets the server's
 * 404. A LocalBroadcastManager receiver records every cache broadcast in order, and broadcast and
 * statuses filter that record by action or by file. Each test gets a service through bind, started
 * and then bound as a screen would, switched to its own index file. It then waits on broadcasts or
 * item states through runUntil, which delivers queued start intents and runs the main looper.
 * tearDown unregisters the receiver, destroys every service created either way and stops the
 * server.
 */
package com.aldaria.lapoenya;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {

    /**
     * Refilled in setUp with each index cast to byte, so the content repeats every 256 bytes and a
     * shifted or truncated copy fails the byte comparison.
     */
    private static final byte[] SONG = new byte[100_000];

    private HttpServer server;
    private String base;
    /**
     * Services made by bind, in creation order; restart removes the one at index 0.
     */
    private final List<ServiceController<AudioCacheService>> controllers = new ArrayList<>();
    /**
     * Services made by runUntil for start intents, one per class name.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    private final List<Intent> broadcasts = new ArrayList<>();
    private final BroadcastReceiver recorder = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            broadcasts.add(intent);
        }
    };

    @Before
    public void setUp() throws Exception {
        for (int i = 0; i < SONG.length; i++) {
            SONG[i] = (byte) i;
        }
        // Port 0 lets the system pick a free port; backlog 0 takes the system default.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/song.mp3", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            // The exact length is declared, so the client can tell a complete download.
            exchange.sendResponseHeaders(200, SONG.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(SONG);
            }
        });
        // Never ends by itself, like a live stream
        server.createContext("/endless.mp3", exchange -> {
            // A length of 0 makes the JDK server use chunked encoding with no fixed size, so the
            // loop ends only when a write fails after the client closes.
            exchange.sendResponseHeaders(200, 0);
            try (OutputStream out = exchange.getResponseBody()) {
                while (true) {
                    out.write(SONG, 0, 1000);
                    out.flush();
                    Thread.sleep(20);
                }
            } catch (Exception closed) {
                // The client went away
            }
        });
        server.createContext("/page.html", exchange -> {
            exchange.getResponseHeaders().set("Content-Type", "text/html");
            // A complete two-byte reply typed text/html; the test expects it to fail just like the
            // 404.
            exchange.sendResponseHeaders(200, 2);
            exchange.getResponseBody().write("<p".getBytes());
            exchange.close();
        });
        server.start();
        // Built from the port actually bound, since the server asked for any free one.
        base = "http://127.0.0.1:" + server.getAddress().getPort();

        IntentFilter filter = new IntentFilter();
        for (String action : new String[] {"STATUS_CHANGE", "DOWNLOADING", "DOWNLOADED", "DELETED", "ERROR",
                "LOADED", "SAVED", "ALREADY_IN_CACHE"}) {
            filter.addAction("com.aldaria.lapoenya.AudioCache.broadcast." + action);
        }
        // Intents that carry the default category match only because the filter lists it: each
        // category an intent carries must be in the filter.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).registerReceiver(recorder, filter);
    }

    @After
    public void tearDown() {
        LocalBroadcastManager.getInstance(RuntimeEnvironment.getApplication()).unregisterReceiver(recorder);
        for (ServiceController<AudioCacheService> controller : controllers) {
            controller.destroy();
        }
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        server.stop(0);
    }

    /** The service as a screen gets it: started, then bound through its ServiceBinder. */
    private AudioCacheService bind(String cacheFile) {
        // Started with the START action as start id 1, then bound; onBind gets an empty intent,
        // and the ServiceBinder's serviceRef yields the service itself.
        ServiceController<AudioCacheService> controller = Robolectric.buildService(AudioCacheService.class,
                new Intent("com.aldaria.lapoenya.AudioCache.action.START")).create().startCommand(0, 1);
        controllers.add(controller);
        AudioCacheService service = (AudioCacheService) ((ServiceBinder) controller.get()
                .onBind(new Intent())).serviceRef.get();
        // Cleared before the switch so only the loader's answer to this file is waited on.
        broadcasts.clear();
        service.switchToFile(cacheFile);
        // The loader answers: LOADED, or ERROR for a file that is not there yet
        runUntil(() -> broadcast("ERROR") != null || broadcast("LOADED") != null);
        // Cleared again so tests see only the broadcasts their own calls cause.
        broadcasts.clear();
        return service;
    }

    /**
     * Starts the services that were asked for, as Android would: a service already running gets
     * the next start command. Then runs the main looper.
     */
    private void runUntil(Callable<Boolean> done) {
        // A do-while: there is always at least one pass, and the deadline is checked before done,
        // so a pass past 20 s fails even if done holds by then.
        long end = System.currentTimeMillis() + 20_000;
        try {
            do {
                Intent started;
                while ((started = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null) {
                    String name = started.getComponent().getClassName();
                    if (!running.containsKey(name)) {
                        running.put(name, Robolectric.buildService(
                                Class.forName(name).asSubclass(Service.class)).create());
                    }
                    // A service already running gets another command rather than a new instance;
                    // the start id is always 1.
                    running.get(name).withIntent(started).startCommand(0, 1);
                }
                shadowOf(Looper.getMainLooper()).idle();
                if (System.currentTimeMillis() > end) {
                    fail("timed out");
                }
                Thread.sleep(5);
            } while (!done.call());
        } catch (Exception exception) {
            throw new AssertionError(exception);
        }
    }

    /**
     * Returns the first recorded broadcast with that action, or null.
     */
    private Intent broadcast(String action) {
        for (Intent intent : broadcasts) {
            if (intent.getAction().equals("com.aldaria.lapoenya.AudioCache.broadcast." + action)) {
                return intent;
            }
        }
        return null;
    }

    /**
     * The STATUS_CHANGE statuses for one file, in the order they arrived; other files' changes are
     * skipped.
     */
    private List<String> statuses(String uri) {
        List<String> rval = new ArrayList<>();
        for (Intent intent : broadcasts) {
            if (intent.getAction().endsWith("STATUS_CHANGE")
                    && uri.equals(intent.getStringExtra("com.aldaria.lapoenya.extra.FILE"))) {
                rval.add(intent.getStringExtra("com.aldaria.lapoenya.extra.STATUS"));
            }
        }
        return rval;
    }

    private void download(AudioCacheService service, String uri) {
        broadcasts.clear();
        service.enqueueDownload(uri);
        // Any DOWNLOADED broadcast ends the wait; it is not checked against uri.
        runUntil(() -> broadcast("DOWNLOADED") != null);
    }

    @Test
    public void downloadIntentFetchesTheFileIntoTheCache() throws Exception {
        AudioCacheService service = bind("download.dat");
        String uri = base + "/song.mp3";
        // The DOWNLOAD action with its FROM_URI extra reaches the bound instance as a second start
        // command, start id 2.
        controllers.get(0).withIntent(new Intent("com.aldaria.lapoenya.AudioCache.action.DOWNLOAD")
                .putExtra("com.aldaria.lapoenya.extra.FROM_URI", uri)).startCommand(0, 2);
        runUntil(() -> broadcast("DOWNLOADED") != null);

        String path = service.getCachedPath(uri);
        assertEquals(path, broadcast("DOWNLOADED").getStringExtra("com.aldaria.lapoenya.extra.TO_PATH"));
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));
        assertTrue(service.isCached(uri));
        assertEquals(CacheItem.CacheState.DOWNLOADED, service.getItem(uri).state);
        // The exact sequence is compared, so an extra or repeated status fails the test.
        assertEquals(List.of("QUEUED", "DOWNLOADING", "DOWNLOADED"), statuses(uri));

        // A second request finds the file and downloads nothing
        assertTrue(service.enqueueDownload(uri));
        runUntil(() -> broadcast("ALREADY_IN_CACHE") != null);
        // The existing file moves the item to READY, not DOWNLOADED.
        assertEquals(CacheItem.CacheState.READY, service.getItem(uri).state);
        // and leaves no download notification behind
        assertNull(shadowOf(service).getLastForegroundNotification());
        // Removed so later tests do not find the song already cached.
        new File(path).delete();
    }

    @Test
    public void failedDownloadsBroadcastAnError() {
        AudioCacheService service = bind("errors.dat");
        // One path has no handler and gets a 404; the other is the HTML page.
        for (String uri : new String[] {base + "/missing.mp3", base + "/page.html"}) {
            broadcasts.clear();
            service.enqueueDownload(uri);
            runUntil(() -> broadcast("ERROR") != null);
            // The FILE extra has only to contain the uri, not equal it.
            assertTrue(broadcast("ERROR").getStringExtra("com.aldaria.lapoenya.extra.FILE").contains(uri));
            assertEquals(CacheItem.CacheState.ERROR, service.getItem(uri).state);
            assertFalse(service.isCached(uri));
            // A failed download leaves no partial file behind.
            assertFalse(new File(service.getCachedPath(uri) + ".part").exists());
        }
    }

    @Test
    public void cancelStopsARunningDownload() {
        AudioCacheService service = bind("cancel.dat");
        String uri = base + "/endless.mp3";
        service.enqueueDownload(uri);
        // The endless stream never finishes, so the wait is on the state, not on a broadcast.
        runUntil(() -> service.getItem(uri).state == CacheItem.CacheState.DOWNLOADING);
        service.cancelDownload(uri);
        runUntil(() -> service.getItem(uri).state == CacheItem.CacheState.CANCELLED);
        assertFalse(service.isCached(uri));
        assertFalse(new File(service.getCachedPath(uri)).exists());
        assertFalse(new File(service.getCachedPath(uri) + ".part").exists());
    }

    @Test
    public void deleteFileRemovesTheCachedFile() throws Exception {
        AudioCacheService service = bind("delete.dat");
        String uri = base + "/song.mp3";
        download(service, uri);
        String path = service.getCachedPath(uri);

        assertTrue(service.deleteFile(uri));
        runUntil(() -> broadcast("DELETED") != null);
        assertFalse(new File(path).exists());
        assertFalse(service.isCached(uri));
        // Once deleted, the item is not cached, so a second delete is refused.
        assertFalse(service.deleteFile(uri));

        // A path that cannot be deleted gives the error broadcast
        download(service, uri);
        new File(path).delete();
        // A directory with a child in it cannot be deleted by File.delete, so the service's delete
        // must fail.
        new File(path, "inside").mkdirs();
        assertTrue(service.deleteFile(uri));
        runUntil(() -> broadcast("ERROR") != null);
        assertNotNull(broadcast("ERROR").getStringExtra("com.aldaria.lapoenya.extra.ERROR_MESSAGE"));
        // The failed delete leaves the item cached.
        assertTrue(service.isCached(uri));
        // The child goes first; File.delete fails on a directory that is not empty.
        new File(path, "inside").delete();
        new File(path).delete();
    }

    /** As after a restart: the service is gone and nothing is registered. */
    private void restart(String... cacheFiles) {
        // Each call removes the only live bound service, since every bind before it was paired
        // with a restart.
        controllers.remove(0).destroy();
        for (String cacheFile : cacheFiles) {
            // Null drops the registered map for that index file.
            AudioCacheService.registerCacheMap(cacheFile, null);
        }
    }

    @Test
    public void indexIsSavedSwitchedMergedAndReloaded() {
        // The query strings make three distinct cache keys for the same song.
        String first = base + "/song.mp3?first";
        String second = base + "/song.mp3?second";
        String other = base + "/song.mp3?other";
        Context context = RuntimeEnvironment.getApplication();

        // The first save after a download writes the index
        download(bind("other.dat"), other);
        // Waits for the index write, so other.dat exists on disk before the restart.
        runUntil(() -> broadcast("SAVED") != null);
        restart("other.dat");

        AudioCacheService service = bind("first.dat");
        download(service, first);
        runUntil(() -> broadcast("SAVED") != null);
        // A download finishing after a switch is recorded in its own index by the updater
        broadcasts.clear();
        service.enqueueDownload(second);
        // The switch comes right after the enqueue, so the download finishes after it.
        service.switchToFile("switched.dat");
        runUntil(() -> broadcast("DOWNLOADED") != null);
        // The switched-to index does not hold the item queued under first.dat.
        assertFalse(service.containsItem(second));
        restart("first.dat", "switched.dat");

        AudioCacheService restarted = bind("first.dat");
        assertTrue(restarted.isCached(first));
        assertTrue(restarted.isCached(second));
        assertTrue(new File(restarted.getCachedPath(first)).exists());
        // other.dat was never merged, so first.dat's index lacks its item.
        assertFalse(restarted.containsItem(other));

        restarted.mergeAndDelete("other.dat");
        // bind cleared the record, so this LOADED comes from the merge.
        runUntil(() -> broadcast("LOADED") != null);
        assertTrue(restarted.isCached(other));
        assertTrue(restarted.isCached(first));
        // The merged index file is deleted after loading, possibly on a later pass.
        runUntil(() -> !context.getFileStreamPath("other.dat").exists());
        for (String uri : new String[] {first, second, other}) {
            new File(restarted.getCachedPath(uri)).delete();
        }
    }
}
