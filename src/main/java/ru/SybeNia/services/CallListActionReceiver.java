/*
 * Broadcast receiver that dispatches three ru.SybeNia actions to CallListService, one service
 * method for each.
 */
package ru.SybeNia.services;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

/**
 * Hands the parsed USSD answers to the service.
 */
final class CallListActionReceiver extends BroadcastReceiver {

    private CallListService service;

    CallListActionReceiver(CallListService service) {
        this.service = service;
    }

    @Override
    public final void onReceive(Context context, Intent intent) {
        String action = intent.getAction();
        // The literal comes first, so an intent with no action matches none and is ignored, as is
        // any other action.
        if ("ru.SybeNia.action.REFRESH_BALANCE".equals(action)) {
            service.refreshBalance(intent);
        } else if ("ru.SybeNia.action.REFRESH_CALL".equals(action)) {
            service.handleUssdResponse(intent);
        } else if ("ru.SybeNia.action.UPDATE_BALANCE".equals(action)) {
            service.handleBalanceIntent(intent);
        }
    }
}
