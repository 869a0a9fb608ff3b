/*
 * Forwards a tap on a row of the call list to the activity, passing only the row position; the
 * view and id are ignored.
 */
package ru.SybeNia.ui;

import android.view.View;
import android.widget.AdapterView;

/**
 * Handles the click on the message list
 */
final class CallItemClickListener implements AdapterView.OnItemClickListener {

    private CallsActivity activity;

    CallItemClickListener(CallsActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onItemClick(AdapterView parent, View v, int position, long id) {
        activity.handleItemClick(position);
    }
}
