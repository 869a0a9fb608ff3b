/*
 * Drives the phone side of telephony for the tests, with all state held in Robolectric's shadows.
 * bindUssdService creates UssdService with the extended-network action and returns the binder from
 * its onBind. answer passes operator text through that binder and then drains the main looper.
 * waitFor polls for work the app finishes on other threads. sent filters the broadcasts the
 * application has recorded.
 */
package ru.SybeNia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import com.android.internal.telephony.IExtendedNetworkService;
import ru.SybeNia.services.UssdService;

/**
 * The phone's telephony as the tests play it: it binds the app's USSD service, as the phone does
 * at boot, and hands it the operator's answers.
 */
public final class Phone {

    public static IExtendedNetworkService bindUssdService() {
        // The same intent goes to buildService and to onBind. The service is created before it is
        // bound, and the cast throws ClassCastException if onBind returns another kind of binder.
        Intent intent = new Intent("com.android.ussd.IExtendedNetworkService");
        return (IExtendedNetworkService) Robolectric.buildService(UssdService.class, intent).create().get()
                .onBind(intent);
    }

    /** The operator's answer; returns what the phone then shows. */
    public static CharSequence answer(IExtendedNetworkService ussd, String text) {
        // translateOperatorName returns at once; idling afterwards runs whatever the service
        // posted to the main looper, so broadcasts it sends in reply can be asserted as soon as
        // answer returns.
        CharSequence shown = ussd.translateOperatorName(text);
        idle();
        return shown;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Idles the main looper until the condition holds, for work the app does on its threads. */
    public static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // Checks the condition before each sleep, so one already true returns at once; at most 200
        // rounds of 50 ms, about 10 s, each ending with an idle so callbacks posted from other
        // threads run.
        for (int i = 0; i < 200 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
            idle();
        }
        // Checked once more after the loop so a condition that became true on the last idle
        // passes.
        if (!condition.getAsBoolean())
            throw new AssertionError("timed out");
    }

    /** The broadcasts sent so far with this action. */
    public static List<Intent> sent(String action) {
        List<Intent> found = new ArrayList<Intent>();
        // getBroadcastIntents holds every broadcast sent since the test began, in order, so the
        // list grows over a test and repeated calls see earlier broadcasts too.
        for (Intent intent : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents())
            if (action.equals(intent.getAction()))
                found.add(intent);
        return found;
    }
}
