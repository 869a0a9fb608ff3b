/*
 * Turns request broadcasts into USSD dial attempts. onReceive records the action in UssdSession
 * for every intent and calls dialUssd for the three ask actions; GET_BALANCE also stores
 * ITEM_INDEX, or -1 if it is absent. dialUssd works only while SybeNiaApp reports USSD active. It
 * then stores the trimmed code, refreshes the session count and starts an ACTION_CALL to a tel:
 * URI.
 */
package ru.SybeNia.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.util.Log;
import android.widget.Toast;

import ru.SybeNia.SybeNiaApp;
import ru.SybeNia.R;
import ru.SybeNia.UssdSession;
import ru.SybeNia.services.CallListService;

public class UssdReceiver extends BroadcastReceiver {

    private static void dialUssd(Context context, Intent intent) {
        if (SybeNiaApp.isUssdActive()) {
            String ussdNumber = intent.getStringExtra("USSD_NUMBER");
            // A missing USSD_NUMBER extra only shows a toast, and UssdSession is left untouched.
            if (ussdNumber == null) {
                Toast.makeText(context, context.getResources().getString(R.string.no_ussd_number), Toast.LENGTH_SHORT).show();
            } else {
                UssdSession.setMessage(ussdNumber.trim());
                UssdSession.refreshCount(context);
                try {
                    // A raw '#' would be read as the start of a URI fragment and cut from the
                    // number, so it is percent-encoded: "*100#" becomes "*100%23".
                    ussdNumber = ussdNumber.trim().replaceAll("#", Uri.encode("#"));
                    Intent intentCall = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + ussdNumber));
                    // NEW_TASK is required because the activity is started from a receiver's
                    // context, not an Activity.
                    intentCall.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(intentCall);
                } catch (Exception e) {
                    // If the call cannot be started, the session is reset so the stored message
                    // and action do not linger.
                    UssdSession.reset();
                    Log.e(CallListService.TAG, "error on call send() method");
                    e.printStackTrace();
                }
            }
        } else {
            Toast.makeText(context, context.getResources().getString(R.string.need_reboot), Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            // The action is stored before the null check, so a null action is recorded as well.
            UssdSession.setAction(action);
            if (action != null) {
                if (action.equals("ru.SybeNia.ask.REFRESH_BALANCE")) {
                    dialUssd(context, intent);
                } else if (action.equals("ru.SybeNia.ask.GET_BALANCE")) {
                    long id = intent.getLongExtra("ITEM_INDEX", -1L);
                    UssdSession.setItemIndex(id);
                    dialUssd(context, intent);
                } else if (action.equals("ru.SybeNia.ask.UPDATE_BALANCE")) {
                    dialUssd(context, intent);
                }
            }
        }
    }
}
