/*
 * Service whose every bind marks USSD handling as active in SybeNiaApp and returns a new
 * UssdBinder over this service.
 */
package ru.SybeNia.services;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

import ru.SybeNia.SybeNiaApp;

/**
 * Bound by the phone's telephony (action com.android.ussd.IExtendedNetworkService), which hands
 * it every USSD answer before showing it.
 */
public class UssdService extends Service {

    @Override
    public IBinder onBind(Intent intent) {
        SybeNiaApp.setUssdActive();
        return new UssdBinder(this);
    }
}
