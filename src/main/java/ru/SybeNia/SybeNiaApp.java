/*
 * Application class that sets up shared state at process start: a crash handler, the preferences
 * file, and a default USSD code taken from an operators XML resource by network operator. Static
 * helpers expose those preferences, the current icon resource and an active flag. sendUssdResponse
 * broadcasts a received USSD text together with the action and item index held in UssdSession,
 * then clears that session. findOperatorUssd also records the matched operator's icon name, which
 * updateIconResource turns into a resource id, so it must run first.
 */
package ru.SybeNia;

import android.app.Application;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.telephony.TelephonyManager;
import android.util.Log;

import java.io.IOException;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import ru.SybeNia.services.CallListService;

public class SybeNiaApp extends Application
{
	private static final String logTag = SybeNiaApp.class.getSimpleName();
	private static SharedPreferences prefs;
	private static Boolean ussdActive = false;
	private static String operatorIcon = "";
	private static Integer iconResId = R.drawable.icon;
	private static SybeNiaApp instance;

	public SybeNiaApp()
	{
		// Storing the instance lets getAppResources work for static callers once the application
		// object exists.
		SybeNiaApp.instance = this;
	}
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));
		
		prefs = super.getSharedPreferences("sybenia_res_prefs", Context.MODE_PRIVATE);
		
		String oldUssd = prefs.getString("USSD", "");
		TelephonyManager tm = (TelephonyManager) super.getSystemService(Context.TELEPHONY_SERVICE);
		String operator = tm.getNetworkOperator();
		
		String operatorUssd = findOperatorUssd(super.getResources(), operator);

		updateIconResource(this);
		
		// Only an empty stored code is replaced, so a saved code is kept; when no operator
		// matches, *102# is stored.
		if(oldUssd.length() == 0)
		{
			String ussd = operatorUssd.length() == 0 ? "*102#" : operatorUssd;
			
			SharedPreferences.Editor editor = prefs.edit();
			editor.putString("USSD", ussd);
			editor.commit();
		}
	}
	
	public static SharedPreferences getPrefs()
	{
		return prefs;
	}

	public static CharSequence sendUssdResponse(Context context,
			CharSequence ussdString)
	{
		try
		{
			Intent backIntent = new Intent(
					"ru.SybeNia.get.USSD_RESPONSE");
			// The cast fails for a CharSequence that is not a String.
			backIntent.putExtra("message", (String) ussdString);
			
			// Action and index are read before reset clears them.
			String action = UssdSession.getAction();
			if(action != null && action.length() > 0)
				backIntent.putExtra("ACTION", action);
			
			long itemIndex = UssdSession.getItemIndex();
			if(itemIndex != -1)
				backIntent.putExtra("ITEM_INDEX", itemIndex);
			
			UssdSession.reset();
			
			PendingIntent intent = PendingIntent.getBroadcast(context, 0,
					backIntent, PendingIntent.FLAG_UPDATE_CURRENT);

			CharSequence result;
			// With an action set, the text is always emptied. Otherwise it is emptied only while
			// consumeRemaining reports responses left. Example: after refreshCount with a count
			// setting of two, the first response returns 1 and is emptied, and the second returns
			// 0 and is kept.
			if(action != null && action.length() > 0)
			{
				result = "";
				UssdSession.consumeRemaining(context);
			}
			else
			{
				result = UssdSession.consumeRemaining(context) > 0 ? "" : ussdString;
			}
			
			// The text is only replaced once the broadcast has been sent
			if (intent != null)
			{
				intent.send();
				ussdString = result;
			}
		} catch (PendingIntent.CanceledException e)
		{
			e.printStackTrace();
			Log.e(CallListService.TAG, e.getMessage(), e);
		}
		return ussdString;
	}

	
	public static String findOperatorUssd(Resources resources, String operator)
	{
		String icon;
		XmlResourceParser parser = resources.getXml(R.xml.operators);
		
		try
		{
			
			while(parser.getEventType() != XmlPullParser.END_DOCUMENT)
			{
				if(parser.getEventType() == XmlPullParser.START_TAG && parser.getName().equals("operator"))
				{
					// Attributes are read by position: the first is compared to the network
					// operator, the second is returned and the third is the icon name.
					String currentOperator = parser.getAttributeValue(0);
					String ussd = parser.getAttributeValue(1);
					icon = parser.getAttributeValue(2);
					
					if(currentOperator.equals(operator))
					{
						synchronized (operatorIcon)
						{
							operatorIcon = icon;
							return ussd;
						}
					}
				}
				
				parser.next();
			}
		}
		catch (XmlPullParserException e)
		{
			e.printStackTrace();
			Log.e(logTag, "error in getOperatorUssd procedure", e);
		}
		catch (IOException e)
		{
			e.printStackTrace();
			Log.e(logTag, "error in getOperatorUssd procedure", e);
		}
		finally
		{
			// The parser is closed on every path, including the early return from inside the loop.
			parser.close();
		}
		
		// An empty result means no element matched or parsing failed.
		return "";
	}

	public static synchronized void updateIconResource(Context context) 
	{
		iconResId = R.drawable.icon;
		
		if(operatorIcon != null && operatorIcon.length() > 0)
		{
            // No resource type is passed, so the stored name must carry its type; getIdentifier
            // returns 0 when nothing matches.
            iconResId = context.getResources().getIdentifier(operatorIcon, null, context.getPackageName());
		}
	}
	
	public static Resources getAppResources()
	{
		return instance.getResources();
	}
	
	public static boolean isUssdActive()
	{
		synchronized (ussdActive) {
			return ussdActive;
        }
	}
	
	public static void setUssdActive()
	{
		synchronized (ussdActive) {
			ussdActive = true;
        }
	}
	
	public static int getIconResId()
	{
		synchronized (iconResId) {
			return iconResId;
        }
	}
	
	public static String getUssdCode()
	{
		// Returns the code saved in onCreate; prefs is null until onCreate runs.
		return prefs.getString("USSD", "");
	}

}
