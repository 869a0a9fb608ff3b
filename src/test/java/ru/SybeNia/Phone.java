package ru.SybeNia;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import org.robolectric.Robolectric;

import app.telephony.extnet.IExtendedNetworkService;
import ru.SybeNia.services.UssdService;

/**
 * The phone's telephony as the tests play it: it binds the app's USSD service, as the phone does
 * at boot, and hands it the operator's answers.
 */
public final class Phone {

    public static IExtendedNetworkService bindUssdService() {
        Intent intent = new Intent("com.android.ussd.IExtendedNetworkService");
        return (IExtendedNetworkService) Robolectric.buildService(UssdService.class, intent).create().get()
                .onBind(intent);
    }

    /** The operator's answer; returns what the phone then shows. */
    public static CharSequence answer(IExtendedNetworkService ussd, String text) {
        CharSequence shown = ussd.translateOperatorName(text);
        idle();
        return shown;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
