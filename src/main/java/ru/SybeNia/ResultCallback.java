/*
 * Binder interface of a call list listener; remote callers reach onResult through
 * CallListListenerProxy, which may throw RemoteException.
 */
package ru.SybeNia;

import android.os.Bundle;
import android.os.IInterface;
import android.os.RemoteException;

/**
 * Listener of the call list service; the bundle carries the ACTION that happened.
 */
public interface ResultCallback extends IInterface
{
	public void onResult(Bundle bundle) throws RemoteException;
}
