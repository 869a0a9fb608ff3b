/*
 * Turns each CallListApi method into one transact on the remote binder. request starts every
 * Parcel with the interface token, and transact sends it and rethrows a remote exception. The
 * caller then reads the reply fields in the order the stub wrote them and recycles the reply.
 */
package ru.SybeNia;

import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

/**
 * Client side of CallListApiStub: marshals each call in the order the stub reads it.
 */
final class CallListProxy implements CallListApi
{
	private final IBinder remote;

	CallListProxy(IBinder remote)
	{
		this.remote = remote;
	}

	@Override
	public IBinder asBinder()
	{
		return remote;
	}

	/**
	 * Always recycles data, even when transact throws, but hands reply back unrecycled, so the
	 * caller must read it and recycle it.
	 */
	private Parcel transact(int code, Parcel data) throws RemoteException
	{
		Parcel reply = Parcel.obtain();
		try
		{
			remote.transact(code, data, reply, 0);
			reply.readException();
		}
		finally
		{
			data.recycle();
		}
		return reply;
	}

	private static Parcel request()
	{
		Parcel data = Parcel.obtain();
		data.writeInterfaceToken(CALL_LIST_API_DESCRIPTOR);
		return data;
	}

	private int readInt(int code) throws RemoteException
	{
		// One int reply serves three calls: getCallCount, getUnseenCount and backup, where backup
		// maps 0 to false and any other value to true.
		Parcel reply = transact(code, request());
		int result = reply.readInt();
		reply.recycle();
		return result;
	}

	private void listenerCall(int code, String id, ResultCallback callback) throws RemoteException
	{
		Parcel data = request();
		data.writeString(id);
		// A null callback goes out as a null binder instead of failing here.
		data.writeStrongBinder(callback != null ? callback.asBinder() : null);
		transact(code, data).recycle();
	}

	@Override
	public int getCallCount() throws RemoteException
	{
		return readInt(TRANSACTION_getCallCount);
	}

	@Override
	public CallParcelable getCall(int index) throws RemoteException
	{
		Parcel data = request();
		data.writeInt(index);
		Parcel reply = transact(TRANSACTION_getCall, data);
		// The stub writes 1 before a call and 0 for none, so an index with no call (5 in ApiTest,
		// where one row exists) comes back as null.
		CallParcelable result = reply.readInt() != 0 ? new CallParcelable(reply) : null;
		reply.recycle();
		return result;
	}

	@Override
	public int getUnseenCount() throws RemoteException
	{
		return readInt(TRANSACTION_getUnseenCount);
	}

	@Override
	public double getBalance() throws RemoteException
	{
		Parcel reply = transact(TRANSACTION_getBalance, request());
		double result = reply.readDouble();
		reply.recycle();
		return result;
	}

	@Override
	public void registerListener(String id, ResultCallback callback) throws RemoteException
	{
		listenerCall(TRANSACTION_registerListener, id, callback);
	}

	@Override
	public void unregisterListener(String id, ResultCallback callback) throws RemoteException
	{
		listenerCall(TRANSACTION_unregisterListener, id, callback);
	}

	@Override
	public boolean backup() throws RemoteException
	{
		return readInt(TRANSACTION_backup) != 0;
	}

	@Override
	public String getLastError() throws RemoteException
	{
		Parcel reply = transact(TRANSACTION_getLastError, request());
		String result = reply.readString();
		reply.recycle();
		return result;
	}

	@Override
	public void reloadSettings() throws RemoteException
	{
		transact(TRANSACTION_reloadSettings, request()).recycle();
	}

	@Override
	public void addCall(int type, int duration, double balanceDiff, double balanceNew) throws RemoteException
	{
		// Field order is type, duration, balanceDiff, balanceNew, and it must match what the stub
		// reads.
		Parcel data = request();
		data.writeInt(type);
		data.writeInt(duration);
		data.writeDouble(balanceDiff);
		data.writeDouble(balanceNew);
		transact(TRANSACTION_addCall, data).recycle();
	}
}
