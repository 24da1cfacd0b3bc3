// Stand-in for Google Play's APK expansion downloader service. It asks the licence server before
// any download; that server (Google Play) is not rebuilt here and its stand-in always refuses, so
// the state becomes "failed: unlicensed" and nothing is downloaded.
package com.google.android.vending.expansion.downloader.impl;

import android.app.Service;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.os.Message;
import android.os.Messenger;
import android.os.RemoteException;

import com.google.android.vending.expansion.downloader.DownloaderClientMarshaller;
import com.google.android.vending.expansion.downloader.DownloaderServiceMarshaller;
import com.google.android.vending.expansion.downloader.IDownloaderClient;

import java.util.ArrayList;

public abstract class DownloaderService extends Service {
    private final ArrayList<Messenger> clients = new ArrayList<Messenger>();
    private int state = IDownloaderClient.STATE_IDLE;

    public abstract String getPublicKey();

    public abstract byte[] getSALT();

    public abstract String getAlarmReceiverClassName();

    private final Messenger messenger = new Messenger(new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == DownloaderServiceMarshaller.MSG_CLIENT_UPDATED && msg.replyTo != null) {
                clients.add(msg.replyTo);
                tell(msg.replyTo);
            }
        }
    });

    @Override
    public IBinder onBind(Intent intent) {
        return messenger.getBinder();
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // The key and salt are read but reach only the refusing isLicensed, while the library's
        // service uses them for its licence check.
        if (!isLicensed(getPublicKey(), getSALT())) {
            state = IDownloaderClient.STATE_FAILED_UNLICENSED;
        }
        for (Messenger client : clients) {
            tell(client);
        }
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    /** The licence server stand-in: it refuses every app. */
    private boolean isLicensed(String publicKey, byte[] salt) {
        return false;
    }

    private void tell(Messenger client) {
        Message progressMsg = Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADPROGRESS);
        Bundle data = new Bundle();
        data.putLong("total", 0); // nothing is downloaded
        data.putLong("progress", 0);
        progressMsg.setData(data);
        try {
            client.send(progressMsg);
            client.send(Message.obtain(null, DownloaderClientMarshaller.MSG_ONDOWNLOADSTATE_CHANGED, state, 0));
        } catch (RemoteException e) {
            e.printStackTrace();
        }
    }
}
