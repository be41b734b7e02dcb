package com.alpha.mrthen.android;

import android.app.Activity;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;

import com.unity3d.player.UnityPlayer;

/**
 * The app's start: checks the expansion file through DownloadHelper and sends status and progress
 * on to Unity.
 */
public class MainActivity extends Activity {
    private static MainActivity sCurrent;

    private DownloadHelper mDownloadHelper;
    private final BatteryLevelReceiver mBatteryLevelReceiver = new BatteryLevelReceiver();

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sCurrent = this;
        mDownloadHelper = new DownloadHelper(this);
        if (BuildConfig.CHECK_OBB && mDownloadHelper.isNeedCheckOBB()) {
            mDownloadHelper.startCheck();
        }
        registerReceiver(mBatteryLevelReceiver, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
    }

    @Override
    protected void onStart() {
        super.onStart();
        mDownloadHelper.onStart();
    }

    @Override
    protected void onStop() {
        mDownloadHelper.onStop();
        super.onStop();
    }

    @Override
    protected void onDestroy() {
        unregisterReceiver(mBatteryLevelReceiver);
        mDownloadHelper.onDestroy();
        if (sCurrent == this) {
            sCurrent = null;
        }
        super.onDestroy();
    }

    /** With the download type, textId is the downloader state. DONE starts the unzip. */
    public void updateStatus(int type, int textId) {
        UnityPlayer.UnitySendMessage(BatteryLevelReceiver.UNITY_OBJECT, "UpdateStatus", type + "," + textId);
        if (type == DownloadHelper.UPDATE_STATUS_TYPE_DONE) {
            mDownloadHelper.unzipXAPKZipFiles();
        }
    }

    public void updateProgress(float progress, long overallProgress, long overallTotal) {
        UnityPlayer.UnitySendMessage(BatteryLevelReceiver.UNITY_OBJECT, "UpdateProgress",
                progress + "," + overallProgress + "," + overallTotal);
    }

    /** Starts MainActivity anew, so that it finds the downloaded file, and finishes this one. */
    public static void restartGame() {
        MainActivity current = sCurrent;
        if (current == null) {
            return;
        }
        current.startActivity(new Intent(current, MainActivity.class));
        current.finish();
    }
}
