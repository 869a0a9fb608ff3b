/*
 * Sends a listener's onResult across a binder: onResult fills a Parcel in the order
 * CallListListenerStub reads it, makes a blocking transact on remote, and rethrows any exception
 * the far side wrote into the reply.
 */
package ru.SybeNia;

import android.os.Bundle;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of CallListListenerStub: sends onResult with the bundle as the stub reads it.
 */
final class CallListListenerProxy implements ResultCallback
{
	private final IBinder remote;

	CallListListenerProxy(IBinder remote)
	{
		this.remote = remote;
	}

	@Override
	public IBinder asBinder()
	{
		return remote;
	}

	@Override
	public void onResult(Bundle bundle) throws RemoteException
	{
		Parcel data = Parcel.obtain();
		Parcel reply = Parcel.obtain();
		try
		{
			data.writeInterfaceToken(CallListListenerStub.CALL_LIST_LISTENER_DESCRIPTOR);
			// A leading 1 or 0 tells the stub whether a bundle follows, so a null bundle arrives
			// as null.
			if (bundle != null)
			{
				data.writeInt(1);
				bundle.writeToParcel(data, 0);
			}
			else data.writeInt(0);
			remote.transact(CallListListenerStub.TRANSACTION_onResult, data, reply, 0);
			reply.readException();
		}
		finally
		{
			reply.recycle();
			data.recycle();
		}
	}
}
