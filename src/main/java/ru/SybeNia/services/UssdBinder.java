/*
 * Binder given to the telephony side: getOperatorName returns the ussd_wait string, and
 * translateOperatorName passes the answer text to SybeNiaApp.sendUssdResponse and returns its
 * result unchanged.
 */
package ru.SybeNia.services;

import com.android.internal.telephony.ExtendedNetworkServiceStub;

import ru.SybeNia.R;
import ru.SybeNia.SybeNiaApp;

/**
 * Passes the operator's answer to the app; what it returns is what the phone shows.
 */
final class UssdBinder extends ExtendedNetworkServiceStub {

    private UssdService service;

    UssdBinder(UssdService service) {
        this.service = service;
    }

    public final CharSequence getOperatorName() {
        return service.getString(R.string.ussd_wait);
    }

    public final CharSequence translateOperatorName(CharSequence text) {
        return SybeNiaApp.sendUssdResponse(service, text);
    }
}
