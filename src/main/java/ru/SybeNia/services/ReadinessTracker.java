/*
 * Holds the last SIM state and call state the service read; isReady combines the two.
 */
package ru.SybeNia.services;

import android.telephony.TelephonyManager;

/**
 * The phone's SIM state and call state, as readPhoneState reads them.
 */
final class ReadinessTracker {

    private CallListService service;
    /**
     * Starts as unknown, so isReady stays false until simState is set to SIM_STATE_READY.
     */
    int simState = TelephonyManager.SIM_STATE_UNKNOWN;
    int callState = TelephonyManager.CALL_STATE_IDLE;

    ReadinessTracker(CallListService service) {
        this.service = service;
    }

    // A USSD request can be dialled only with the SIM ready and no call going on.
    final boolean isReady() {
        return simState == TelephonyManager.SIM_STATE_READY && callState == TelephonyManager.CALL_STATE_IDLE;
    }
}
