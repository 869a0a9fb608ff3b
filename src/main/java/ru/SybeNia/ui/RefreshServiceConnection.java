package ru.SybeNia.ui;

import android.content.ComponentName;
import android.content.ServiceConnection;
import android.os.IBinder;

import ru.SybeNia.CallListApiStub;

/**
 * The connection to the SybeNia refresh service
 */
final class RefreshServiceConnection implements ServiceConnection {

    // The owning settings
    private RefreshSettings2 settings;

    RefreshServiceConnection(RefreshSettings2 settings) {
        this.settings = settings;
    }

    @Override
    public final void onServiceConnected(ComponentName className, IBinder service) {
        // This is called when the connection with the service has been
        // established, giving us the object we can use to
        // interact with the service.  We are communicating with our
        // service through an IDL interface, so get a client-side
        // representation of that from the raw service object.
        settings.service = CallListApiStub.asInterface(service);
    }

    @Override
    public final void onServiceDisconnected(ComponentName className) {
        // This is called when the connection with the service has been
        // unexpectedly disconnected -- that is, its process crashed.
        settings.service = null;
    }
}
