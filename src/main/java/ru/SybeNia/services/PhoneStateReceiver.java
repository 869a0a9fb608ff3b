/*
 * Broadcast receiver that reads the phone state extra on the receiving thread and passes it to
 * handleCallStateIdle on a new thread.
 */
package ru.SybeNia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

/**
 * Reads the new call log rows once a call has ended; off the main thread, since that waits.
 */
final class PhoneStateReceiver extends BroadcastReceiver {

    private CallListService service;

    PhoneStateReceiver(CallListService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(final Context context, Intent intent) {
        final String state = intent.getStringExtra(TelephonyManager.EXTRA_STATE);
        // Every broadcast starts a thread of its own, so two quick state changes can be handled at
        // the same time.
        new Thread(new Runnable() {
            public void run() {
                service.handleCallStateIdle(context, state);
            }
        }).start();
    }
}
