/*
 * Robolectric tests of the call list screen, seeded with four cache entries of different kinds
 * before the app is launched. Each test reads list rows through the activity's own adapter, so the
 * asserted text is exactly what the row views would show. Click tests check which intent each kind
 * of entry starts, and how the ItemAction preference turns a click into opening the context menu.
 * The entries are stored before launch, so the list holds them from its first build.
 */
package ru.SybeNia.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Date;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowToast;

import ru.SybeNia.AppTest;
import ru.SybeNia.CallData;
import ru.SybeNia.Phone;
import ru.SybeNia.R;
import ru.SybeNia.Start;
import ru.SybeNia.calls.CallCache;

public class CallsListTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private CallsActivity calls;

    /**
     * Runs before each test, with the balances chained from entry to entry: the call goes from 100
     * to 97.5, the SMS leaves 97.5 unchanged, the replenishment goes from 97.5 to 147.5 and
     * internet goes from 147.5 to 147.0.
     */
    @Before
    public void fourEntries() {
        CallCache cache = new CallCache(app);
        // The call's duration attribute is 65000 ms, which row 3 shows as "01:05" (1 min 5 s), and
        // its cost 100 − 97.5 shows as "2.50 ".
        cache.addCall(new CallData(1, "Ivan", "+79001112233", new Date(), new Date(0), 100, 97.5, false, "",
                CallCache.buildXmlAttribute("call", "duration", "65000")), true);
        // An SMS with len 2, which its row shows as "2" in the duration field.
        cache.addCall(new CallData(4, "Olga", "+79004445566", new Date(), new Date(2), 97.5, 97.5, false, "",
                CallCache.buildXmlAttribute("sms", "len", "2")), true);
        // Empty phone number and no detail, so a click on this row starts no activity and shows
        // the phone_empty toast.
        cache.addCall(new CallData(6, app.getString(R.string.AccountReplenishment), "", new Date(), new Date(0),
                97.5, 147.5, false, "", null), true);
        // The duration is 3725000 ms, which is 3725 s = 1 h 2 min 5 s, hence "01:02:05". Receive
        // 300 and transmit 15 appear in the row name.
        cache.addCall(new CallData(8, app.getString(R.string.internet), "", new Date(), new Date(3725000), 147.5,
                147.0, false, "", CallCache.buildXmlElement("internet", new String[] { "receive", "transmit", "duration" },
                        new String[] { "300", "15", "3725000" })), true);
        calls = Start.launch().calls;
    }

    private View row(int position) {
        // A null convertView makes the adapter build a fresh row on every call, so no recycled
        // view carries over state.
        return calls.getListAdapter().getView(position, null, calls.getListView());
    }

    private static String text(View row, int id) {
        return ((TextView) row.findViewById(id)).getText().toString();
    }

    @Test
    public void rowsShowTheNewestFirstWithTheirFigures() {
        // Rows come out in reverse order of insertion: internet, replenishment, SMS, call.
        assertEquals(4, calls.getListAdapter().getCount());
        View internet = row(0);
        assertEquals("Интернет (принято 300Кб передано 15Кб)", text(internet, R.id.name));
        assertEquals("01:02:05", text(internet, R.id.duration));
        assertEquals("147.0", text(internet, R.id.balance));
        assertEquals("0.50 ", text(internet, R.id.cost));
        View receipt = row(1);
        assertEquals(app.getString(R.string.AccountReplenishment), text(receipt, R.id.name));
        // The balance rose by 50, so the cost carries a plus sign and the icon is money_in.
        assertEquals("+50.00 ", text(receipt, R.id.cost));
        assertEquals(R.drawable.money_in,
                shadowOf(((ImageView) receipt.findViewById(R.id.icon)).getDrawable()).getCreatedFromResId());
        View sms = row(2);
        assertEquals("Olga (+79004445566)", text(sms, R.id.name));
        assertEquals("2", text(sms, R.id.duration));
        View call = row(3);
        assertEquals("01:05", text(call, R.id.duration));
        assertEquals("97.5", text(call, R.id.balance));
        assertEquals("2.50 ", text(call, R.id.cost));
    }

    private Intent click(int position) {
        ListView list = calls.getListView();
        // The position is passed as both position and id. The returned intent is null when the
        // click started nothing.
        list.performItemClick(row(position), position, position);
        Phone.idle();
        return shadowOf(app).getNextStartedActivity();
    }

    @Test
    public void aClickDialsOrWritesAndAnEntryWithoutPhoneSaysSo() {
        assertEquals("tel:+79001112233", click(3).getDataString());
        Intent sms = click(2);
        assertEquals(Intent.ACTION_VIEW, sms.getAction());
        assertEquals("smsto:+79004445566", sms.getDataString());
        // Row 1 is the replenishment with no phone number, so only a toast appears.
        assertNull(click(1));
        assertEquals(app.getString(R.string.phone_empty), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void withTheContextMenuSettingAClickOpensTheMenu() {
        // With ItemAction set to the context-menu value, a click on the call row starts nothing.
        // Choosing pm_sms afterwards writes to that row's number.
        prefs().edit().putString("ItemAction", app.getString(R.string.pr_item_contextmenu)).commit();
        assertNull(click(3));
        calls.onContextItemSelected(new RoboMenuItem(R.id.pm_sms));
        assertEquals("smsto:+79001112233", shadowOf(app).getNextStartedActivity().getDataString());
    }
}
