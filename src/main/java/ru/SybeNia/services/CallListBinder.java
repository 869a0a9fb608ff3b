/*
 * Local implementation of CallListApiStub, run inside the service. It reads the call cache under
 * the cache's lock, keeps listeners in service.listeners by id, and forwards the remaining calls
 * to CallListService.
 */
package ru.SybeNia.services;

import android.util.Log;

import ru.SybeNia.CallListApiStub;
import ru.SybeNia.CallParcelable;
import ru.SybeNia.ResultCallback;

/**
 * The service's side of CallListApi. backup makes the backup copy and getLastError returns the
 * error text it left.
 */
final class CallListBinder extends CallListApiStub {

    private CallListService service;

    CallListBinder(CallListService service) {
        this.service = service;
    }

    public final int getCallCount() {
        // Count and fetch take the lock separately, so a caller walking 0..count-1 can see the
        // cache change between calls.
        synchronized (service.cache) {
            return service.cache.getCallsCount();
        }
    }

    public final CallParcelable getCall(int index) {
        synchronized (service.cache) {
            return service.cache.getCall(index);
        }
    }

    public final int getUnseenCount() {
        return getCallCount();
    }

    public final double getBalance() {
        // Returns the static value with no lock; AppTest starts it at -9999.0.
        return CallListService.lastBalance;
    }

    public final void registerListener(String id, ResultCallback callback) {
        synchronized (service.listeners) {
            service.listeners.put(id, callback);
        }
    }

    public final void unregisterListener(String id, ResultCallback callback) {
        synchronized (service.listeners) {
            // Removal goes by id only, which is why ApiTest can pass its local Listener here after
            // registering a wrapped one.
            service.listeners.remove(id);
        }
    }

    public final boolean backup() {
        try {
            return service.exportCache();
        } catch (Exception e) {
            Log.e(CallListService.TAG, "error in backup", e);
            synchronized (service.lastError) {
                // String.valueOf turns a null message into the text "null", so getLastError still
                // returns a string after a failure.
                service.lastError = String.valueOf(e.getMessage());
            }
            return false;
        }
    }

    public final String getLastError() {
        return service.lastError;
    }

    public final void reloadSettings() {
        service.scheduleRefreshAlarm();
    }

    public final void addCall(int type, int duration, double balanceDiff, double balanceNew) {
        service.applyBalanceChange(type, balanceDiff, balanceNew);
    }
}
