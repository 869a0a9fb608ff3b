/*
 * A single test launches the main screen and checks that the activity holds a service reporting
 * zero calls, shows the default USSD text, and has "calls" and "settings" tabs labelled from
 * resources.
 */
package ru.SybeNia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.widget.TabHost;
import android.widget.TextView;

import org.junit.Test;

import ru.SybeNia.AppTest;
import ru.SybeNia.R;
import ru.SybeNia.Start;

public class MainScreenTest extends AppTest {

    @Test
    public void startsBoundWithTwoTabsAndTheUssdText() throws Exception {
        Start.MainScreen screen = Start.launch();
        StartActivity activity = screen.start;
        // A non-null service field means the activity is bound, and the empty cache gives a call
        // count of 0.
        assertNotNull(activity.service);
        assertEquals(0, activity.service.getCallCount());
        assertEquals(activity.getString(R.string.ussd_result),
                ((TextView) activity.findViewById(R.id.ussd_result)).getText().toString());
        // Tabs are looked up by their tags, and their labels come from the tab specs.
        TabHost tabs = (TabHost) activity.findViewById(R.id.tabhost);
        assertEquals(activity.getString(R.string.tab_calls),
                shadowOf(shadowOf(tabs).getSpecByTag("calls")).getIndicatorLabel());
        assertEquals(activity.getString(R.string.tab_settings),
                shadowOf(shadowOf(tabs).getSpecByTag("settings")).getIndicatorLabel());
    }
}
