/*
 * Makes an update by provider reach every widget id the shadow holds for that provider, by passing
 * the same RemoteViews to the inherited per-id update. When no widget is placed, the id array is
 * empty and nothing is updated.
 */
package ru.SybeNia;

import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.widget.RemoteViews;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;

/**
 * Test-side shadow playing the home screen's behaviour: updateAppWidget by provider updates
 * every placed widget of that provider, which Robolectric's shadow ignores.
 */
@Implements(AppWidgetManager.class)
public class ShadowWidgetHost extends ShadowAppWidgetManager {

    @Implementation
    protected void updateAppWidget(ComponentName provider, RemoteViews views) {
        // getAppWidgetIds returns only the ids placed for this provider, so widgets of other
        // providers keep their views.
        updateAppWidget(getAppWidgetIds(provider), views);
    }
}
