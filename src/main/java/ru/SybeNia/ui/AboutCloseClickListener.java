/*
 * Closes the about screen by finishing the activity given at construction when the view is
 * clicked.
 */
package ru.SybeNia.ui;

import android.view.View;

final class AboutCloseClickListener implements View.OnClickListener {

    private AboutActivity activity;

    AboutCloseClickListener(AboutActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onClick(View v) {
        activity.finish();
    }
}
