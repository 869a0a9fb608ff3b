/*
 * On any broadcast it receives, starts a service through an intent whose action string is
 * CallListService's class name, not an explicit component.
 */
package ru.SybeNia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ru.SybeNia.services.CallListService;

public class BootReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        context.startService(new Intent(CallListService.class.getName()));
    }
}
