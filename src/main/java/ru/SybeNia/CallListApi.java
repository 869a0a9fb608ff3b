/*
 * Declares the remote interface of a call list service: counts, single records as CallParcelable,
 * balance, listener registration by string id, backup, last error, settings reload and adding a
 * call. The descriptor and transaction codes here are shared by CallListApiStub on the receiving
 * side and by the proxy on the sending side, so both must agree on every number and on the order
 * of arguments.
 */
package ru.SybeNia;

import android.os.IBinder;
import android.os.IInterface;
import android.os.RemoteException;

public interface CallListApi extends IInterface
{
	public final static String CALL_LIST_API_DESCRIPTOR = "ru.SybeNia.CallListApi";
	
	/**
	 * Codes run consecutively from FIRST_CALL_TRANSACTION, and each method's code must be the same
	 * in the stub and in the proxy.
	 */
	final static int TRANSACTION_getCallCount = IBinder.FIRST_CALL_TRANSACTION + 0;
	final static int TRANSACTION_getCall = IBinder.FIRST_CALL_TRANSACTION + 1;
	final static int TRANSACTION_getUnseenCount = IBinder.FIRST_CALL_TRANSACTION + 2;
	final static int TRANSACTION_getBalance = IBinder.FIRST_CALL_TRANSACTION + 3;
	final static int TRANSACTION_registerListener = IBinder.FIRST_CALL_TRANSACTION + 4;
	final static int TRANSACTION_unregisterListener = IBinder.FIRST_CALL_TRANSACTION + 5;
	final static int TRANSACTION_backup = IBinder.FIRST_CALL_TRANSACTION + 6;
	final static int TRANSACTION_getLastError = IBinder.FIRST_CALL_TRANSACTION + 7;
	final static int TRANSACTION_reloadSettings = IBinder.FIRST_CALL_TRANSACTION + 8;
	final static int TRANSACTION_addCall = IBinder.FIRST_CALL_TRANSACTION + 9;
	
	public int getCallCount() throws RemoteException;
	public CallParcelable getCall(int index) throws RemoteException;
	public int getUnseenCount() throws RemoteException;
	public double getBalance() throws RemoteException;
	public void registerListener(String id, ResultCallback callback) throws RemoteException;
	public void unregisterListener(String id, ResultCallback callback) throws RemoteException;
	public boolean backup() throws RemoteException;
	public String getLastError() throws RemoteException;
	public void reloadSettings() throws RemoteException;
	/**
	 * The stub reads these four arguments in exactly this order, two ints followed by two doubles.
	 */
	public void addCall(int type, int duration, double balanceDiff, double balanceNew) throws RemoteException;
}
