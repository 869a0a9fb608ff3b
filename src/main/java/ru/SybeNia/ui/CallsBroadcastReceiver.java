/*
 * Relays two local broadcasts to the calls screen: an added call reloads the list, and a service
 * connection makes the activity attach to the service. Other actions, or none, are ignored.
 */
package ru.SybeNia.ui;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Handle the recently issued broadcast intents
 */
final class CallsBroadcastReceiver extends BroadcastReceiver {

    private CallsActivity activity;

    CallsBroadcastReceiver(CallsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        if (action != null && action.equals("ru.SybeNia.action.ADD_CALL")) {
            activity.refreshList();
        } else if (action != null && action.equals("ru.SybeNia.action.CONNECT_SERVICE")) {
            CallsActivity.attachService(activity);
        }
    }
}
