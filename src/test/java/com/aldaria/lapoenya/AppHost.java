/*
 * Runs the app's services under Robolectric with a StreamServer over the assets folder and a media
 * player that reports 60 000 ms for every source. Each service class gets one instance in running,
 * created on first use, so the binder handed out at bind time and the start commands that runUntil
 * delivers reach the same object. A test builds one host, drives it with runUntil,
 * runMainLooperUntil or settle, and must call close. close destroys those services, stops the
 * server and clears the process-wide state that would otherwise carry into the next test.
 */
package com.aldaria.lapoenya;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.ListView;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Callable;

/**
 * Hosts the app under Robolectric as Android would: the stream server stand-in runs, every media
 * source plays for a minute, bound services hand out their binders and started services get their
 * commands.
 */
final class AppHost implements AutoCloseable {

    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Keyed by fully qualified class name; a class has at most one controller, so a service lives
     * once per host as it does once per process on a device.
     */
    private final Map<String, ServiceController<? extends Service>> running = new HashMap<>();
    /** Robolectric records bind intents as started too; these the app only binds with. */
    private final Set<Intent.FilterComparison> bindOnly = new HashSet<>();
    /**
     * Tests stop it to make stream look-ups fail; close stops it again.
     */
    final StreamServer server;

    AppHost() throws IOException {
        // The assets path is relative to the working directory, so the tests must run from the
        // module directory.
        server = new StreamServer(new File("src/main/assets"), "morning.mp3", "Morning", StreamServer.PORT);
        // MediaInfo takes a duration and a preparation delay, so every source lasts one minute and
        // prepares at once; screens therefore show 1:00 as the total time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60_000, 0));
        // For each intent, the service is created now and its onBind result is registered, so a
        // later bindService with an equal intent gets this instance's binder and never makes a
        // second one.
        for (Intent intent : new Intent[] {
                new Intent("com.aldaria.lapoenya.audio.action.START", null, app, AudioService.class),
                new Intent("com.aldaria.lapoenya.audio.action.PLAY", null, app, AudioService.class),
                new Intent(app, AudioCacheService.class)}) {
            // The START intent and the action-less cache intent count as bind-only; the PLAY
            // intent does not, so its start commands still reach onStartCommand.
            if (intent.getAction() == null || intent.getAction().endsWith(".START")) {
                bindOnly.add(new Intent.FilterComparison(intent));
            }
            shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(),
                    service(intent.getComponent().getClassName()).onBind(intent));
        }
    }

    /** The running service of that class, created on first use. */
    Service service(String className) {
        try {
            if (!running.containsKey(className)) {
                // create runs onCreate once; later calls find the key and return the same
                // instance.
                running.put(className, Robolectric.buildService(Class.forName(className).asSubclass(Service.class)).create());
            }
            return running.get(className).get();
        }
        catch (ClassNotFoundException e) {
            // A missing class becomes a test failure instead of a checked exception the callers
            // would have to declare.
            throw new AssertionError(e);
        }
    }

    /** Taps the launcher's entry at position, which must read title, and gives the screen's intent. */
    static Intent tapInLauncher(int position, String title) {
        // A fresh launcher is built for each tap; the list is taken to be the first child of the
        // content view.
        Activity launcher = Robolectric.buildActivity(MainActivity.class).setup().get();
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        assertEquals(title, list.getItemAtPosition(position));
        // The position doubles as the item id; the returned intent is null if the click started no
        // activity.
        list.performItemClick(null, position, position);
        return shadowOf(launcher).getNextStartedActivity();
    }

    /** Runs started services and the main looper until done holds, for 20 s at most. */
    void runUntil(Callable<Boolean> done) {
        long end = System.currentTimeMillis() + 20_000;
        try {
            while (true) {
                Intent started;
                // Drains every start intent queued since the last pass, in the order they were
                // sent.
                while ((started = shadowOf(app).getNextStartedService()) != null) {
                    if (bindOnly.contains(new Intent.FilterComparison(started))) {
                        continue;
                    }
                    String name = started.getComponent().getClassName();
                    service(name);
                    // Each command is delivered with flags 0 and start id 1, whatever its place in
                    // the queue.
                    running.get(name).withIntent(started).startCommand(0, 1);
                }
                // Runs the main-looper tasks posted so far, including those worker threads posted
                // since the last pass.
                shadowOf(Looper.getMainLooper()).idle();
                // done is checked only after one pass of services and looper, so even a condition
                // that already holds gets one pass.
                if (done.call()) {
                    return;
                }
                if (System.currentTimeMillis() > end) {
                    throw new AssertionError("timed out");
                }
                // The short sleep gives worker threads time to progress between passes.
                Thread.sleep(5);
            }
        }
        catch (Exception e) {
            // Any exception from done, a service or the sleep becomes a test failure; the timeout
            // above is an Error, so it passes through unwrapped.
            throw new AssertionError(e);
        }
    }

    /** Runs the main looper until done holds, for 20 s at most, while worker threads go on. */
    static void runMainLooperUntil(Callable<Boolean> done) throws Exception {
        // Unlike runUntil, done is checked before any idling, so a condition already true returns
        // at once, and no started service is run.
        long end = System.currentTimeMillis() + 20_000;
        while (!done.call()) {
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out");
            }
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(5);
        }
    }

    /** Runs started services, worker threads and the main looper for a while. */
    void settle() {
        long end = System.currentTimeMillis() + 1000;
        // done ignores all state, so this always runs about one second of passes.
        runUntil(() -> System.currentTimeMillis() > end);
    }

    @Override
    public void close() {
        for (ServiceController<? extends Service> controller : running.values()) {
            controller.destroy();
        }
        // What outlives the services in a process, the cache maps and the local broadcast manager
        // that worker threads still running send to, is not the next test's: it is a new process
        AudioCacheService.registerCacheMap("audio_cache.dat", null);
        try {
            // Clearing the static singleton makes the next getInstance build a new manager; a
            // missing field ends as an AssertionError through the catch below.
            Field instance = LocalBroadcastManager.class.getDeclaredField("mInstance");
            instance.setAccessible(true);
            instance.set(null, null);
        }
        catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        server.stop();
    }
}
