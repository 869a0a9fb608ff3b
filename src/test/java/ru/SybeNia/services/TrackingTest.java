package ru.SybeNia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.provider.CallLog;
import android.telephony.TelephonyManager;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowTrafficStats;

import com.android.internal.telephony.IExtendedNetworkService;
import ru.SybeNia.AppTest;
import ru.SybeNia.CallData;
import ru.SybeNia.Phone;
import ru.SybeNia.PhoneStore;
import ru.SybeNia.R;

public class TrackingTest extends AppTest {

    private final Application app = RuntimeEnvironment.getApplication();
    private PhoneStore callLog;
    private PhoneStore sms;
    private CallListService service;

    @Before
    public void phone() {
        // The column arrays fix the value order that add takes in each store.
        callLog = PhoneStore.register("call_log", PhoneStore.CALL_COLUMNS);
        sms = PhoneStore.register("sms", PhoneStore.SMS_COLUMNS);
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
        // New entries are expected to take this 100 as their old balance.
        CallListService.lastBalance = 100.0;
    }

    private CallData entry(int index) {
        return service.cache.getCall(index).getData();
    }

    private void callEnded() throws InterruptedException {
        // The count is taken before the broadcast, so the wait ends once at least one entry is
        // added; any further entries may still be pending.
        final int before = service.cache.getCallsCount();
        Intent idle = new Intent("android.intent.action.PHONE_STATE");
        idle.putExtra(TelephonyManager.EXTRA_STATE, TelephonyManager.EXTRA_STATE_IDLE);
        app.sendBroadcast(idle);
        Phone.waitFor(() -> service.cache.getCallsCount() > before);
    }

    @Test
    public void endedCallsAreReadFromTheCallLogAndTheirBalanceAsked() throws Exception {
        long now = System.currentTimeMillis();
        // Row 1 exists when the service is created and never becomes an entry; only rows 2 to 5,
        // added afterwards, do.
        callLog.add(1L, now - 100000, "+79000000001", 30L, CallLog.Calls.INCOMING_TYPE, "Ivan");
        service = Robolectric.buildService(CallListService.class).create().get();
        callLog.add(2L, now - 60000, "+79000000002", 0L, CallLog.Calls.OUTGOING_TYPE, "Petr")
                .add(3L, now - 50000, "+79000000003", 0L, CallLog.Calls.MISSED_TYPE, null)
                .add(4L, now - 40000, "+79000000004", 0L, CallLog.Calls.INCOMING_TYPE, "Olga")
                .add(5L, now - 30000, "+79000000005", 75L, CallLog.Calls.OUTGOING_TYPE, "Anna");
        callEnded();
        Phone.waitFor(() -> service.cache.getCallsCount() == 4);
        // Entries are expected in _id order, entry 0 being row 2 and entry 3 row 5. For outgoing,
        // missed, incoming and outgoing rows the types are 3, 2, 0 and 1; the two outgoing rows
        // differ in duration, 0 and 75.
        int[] types = { 3, 2, 0, 1 };
        for (int i = 0; i < 4; i++)
            assertEquals(types[i], entry(i).getType());
        assertEquals("Anna", entry(3).get("name"));
        assertEquals("+79000000005", entry(3).get("phone"));
        // The Anna entry keeps old balance 100 and new balance -9999 until its answer comes, while
        // the incoming entry already has 100 as its new balance.
        assertEquals(100.0, entry(3).getBalanceOld(), 1e-9);
        assertEquals(-9999.0, entry(3).getBalanceNew(), 1e-9);
        assertEquals(100.0, entry(2).getBalanceNew(), 1e-9);
        // the outgoing call asks for its balance; the incoming one does not, by default
        Phone.waitFor(() -> Phone.sent("ru.SybeNia.ask.GET_BALANCE").size() == 1);
        Intent ask = Phone.sent("ru.SybeNia.ask.GET_BALANCE").get(0);
        // ITEM_INDEX 3 is the Anna entry's place in the cache, so the answer can be written back
        // to that row.
        assertEquals(3L, ask.getLongExtra("ITEM_INDEX", -1));
        assertEquals("*102#", ask.getStringExtra("USSD_NUMBER"));
    }

    @Test
    public void theBalanceAskedForAnEntryBecomesItsNewBalance() throws Exception {
        IExtendedNetworkService ussd = Phone.bindUssdService();
        service = Robolectric.buildService(CallListService.class).create().get();
        // The call row is added after creation, so it counts as new. Its answer, 97,50, goes
        // through the bound binder and is expected to set both entry 0's new balance and
        // lastBalance to 97.5.
        callLog.add(7L, System.currentTimeMillis(), "+79000000007", 42L, CallLog.Calls.OUTGOING_TYPE, "Ivan");
        callEnded();
        Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals("tel:*102%23", shadowOf(app).getNextStartedActivity().getDataString());
        Phone.answer(ussd, "Баланс 97,50 р.");
        assertEquals(97.5, entry(0).getBalanceNew(), 1e-9);
        assertEquals(97.5, CallListService.lastBalance, 1e-9);
    }

