/*
 * Holds process-wide state for one pending USSD response: a message, an action, an item index and
 * a count of responses still expected, all guarded by one lock. sendUssdResponse reads the action
 * and index, resets them, and calls consumeRemaining to decide whether to empty the text.
 * refreshCount loads the expected count from the count setting in preferences.
 */
package ru.SybeNia;

import android.content.Context;
import android.content.SharedPreferences;
import android.text.format.DateUtils;

import java.util.Date;

public final class UssdSession
{
	private static final Object LOCK = new Object();
	private static String message = null;
	private static String action = null;
	/**
	 * Starts at 1, the same default that readCountPref returns.
	 */
	private static Integer remainingCount = 1;
	private static Long lastUpdate = 0L;
	private static Long itemIndex = -1L;
	
	public static synchronized void reset()
	{
		synchronized (LOCK)
		{
			message = null;
			itemIndex = -1L;
			// The remaining count and its timestamp survive reset and are managed only by
			// consumeRemaining and refreshCount.
			action = null;
		}
	}

	public static void setItemIndex(long idx)
	{
		synchronized (LOCK)
		{
			itemIndex = idx;
		}		
	}

	public static void refreshCount(Context ctx)
	{
		synchronized (LOCK)
		{
			remainingCount = readCountPref(ctx);			
		}			
	}

	public static void setMessage(String message)
	{
		synchronized (LOCK)
		{
			UssdSession.message = message;
		}
	}

	public static int consumeRemaining(Context ctx)
	{
		synchronized (LOCK)
		{
			int remaining = readCountPref(ctx);
			
			if(remainingCount > 0)
			{
				Date currentDate = new Date();
				// A count equal to the setting means nothing has been consumed since refreshCount,
				// so the clock starts now.
				if(remainingCount == remaining)
					lastUpdate = currentDate.getTime();
				else if(currentDate.getTime() - lastUpdate > 30 * DateUtils.SECOND_IN_MILLIS)
				{
					remainingCount = 0;
					lastUpdate = 0L;
					return remainingCount;
				}
				lastUpdate = currentDate.getTime();
				// Example: with a setting of two, the first call returns 1, a second call within
				// 30 seconds returns 0, and any further call takes the else branch and returns 0.
				return --remainingCount;
			}
			else
			{
				remainingCount = 0;
				lastUpdate = 0L;
				return 0;				
			}
		}
	}

	public static long getItemIndex()
	{
		synchronized (LOCK)
		{
			return itemIndex;
		}
	}

	public static void setAction(String action)
	{
		synchronized (LOCK)
		{
			UssdSession.action = action;
		}		
	}
	
	private static int readCountPref(Context ctx)
	{
		int remaining = 1;
		
		String one = ctx.getResources().getString(R.string.pr_ussd_count_one);
		String two = ctx.getResources().getString(R.string.pr_ussd_count_two);
		
		SharedPreferences sharedPref = ctx.getSharedPreferences("sybenia_res_prefs", Context.MODE_PRIVATE);
		String countPref = sharedPref.getString("USSDResultCount", one);
		
		// Only the string matching pr_ussd_count_two selects 2; any other stored value, or none,
		// gives 1.
		if(countPref != null && countPref.equals(two))
			remaining = 2;
		
		return remaining;		
	}

	public static String getAction()
	{
		synchronized (LOCK)
		{
			return action;
		}
	}

}
