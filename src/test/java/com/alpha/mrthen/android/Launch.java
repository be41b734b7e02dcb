package com.alpha.mrthen.android;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.BatteryManager;
import android.os.Environment;
import android.os.Looper;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.ThreadPoolExecutor;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

/**
 * Starts the app on its Android host (Robolectric), doing only the host's part:
 * mvn -q test -Dtest=Launch [-Dobb=FILE]
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void launch() throws Exception {
        ShadowLog.stream = System.out;
        String obb = System.getProperty("obb");
        if (obb != null) {
            // What the store does: the expansion file lies in the device's external storage.
            Files.createSymbolicLink(obbFile().toPath(), Paths.get(obb).toAbsolutePath());
        }
        startApp();
    }

    static File obbFile() {
        File file = new File(Environment.getExternalStorageDirectory(),
                "Android/obb/com.alpha.mrthen.android/main.399.com.alpha.mrthen.android.obb");
        file.getParentFile().mkdirs();
        return file;
    }

    /** Gives the device a battery state, starts MainActivity and runs what it asks of Android. */
    static ActivityController<MainActivity> startApp() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        app.sendStickyBroadcast(new Intent(Intent.ACTION_BATTERY_CHANGED)
                .putExtra(BatteryManager.EXTRA_LEVEL, 45).putExtra(BatteryManager.EXTRA_SCALE, 100));
        ActivityController<MainActivity> activity = Robolectric.buildActivity(MainActivity.class).create();
        Intent service = shadowOf(app).getNextStartedService();
        if (service != null) {
            @SuppressWarnings("unchecked")
            Class<? extends Service> serviceClass =
                    (Class<? extends Service>) Class.forName(service.getComponent().getClassName());
            Service running = Robolectric.buildService(serviceClass, service).create().startCommand(0, 1).get();
            shadowOf(app).setComponentNameAndServiceForBindService(service.getComponent(), running.onBind(service));
        }
        activity.start().resume();
        runUntilQuiet();
        return activity;
    }

    /** Runs the main looper and the app's background tasks until neither has work left. */
    static void runUntilQuiet() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        do {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(10);
        } while (pool.getActiveCount() > 0 || !pool.getQueue().isEmpty()
                || !shadowOf(Looper.getMainLooper()).isIdle());
    }
}
