/*
 * Checks the USSD code and icon chosen from the network operator. startOn sets the network on the
 * shadow TelephonyManager, stores a USSD preference, reruns app.onCreate and returns the resulting
 * code.
 */
package ru.SybeNia;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.appwidget.AppWidgetManager;
import android.content.Context;
import android.telephony.TelephonyManager;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import ru.SybeNia.widget.Widget1x1;

public class OperatorTest extends AppTest {

    private final SybeNiaApp app = (SybeNiaApp) RuntimeEnvironment.getApplication();

    /** Starts the app anew on this network, with this code stored (or none). */
    private String startOn(String network, String storedUssd) {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE)).setNetworkOperator(network);
        prefs().edit().putString("USSD", storedUssd).commit();
        // onCreate runs again on the same application, so each startOn recomputes the code from
        // the new network and the stored value.
        app.onCreate();
        return SybeNiaApp.getUssdCode();
    }

    @Test
    public void theOperatorGivesTheCodeAndIcon() {
        assertEquals("*100#", startOn("25001", ""));
        assertEquals(R.drawable.op_mts, SybeNiaApp.getIconResId());
        // The widget is created after the app chose its icon, so its logo must show the same
        // drawable.
        int id = shadowOf(AppWidgetManager.getInstance(app)).createWidget(Widget1x1.class, R.layout.widget_1x1);
        ImageView logo = (ImageView) shadowOf(AppWidgetManager.getInstance(app)).getViewFor(id).findViewById(R.id.logo);
        assertEquals(R.drawable.op_mts, shadowOf(logo.getDrawable()).getCreatedFromResId());
        assertEquals("*105#", startOn("25020", ""));
        assertEquals(R.drawable.op_tele2, SybeNiaApp.getIconResId());
    }

    @Test
    public void anUnknownOperatorGetsTheDefaultAndAStoredCodeIsKept() {
        // An empty stored code with an unrecognized network gives *102# and the default icon.
        assertEquals("*102#", startOn("99999", ""));
        assertEquals(R.drawable.icon, SybeNiaApp.getIconResId());
        // A non-empty stored code wins, whatever the network.
        assertEquals("*111#", startOn("25099", "*111#"));
    }
}
