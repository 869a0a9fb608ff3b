/*
 * Broadcast receiver that hands each timer broadcast to onRefreshAlarm on a new thread and ignores
 * the intent's contents.
 */
package ru.SybeNia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Runs the hourly refresh check on ru.SybeNia.action.TIMER, off the main thread, since it waits.
 */
final class ServiceRefreshReceiver extends BroadcastReceiver {

    private CallListService service;

    ServiceRefreshReceiver(CallListService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        // onReceive returns at once and leaves the waiting to the new thread; each alarm gets a
        // thread of its own.
        new Thread(new Runnable() {
            public void run() {
                service.onRefreshAlarm();
            }
        }).start();
    }
}
