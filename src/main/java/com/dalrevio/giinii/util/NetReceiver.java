package com.dalrevio.giinii.util;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.dalrevio.giinii.listener.ReceiverListener;

/**
 * Registered for ConnectivityManager.CONNECTIVITY_ACTION. Each broadcast that finds Wi-Fi not
 * connected calls the listener.
 */
public class NetReceiver extends BroadcastReceiver {

    private ReceiverListener listener;

    public NetReceiver(ReceiverListener listener) {
        this.listener = listener;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (!NetUtil.isWifiConnected(context)) {
            listener.onReceived();
        }
    }
}
