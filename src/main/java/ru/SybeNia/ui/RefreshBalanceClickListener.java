/*
 * Asks for a balance refresh by broadcasting a request that carries the app's configured USSD
 * code; the query itself is left to the receiver of that broadcast.
 */
package ru.SybeNia.ui;

import android.content.Intent;
import android.view.View;

import ru.SybeNia.SybeNiaApp;

final class RefreshBalanceClickListener implements View.OnClickListener {

    private StartActivity activity;

    RefreshBalanceClickListener(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        String ussdCode = SybeNiaApp.getUssdCode();
        Intent intent = new Intent("ru.SybeNia.ask.REFRESH_BALANCE");
        intent.putExtra("USSD_NUMBER", ussdCode);
        activity.sendBroadcast(intent);
    }
}
