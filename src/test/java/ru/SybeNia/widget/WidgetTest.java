/*
 * Tests of the 1×1 balance widget and its settings screen. placeWidget seeds four entries of known
 * age, creates CallListService, sets its static lastBalance to 150.5, and places the widget,
 * returning the view the shadow widget manager renders. Changes to Widget1x1Extra (the figure in
 * the title), BackgroundTrans (the background image) and RefreshWidget (what the refresh area
 * does) are asserted only after an ASK_BALANCE broadcast redraws the widget. The settings screen
 * saves these keys and returns RESULT_OK with the widget id only when it was opened with one.
 */
package ru.SybeNia.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.RadioButton;
import android.widget.TextView;

import java.util.Date;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import ru.SybeNia.AppTest;
import ru.SybeNia.CallData;
import ru.SybeNia.Phone;
import ru.SybeNia.R;
import ru.SybeNia.calls.CallCache;
import ru.SybeNia.services.CallListService;
import ru.SybeNia.ui.StartActivity;

public class WidgetTest extends AppTest {

    /**
     * One day in milliseconds, 86400000.
     */
    private static final long DAY = 24 * 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * age is in milliseconds before now, and before and after are the balances around the entry.
     * The second date is fixed at epoch 0.
     */
    private static void entry(CallCache cache, int type, long age, double before, double after) {
        cache.addCall(new CallData(type, "Ivan", "+79001112233", new Date(System.currentTimeMillis() - age),
                new Date(0), before, after, false, "", null), true);
    }

