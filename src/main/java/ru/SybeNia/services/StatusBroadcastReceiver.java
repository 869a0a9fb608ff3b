/*
 * Broadcast receiver that replies to any broadcast it receives with the intent from
 * buildWidgetIntent, ignoring what the request carried.
 */
package ru.SybeNia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Answers ru.SybeNia.action.ASK_BALANCE with the widget's figures.
 */
final class StatusBroadcastReceiver extends BroadcastReceiver {

    private CallListService service;

    StatusBroadcastReceiver(CallListService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        service.sendBroadcast(service.buildWidgetIntent());
    }
}
