/*
 * Tests CallListService's timed balance refresh and what it makes of the answer. The SIM is marked
 * ready before each test. hourlyAt stores an hourly period and a start minute, then creates the
 * service. Tests either fire the scheduled alarm through the AlarmManager shadow or call
 * onRefreshAlarm directly. A due timer is expected to send UPDATE_BALANCE and dial the USSD code;
 * the answer is then compared with the static lastBalance, and a change becomes a cache entry. The
 * last test follows boot through to a delayed REFRESH_BALANCE.
 */
package ru.SybeNia.services;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;

import java.util.Calendar;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowTelephonyManager;

import com.android.internal.telephony.IExtendedNetworkService;
import ru.SybeNia.AppTest;
import ru.SybeNia.CallData;
import ru.SybeNia.Phone;

public class ScheduledRefreshTest extends AppTest {

    /**
     * The refresh preferences hold milliseconds, so 9:20 is stored as 9 * HOUR + 20 * 60000.
     */
    private static final long HOUR = 3600000L;
    private final Application app = RuntimeEnvironment.getApplication();
    private final ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));

    @Before
    public void simReady() {
        shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE))
                .setSimState(TelephonyManager.SIM_STATE_READY);
    }

    /** Starts the daily refresh every hour at this minute. */
    private CallListService hourlyAt(int minute) {
        // The start time is a millisecond offset from midnight. Minute 20 is stored as 1,200,000,
        // and with a one-hour period the tests treat each hour's minute 20 as due.
        prefs().edit().putLong("Refresh6clockDuration", HOUR).putLong("Refresh6clockTime", minute * 60000L).commit();
        return Robolectric.buildService(CallListService.class).create().get();
    }

    @Test
    public void theAlarmIsHourlyAtTheStartTime() {
        // No period is stored here, so the one-hour interval checked below is what the service
        // uses when only a start time is set.
        prefs().edit().putLong("Refresh6clockTime", 9 * HOUR + 20 * 60000L).commit();
        Robolectric.buildService(CallListService.class).create();
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.getNextScheduledAlarm();
        Calendar expected = Calendar.getInstance();
        expected.set(Calendar.HOUR_OF_DAY, 9);
        expected.set(Calendar.MINUTE, 20);
        expected.set(Calendar.SECOND, 0);
        // Both sides are cut to whole seconds because expected keeps the current milliseconds. The
        // alarm is expected at 9:20 today, even when that time has already passed.
        assertEquals(expected.getTimeInMillis() / 1000, alarm.getTriggerAtMs() / 1000);
        assertEquals(HOUR, alarm.getIntervalMs());
    }

    @Test
    public void aDueTimerAsksForTheBalanceAndALowerAnswerIsAWriteOff() throws Exception {
        IExtendedNetworkService ussd = Phone.bindUssdService();
        CallListService.lastBalance = 100.0;
        // Starting at the current minute puts the fired alarm inside its due time.
        CallListService service = hourlyAt(Calendar.getInstance().get(Calendar.MINUTE));
        alarms.fireAlarm(alarms.peekNextScheduledAlarm());
        // The dial is made from another thread, so the test polls until the call activity appears
        // before checking what was sent.
        Phone.waitFor(() -> shadowOf(app).peekNextStartedActivity() != null);
        assertEquals(1, Phone.sent("ru.SybeNia.ask.UPDATE_BALANCE").size());
        // The # of *102# is percent-encoded in the tel: URI as %23.
        assertEquals("tel:*102%23", shadowOf(app).getNextStartedActivity().getDataString());
        // A drop from 100 to 90 is expected to add one entry of type 7 with old balance 100 and
        // new balance 90, and to send a widget refresh carrying 90.
        Phone.answer(ussd, "Баланс 90 р.");
        assertEquals(1, service.cache.getCallsCount());
        CallData writeOff = service.cache.getCall(0).getData();
        assertEquals(7, writeOff.getType());
        assertEquals(100.0, writeOff.getBalanceOld(), 1e-9);
        assertEquals(90.0, writeOff.getBalanceNew(), 1e-9);
        Intent widget = Phone.sent("ru.SybeNia.action.REFRESH_WIDGET").get(0);
        assertEquals(90.0, widget.getDoubleExtra("BALANCE", 0), 1e-9);
    }

    @Test
    public void aTimerDueDuringACallAsksOnceTheCallEnds() {
        CallListService service = hourlyAt(Calendar.getInstance().get(Calendar.MINUTE));
        final ShadowTelephonyManager phone = shadowOf((TelephonyManager) app.getSystemService(Context.TELEPHONY_SERVICE));
        // The phone is off-hook when the timer runs. onRefreshAlarm is expected to wait until the
        // other thread sets the state idle after 1.5 s and then ask once, so the request is
        // already there when it returns.
        phone.setCallState(TelephonyManager.CALL_STATE_OFFHOOK);
        new Thread(() -> {
            CallListService.sleepMillis(1500);
            phone.setCallState(TelephonyManager.CALL_STATE_IDLE);
        }).start();
        service.onRefreshAlarm();
        assertEquals(1, Phone.sent("ru.SybeNia.ask.UPDATE_BALANCE").size());
    }

    @Test
    public void aTimerAwayFromTheDueTimeSendsNothing() {
        // (minute + 30) % 60 puts the start half an hour away, 50 at minute 20, so the timer is
        // not due. The second call uses the current minute but with Refresh6clock off. Neither may
        // send UPDATE_BALANCE.
        CallListService service = hourlyAt((Calendar.getInstance().get(Calendar.MINUTE) + 30) % 60);
        service.onRefreshAlarm();
        prefs().edit().putBoolean("Refresh6clock", false).putLong("Refresh6clockTime",
                Calendar.getInstance().get(Calendar.MINUTE) * 60000L).commit();
        service.onRefreshAlarm();
        assertEquals(0, Phone.sent("ru.SybeNia.ask.UPDATE_BALANCE").size());
    }

    @Test
    public void aHigherAnswerIsAReceiptAndAnEqualOneAddsNothing() {
        CallListService.lastBalance = 100.0;
        CallListService service = Robolectric.buildService(CallListService.class).create().get();
        Intent answer = new Intent("ru.SybeNia.action.UPDATE_BALANCE");
        // The same intent is sent twice with the same text. The first answer, 150 against 100,
        // adds one entry of type 6 with old balance 100 and sets lastBalance to 150. The second
        // answer then equals lastBalance and adds nothing.
        app.sendBroadcast(answer.putExtra("message", "Баланс 150 р."));
        Phone.idle();
        app.sendBroadcast(answer.putExtra("message", "Баланс 150 р."));
        Phone.idle();
        assertEquals(1, service.cache.getCallsCount());
        assertEquals(6, service.cache.getCall(0).getData().getType());
        assertEquals(100.0, service.cache.getCall(0).getData().getBalanceOld(), 1e-9);
        assertEquals(150.0, CallListService.lastBalance, 1e-9);
    }

    @Test
    public void bootStartsTheServiceWhichAsksForTheBalanceWhenOnBootIsOn() throws Exception {
        app.sendBroadcast(new Intent(Intent.ACTION_BOOT_COMPLETED));
        Phone.idle();
        // The boot broadcast is expected to start the service by its action; Robolectric only
        // records that start, so the service is then created by hand.
        assertEquals("ru.SybeNia.services.CallListService", shadowOf(app).getNextStartedService().getAction());

        // This first creation comes before RefreshOnBoot is set, and the single request counted at
        // the end shows it asked for nothing.
        Robolectric.buildService(CallListService.class).create();
        prefs().edit().putBoolean("RefreshOnBoot", true).putString("USSD", "*100#")
                .putLong("RefreshOnBootDuration", 1).commit();
        long start = System.currentTimeMillis();
        Robolectric.buildService(CallListService.class).create();
        Phone.waitFor(() -> Phone.sent("ru.SybeNia.ask.REFRESH_BALANCE").size() > 0);
        long waited = System.currentTimeMillis() - start;
        assertTrue(waited >= 1000 && waited < 3500);
        // Waiting half a second more and idling checks that exactly one REFRESH_BALANCE went out,
        // carrying the stored *100#, and no UPDATE_BALANCE.
        Thread.sleep(500);
        Phone.idle();
        assertEquals(1, Phone.sent("ru.SybeNia.ask.REFRESH_BALANCE").size());
        assertEquals("*100#", Phone.sent("ru.SybeNia.ask.REFRESH_BALANCE").get(0).getStringExtra("USSD_NUMBER"));
        assertTrue(Phone.sent("ru.SybeNia.ask.UPDATE_BALANCE").isEmpty());
    }
}
