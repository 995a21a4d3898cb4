package com.TalriVan.LaguKatholikMadahBakti;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.IntentService;
import android.app.Service;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.util.ReflectionHelpers;

/**
 * What Android does for the app under Robolectric: runs the services the app starts and binds
 * (AudioService and AudioCacheService live for the whole run; each IntentService intent gets its
 * own instance and worker thread, as on a device) and delivers the broadcasts they send.
 */
final class AppHost {

    final Application app = RuntimeEnvironment.getApplication();
    final AudioService audioService;
    final AudioCacheService cacheService;
    private int startId;

    AppHost() {
        // Every bundled track is one second long; the player prepares at once.
        ShadowMediaPlayer.setMediaInfoProvider(ds -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        // Background work of AsyncTasks runs when it is started; results still arrive through the
        // main looper.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        audioService = Robolectric.buildService(AudioService.class).create().get();
        cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
        // A bind to AudioService from the app gets this instance's binder.
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, AudioService.class), audioService.onBind(null));
        // The binding matches this intent only, so its action must be the one the app binds with.
        Intent cacheStart = new Intent("com.TalriVan.LaguKatholikMadahBakti.AudioCache.action.START",
                null, app, AudioCacheService.class);
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cacheStart,
                new ComponentName(app, AudioCacheService.class), cacheService.onBind(cacheStart));
    }

    /** Runs everything started so far, and what that starts, until the app is idle. */
    void pump() {
        // The cap turns services that keep starting each other into a failure instead of an
        // endless loop.
        for (int round = 0; round < 100; ++round) {
            // Idle first: main looper work such as task results and broadcasts may start further
            // services.
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent = shadowOf(app).getNextStartedService();
            if (intent == null) {
                return;
            }
            run(intent);
        }
        throw new AssertionError("the app never became idle");
    }

    private void run(Intent intent) {
        String name = intent.getComponent().getClassName();
        if (name.equals(AudioService.class.getName())) {
            // The long-lived services reuse their one instance; startId rises across all services.
            audioService.onStartCommand(intent, 0, ++startId);
        } else if (name.equals(AudioCacheService.class.getName())) {
            cacheService.onStartCommand(intent, 0, ++startId);
        } else {
            Class<? extends Service> type;
            try {
                type = Class.forName(name).asSubclass(Service.class);
            } catch (ClassNotFoundException e) {
                throw new AssertionError(e);
            }
            // A fresh instance per intent, as on a device.
            ServiceController<? extends Service> controller = Robolectric.buildService(type, intent).create();
            controller.get().onStartCommand(intent, 0, ++startId);
            if (controller.get() instanceof IntentService) {
                // An IntentService handles its intent on its own worker looper; idling it runs
                // onHandleIntent before destroy.
                Looper worker = ReflectionHelpers.getField(controller.get(), "mServiceLooper");
                shadowOf(worker).idle();
            }
            controller.destroy();
        }
    }
}
