/*
 * On each broadcast it receives, it reads the current battery state and sends the charge fraction
 * as text to the Unity object "Platform" through UpdateBatteryLevel.
 */
package com.alpha.mrthen.android;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.BatteryManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

public class BatteryLevelReceiver extends BroadcastReceiver {
    static final String UNITY_OBJECT = "Platform";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Passing a null receiver registers nothing and just returns the last sticky
        // battery-changed intent.
        Intent batteryStatus = context.registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED));
        int level = batteryStatus.getIntExtra(BatteryManager.EXTRA_LEVEL, -1);
        int scale = batteryStatus.getIntExtra(BatteryManager.EXTRA_SCALE, -1);
        // Level over scale gives a fraction, e.g. 45 of 100 gives 0.45, sent as the string "0.45".
        float batteryLevel = level / (float) scale;
        Log.w("BatteryLevelReceiver", "battery level is " + batteryLevel);
        UnityPlayer.UnitySendMessage(UNITY_OBJECT, "UpdateBatteryLevel", String.valueOf(batteryLevel));
    }
}
