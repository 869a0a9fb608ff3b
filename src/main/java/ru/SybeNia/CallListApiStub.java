/*
 * Turns incoming binder transactions into calls on the abstract CallListApi methods that a service
 * subclass implements, and turns binders into CallListApi objects for clients. Each case checks
 * the interface token, reads arguments in the fixed order the caller wrote them, calls the method,
 * and then writes a no-exception header followed by any result. Listener binders are wrapped
 * through CallListListenerStub.asInterface, so the implementation always receives a ResultCallback
 * or null.
 */
package ru.SybeNia;

import android.os.Binder;
import android.os.IBinder;
import android.os.IInterface;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;

public abstract class CallListApiStub extends Binder implements CallListApi
{
	public CallListApiStub()
	{
		this.attachInterface(this, CallListApi.CALL_LIST_API_DESCRIPTOR);
	}
	
	@Override
	public IBinder asBinder()
	{
		return this;
	}
	
	public static CallListApi asInterface(IBinder binder)
	{
		if(binder == null)
			return null;
		
		// In the same process this returns the stub itself and calls skip parceling; when it
		// yields no CallListApi, a CallListProxy forwards calls over the binder instead.
		IInterface iface = binder.queryLocalInterface(CallListApi.CALL_LIST_API_DESCRIPTOR);
		if(iface != null && iface instanceof CallListApi)
			return (CallListApi)iface;
		
		return new CallListProxy(binder);		
	}
	
	@Override
	public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
			throws RemoteException
	{
		switch(code)
		{
			case INTERFACE_TRANSACTION:
			{
				reply.writeString(CALL_LIST_API_DESCRIPTOR);
				return true;
			}
			case TRANSACTION_getCallCount:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				int count = getCallCount();
				// writeNoException must come before any result, because the reading side checks
				// that header before it reads the value.
				reply.writeNoException();
				reply.writeInt(count);
				return true;
			}
		
			case TRANSACTION_getCall:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				int index = data.readInt();
				CallParcelable call = getCall(index);
				reply.writeNoException();
				// A present call is written as 1 followed by the record, and a null call as a
				// single 0.
				if(call != null)
				{
					reply.writeInt(1);
					call.writeToParcel(reply, Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
				}
				else reply.writeInt(0);
				return true;
			}

			case TRANSACTION_getUnseenCount:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				int count = getUnseenCount();
				reply.writeNoException();
				reply.writeInt(count);
				return true;
			}

			case TRANSACTION_getBalance:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				double balance = getBalance();
				reply.writeNoException();
				reply.writeDouble(balance);
				return true;
			}

			case TRANSACTION_registerListener:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				String id = data.readString();
				// A null binder becomes a null listener, because asInterface returns null for it.
				registerListener(id, CallListListenerStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_unregisterListener:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				String id = data.readString();
				unregisterListener(id, CallListListenerStub.asInterface(data.readStrongBinder()));
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_backup:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				boolean done = backup();
				reply.writeNoException();
				// The boolean travels as int 1 or 0.
				reply.writeInt(done ? 1 : 0);
				return true;
			}

			case TRANSACTION_getLastError:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				String error = getLastError();
				reply.writeNoException();
				reply.writeString(error);
				return true;
			}

			case TRANSACTION_reloadSettings:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				reloadSettings();
				reply.writeNoException();
				return true;
			}

			case TRANSACTION_addCall:
			{
				data.enforceInterface(CALL_LIST_API_DESCRIPTOR);
				// Arguments are read as type, duration, balance change and new balance; a caller
				// that writes them in another order swaps the two doubles.
				int type = data.readInt();
				int duration = data.readInt();
				double delta = data.readDouble();
				double balance = data.readDouble();
				addCall(type, duration, delta, balance);
				reply.writeNoException();
				return true;
			}
		}
		
		// Unmatched codes fall through to Binder's own handling.
		return super.onTransact(code, data, reply, flags);
	}

}
