package ru.SybeNia.services;

import android.telephony.TelephonyManager;

/**
 * The phone's SIM state (status) and call state (errorCount), as readPhoneState reads them.
 */
final class ReadinessTracker {

    private CallListService service;
    int status = TelephonyManager.SIM_STATE_UNKNOWN;
    int errorCount = TelephonyManager.CALL_STATE_IDLE;

    ReadinessTracker(CallListService service) {
        this.service = service;
    }

    // A USSD request can be dialled only with the SIM ready and no call going on.
    final boolean isReady() {
        return status == TelephonyManager.SIM_STATE_READY && errorCount == TelephonyManager.CALL_STATE_IDLE;
    }
}
