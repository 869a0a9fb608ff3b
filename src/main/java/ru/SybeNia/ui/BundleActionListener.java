/*
 * Receives result bundles from the call-list service and reacts to their ACTION string. An added
 * call is rebroadcast locally and then posted as a balance update, while a balance refresh only
 * posts the update. Any other action, or none, is ignored.
 */
package ru.SybeNia.ui;

import android.content.Intent;
import android.os.Bundle;

import ru.SybeNia.CallListListenerStub;

/**
 * The callback that deals with the actions in the input bundles
 */
final class BundleActionListener extends CallListListenerStub {

    private StartActivity activity;

    BundleActionListener(StartActivity startActivity) {
        activity = startActivity;
    }

    @Override
    public final void onResult(Bundle resultData) {
        // Results that arrive after the activity has lost its service binding are dropped.
        if (!activity.bound) {
            return;
        }
        String action = resultData.getString("ACTION");
        if (action != null && action.equals("ru.SybeNia.action.ADD_CALL")) {
            Intent locIntent = new Intent("ru.SybeNia.action.ADD_CALL");
            activity.sendBroadcast(locIntent);
            StartActivity.postBalanceUpdate(activity, resultData);
        } else if (action != null && action.equals("ru.SybeNia.action.REFRESH_BALANCE")) {
            StartActivity.postBalanceUpdate(activity, resultData);
        }
    }
}
