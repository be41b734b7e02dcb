/*
 * Runs MainActivity under Robolectric through Launch.startApp and checks the messages it sends
 * Unity, read back as the log lines under the tag Unity. The cases are no expansion file, a valid
 * file, a bad CRC and an entry that points outside the target folder. They also cover the licence
 * key and salt from the manifest, the alarm receiver and the battery level. The expansion files
 * come from ObbFile, written at the path Launch.obbFile gives.
 */
package com.alpha.mrthen.android;

import static com.alpha.mrthen.android.Launch.obbFile;
import static com.alpha.mrthen.android.Launch.startApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import com.google.android.vending.expansion.downloader.DownloadProgressInfo;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.io.File;
import java.nio.file.Files;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Each message under the tag, in logged order.
     */
    private static List<String> unity() {
        return ShadowLog.getLogsForTag("Unity").stream().map(log -> log.msg).collect(Collectors.toList());
    }

    @Test
    public void withoutObbTheDownloadServiceRunsAndItsStatesReachUnity() throws Exception {
        ActivityController<MainActivity> activity = startApp();
        // With no file, startApp runs the download service, and the stub service's licence refusal
        // reaches Unity as status type 1 with that state.
        assertTrue(unity().contains("Platform.UpdateStatus(1," + IDownloaderClient.STATE_FAILED_UNLICENSED + ")"));

        // A second DownloadHelper on the same activity lets the test call the client callbacks
        // directly.
        DownloadHelper client = new DownloadHelper(activity.get());
        // 150 of 600 bytes gives progress 0.25.
        client.onDownloadProgress(new DownloadProgressInfo(600, 150, 0, 0));
        assertTrue(unity().contains("Platform.UpdateProgress(0.25,150,600)"));
        // Completion starts a new MainActivity and finishes the current one.
        client.onDownloadStateChanged(IDownloaderClient.STATE_COMPLETED);
        assertEquals(MainActivity.class.getName(),
                shadowOf(app).getNextStartedActivity().getComponent().getClassName());
        assertTrue(activity.get().isFinishing());
    }

    @Test
    public void validObbIsVerifiedAndUnzippedOnceSoTheNextStartSkipsTheCheck() throws Exception {
        ObbFile.write(obbFile(), false, "data/hello.txt=hello", "readme.txt=hi");
        startApp();
        List<String> statuses = unity().stream().filter(m -> m.contains("UpdateStatus")).collect(Collectors.toList());
        // Order matters: a missing, extra or reordered status fails the test.
        assertEquals(List.of("Platform.UpdateStatus(2,1)", "Platform.UpdateStatus(2,2)",
                "Platform.UpdateStatus(4,0)", "Platform.UpdateStatus(3,1)"), statuses);
        assertTrue(unity().contains("Platform.UpdateProgress(1.0,0,0)"));
        // Entries land under files/resources and keep their folders.
        File resources = new File(app.getFilesDir(), "resources");
        assertEquals("hello", Files.readString(new File(resources, "data/hello.txt").toPath()));
        assertEquals("hi", Files.readString(new File(resources, "readme.txt").toPath()));

        // With the log cleared, the second start is judged alone; no status at all shows the check
        // was skipped after the successful unzip.
        ShadowLog.clear();
        startApp();
        assertFalse(unity().stream().anyMatch(m -> m.contains("UpdateStatus")));
    }

    @Test
    public void badCrcFailsTheVerify() throws Exception {
        ObbFile.write(obbFile(), true, "data/hello.txt=hello");
        startApp();
        assertTrue(unity().contains("Platform.UpdateStatus(2,3)"));
        assertFalse(unity().contains("Platform.UpdateStatus(4,0)"));
    }

    @Test
    public void entryOutsideTheTargetFailsTheUnzipAndIsTriedAgain() throws Exception {
        // The ../ prefix would place the entry outside the resources folder.
        ObbFile.write(obbFile(), false, "../outside.txt=x");
        startApp();
        assertTrue(unity().contains("Platform.UpdateStatus(3,3)"));
        // Had the entry escaped, resources/../outside.txt would be files/outside.txt.
        assertFalse(new File(app.getFilesDir(), "outside.txt").exists());
        // A failed unzip leaves the check pending, so the next start verifies again.
        assertTrue(new DownloadHelper(app).isNeedCheckOBB());
    }

    @Test
    public void publicKeyAndSaltComeFromTheManifest() throws Exception {
        DownloaderService service = Robolectric.buildService(DownloaderService.class).create().get();
        assertEquals("placeholder", service.getPublicKey());
        // The manifest's salt gives 20 bytes; the second is checked to confirm the values are read
        // in order.
        assertEquals(20, service.getSALT().length);
        assertEquals(-14, service.getSALT()[1]);

        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData.putString("com.oasis.games.android.Salt", "1,2,3");
        // The same service now gives null, so getSALT rereads the meta-data on each call, and a
        // three-value salt yields no array.
        assertNull(service.getSALT());
    }

    @Test
    public void alarmStartsTheDownloadServiceAgain() {
        // An explicit broadcast to AlarmReceiver; with no COMPLETED state saved, the stub
        // downloader starts the service.
        app.sendBroadcast(new Intent(app, AlarmReceiver.class));
        // Delivers the broadcast on the main looper before the check.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(DownloaderService.class.getName(),
                shadowOf(app).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void batteryLevelReachesUnity() throws Exception {
        startApp();
        // startApp's sticky battery broadcast has level 45 of scale 100, so 45 / 100 = 0.45
        // reaches Unity.
        assertTrue(unity().contains("Platform.UpdateBatteryLevel(0.45)"));
    }
}
