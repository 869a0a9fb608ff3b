package ru.SybeNia.ui;

import android.content.ComponentName;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import ru.SybeNia.CallListApiStub;

/**
 * The connection to the SybeNia service
 */
final class StartServiceConnection implements ServiceConnection {

    // The owning activity
    private StartActivity activity;

    StartServiceConnection(StartActivity activity) {
        this.activity = activity;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // On a reconnect, the listener is first removed from the old service under the same
        // toString() key. A failure here is only logged.
        try {
            if (activity.service != null) {
                activity.service.unregisterListener(activity.callback.toString(), activity.callback);
            }
        } catch (Throwable e) {
            Log.w(StartActivity.TAG, "Failed to unbind from the service", e);
        }
        activity.service = CallListApiStub.asInterface(service);
        // bound is set before registering, so results delivered during registration are not
        // dropped by BundleActionListener.
        activity.bound = true;
        try {
            activity.service.registerListener(activity.callback.toString(), activity.callback);
            Bundle result = new Bundle();
            // postBalanceUpdate runs with an empty bundle, so it must cope with a bundle that has no
            // ACTION.
            StartActivity.postBalanceUpdate(activity, result);
            // Tells receivers such as CallsBroadcastReceiver that the service can now be queried.
            Intent locIntent = new Intent("ru.SybeNia.action.CONNECT_SERVICE");
            activity.sendBroadcast(locIntent);
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(StartActivity.TAG, "Failed to add listener", e);
        }
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // Callers check service for null, so it is cleared before bound.
        activity.service = null;
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        activity.bound = false;
    }
}