    @Test
    public void aCallThatLeftNoEntryInTheCallLogAddsNothing() {
        service = Robolectric.buildService(CallListService.class).create().get();
        // Called directly on an empty call log it must add nothing; callEnded is not used here
        // because it would wait for growth that never comes.
        service.handleCallStateIdle(app, TelephonyManager.EXTRA_STATE_IDLE);
        assertEquals(0, service.cache.getCallsCount());
    }

    private void newSms(Object... row) {
        sms.add(row);
        app.getContentResolver().notifyChange(Uri.parse("content://sms"), null);
        Phone.idle();
    }

    @Test
    public void smsAreAddedAndServiceMessagesSortedOut() throws Exception {
        // Row 1 predates the service and stays out. Of rows 2 to 5, three entries are expected:
        // the admin-sender message is dropped, and the payment message becomes entry 2 of type 6,
        // named AccountReplenishment, with new balance -9999.
        sms.add(1L, 1, "+79000000001", 0L, System.currentTimeMillis() - 100000, "old");
        service = Robolectric.buildService(CallListService.class).create().get();
        newSms(2L, 1, "+79000000002", 0L, System.currentTimeMillis(), "Привет");
        newSms(3L, 2, "+79000000003", 0L, System.currentTimeMillis(), "Ответ");
        newSms(4L, 1, app.getString(R.string.AdminSender), 0L, System.currentTimeMillis(),
                app.getString(R.string.AdminMessage) + " 100 р.");
        newSms(5L, 1, app.getString(R.string.AdminPayments), 0L, System.currentTimeMillis(),
                "Платеж 50 р. " + app.getString(R.string.PaymentMessage));
        assertEquals(3, service.cache.getCallsCount());
        assertEquals(4, entry(0).getType());
        assertEquals("+79000000002", entry(0).get("name"));
        assertEquals(5, entry(1).getType());
        assertEquals(6, entry(2).getType());
        assertEquals(app.getString(R.string.AccountReplenishment), entry(2).get("name"));
        assertEquals(-9999.0, entry(2).getBalanceNew(), 1e-9);
        Phone.waitFor(() -> Phone.sent("ru.SybeNia.ask.GET_BALANCE").size() == 2);
        // Two requests are expected, for entries 1 and 2; summing their indexes to 1 + 2 = 3
        // accepts either order.
        long asked = 0;
        for (Intent ask : Phone.sent("ru.SybeNia.ask.GET_BALANCE"))
            asked += ask.getLongExtra("ITEM_INDEX", -1);
        assertEquals(1L + 2L, asked);
    }

    private void mobile(boolean connected, int rx, int tx) {
        ConnectivityManager cm = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        // The last argument is the connected flag; the traffic counters are set before the
        // broadcast so the service reads them while handling it.
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_MOBILE, ShadowNetworkInfo.newInstance(
                connected ? NetworkInfo.DetailedState.CONNECTED : NetworkInfo.DetailedState.DISCONNECTED,
                ConnectivityManager.TYPE_MOBILE, 0, true, connected));
        ShadowTrafficStats.setMobileRxBytes(rx);
        ShadowTrafficStats.setMobileTxBytes(tx);
        app.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        Phone.idle();
    }

    @Test
    public void aMobileSessionIsLoggedWhenTheConnectionGoesDown() throws Exception {
        service = Robolectric.buildService(CallListService.class).create().get();
        // Connecting adds nothing. The disconnect logs one session of type 8 whose Quantity holds
        // receive 300 and transmit 15, the differences 1300 - 1000 and 25 - 10 in units of 1024
        // bytes.
        mobile(true, 1024 * 1000, 1024 * 10);
        assertEquals(0, service.cache.getCallsCount());
        mobile(false, 1024 * 1300, 1024 * 25);
        assertEquals(1, service.cache.getCallsCount());
        CallData session = entry(0);
        assertEquals(8, session.getType());
        assertTrue(((String) session.get("Quantity")).contains("receive=\"300\""));
        assertTrue(((String) session.get("Quantity")).contains("transmit=\"15\""));
        // A second disconnect with no connect between must not log another session.
        mobile(false, 1024 * 1400, 1024 * 30);
        assertEquals(1, service.cache.getCallsCount());
    }
}
