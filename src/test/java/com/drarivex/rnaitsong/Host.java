package com.drarivex.rnaitsong;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Plays Android's part for the app under Robolectric: it creates the real services, binds
 * AudioService and AudioCacheService, hands every started intent to its real service, and runs
 * AsyncTask work when asked, so a test decides when background work happens.
 */
final class Host {
    final Application app = RuntimeEnvironment.getApplication();
    final Map<Class<?>, Service> services = new HashMap<>();
    final List<Runnable> background = new ArrayList<>();
    ActivityController<Audio555639> controller;
    private int startId;

    Host() {
        // The app's own statics outlive a test in Robolectric's sandbox; each test starts clean.
        Audio555639_PlaylistManager.setCurrentPlaylist(null);
        try {
            Field maps = AudioCacheService.class.getDeclaredField("cacheMaps");
            maps.setAccessible(true);
            maps.set(null, null);
            Field broadcasts = LocalBroadcastManager.class.getDeclaredField("mInstance");
            broadcasts.setAccessible(true);
            broadcasts.set(null, null);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        ShadowPausedAsyncTask.overrideExecutor(background::add);
        // Every data source plays for 10 seconds, ready at once.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(10000, 0));
        // AudioService answers every bind; the cache service answers the bind the activity makes.
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class),
                service(AudioService.class).onBind(null));
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
                new Intent("com.drarivex.rnaitsong.AudioCache.action.START", null, app, AudioCacheService.class),
                new ComponentName(app, AudioCacheService.class), service(AudioCacheService.class).onBind(null));
    }

    @SuppressWarnings("unchecked")
    <T extends Service> T service(final Class<T> type) {
        return (T) services.computeIfAbsent(type, c -> Robolectric.buildService(type).create().get());
    }

    Audio555639 launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        controller = Robolectric.buildActivity(Audio555639.class, launcher).setup();
        pump();
        return controller.get();
    }

    /**
     * Runs the main looper, queued background work and started intents until all are done.
     */
    void pump() {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (!background.isEmpty()) {
                background.remove(0).run();
                continue;
            }
            Intent next = shadowOf(app).getNextStartedService();
            if (next == null) {
                return;
            }
            deliver(next);
        }
    }

    /**
     * An IntentService's work runs here on the calling thread; a CANCEL goes through
     * onStartCommand, as it does on a device while the worker is busy.
     */
    void deliver(final Intent intent) {
        try {
            Class<? extends Service> type = Class.forName(intent.getComponent().getClassName()).asSubclass(Service.class);
            Service service = service(type);
            String action = intent.getAction();
            if (service instanceof IntentService && (action == null || !action.endsWith(".CANCEL"))) {
                Method handle = type.getDeclaredMethod("onHandleIntent", Intent.class);
                handle.setAccessible(true);
                handle.invoke(service, intent);
            } else {
                service.onStartCommand(intent, 0, ++startId);
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
