/*
 * Stand-in for the Play expansion downloader library's download service. Its licence check goes
 * to a licence-server stand-in that refuses every check, so it never downloads.
 */
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager.NameNotFoundException;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

public abstract class DownloaderService extends Service {
    private static final String TAG = "DownloaderService";
    private static final String PREFS = "downloader_state";

    private int mState;
    private Messenger mClient;
    private final Messenger mServiceMessenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_REQUEST_CLIENT_UPDATE) {
                mClient = msg.replyTo;
                sendState();
            }
        }
    });

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    /** The last state that the service reached for the installed version of the app, 0 if none. */
    public static int getSavedState(Context c) throws NameNotFoundException {
        return c.getSharedPreferences(PREFS, Context.MODE_PRIVATE).getInt(stateKey(c), 0);
    }

    private static String stateKey(Context c) throws NameNotFoundException {
        return "state." + c.getPackageManager().getPackageInfo(c.getPackageName(), 0).versionCode;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mServiceMessenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String publicKey = getPublicKey();
        byte[] salt = getSALT();
        // Licence-server stand-in: no server is asked, and the check is refused.
        Log.w(TAG, "licence check refused (public key " + (publicKey != null ? "set" : "missing")
                + ", salt " + (salt != null ? "set" : "missing") + ")");
        setState(IDownloaderClient.STATE_FAILED_UNLICENSED);
        return START_NOT_STICKY;
    }

    private void setState(int state) {
        mState = state;
        try {
            getSharedPreferences(PREFS, MODE_PRIVATE).edit().putInt(stateKey(this), state).apply();
        } catch (NameNotFoundException e) {
            Log.e(TAG, "own package not found");
        }
        sendState();
    }

    /**
     * No progress message is ever sent from this stub, unlike the library's service, which reports
     * download progress to its client.
     */
    private void sendState() {
        if (mClient == null || mState == 0) {
            return;
        }
        try {
            mClient.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, mState, 0));
        } catch (RemoteException e) {
            mClient = null;
        }
    }
}
