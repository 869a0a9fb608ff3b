/*
 * Receives onResult callbacks over binder and hands the Bundle to the abstract ResultCallback
 * implementation, and wraps remote binders in CallListListenerProxy for the side that sends
 * callbacks. The Bundle arrives behind a 1-or-0 presence flag, so onResult may receive null.
 */
package ru.SybeNia;

import android.os.Binder;
import android.os.Bundle;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.RemoteException;

public abstract class CallListListenerStub extends Binder implements ResultCallback
{
	static final String CALL_LIST_LISTENER_DESCRIPTOR = "ru.SybeNia.CallListListener";
	static final int TRANSACTION_onResult = IBinder.FIRST_CALL_TRANSACTION + 0;

	public CallListListenerStub()
	{
		attachInterface(this, CALL_LIST_LISTENER_DESCRIPTOR);
	}
	
	@Override
	public IBinder asBinder()
	{
		return this;
	}
	
	public static ResultCallback asInterface(IBinder binder)
	{
		if(binder == null)
			return null;
		
		// Within the same process the local object is returned, so callbacks skip parceling.
		IInterface iface = binder.queryLocalInterface(CALL_LIST_LISTENER_DESCRIPTOR);
		if(iface != null && iface instanceof ResultCallback)
			return (ResultCallback)iface;
		
		return new CallListListenerProxy(binder);
	}

	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException
	{
		switch(code)
		{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(CALL_LIST_LISTENER_DESCRIPTOR);
				return true;
			}
			case TRANSACTION_onResult:
			{
				data.enforceInterface(CALL_LIST_LISTENER_DESCRIPTOR);
				Bundle bundle = null;
				// A zero flag leaves bundle null, and no Bundle is read from the parcel.
				if(data.readInt() != 0)
					bundle = Bundle.CREATOR.createFromParcel(data);
				onResult(bundle);
				reply.writeNoException();
				return true;
			}		
		}
		
		// Unmatched codes fall through to Binder's own handling.
		return super.onTransact(code, data, reply, flags);
	}

}
