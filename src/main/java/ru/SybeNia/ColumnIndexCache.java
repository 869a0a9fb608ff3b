package ru.SybeNia;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;

public final class ColumnIndexCache
{
	private HashMap columnIndexes;
	
	private boolean loaded = false;

	public ColumnIndexCache(String[] colNames)
	{
		this.columnIndexes = new HashMap();
		
		for(int i = 0; i < colNames.length; i++)
			this.columnIndexes.put(colNames[i], -1);
	}
	
	public final int getColumnIndex(String colName)
	{
	     return (Integer)this.columnIndexes.get(colName);
	}	
	
	public final void resolveColumns(Cursor cursor)
	{
		if(!this.loaded)
		{
		    Iterator it = this.columnIndexes.keySet().iterator();
		    while(it.hasNext())
			{
				String colName = (String)it.next();
				this.columnIndexes.put(colName, cursor.getColumnIndex(colName));
			}
			
			this.loaded = true;			
		}
	}
}
