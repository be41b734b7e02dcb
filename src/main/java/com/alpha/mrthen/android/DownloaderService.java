/*
 * Gives the downloader service base class the name of the alarm receiver class it should use.
 */
package com.alpha.mrthen.android;

import android.util.Log;

import com.rennono.lib.android.obb.OasisDownloaderService;

public class DownloaderService extends OasisDownloaderService {
    @Override
    public String getAlarmReceiverClassName() {
        Log.e("MLogger debug", "DownloaderService >> getAlarmReceiverClassName");
        return AlarmReceiver.class.getName();
    }
}
