/*
 * Broadcast receiver that reads the mobile network's state from ConnectivityManager and reports
 * CONNECTED or DISCONNECTED to CallListService.
 */
package ru.SybeNia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;

/**
 * Follows the mobile data connection and tells the service when it comes up or goes down.
 */
final class ConnectivityReceiver extends BroadcastReceiver {

    private CallListService service;

    ConnectivityReceiver(CallListService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo mobile = cm.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
        // When there is no mobile network info, the state counts as DISCONNECTED.
        ConnectionState newState = mobile != null && mobile.isConnected()
                ? ConnectionState.CONNECTED : ConnectionState.DISCONNECTED;
        // The static field is written after the callback, so onConnectionStateChanged still sees
        // the previous state in it.
        service.onConnectionStateChanged(newState);
        CallListService.connectionState = newState;
    }
}
