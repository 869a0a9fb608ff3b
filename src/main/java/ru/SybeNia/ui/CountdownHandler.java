/*
 * Runs each time the countdown thread posts a message, lowering the count shown on the balance
 * dialog's positive button and cancelling the dialog when the count reaches zero.
 */
package ru.SybeNia.ui;

import android.os.Handler;
import android.os.Message;
import android.widget.Button;

/**
 * Implementation of the countdown timer handler
 */
final class CountdownHandler extends Handler {

    private StartActivity activity;

    CountdownHandler(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void handleMessage(Message msg) {
        // Ticks are ignored once no dialog is set or the count is negative. Starting from 5, the
        // button reads yes (4) down to yes (0), and the fifth tick cancels the dialog.
        if (activity.balanceDialog != null && activity.countdown >= 0) {
            activity.countdown--;
            Button btn = (Button)activity.balanceDialog.findViewById(android.R.id.button1);
            if (btn != null) {
                String yes = activity.getResources().getString(android.R.string.yes);
                btn.setText(yes + " (" + activity.countdown + ")");
            }
            if (activity.countdown <= 0) {
                // The countdown thread is stopped before the dialog is cancelled.
                activity.countdownThread.state = 0;
                activity.balanceDialog.cancel();
            }
        }
    }
}
