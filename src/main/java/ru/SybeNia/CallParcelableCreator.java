/*
 * Lets Parcel readers rebuild CallParcelable objects and arrays through CallParcelable.CREATOR.
 */
package ru.SybeNia;

import android.os.Parcel;
import android.os.Parcelable;

final class CallParcelableCreator implements Parcelable.Creator
{

	@Override
	public Object createFromParcel(Parcel source)
	{
		return new CallParcelable(source);
	}

	@Override
	public Object[] newArray(int size)
	{
		return new CallParcelable[size];
	}

}
