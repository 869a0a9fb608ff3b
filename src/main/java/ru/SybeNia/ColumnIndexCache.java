/*
 * Maps a fixed set of column names to cursor column indexes, holding -1 for each until
 * resolveColumns looks them all up once from the first cursor passed in.
 */
package ru.SybeNia;

import android.database.Cursor;

import java.util.HashMap;
import java.util.Iterator;

public final class ColumnIndexCache
{
	private HashMap<String, Integer> columnIndexes;
	
	private boolean loaded = false;

	public ColumnIndexCache(String[] colNames)
	{
		this.columnIndexes = new HashMap<String, Integer>();
		
		for(int i = 0; i < colNames.length; i++)
			this.columnIndexes.put(colNames[i], -1);
	}
	
	public final int getColumnIndex(String colName)
	{
	     // Returns -1 before resolution; a name not given to the constructor yields null, and
	     // unboxing it throws.
	     return this.columnIndexes.get(colName);
	}	
	
	public final void resolveColumns(Cursor cursor)
	{
		// Lookup happens only once, so every later cursor must have the same column layout.
		if(!this.loaded)
		{
		    Iterator<String> it = this.columnIndexes.keySet().iterator();
		    while(it.hasNext())
			{
				String colName = it.next();
				this.columnIndexes.put(colName, cursor.getColumnIndex(colName));
			}
			
			this.loaded = true;			
		}
	}
}
