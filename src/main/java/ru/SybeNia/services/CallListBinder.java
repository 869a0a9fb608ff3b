package ru.SybeNia.services;

import android.util.Log;

import ru.SybeNia.CallListApiStub;
import ru.SybeNia.CallParcelable;
import ru.SybeNia.ResultCallback;

/**
 * The service's side of CallListApi. isRoaming makes the backup copy and getNetworkName returns
 * the error text it left, as the screens call them.
 */
final class CallListBinder extends CallListApiStub {

    private CallListService service;

    CallListBinder(CallListService service) {
        this.service = service;
    }

    public final int getCallCount() {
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
        return CallListService.lastBalance;
    }

    @SuppressWarnings("unchecked")
    public final void registerListener(String id, ResultCallback callback) {
        synchronized (service.listeners) {
            service.listeners.put(id, callback);
        }
    }

    public final void unregisterListener(String id, ResultCallback callback) {
        synchronized (service.listeners) {
            service.listeners.remove(id);
        }
    }

    public final boolean isRoaming() {
        try {
            return service.exportCache();
        } catch (Exception e) {
            Log.e(CallListService.TAG, "error in backup", e);
            synchronized (service.ussdBuffer) {
                service.ussdBuffer = String.valueOf(e.getMessage());
            }
            return false;
        }
    }

    public final String getNetworkName() {
        return service.ussdBuffer;
    }

    public final void refreshCalls() {
        service.scheduleRefreshAlarm();
    }

    public final void addCall(int type, int duration, double balanceNew, double balanceDiff) {
        service.applyBalanceChange(type, balanceNew, balanceDiff);
    }
}
