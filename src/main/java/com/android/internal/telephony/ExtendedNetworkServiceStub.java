/*
 * Receives binder calls for the extended network service by switching on the transaction code,
 * reading arguments from the data parcel, calling the abstract getOperatorName or
 * translateOperatorName that a subclass supplies, and writing the reply. A nullable CharSequence
 * crosses the parcel as an int flag of 1 or 0, followed by the text only when the flag is 1. The
 * set-string and clear transactions do no work beyond checking the interface token and reporting
 * success. Codes that match no case go to the Binder base class.
 */
package com.android.internal.telephony;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.Parcelable;
import android.os.RemoteException;
import android.text.TextUtils;

/**
 * Binder stub for the com.android.internal.telephony.IExtendedNetworkService interface.
 */
public abstract class ExtendedNetworkServiceStub extends Binder implements IExtendedNetworkService {

    /**
     * Codes are numbered up from FIRST_CALL_TRANSACTION, and a caller must use the same numbers,
     * so renumbering breaks existing callers.
     */
    private static final int TRANSACTION_setString = IBinder.FIRST_CALL_TRANSACTION + 0;
    private static final int TRANSACTION_getOperatorName = IBinder.FIRST_CALL_TRANSACTION + 1;
    private static final int TRANSACTION_translateOperatorName = IBinder.FIRST_CALL_TRANSACTION + 2;
    private static final int TRANSACTION_clear = IBinder.FIRST_CALL_TRANSACTION + 3;

    /** Construct the stub and attach it to the interface. */
    public ExtendedNetworkServiceStub() {
    	// Registering under the descriptor lets queryLocalInterface on this binder return the
    	// object itself to callers in the same process.
    	attachInterface(this, "com.android.internal.telephony.IExtendedNetworkService");
    }

    @Override
    public IBinder asBinder() {
        return this;
    }

    @Override
    public boolean onTransact(int code, Parcel data, Parcel reply, int flags)
            throws RemoteException {
        switch (code) {
        case INTERFACE_TRANSACTION:
            // Answers interface queries with the same descriptor string that every other case
            // enforces.
            reply.writeString("com.android.internal.telephony.IExtendedNetworkService");
            return true;

        case TRANSACTION_setString: {
            data.enforceInterface("com.android.internal.telephony.IExtendedNetworkService");
            // The string argument is read and ignored
            data.readString();
            reply.writeNoException();
            return true;
        }

        case TRANSACTION_getOperatorName: {
            data.enforceInterface("com.android.internal.telephony.IExtendedNetworkService");
            CharSequence _result = getOperatorName();
            reply.writeNoException();
            if (_result != null) {
                reply.writeInt(1);
                TextUtils.writeToParcel(_result, reply,
                                     Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        case TRANSACTION_translateOperatorName: {
            data.enforceInterface("com.android.internal.telephony.IExtendedNetworkService");
            CharSequence _arg0;
            // A leading nonzero int marks a present argument, and 0 means translateOperatorName
            // receives null.
            if (0 != data.readInt()) {
                _arg0 = TextUtils.CHAR_SEQUENCE_CREATOR.createFromParcel(data);
            } else {
                _arg0 = null;
            }
            CharSequence _result = translateOperatorName(_arg0);
            reply.writeNoException();
            // The reply uses the same presence flag: 1 followed by the text, or only 0 for a null
            // result.
            if (_result != null) {
                reply.writeInt(1);
                TextUtils.writeToParcel(_result, reply,
                                     Parcelable.PARCELABLE_WRITE_RETURN_VALUE);
            } else {
                reply.writeInt(0);
            }
            return true;
        }

        case TRANSACTION_clear: {
            data.enforceInterface("com.android.internal.telephony.IExtendedNetworkService");
            // Only the token is checked, and success is reported without any call into the
            // subclass.
            reply.writeNoException();
            return true;
        }

        }
        // Unmatched codes fall through to Binder's own handling.
        return super.onTransact(code, data, reply, flags);
    }
    
}
