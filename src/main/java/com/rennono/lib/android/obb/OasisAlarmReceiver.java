/*
 * Passes an alarm broadcast to the downloader library, which starts the service class named by the
 * subclass if a download is still needed.
 */
package com.rennono.lib.android.obb;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;

/**
 * Resumes the download when the downloader's alarm goes off.
 */
public abstract class OasisAlarmReceiver extends BroadcastReceiver {

    /**
     * Subclasses name the service to start.
     */
    public abstract Class<?> getDownloaderService();

    @Override
    public void onReceive(Context context, Intent intent) {
        try
        {
            DownloaderClientMarshaller.startDownloadServiceIfRequired(context, intent, getDownloaderService());
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // The service then stays unstarted; the error is only logged.
            Log.e("MLogger debug", "OasisAlarmReceiver >> package not found");
        }
    }
}