    /** Places the widget while the service knows a balance of 150.5; returns its view. */
    private View placeWidget() {
        CallCache cache = new CallCache(app);
        // Balance changes by age: 10 days −50, 2 days −2, half a day −2.5, and one minute 0 (type
        // 4, unchanged).
        entry(cache, 1, 10 * DAY, 300, 250);
        entry(cache, 1, 2 * DAY, 155, 153);
        entry(cache, 1, DAY / 2, 153, 150.5);
        entry(cache, 4, 60000, 150.5, 150.5);
        Robolectric.buildService(CallListService.class).create();
        // Set by reflection after the service is created. The widget shows this value as "150.50".
        org.robolectric.util.ReflectionHelpers.setStaticField(CallListService.class, "lastBalance", 150.5);
        // The shadow manager inflates widget_1x1 for the new id and renders it through Widget1x1.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget1x1.class, R.layout.widget_1x1);
        Phone.idle();
        return shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id);
    }

    private static String text(View widget, int id) {
        return ((TextView) widget.findViewById(id)).getText().toString();
    }

    @Test
    public void theWidgetShowsTheBalanceAndTheChosenFigure() {
        View widget = placeWidget();
        // Placing the widget starts the service by its action name.
        assertEquals("ru.SybeNia.services.CallListService", shadowOf(app).getNextStartedService().getAction());
        assertEquals("150.50", text(widget, R.id.info));
        String prefix = app.getString(R.string.last_prefix) + " ";
        // With Widget1x1Extra unset, the title shows 0.00, which matches the change of the newest
        // entry, the SMS.
        assertEquals(prefix + "0.00", text(widget, R.id.title));
        assertEquals(R.drawable.widget1x1_bg, shadowOf(((ImageView) widget.findViewById(R.id.background_img))
                .getDrawable()).getCreatedFromResId());
        assertEquals(R.drawable.icon, shadowOf(((ImageView) widget.findViewById(R.id.logo))
                .getDrawable()).getCreatedFromResId());

        prefs().edit().putInt("Widget1x1Extra", 1).putBoolean("BackgroundTrans", true).commit();
        app.sendBroadcast(new Intent("ru.SybeNia.action.ASK_BALANCE"));
        Phone.idle();
        // −2.50 matches the half-day-old call, since the SMS adds nothing.
        assertEquals(prefix + "-2.50", text(widget, R.id.title));
        assertEquals(R.drawable.widget1x1_trans, shadowOf(((ImageView) widget.findViewById(R.id.background_img))
                .getDrawable()).getCreatedFromResId());

        prefs().edit().putInt("Widget1x1Extra", 2).commit();
        app.sendBroadcast(new Intent("ru.SybeNia.action.ASK_BALANCE"));
        Phone.idle();
        // −4.50 is −2.50 plus −2.00 from the two-day-old call. The ten-day-old −50 is left out.
        assertEquals(prefix + "-4.50", text(widget, R.id.title));
    }

    @Test
    public void anUnknownBalanceShowsEmpty() {
        View widget = placeWidget();
        Intent refresh = new Intent("ru.SybeNia.action.REFRESH_WIDGET");
        // A BALANCE extra of −9999.0 is shown as empty_balance rather than as a number.
        app.sendBroadcast(refresh.putExtra("BALANCE", -9999.0));
        Phone.idle();
        assertEquals(app.getString(R.string.empty_balance), text(widget, R.id.info));
    }

    @Test
    public void aTapOpensTheAppAndTheRefreshAreaAsksWhenOn() {
        View widget = placeWidget();
        // With RefreshWidget off, the refresh area opens StartActivity.
        widget.findViewById(R.id.refresh).performClick();
        Phone.idle();
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

        prefs().edit().putBoolean("RefreshWidget", true).commit();
        app.sendBroadcast(new Intent("ru.SybeNia.action.ASK_BALANCE"));
        Phone.idle();
        widget.findViewById(R.id.refresh).performClick();
        Phone.idle();
        // With RefreshWidget on, a tap sends REFRESH_BALANCE carrying the USSD code, which
        // defaults to "*102#".
        assertEquals("*102#", Phone.sent("ru.SybeNia.ask.REFRESH_BALANCE").get(0).getStringExtra("USSD_NUMBER"));
        prefs().edit().putString("USSD", "*100#").commit();
        app.sendBroadcast(new Intent("ru.SybeNia.action.ASK_BALANCE"));
        Phone.idle();
        widget.findViewById(R.id.refresh).performClick();
        Phone.idle();
        // The changed USSD key is used after the redraw, while the info area still opens the app.
        assertEquals("*100#", Phone.sent("ru.SybeNia.ask.REFRESH_BALANCE").get(1).getStringExtra("USSD_NUMBER"));
        widget.findViewById(R.id.info).performClick();
        Phone.idle();
        assertEquals(StartActivity.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());
    }

    private Widget1x1Settings settings(Intent intent) {
        return Robolectric.buildActivity(Widget1x1Settings.class, intent).setup().get();
    }

    @Test
    public void theSettingsScreenSavesTheChoicesAndReturnsTheWidget() {
        // Widget id 7 comes in through the standard EXTRA_APPWIDGET_ID extra.
        Intent configure = new Intent().putExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 7);
        Widget1x1Settings screen = settings(configure);
        // Clicking the background box turns transparency on, and choosing day expense saves
        // Widget1x1Extra as 2. RefreshWidget is saved as false.
        screen.findViewById(R.id.cbBackground).performClick();
        ((RadioButton) screen.findViewById(R.id.rbDayExpense)).setChecked(true);
        screen.findViewById(R.id.btnOK).performClick();
        assertTrue(prefs().getBoolean("BackgroundTrans", false));
        assertEquals(false, prefs().getBoolean("RefreshWidget", true));
        assertEquals(2, prefs().getInt("Widget1x1Extra", -1));
        ShadowActivity shadow = shadowOf(screen);
        // Opened with an id, the screen returns RESULT_OK with the same id, sends one ASK_BALANCE
        // and finishes.
        assertEquals(Activity.RESULT_OK, shadow.getResultCode());
        assertEquals(7, shadow.getResultIntent().getIntExtra(AppWidgetManager.EXTRA_APPWIDGET_ID, 0));
        assertEquals(1, Phone.sent("ru.SybeNia.action.ASK_BALANCE").size());
        assertTrue(screen.isFinishing());

        // Opened again without an id, the screen restores the saved day-expense choice, and OK
        // then returns RESULT_CANCELED.
        screen = settings(new Intent());
        assertEquals(2, prefs().getInt("Widget1x1Extra", -1));
        assertTrue(((RadioButton) screen.findViewById(R.id.rbDayExpense)).isChecked());
        screen.findViewById(R.id.btnOK).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());

        screen = settings(configure);
        // Cancel returns RESULT_CANCELED and finishes even when an id was given.
        screen.findViewById(R.id.btnCancel).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(screen).getResultCode());
        assertTrue(screen.isFinishing());
    }
}
