/*
 * Stand-in for the Play expansion downloader library's proxy to the download service.
 */
package com.google.android.vending.expansion.downloader;

import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;
import android.util.Log;

public class DownloaderServiceMarshaller {
    /** Hands the service the client's Messenger (in replyTo). */
    public static final int MSG_REQUEST_CLIENT_UPDATE = 20;

    public static IDownloaderService CreateProxy(final Messenger serviceMessenger) {
        return new IDownloaderService() {
            @Override
            public void onClientUpdated(Messenger clientMessenger) {
                Message m = Message.obtain(null, MSG_REQUEST_CLIENT_UPDATE);
                m.replyTo = clientMessenger;
                try {
                    serviceMessenger.send(m);
                } catch (RemoteException e) {
                    Log.w("DownloaderService", "service gone: " + e);
                }
            }
        };
    }
}
