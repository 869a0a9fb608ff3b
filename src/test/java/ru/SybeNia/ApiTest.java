/*
 * Wraps the service's binder in Remote and checks that every CallListApi method gives the same
 * answer through CallListProxy as through the local binder. It then checks that listener callbacks
 * cross a binder and stop after unregistering.
 */
package ru.SybeNia;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

import ru.SybeNia.calls.CallCache;
import ru.SybeNia.services.CallListService;

public class ApiTest extends AppTest {

    /** Another process's view of a binder: it reaches it only through transact. */
    private static final class Remote extends Binder {
        private final IBinder target;

        Remote(IBinder target) {
            this.target = target;
        }

        @Override
        protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
            // Remote never calls attachInterface, so queryLocalInterface finds nothing and
            // asInterface must build a proxy; every call then makes a real Parcel round trip.
            return target.transact(code, data, reply, flags);
        }
    }

    private static final class Listener extends CallListListenerStub {
        final List<Bundle> results = new ArrayList<Bundle>();

        public void onResult(Bundle bundle) {
            results.add(bundle);
        }
    }

    @Test
    public void theProxiesAnswerAsTheLocalBinder() throws Exception {
        Date when = new Date(1700000000000L);
        // The row is stored before the service is built, so the service starts with exactly one
        // call, at index 0.
        new CallCache(RuntimeEnvironment.getApplication()).addCall(new CallData(1, "Ivan", "+79001112233", when,
                new Date(65000), 100, 97.5, true, "25001", "<Quantity/>"), true);
        Intent intent = new Intent("ru.SybeNia.services.CallListService");
        IBinder binder = Robolectric.buildService(CallListService.class, intent).create().get().onBind(intent);
        // Set after the service is created, so both sides read 97.5 when getBalance is compared.
        ReflectionHelpers.setStaticField(CallListService.class, "lastBalance", 97.5);
        CallListApi local = CallListApiStub.asInterface(binder);
        CallListApi remote = CallListApiStub.asInterface(new Remote(binder));
        assertTrue(remote instanceof CallListProxy);

        assertEquals(local.getCallCount(), remote.getCallCount());
        assertEquals(local.getUnseenCount(), remote.getUnseenCount());
        assertEquals(local.getBalance(), remote.getBalance(), 0);
        assertEquals(local.backup(), remote.backup());
        assertEquals(local.getLastError(), remote.getLastError());
        // Only one row exists, so index 5 has no call and arrives as null.
        assertNull(remote.getCall(5));
        CallData call = remote.getCall(0).getData();
        assertEquals(local.getCall(0).getData(), call);
        assertEquals(when, call.get("Date"));
        assertTrue(call.isRoaming());

        Listener listener = new Listener();
        // The listener also sits behind a Remote, so the service reaches it through
        // CallListListenerProxy.
        remote.registerListener("screen", CallListListenerStub.asInterface(new Remote(listener)));
        remote.addCall(0, -1, -2.5, 95.0);
        assertEquals(2, local.getCallCount());
        assertEquals(95.0, local.getCall(1).getData().getBalanceNew(), 0);
        // The result is already there when addCall returns, so the callback ran within that call.
        assertEquals("ru.SybeNia.action.ADD_CALL", listener.results.get(0).getString("ACTION"));
        // The local Listener is passed, not the wrapper; removal by the id "screen" is what
        // counts.
        remote.unregisterListener("screen", listener);
        remote.addCall(0, -1, 5.0, 100.0);
        // Still one result, so the second addCall reached no listener.
        assertEquals(1, listener.results.size());
        remote.reloadSettings();
    }
}
