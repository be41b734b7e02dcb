/*
 * Points the expansion-download alarm receiver base class at DownloaderService as the service it
 * should start.
 */
package com.alpha.mrthen.android;

import android.util.Log;

import com.rennono.lib.android.obb.OasisAlarmReceiver;

public class AlarmReceiver extends OasisAlarmReceiver {

    @Override
    public Class<?> getDownloaderService() {
        Log.e("MLogger debug", "AlarmReceiver >> getDownloaderService");
        return DownloaderService.class;
    }
}
