/*
 * Moves a CallData across binder by writing its fields in a fixed order and reading them back in
 * that same order into a fresh CallData. Any change to either writeToParcel or the Parcel
 * constructor must be mirrored in the other, or every later field is read wrongly.
 */
package ru.SybeNia;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class CallParcelable implements Parcelable
{
	public final static Creator CREATOR = new CallParcelableCreator();
	
	private CallData data = new CallData();
	
	public CallParcelable(Parcel source)
	{
		data.setId(source.readLong());
		data.setType(source.readInt());
		data.put("name", source.readString());
		data.put("phone", source.readString());
		// Dates go through readValue and writeValue, which tag the value's type and allow null.
		data.put("Date", source.readValue(Date.class.getClassLoader()));
		data.put("Duration", source.readValue(Date.class.getClassLoader()));
		data.setBalanceOld(source.readDouble());
		data.setBalanceNew(source.readDouble());
		// Roaming is stored inverted: writeToParcel writes 0 for roaming, so a 0 read here gives
		// true.
		data.setRoaming(source.readInt() == 0);
		data.put("Network", source.readString());
		data.put("Quantity", source.readString());
	}
	
	public CallParcelable(CallData data)
	{
		// Keeps the given map itself, so later changes to it show through getData.
		this.data = data;
	}
	
	public final CallData getData()
	{
		return data;
	}
	
	@Override
	public int describeContents()
	{
		return 0;
	}

	@Override
	public void writeToParcel(Parcel dest, int flags)
	{
		// getId, getType, the balance getters and isRoaming unbox, so each of those keys must be
		// set before writing.
		dest.writeLong(data.getId());
		dest.writeInt(data.getType());
		dest.writeString((String)data.get("name"));
		dest.writeString((String)data.get("phone"));
		dest.writeValue(data.get("Date"));
		dest.writeValue(data.get("Duration"));
		dest.writeDouble(data.getBalanceOld());
		dest.writeDouble(data.getBalanceNew());
		dest.writeInt(data.isRoaming() ? 0 : 1);
		dest.writeString((String)data.get("Network"));
		dest.writeString((String)data.get("Quantity"));
	}

}
