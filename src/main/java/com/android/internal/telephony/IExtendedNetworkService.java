/*
 * Declares the two operator-name calls that ExtendedNetworkServiceStub dispatches to.
 */
package com.android.internal.telephony;

import android.os.IInterface;

public interface IExtendedNetworkService extends IInterface {

	public CharSequence getOperatorName();

    public CharSequence translateOperatorName(CharSequence text);
	
}
