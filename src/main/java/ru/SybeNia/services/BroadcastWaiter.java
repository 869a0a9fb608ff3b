/*
 * Runnable that sends one intent once the phone is ready: it sleeps delayMs, then polls
 * readPhoneState up to tries times, one second apart.
 */
package ru.SybeNia.services;

import android.content.Intent;

/**
 * Waits delayMs, then sends the intent as soon as the phone is ready, trying up to tries times.
 */
final class BroadcastWaiter implements Runnable {

    private static final long RETRY_PAUSE = 1000L;
    private CallListService service;
    private final Intent intent;
    private final long delayMs;
    private final int tries;

    BroadcastWaiter(CallListService service, Intent intent, long delayMs, int tries) {
        this.service = service;
        this.intent = intent;
        this.delayMs = delayMs;
        this.tries = tries;
    }

    public final void run() {
        CallListService.sleepMillis(delayMs);
        // With delayMs 5000 and tries 3, it gives up after about 8 seconds and the intent is never
        // sent; a tries value of 0 sends nothing.
        for (int i = 0; i < tries; i++) {
            if (service.readPhoneState().isReady()) {
                service.sendBroadcast(intent);
                return;
            }
            CallListService.sleepMillis(RETRY_PAUSE);
        }
    }
}
