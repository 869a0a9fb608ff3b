/*
 * Routes USSD responses back into the app. For a ru.SybeNia.get.USSD_RESPONSE intent, the ACTION
 * extra names the original ask action, and the message is broadcast again under the matching
 * action. A GET_BALANCE response becomes REFRESH_CALL and also carries ITEM_INDEX. Other ACTION
 * values are ignored.
 */
package ru.SybeNia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class UssdResponseReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        String intentAction = intent.getAction();
        if (intentAction != null && intentAction.equals("ru.SybeNia.get.USSD_RESPONSE")) {
            String action = intent.getStringExtra("ACTION");
            if (action != null && action.equals("ru.SybeNia.ask.REFRESH_BALANCE")) {
                // The message may be null if the extra is absent; it is forwarded as it is.
                String message = intent.getStringExtra("message");
                Intent intentSend = new Intent("ru.SybeNia.action.REFRESH_BALANCE");
                intentSend.putExtra("message", message);
                context.sendBroadcast(intentSend);
            } else if (action != null && action.equals("ru.SybeNia.ask.GET_BALANCE")) {
                String message = intent.getStringExtra("message");
                long index = intent.getLongExtra("ITEM_INDEX", -1);
                // -1 is the default for a missing ITEM_INDEX, the same default UssdReceiver uses,
                // so a response with no item is dropped instead of being sent.
                if (index != -1) {
                    Intent intentSend = new Intent("ru.SybeNia.action.REFRESH_CALL");
                    intentSend.putExtra("message", message);
                    intentSend.putExtra("ITEM_INDEX", index);
                    context.sendBroadcast(intentSend);
                }
            } else if (action != null && action.equals("ru.SybeNia.ask.UPDATE_BALANCE")) {
                String message = intent.getStringExtra("message");
                Intent intentSend = new Intent("ru.SybeNia.action.UPDATE_BALANCE");
                intentSend.putExtra("message", message);
                context.sendBroadcast(intentSend);
            }
        }
    }
}
