/*
 * Gives each test a fresh world. The constructor clears statics an earlier test left, makes
 * AsyncTask run inline, teaches the media shadows each bundled sound's length and binds the
 * soundboard and cache services. Tests then set the scene with savePlaylist, serve and record, and
 * call settle after each action to push started-service intents through until nothing new starts;
 * close stops the web server.
 */
package com.garvevik.construction;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.MenuItem;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The part of Android that Robolectric leaves to a test: it binds the real services the screen
 * binds, hands started services their intents, runs background work and tells the media shadows
 * what a device would know of the sounds.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * One instance per service class, shared by bind, service and settle. settle drops each
     * IntentService after its round, so the next start creates a fresh one.
     */
    private final Map<Class<?>, Service> running = new HashMap<>();
    /**
     * Lengths in milliseconds, keyed by the data source the media shadows see for each asset.
     */
    private final Map<DataSource, Integer> durations = new HashMap<>();
    /**
     * The intents bound in the constructor, which settle must not treat as starts.
     */
    private final List<Intent> bindings = new ArrayList<>();
    /**
     * Rises by one for each intent settle delivers, so the first start id is 1.
     */
    private int startId;
    /**
     * Created by the first serve call.
     */
    private HttpServer web;
    /** How often each served path was asked for. */
    final Map<String, Integer> hits = new ConcurrentHashMap<>();

    Host() throws IOException {
        // Statics outlive a test in Robolectric's sandbox; each test gets a new application.
        ReflectionHelpers.setStaticField(LocalBroadcastManager.class, "mInstance", null);
        Audio75006_PlaylistManager.setCurrentPlaylist(null);
        AudioCacheService.registerCache("audio_cache.dat", null);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        // Any AsyncTask then runs on the calling thread inside execute.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Names asset data sources by offset, the same form assetSource builds, so the durations
        // keys match.
        DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
        for (String file : app.getResources().getStringArray(R.array.Audio75006_track_files)) {
            try (AssetFileDescriptor afd = app.getAssets().openFd(file)) {
                // 8 kHz, 8-bit mono after a 44-byte header
                durations.put(assetSource(file), (int) ((afd.getLength() - 44) / 8));
            }
        }
        // Any other source, such as a served URL, plays for 1000 ms.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(durations.getOrDefault(source, 1000), 0));
        // These exact intents are kept so settle can tell the bindings from real starts.
        bind(new Intent("com.garvevik.construction.soundboard.action.START", null, app, SoundboardService.class));
        bind(new Intent(app, AudioCacheService.class));
    }

    /** Opens the screen as the launcher does and lets the services settle. */
    ActivityController<Audio75006> launch() {
        // setup runs the activity through create, start and resume; settling afterwards lets the
        // services finish what launching asked of them.
        ActivityController<Audio75006> controller = Robolectric.buildActivity(Audio75006.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)).setup();
        settle();
        return controller;
    }

    /** Records the local broadcasts of these actions, with the given prefix, from now on. */
    List<Intent> record(String prefix, String... actions) {
        // LocalBroadcastManager delivers through the main looper, so entries appear once that
        // looper runs, as settle makes it do.
        List<Intent> received = new ArrayList<>();
        IntentFilter filter = new IntentFilter();
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        for (String action : actions) {
            filter.addAction(prefix + action);
        }
        LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                received.add(intent);
            }
        }, filter);
        return received;
    }

    /** Saves the screen's playlist file with these tracks: each a uri, title, description and kind. */
    void savePlaylist(String[]... tracks) throws IOException {
        Playlist.Builder builder = new Playlist.Builder(null);
        // A fixed id; the file written below is the playlist the screen loads on launch.
        builder.id = "Audio75006/playlist_0";
        for (String[] track : tracks) {
            builder.addTrack(track[0], track[1], track[2], track[3]);
        }
        new Playlist.Serializer(builder.build()).write(app, "Audio75006_playlist.json");
    }

    /** A context menu item as the screen's menus make them: group, then the track as id. */
    static MenuItem contextItem(int group, int trackIndex) {
        // The track index becomes the item id, and the group is set separately.
        RoboMenuItem item = new RoboMenuItem(trackIndex);
        item.setGroupId(group);
        return item;
    }

    /** Serves body as type at path from a web server on 127.0.0.1 and returns its URL. */
    String serve(String path, String type, int status, byte[] body) throws IOException {
        if (web == null) {
            // One server per Host, on the loopback address with port 0 so the system picks a free
            // port; later calls only add paths.
            web = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
            web.start();
        }
        web.createContext(path, exchange -> {
            // Counted before answering, so a request that fails while sending still counts.
            hits.merge(path, 1, Integer::sum);
            exchange.getResponseHeaders().set("Content-Type", type);
            // For an empty body, the length 0 makes the server use chunked encoding with no data.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return "http://127.0.0.1:" + web.getAddress().getPort() + path;
    }

    void close() {
        if (web != null) {
            // Stops at once, with no wait for open exchanges.
            web.stop(0);
        }
    }

    /** How the media shadows know an asset. */
    DataSource assetSource(String file) throws IOException {
        try (AssetFileDescriptor afd = app.getAssets().openFd(file)) {
            // The same asset@offset form the constructor's transform gives, so lookups in
            // durations match.
            return DataSource.toDataSource("asset@" + afd.getStartOffset());
        }
    }

    private void bind(Intent intent) {
        bindings.add(intent);
        // Creates the service if it is not running, then registers its binder for this exact
        // intent, so the screen's bindService gets it.
        Service service = service(intent.getComponent().getClassName());
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(intent, intent.getComponent(), service.onBind(intent));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(Class<T> type) {
        return (T) service(type.getName());
    }

    private Service service(String className) {
        try {
            Class<?> type = Class.forName(className);
            Service service = running.get(type);
            if (service == null) {
                service = Robolectric.buildService(type.asSubclass(Service.class)).create().get();
                running.put(type, service);
            }
            return service;
        } catch (ClassNotFoundException e) {
            // An unknown component class ends the test with an unchecked exception.
            throw new IllegalStateException(e);
        }
    }

    /**
     * Hands each started service its intents through onStartCommand, as Android does, lets each
     * IntentService's worker handle its queue and then ends it, and runs the main looper, until
     * all is quiet.
     */
    void settle() {
        // At most 200 rounds. A round that starts nothing returns, and work that keeps starting
        // services past that throws.
        for (int round = 0; round < 200; round++) {
            // Runs posted main-thread work first, as it may start more services.
            shadowOf(Looper.getMainLooper()).idle();
            boolean started = false;
            for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
                // Robolectric lists bindings with the started services; a binding starts nothing.
                if (bindings.stream().noneMatch(intent::filterEquals)) {
                    // Each delivered intent gets the next start id.
                    service(intent.getComponent().getClassName()).onStartCommand(intent, 0, ++startId);
                    started = true;
                }
            }
            if (!started) {
                return;
            }
            // Every IntentService then has its worker looper drained, is destroyed and is dropped,
            // as Android ends one whose queue is empty.
            for (Iterator<Service> it = running.values().iterator(); it.hasNext(); ) {
                Service service = it.next();
                if (service instanceof IntentService) {
                    shadowOf((Looper) ReflectionHelpers.getField(service, "mServiceLooper")).idle();
                    service.onDestroy();
                    it.remove();
                }
            }
        }
        throw new IllegalStateException("services never settle");
    }
}
