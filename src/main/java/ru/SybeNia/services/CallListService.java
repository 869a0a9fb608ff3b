/*
 * Keeps a running record of the phone account's balance and spending. It watches the call log, SMS
 * content, mobile-data connect/disconnect and app broadcasts, and turns each event into a
 * CallCache record through addCall. Where a preference asks for it, each record is followed by a
 * USSD balance request broadcast. The reply comes back through handleUssdResponse,
 * handleBalanceIntent or refreshBalance and is parsed by parseUssd and parseUssdBalance. State
 * shared across these paths is the static lastBalance, with -9999 meaning "unknown", plus the
 * lastCallId/lastSmsId marks seeded in onCreate. Every change ends in notifyListeners, which
 * reaches bound callbacks and the widget broadcast.
 */
package ru.SybeNia.services;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.TrafficStats;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.provider.CallLog;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.util.Log;

import java.io.IOException;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import ru.SybeNia.R;
import ru.SybeNia.CallData;
import ru.SybeNia.CallListApiStub;
import ru.SybeNia.ColumnIndexCache;
import ru.SybeNia.CrashHandler;
import ru.SybeNia.ResultCallback;
import ru.SybeNia.calls.CallCache;
import ru.SybeNia.receivers.AlarmReceiver;

public class CallListService extends Service {
	
	/**
	 * Log tag used by every error and debug message in this class.
	 */
	public static final String TAG = CallListService.class.getSimpleName();
	
	// external objects
	CallCache cache; // calls cache database 
	/**
	 * Remote callbacks keyed by a string; guarded by its own monitor in notifyListeners, so
	 * iteration and delivery happen under that lock.
	 */
	HashMap<String, ResultCallback> listeners = new HashMap<String, ResultCallback>(); 
	
	// data members
	static Double lastBalance = -9999.0;  
	/**
	 * ID of the newest call-log row already turned into a record; handleCallStateIdle queries only
	 * rows with a larger _ID, so -1 means "take everything".
	 */
	private Long lastCallId = Long.valueOf(-1); 
	/**
	 * ID of the newest SMS row seen at startup; -1 when the SMS provider returned no rows.
	 */
	Long lastSmsId = Long.valueOf(-1L);
	String lastError = "";
	
	// queries and columns
	static final Uri SMS_URI = Uri.parse("content://sms");
	/**
	 * Column lookup for call-log cursors; resolveColumns must run on a cursor before
	 * getColumnIndex is used with it, which is why both query paths call it first.
	 */
	private static final ColumnIndexCache callColumns = new ColumnIndexCache(new String[] { 
		CallLog.Calls._ID,
		CallLog.Calls.DATE,
		CallLog.Calls.NUMBER,
		CallLog.Calls.DURATION,
		CallLog.Calls.TYPE,
		CallLog.Calls.CACHED_NAME
	});
	/**
	 * Same lookup scheme for rows of the SMS content provider, whose columns are named by plain
	 * strings here.
	 */
	static final ColumnIndexCache smsColumns = new ColumnIndexCache(new String[] { 
		"_id", "type", "address", "person", "date", "body" 
	});	
	
	// internal objects
	private CallListApiStub binder = new CallListBinder(this);
	/**
	 * Each receiver gets this service so its callbacks can route into the handler methods below;
	 * all are registered in onCreate and unregistered in onDestroy.
	 */
	private BroadcastReceiver phoneStateReceiver = new PhoneStateReceiver(this);
	private BroadcastReceiver actionReceiver = new CallListActionReceiver(this);
	private BroadcastReceiver connectivityReceiver = new ConnectivityReceiver(this);
	private BroadcastReceiver timerReceiver = new ServiceRefreshReceiver(this);
	private BroadcastReceiver statusReceiver = new StatusBroadcastReceiver(this);
	/**
	 * Created in onCreate with a Handler on the creating thread, so SMS change callbacks are
	 * delivered there.
	 */
	private SmsObserver smsObserver = null;
	
	// static data 
	static Date connectedSince;
	/**
	 * Static so the last known data-connection state and its traffic baselines persist across
	 * service instances in the same process; onConnectionStateChanged compares against it.
	 */
	static ConnectionState connectionState = ConnectionState.UNKNOWN;
	static long rxBaseline = 0, txBaseline = 0;
	/**
	 * Resource strings whose presence anywhere in a USSD reply marks it as an error;
	 * handleUssdResponse does a substring search for each in turn.
	 */
	static final int[] ussdErrorIds = {
		R.string.MMI_ERROR1,
		R.string.MMI_ERROR2,
		R.string.MMI_ERROR3,
		R.string.MMI_ERROR4,
		R.string.MMI_ERROR5,
	}; 
	/**
	 * Consecutive USSD error replies, updated under the class lock; it drives the retry limit in
	 * handleUssdResponse.
	 */
	static Integer ussdErrorCount = 0;
	
	/**
	 * Resource strings that, when found in the text before a number, make parseUssd treat that
	 * number as negative.
	 */
	private static final int[] minusMarkers = {
		R.string.MINUS_CURR_LANG,
		R.string.MINUS_ENGLISH,
		R.string.MINUS_DEPT
	};
	
    /**
     * Hands out the binder only when the intent's action matches this service's action string; any
     * other action gets null and so no connection.
     */
    @Override
    public IBinder onBind(Intent intent) {
    	return intent.getAction().equals("ru.SybeNia.services.CallListService")
    		? binder :  null;
    }
	
	/**
	 * Seeds the call and SMS high-water marks before any receiver is registered, so only events
	 * after startup become records. It then registers receivers and the SMS observer, schedules
	 * the hourly alarm and may trigger a first balance query.
	 */
	@Override
	public void onCreate() {
		super.onCreate();

		// custom crash catcher
		Thread.setDefaultUncaughtExceptionHandler(new CrashHandler(this));

		// create cache, retrieve call log
		cache = new CallCache(this);
		// Default sort order puts the newest call first, so moveToFirst lands on the largest ID to
		// use as the starting mark.
		Cursor cursor = getContentResolver().query(CallLog.Calls.CONTENT_URI, null, null, new String[] {}, CallLog.Calls.DEFAULT_SORT_ORDER);
		if (cursor != null && cursor.moveToFirst()) {
			callColumns.resolveColumns(cursor);
			synchronized (lastCallId) {
				lastCallId = Long.valueOf(cursor.getLong(callColumns.getColumnIndex(CallLog.Calls._ID)));					
			}
		}
		if (cursor != null) cursor.close();
		
		// retrieve sms log
		Cursor smsCursor = getContentResolver().query(SMS_URI, null, null, new String[] {}, "date DESC");
		if (smsCursor != null && smsCursor.moveToFirst()) {
			smsColumns.resolveColumns(smsCursor);
			synchronized (lastSmsId) {
				lastSmsId = Long.valueOf(smsCursor.getLong(smsColumns.getColumnIndex("_id")));
			}
		}
		if (smsCursor != null) smsCursor.close();
				
		// register receivers
		IntentFilter filter = new IntentFilter();
		filter.addAction("android.intent.action.PHONE_STATE");
		registerReceiver(phoneStateReceiver, filter);
		
		// register sms content observer
		smsObserver = new SmsObserver(this, new Handler());
		// Observes the whole SMS tree (notifyForDescendants true) so changes under child URIs also
		// reach the observer.
		getContentResolver().registerContentObserver(SMS_URI, true, smsObserver);
		
		filter = new IntentFilter();
		filter.addAction(ConnectivityManager.CONNECTIVITY_ACTION);
		registerReceiver(connectivityReceiver, filter);
		
		filter = new IntentFilter();
        filter.addAction("ru.SybeNia.action.REFRESH_BALANCE");
        filter.addAction("ru.SybeNia.action.REFRESH_CALL");
        filter.addAction("ru.SybeNia.action.UPDATE_BALANCE");
        registerReceiver(actionReceiver, filter);
        
		// Kept on its own receiver, separate from the action receiver above, for balance status
		// requests.
		registerReceiver(statusReceiver, new IntentFilter("ru.SybeNia.action.ASK_BALANCE"));
		
        filter = new IntentFilter();
        filter.addAction("ru.SybeNia.action.TIMER");
        registerReceiver(timerReceiver, filter);
        
        // Must run on every start because cancel-then-setRepeating replaces any alarm left from an
        // earlier instance.
        scheduleRefreshAlarm();
        
        // do an initial refresh 
    	if (getBooleanPref(R.string.pr_refresh_onboot, true) && lastBalance == -9999.0) {
	        String ussdNumber = getUssdNumber();
	        Intent i = new Intent("ru.SybeNia.ask.REFRESH_BALANCE"); 
	        i.putExtra("USSD_NUMBER", ussdNumber);
	        long pause = DateUtils.SECOND_IN_MILLIS * getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE)
	                .getLong(getResources().getString(R.string.refresh_onboot_duration), 0);
	        // Sending from a separate thread keeps the delay off the thread running onCreate.
	        BroadcastWaiter w = new BroadcastWaiter(this, i, pause, 20);
	        new Thread(w).start();
    	}
	}

	@Override
	public void onDestroy() {
		// Receivers and the observer are removed before the final flush so no late event writes to
		// the cache after it.
		super.onDestroy();
		
		// remove receivers
		unregisterReceiver(timerReceiver);
		unregisterReceiver(statusReceiver);
		unregisterReceiver(actionReceiver);
		unregisterReceiver(connectivityReceiver);
		unregisterReceiver(phoneStateReceiver);
		
		getContentResolver().unregisterContentObserver(smsObserver);
		
		// Flushes pending cache writes under the cache lock, the same lock every other cache
		// access in this class uses.
		synchronized (cache) {
			cache.flushChanges();
		}
	}	
	
	/**
	 * Builds a CallData with the current roaming flag and network operator and stores it. Returns
	 * the cache index, or -1 if building or storing threw. Callers test index >= 0 before asking
	 * for a balance. silent is passed as !askBalance everywhere.
	 */
	final long addCall(int callType, String personName, String number,
						Date date, Date duration, double balanceDue, double newBalance, String callDetails, boolean silent) {
		long result = -1;
		try {
			TelephonyManager tManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			CallData call = new CallData(callType, personName, number, date, duration, balanceDue, newBalance, tManager.isNetworkRoaming(), tManager.getNetworkOperator(), callDetails);
			result = cache.addCall(call, silent);			
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "error in callbaseAdd", ex);
		}
		return result;		
	}
	
	/**
	 * Converts whole hours to milliseconds; for example 6 gives 21,600,000. The int is widened to
	 * long before the multiply.
	 */
	private static Long hoursToMillis(int hours) {
		return hours * DateUtils.HOUR_IN_MILLIS;
	}
	
	// returns the contact name, the number itself if no contact matches it
	String getContactName(String phoneNumber) {
		String name = "";
		if (phoneNumber != null && phoneNumber.length() > 0)
			try {
				name = phoneNumber;
				Cursor cursor = getContentResolver().query(
				    Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber)),
				    new String[]{ ContactsContract.PhoneLookup.DISPLAY_NAME }, null, null, null);			
				if (null != cursor && cursor.moveToFirst()) {
					name = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));		
				}		
				if (null != cursor) cursor.close();
			}
			catch (Exception ex) {
				ex.printStackTrace();
				Log.e(TAG, "getContactName error: Phone number = " + phoneNumber, ex);
				name = "";
			}
		return name;
	}
	
	// resolves the display name of the contact owning the raw contact
	String getRawContactName(long rawContactId) {
		ContentResolver resolver = getContentResolver();
		Cursor rawCursor = resolver.query(ContactsContract.RawContacts.CONTENT_URI, new String[] { "contact_id" },
				"_id=?", new String[] { String.valueOf(rawContactId) }, null);
		long contactId = -1;
		if (rawCursor != null && rawCursor.moveToFirst()) {
			contactId = rawCursor.getLong(rawCursor.getColumnIndex("contact_id"));
		}
		if (rawCursor != null) rawCursor.close();
		Cursor contactCursor = resolver.query(ContactsContract.Contacts.CONTENT_URI, new String[] { "display_name" },
				"_id=?", new String[] { String.valueOf(contactId) }, null);
		String name;
		if (contactCursor != null && contactCursor.moveToFirst()) {
			name = contactCursor.getString(contactCursor.getColumnIndex("display_name"));
		}
		else name = "";
		if (contactCursor != null) contactCursor.close();
		return name;
	}
	
	/**
	 * Extracts every number in req.text, in order, into req.items by consuming the text up to each
	 * number's end and recursing on the rest. For example, "Balance 12,50 rub. Bonus 3" yields
	 * 12.5 and then 3. Any exception returns req with the items parsed so far.
	 */
	private PendingRequest parseUssd(PendingRequest req) {
		try { // parse string recursively appending items to the list 
			if (null != req.text && req.text.length() != 0) {
				int digitPos = -1; // digit start position
				int textPos = 0; // text start position
				String numberText = "";
				// trying to find non-digit character ending the number  
				for (; textPos < req.text.length(); textPos += 1) {
					char c = req.text.charAt(textPos);
					if (digitPos == -1 && Character.isDigit(c)) // digit start found?
						digitPos = textPos;
					// A '.' or ',' stays inside the number only when a digit follows it, so "12."
					// ends at the dot and gives "12", while "12.5" continues.
					if (digitPos >= 0 && 
						!(Character.isDigit(c) || ((c == '.' || c == ',') && textPos + 1 < req.text.length()
							&& Character.isDigit(req.text.charAt(textPos + 1))))) { // character ending the number found if digit ahead
						numberText = req.text.substring(digitPos, textPos);
						break;	
					}				
				}
				// No terminating character was found after the digits, so the number runs to the
				// end of the text.
				if (digitPos >= 0 && numberText.length() == 0) numberText = req.text.substring(digitPos); // number ends the text
				// No digit in the remaining text: recursion stops here, and done stays as the
				// earlier calls left it.
				if (numberText.length() == 0) return req;				
				// digit found?
				double sign = 1.0; // negative or positive number?
				// The sign is decided only from the text before the number, upper-cased and
				// trimmed. A later call sees the text from the previous number's terminating
				// character onward.
				if (digitPos > 0) { // > 0 means at least 1 char before digit
					String prefix = req.text.substring(0, digitPos).toUpperCase().trim();
					for (int i = 0; i < minusMarkers.length; i++) {
						if (prefix.indexOf(getResources().getString(minusMarkers[i])) >= 0) {
							sign = -1.0;
							break;
						}
					}
					// try to check for "minus" using the simplest case (the character in the last position)
					if (sign > 0.0 &&
						prefix.length() > 0 &&
						(prefix.substring(prefix.length() - 1, prefix.length())).equals(getResources().getString(R.string.minus)))
							sign = -1.0;
				}
				// textPos sits on the character that ended the number, so the next pass starts
				// there; when the number ended the text, nothing is left.
				if (textPos < req.text.length())
					req.text = req.text.substring(textPos, req.text.length()); else
					req.text = "";			
				// Comma is tried first, then dot; only the first separator splits the number.
				int commaPos = numberText.indexOf(","); // decimal separators analyze
				if (commaPos == -1)
					commaPos = numberText.indexOf(".");
				if (commaPos == -1) {
					double val = Double.valueOf(numberText); 
					req.items.add(val * sign);	
					req.done = true;
				}
				else {			
					String intPart = numberText.substring(0, commaPos); 
					String fracPart = numberText.substring(commaPos + 1, numberText.length());
					double val; // value with fractional part
					if (fracPart.length() == 0)
						val = (Double.valueOf(intPart));
					else {
						// The fraction is scaled by its own digit count, so "12,50" is 12 + 50/100
						// = 12.5 and "3.07" is 3 + 7/100 = 3.07.
						val = Double.valueOf(intPart) + Double.valueOf(fracPart) / Math.pow(10, fracPart.length()); 
					}
					req.items.add(val * sign);
					req.done = true;
				}				
				// Continue only while text remains; each call consumes at least one number or
				// returns.
				if (req.text.length() > 0) // check if the computation is over
					req = parseUssd(req); // continue data parsing
			}			
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "error in ParseUSSD procedure", ex);
			return req;
		}
		return req;			
	}
	
	/**
	 * Type 0 stores a standalone money-in (code 6) or write-off (code 7) record, whose prior
	 * balance is derived as newBalance - delta. Type 1 folds delta into the newest record's
	 * balance instead. Other types do nothing.
	 */
	final synchronized void applyBalanceChange(int type, double delta, double newBalance) {		
		if (type == 0) { // money add (delta > 0) or "write-off"
			int code; String name;
			if (delta > 0) {
				code = 6;
				name = getResources().getString(R.string.MoneyAdd);
			}
			else { 
				code = 7;
				name = getResources().getString(R.string.MoneyWriteOff);
			}			
			addCall(code, name, "", new Date(), new Date(0), newBalance - delta, newBalance, null, true);
			Bundle bundle = new Bundle();
			bundle.putString("ACTION", "ru.SybeNia.action.ADD_CALL");
			notifyListeners(bundle);
		}
		else if (type == 1) {
			// correct the balance of the last item
			cache.addToLastBalance(delta, newBalance);
			notifyCallAdded();
		}
	}
	
	/**
	 * Asks for the balance on behalf of cache record idx. pauseRes 0 sends at once. Otherwise the
	 * delay is the seconds stored under that resource's string in preferences, default 0, and a
	 * BroadcastWaiter on its own thread sends later.
	 */
	private void sendBalanceRequest(long idx, int pauseRes) {
		String ussdNumber = getUssdNumber();
		Intent refreshRequest = new Intent("ru.SybeNia.ask.GET_BALANCE");
		refreshRequest.putExtra("USSD_NUMBER", ussdNumber);
		refreshRequest.putExtra("ITEM_INDEX", idx);
		
		if (0 == pauseRes)
			sendBroadcast(refreshRequest);
		else {
			SharedPreferences aSettings = getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE);
			long pause = DateUtils.SECOND_IN_MILLIS * aSettings.getLong(getResources().getString(pauseRes), 0);
			BroadcastWaiter waiter = new BroadcastWaiter(this, refreshRequest, pause, 100); 
			new Thread(waiter).start(); 
		}
	}
	
	/**
	 * Runs only for the IDLE phone state. It polls the call log up to six times, 600 ms apart, for
	 * rows newer than lastCallId, because the log is written after the state change. Each new row
	 * becomes a record and may ask for a balance.
	 */
	synchronized void handleCallStateIdle(Context context, String stateStr) {
		if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
			int count = 5;
			Cursor callLog = null;
			do { // query the call log for new calls
				sleepMillis(600); // wait for call database update
				// iterate through the call logs
				callLog = context.getContentResolver().query(CallLog.Calls.CONTENT_URI,
										null, CallLog.Calls._ID +">?", new String[] { lastCallId.toString()}, "date");
				
				// Leaves the loop holding an open cursor with at least one row; empty cursors are
				// closed before the next try.
				if (null != callLog && callLog.moveToFirst()) break;
				if (null != callLog) { callLog.close(); callLog = null; }
				count--;
			} while (count >= 0);
			
			// Iterate the cursor of new calls 
			if (callLog != null && callLog.moveToFirst()) {
				do {
					// lastCallId advances row by row, so a later run starts after the last row
					// handled here even if some rows failed to store.
					callColumns.resolveColumns(callLog);
					lastCallId = Long.valueOf(callLog.getLong(callColumns.getColumnIndex(CallLog.Calls._ID))); // save the ID
					long dateMs = callLog.getLong(callColumns.getColumnIndex(CallLog.Calls.DATE));
					String number = callLog.getString(callColumns.getColumnIndex(CallLog.Calls.NUMBER));
					long duration = callLog.getLong(callColumns.getColumnIndex(CallLog.Calls.DURATION));
					int typeInt = callLog.getInt(callColumns.getColumnIndex(CallLog.Calls.TYPE));
					String cachedName = callLog.getString(callColumns.getColumnIndex(CallLog.Calls.CACHED_NAME));
					// converting call log type, outgoing calls without duration are failed calls
					int type = -1; 
					if (typeInt == CallLog.Calls.INCOMING_TYPE)
						type = 0; else
					if (typeInt == CallLog.Calls.OUTGOING_TYPE &&
					    duration > 0)
						type = 1; else
					if (typeInt == CallLog.Calls.OUTGOING_TYPE &&
					    duration == 0)
					    type = 3; else
					if (typeInt == CallLog.Calls.MISSED_TYPE)
					    type = 2;					
					// extract date, assign name, balance value to be (possibly) refreshed
					Date date = new Date(dateMs);
					double oldBalance = lastBalance;
					// Free call types carry the old balance forward. A connected outgoing call
					// keeps -9999 because its cost is known only after the next balance query.
					double newBalance = -9999;
					if (type == 0 || type == 2) newBalance = oldBalance;
					if (type == 3) newBalance = oldBalance;
					// move call into a list
					boolean askBalance = false; int pauseRes = 0;
					if (type == 1) {
						askBalance = getBooleanPref(R.string.pr_refresh_outcall, true);
						pauseRes = R.string.refresh_outcall_duration;
					}
					if (type == 0) {
						askBalance = getBooleanPref(R.string.pr_refresh_incall, false);
						pauseRes = R.string.refresh_incall_duration;
					}								
					// запись в БД
					String details = CallCache.buildXmlAttribute("call", "duration",
							Long.toString(duration * DateUtils.SECOND_IN_MILLIS));
					long index = addCall(type, cachedName, number, date, new Date(duration * DateUtils.SECOND_IN_MILLIS),
										oldBalance, newBalance, details, !askBalance);
					notifyCallAdded();
					if (index >= 0) {
						if (askBalance) sendBalanceRequest(index, pauseRes);
					}
					else Log.e(TAG, "error in AddCall index=" + index);
				}
				while (callLog.moveToNext());
			} 
			if (callLog != null)
				callLog.close();
		}
	}
	
	/**
	 * Reads a balance from the message extra and compares it with lastBalance. On the first known
	 * value it only announces REFRESH_BALANCE. On a later change it stores a money-in or write-off
	 * record for the difference and announces ADD_CALL; an unchanged value notifies nobody.
	 */
	synchronized void handleBalanceIntent(Intent intent) {
		String result = intent.getStringExtra("message");	
		if (null != result && result.length() > 0) {
			String refreshAction = ""; // needed flag to update listeners
			double newBal = readBalance(result);
			double oldBal = CallListService.lastBalance; 
			if (newBal != -9999) { // success reading balance
				// check if refresh needed 
				double delta = 0;
				if (CallListService.lastBalance != -9999) {
					// For example, lastBalance 100 and newBal 150 give delta 50, a code-6 record
					// from 100 to 150; newBal 80 gives delta -20, a code-7 record.
					delta = newBal - CallListService.lastBalance; 
					refreshAction = (delta != 0 ? "ru.SybeNia.action.ADD_CALL" : "");
				}
				else refreshAction = "ru.SybeNia.action.REFRESH_BALANCE";
				// save
				CallListService.lastBalance = newBal;	
				if (0 != delta) { // money add(delta > 0) or "write-off"
					int code; String name;
					if (delta > 0) {
						code = 6;
						name = getResources().getString(R.string.MoneyAdd);
					}
					else { 
						code = 7;
						name = getResources().getString(R.string.MoneyWriteOff);
					}
					addCall(code, name, "", new Date(), new Date(0), oldBal, lastBalance, null, true);
				}
				// notify listeners and widgets if action is set
				if (refreshAction.length() > 0) {
					Bundle bundle = new Bundle();
					bundle.putString("ACTION", refreshAction);
					notifyListeners(bundle);
				}
			}
		}		
	}
	
	/**
	 * Replaces lastBalance without creating a record and reports the previous value as
	 * OLD_BALANCE. If parsing gives -9999, OLD_BALANCE is -9999 and lastBalance is left as it was,
	 * but listeners are still notified.
	 */
	void refreshBalance(Intent intent) {
		double oldBalance = -9999.0;
		String result = intent.getStringExtra("message");
		if (result != null && result.length() > 0) {
			double newBalance = readBalance(result);
			if (newBalance != -9999.0) {
				synchronized (CallListService.class) {
					oldBalance = lastBalance;
					lastBalance = newBalance;
				}
			}
			Bundle bundle = new Bundle();
			bundle.putString("ACTION", "ru.SybeNia.action.REFRESH_BALANCE");
			bundle.putDouble("OLD_BALANCE", oldBalance);
			notifyListeners(bundle);
		}
	}
	
	/**
	 * On the transition into CONNECTED it snapshots the mobile byte counters and the time. On the
	 * transition out it records an internet session (code 8) with the KiB received and sent since
	 * then.
	 */
	void onConnectionStateChanged(ConnectionState newState) {
		if (connectionState != ConnectionState.CONNECTED && newState == ConnectionState.CONNECTED) {
			// remember the traffic counters
			rxBaseline = TrafficStats.getMobileRxBytes();
			txBaseline = TrafficStats.getMobileTxBytes();
			connectedSince = new Date();
		}
		else if (connectionState == ConnectionState.CONNECTED && newState != ConnectionState.CONNECTED) {
			// Integer division by 1024: for example 1500 bytes gives 1 KiB, and 900 bytes gives 0.
			// A session under 1 KiB in both directions is only logged.
			long receivedKb = (TrafficStats.getMobileRxBytes() - rxBaseline) / 1024L;
			long transmittedKb = (TrafficStats.getMobileTxBytes() - txBaseline) / 1024L;
			if (receivedKb <= 0 && transmittedKb <= 0)
				Log.d(TAG, "Disconnected. 0 bytes received/transmitt");
			else {
				Date now = new Date();
				Date duration = new Date(now.getTime() - connectedSince.getTime());
				boolean askBalance = getBooleanPref(R.string.pr_refresh_internet, false);
				Resources res = getResources();
				String receiveText = res.getString(R.string.internet_receive);
				String transmitText = res.getString(R.string.internet_transmit);
				String sizeText = res.getString(R.string.internet_size);
				String received = receiveText + " " + Long.toString(receivedKb) + sizeText;
				String summary = received + " " + transmitText + " " + Long.toString(transmittedKb) + sizeText;
				String details = CallCache.buildXmlElement("internet", new String[] { "receive", "transmit", "duration" },
						new String[] { Long.toString(receivedKb), Long.toString(transmittedKb), Long.toString(duration.getTime()) });
				// Both balance fields carry lastBalance; when the internet preference is set, a
				// balance request follows and updates this record.
				long index = addCall(8, res.getString(R.string.internet), summary, now, duration,
						lastBalance, lastBalance, details, !askBalance);
				notifyCallAdded();
				if (index >= 0) {
					if (askBalance)
						sendBalanceRequest(index, R.string.refresh_internet_duration);
				}
				else Log.e(TAG, "error in ReceivSateChange index=" + index);
			}
		}
	}
	
	/**
	 * Matches a USSD reply to record ITEM_INDEX. Replies without an index or message are ignored.
	 * Error replies are retried, and a parsed balance is written into that record and into
	 * lastBalance.
	 */
	void handleUssdResponse(Intent intent) {
		long itemIndex = intent.getLongExtra("ITEM_INDEX", -1L);
		String response = intent.getStringExtra("message");
		if (itemIndex != -1L && response != null) {
			boolean isError = false;
			for (int i = 0; i < ussdErrorIds.length; i++) {
				if (response.indexOf(getResources().getString(ussdErrorIds[i])) >= 0) {
					isError = true;
					break;
				}
			}
			if (isError) {
				Log.e(TAG, "error USSD response");
				boolean retry;
				synchronized (CallListService.class) {
					// The counter goes 1, 2, 3 across three errors, each causing a resend 6 s
					// later. The fourth consecutive error resets it to 0 and stops retrying. A
					// success also resets it.
					if (ussdErrorCount < 3) {
						ussdErrorCount = ussdErrorCount + 1;
						retry = true;
					}
					else {
						ussdErrorCount = 0;
						retry = false;
					}
				}
				if (retry) {
					// Blocks the calling thread for 6 s before resending with no extra delay.
					sleepMillis(6000);
					sendBalanceRequest(itemIndex, 0);
					return;
				}
				synchronized (cache) {
					cache.flushChanges();
					return;
				}
			}
			double balance = readBalance(response);
			if (balance != -9999.0) {
				synchronized (CallListService.class) {
					lastBalance = balance;
				}
				synchronized (CallListService.class) {
					ussdErrorCount = 0;
				}
				synchronized (cache) {
					// The index is checked against the cache size before the int cast, so stale or
					// out-of-range indexes are skipped.
					if (itemIndex >= 0 && itemIndex < cache.getCallsCount())
						cache.setNewBalance((int) itemIndex, balance);
				}
				notifyCallAdded();
			}
		}
	}
	
	/**
	 * Delivers the bundle to every registered callback. A RemoteException from one is logged and
	 * the rest still get the bundle. The widget broadcast is always sent afterwards.
	 */
	private void notifyListeners(Bundle bundle) {
		synchronized (listeners) {
			Set<String> keys = listeners.keySet();
			for (Iterator<String> i = keys.iterator(); i.hasNext(); ) {
				String key = i.next();
				ResultCallback listener = listeners.get(key);
        		try {
        			listener.onResult(bundle);
        		}
        		catch(RemoteException ex) {
        			ex.printStackTrace();
        			Log.e(TAG, "failed to notify listener " + key, ex);	
        		}
			}
    	}
		sendBroadcast(buildWidgetIntent());
	}
	
	/**
	 * Records an outgoing SMS as code 5 with new balance -9999 until a query answers. The message
	 * length goes into the duration field as milliseconds, so a 70-character SMS is stored as
	 * Date(70).
	 */
	final synchronized void addOutgoingSms(String smsNumber, String smsName, Date smsDate, int smsLen) {
		// check flag to decide if refresh needed, then apply the changes
		boolean askBalance = getBooleanPref(R.string.pr_refresh_outsms, true);
		String details = CallCache.buildXmlAttribute("sms", "len",
				Integer.toString(smsLen));
		long index = addCall(5, smsName, smsNumber, smsDate, new Date(smsLen),
							 CallListService.lastBalance, -9999, details, !askBalance);
		notifyCallAdded();
		if (index >= 0) {
			if (askBalance)
				sendBalanceRequest(index, R.string.refresh_outsms_duration);
		}
		else Log.e(TAG, "error in AddOutSMS index=" + index);	
	}		

	/**
	 * Drops SMS that match the administrative sender and text. An SMS from the payments sender
	 * containing the payment text becomes a code-6 replenishment record with an empty number. That
	 * record always triggers an immediate balance query (pauseRes 0) with the new balance unknown.
	 */
	final synchronized void addIncomingSms(String smsNumber, String smsName, Date smsDate, String smsBody, int smsLen) {	
		String adminSender = getResources().getString(R.string.AdminSender);
		String adminMessage = getResources().getString(R.string.AdminMessage);			
		if (smsNumber.equals(adminSender) && smsBody.indexOf(adminMessage) >= 0)
			return; // ignore administrative SMS

		String adminPayments = getResources().getString(R.string.AdminPayments);			
		String paymentMessage = getResources().getString(R.string.PaymentMessage);
		boolean checkPayment = smsNumber.equals(adminPayments) && smsBody.indexOf(paymentMessage) >= 0; 
		
		boolean askBalance = checkPayment || getBooleanPref(R.string.pr_refresh_insms, false); 
		int smsCode = (checkPayment ? 6 : 4);
		String sName = (checkPayment ? getResources().getString(R.string.AccountReplenishment) : smsName);
		String sNumber = (checkPayment ? "" : smsNumber); 
		double oldBalance = CallListService.lastBalance;
		double newBalance = (checkPayment ? -9999 : oldBalance); 
		int pauseRes = (checkPayment ? 0 : R.string.refresh_insms_duration);
		
		String details = CallCache.buildXmlAttribute("sms", "len",
														Integer.toString(smsLen));				
		long index = addCall(smsCode, sName, sNumber, smsDate, 
				new Date(smsLen), CallListService.lastBalance, newBalance, details, !askBalance);
		notifyCallAdded();
		if (index >= 0) {
			if (askBalance)
				sendBalanceRequest(index, pauseRes);
		}
		else Log.e(TAG, "error in AddInSMS index=" + index);	 
	} 		
	
	/**
	 * Preference keys are resource strings resolved at call time, so the keys follow the active
	 * resources.
	 */
	private boolean getBooleanPref(int keyRes, boolean defValue) {
		return getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE).getBoolean(getResources().getString(keyRes), defValue);
	}
	
	/**
	 * Parses the reply. If nothing could be read and the BalanceError preference is set (default
	 * true), it falls back to lastBalance and then to the cache's last stored balance. -9999
	 * therefore only comes back when all three fail or the fallback is turned off.
	 */
	final double readBalance(String response) {
		double result = parseUssdBalance(response);
		if (result == -9999 && getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE).getBoolean("BalanceError", true))
		{ // fallback to the last identified non-empty value
			synchronized (CallListService.class) {
				result = lastBalance;
			}			
			if (result == -9999)
				synchronized (cache) {
					result = cache.getLastBalance();
				}			
		}	
		return result;
	}
	
	/**
	 * The widget gets lastBalance plus an extra value: the cache balance at position
	 * Widget1x1Extra. Only 0, 1 or 2 are accepted; any other setting uses 0, the most recent item.
	 */
	final Intent buildWidgetIntent() {
		Intent intent = new Intent("ru.SybeNia.action.REFRESH_WIDGET");
		synchronized (CallListService.class) {
			intent.putExtra("BALANCE", CallListService.lastBalance);	
		}
		int index = 0; // 0 - most recent item - default
		int i = getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE).getInt("Widget1x1Extra", 0);
		if (i >= 0 && i <= 2) index = i;
		double extraVal = 0;
		synchronized (cache) {
			extraVal = cache.getBalance(index);			
		}
		intent.putExtra("EXTRA_DATA", extraVal);
		return intent;
	}
	
	final void notifyCallAdded() {
		Bundle bundle = new Bundle();
		bundle.putString("ACTION", "ru.SybeNia.action.ADD_CALL");
		notifyListeners(bundle);		
	}
	
	/**
	 * Fires every hour from the alarm set in scheduleRefreshAlarm. It flushes the cache, then
	 * sends a balance update only when now falls within 4 minutes of one of the refresh slots,
	 * which start at today's refresh time and repeat each period.
	 */
	void onRefreshAlarm() {
		Calendar nowTime = Calendar.getInstance();
		synchronized (cache) {
			cache.flushChanges();
		}
		if (getBooleanPref(R.string.pr_refresh_6clock, true)) {
			SharedPreferences settings = getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE);
			long refreshTime = settings.getLong("Refresh6clockTime", hoursToMillis(6));
			// Refresh time is milliseconds since midnight and must lie in 0..23 h; otherwise 6:00
			// is used. For example, 23,400,000 gives 6 h 30 min below.
			if (refreshTime < 0 || refreshTime > hoursToMillis(23)) refreshTime = hoursToMillis(6);
			Calendar alTime = Calendar.getInstance();
			int alHours = (int) (refreshTime / DateUtils.HOUR_IN_MILLIS);
			int alMin = (int) ((refreshTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);
			alTime.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
			alTime.set(Calendar.DAY_OF_YEAR, nowTime.get(Calendar.DAY_OF_YEAR));
			alTime.set(Calendar.HOUR_OF_DAY, alHours);
			alTime.set(Calendar.MINUTE, alMin);
			alTime.set(Calendar.SECOND, 0);
			long diff = nowTime.getTimeInMillis() - alTime.getTimeInMillis();
			long period = settings.getLong("Refresh6clockDuration", hoursToMillis(24));
			// A period outside 1 ms..24 h falls back to 24 h.
			if (period < 1 || period > hoursToMillis(24)) period = hoursToMillis(24);
			long rest = diff % period;
			// refresh only when the alarm fires within 4 minutes of a refresh time
			boolean refreshDue = !(Math.abs(diff) > 240000L && Math.abs(rest) > 240000L);
			if (!refreshDue) {
				// Covers an alarm that fires just before a slot: with diff 11 h 58 min, rest is
				// large, but shifting by 4 min gives rest 2 min, so due.
				long shiftedDiff = diff + 240000L;
				long shiftedRest = shiftedDiff % period;
				refreshDue = !(Math.abs(shiftedDiff) > 240000L && Math.abs(shiftedRest) > 240000L);
			}
			if (refreshDue) {
				Date start = new Date();
				// Polls the SIM and call state once a second for up to a minute; when the phone
				// never becomes ready, no request is sent.
				do { // wait up to a minute for the phone to be ready
					ReadinessTracker phoneState = readPhoneState();
					if (phoneState.isReady()) {
						String ussdNumber = getUssdNumber();
						Intent request = new Intent("ru.SybeNia.ask.UPDATE_BALANCE");
						request.putExtra("USSD_NUMBER", ussdNumber);
						sendBroadcast(request);
						return;
					}
					sleepMillis(DateUtils.SECOND_IN_MILLIS);
				} while (new Date().getTime() - start.getTime() < DateUtils.MINUTE_IN_MILLIS);
			}
		}
	}
	
	/**
	 * Sets an hourly repeating wake-up alarm whose first trigger is derived from the refresh time.
	 * onRefreshAlarm then decides on each firing whether it is a refresh slot.
	 */
	final void scheduleRefreshAlarm() {
    	long refreshTime = getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE).getLong("Refresh6clockTime", hoursToMillis(6)); 
    	if (refreshTime < 0 || refreshTime > hoursToMillis(23)) refreshTime = hoursToMillis(6);
		Calendar nowTime = Calendar.getInstance(); // calendar now
		Calendar alTime = Calendar.getInstance(); // just to set hour and min, make same day
		int alHours = (int) (refreshTime / DateUtils.HOUR_IN_MILLIS);
		int alMin = (int) ((refreshTime % DateUtils.HOUR_IN_MILLIS) / DateUtils.MINUTE_IN_MILLIS);

		alTime.set(Calendar.YEAR, nowTime.get(Calendar.YEAR));
		alTime.set(Calendar.DAY_OF_YEAR, nowTime.get(Calendar.DAY_OF_YEAR));
		alTime.set(Calendar.HOUR_OF_DAY, alHours);
		alTime.set(Calendar.MINUTE, alMin);
		alTime.set(Calendar.SECOND, 0);
		
		// Whole hours since today's refresh time, truncated; before that time it is zero or
		// negative.
		int diff = (int) ((nowTime.getTimeInMillis() - alTime.getTimeInMillis()) / DateUtils.HOUR_IN_MILLIS);
		int duration = (int) (getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE).getLong("Refresh6clockDuration", hoursToMillis(24)) / DateUtils.HOUR_IN_MILLIS);
		
		// With a refresh period shorter than the hours elapsed, the first trigger moves forward by
		// those hours and, if still past, one more hour. For example, time 06:00, period 3 h, now
		// 10:30: diff 4 moves it to 10:00, which is past, so 11:00.
		if (duration < diff) { // уже истекло
			alTime.add(Calendar.HOUR, diff);
			if (alTime.before(nowTime))
			{
				alTime.add(Calendar.HOUR_OF_DAY, 1);
			}
		}
		// создание и запуск будильника
		Intent intent = new Intent(this, AlarmReceiver.class); // намерение для будильника
		PendingIntent sender = PendingIntent.getBroadcast(this, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT); // планирование намерения
		AlarmManager am = (AlarmManager)getSystemService(ALARM_SERVICE); // получить менеджер будильников
		am.cancel(sender); // отменить предыдущий будильник если есть
		am.setRepeating(AlarmManager.RTC_WAKEUP, alTime.getTimeInMillis(), DateUtils.HOUR_IN_MILLIS, sender); // поставить будильник, повторяющийся каждый час
	}

	/**
	 * Empty string when no USSD code has been saved.
	 */
	final String getUssdNumber() {
		SharedPreferences settings = getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE);		
		return settings.getString("USSD", "");
	}
	
	/**
	 * Reports SIM and call state for the readiness check. If the telephony query throws, it
	 * reports ready and idle so a pending refresh is not blocked; a null manager leaves the
	 * tracker's defaults.
	 */
	final ReadinessTracker readPhoneState() {
		ReadinessTracker result = new ReadinessTracker(this);
		try {
			TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
			if (telephonyManager != null) {
				result.simState = telephonyManager.getSimState();
				result.callState = telephonyManager.getCallState();
			}
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "error in GetCall procedure", ex);
			result.simState = TelephonyManager.SIM_STATE_READY;
			result.callState = TelephonyManager.CALL_STATE_IDLE;
		}
		return result;		
	}
	
	/**
	 * Picks the balance from the parsed numbers. USSDBalance chooses item 0, 1 or 2, and any
	 * out-of-range choice falls back to 0. USSDFractional can name a different item whose digits
	 * become the fraction. Returns -9999 when parsing found nothing or threw.
	 */
	private double parseUssdBalance(String s) {
		double result = -9999.0;
		PendingRequest aRequest = parseUssd(new PendingRequest(this, s));		
		try {
			if (aRequest.done && aRequest.items.size() > 0) {
				SharedPreferences aSettings = getSharedPreferences("sybenia_res_prefs", Context.MODE_WORLD_READABLE);
				// use default balance position if something is wrong
				String balancePosPref = aSettings.getString("USSDBalance", getResources().getString(R.string.pr_balance_position_1));
				int balancePos = 0; // available values: 0, 1, 2
				if (balancePosPref.equals(getResources().getString(R.string.pr_balance_position_1)))
					balancePos = 0; else 
				if (balancePosPref.equals(getResources().getString(R.string.pr_balance_position_2)))
					balancePos = 1; else 
				if (balancePosPref.equals(getResources().getString(R.string.pr_balance_position_3)))
					balancePos = 2; 
				if (balancePos >= aRequest.items.size()) balancePos = 0;
				Double aBalance = aRequest.items.get(balancePos);
				if (aBalance == null)
					result = -9999;
		        else {   			
		    		// dealing with fractional part 
		    		String balanceFractPosPref = aSettings.getString("USSDFractional", getResources().getString(R.string.pr_fractional_position_none)); 
		    		int balanceFractPos = -1; 
		    		if (!balanceFractPosPref.equals(getResources().getString(R.string.pr_fractional_position_none))) 
		    			if (balanceFractPosPref.equals(getResources().getString(R.string.pr_fractional_position_1)))
		    				balanceFractPos = 0; else 
		    			if (balanceFractPosPref.equals(getResources().getString(R.string.pr_fractional_position_2)))
		    				balanceFractPos = 1; else 
		    			if (balanceFractPosPref.equals(getResources().getString(R.string.pr_fractional_position_3)))
		    				balanceFractPos = 2; 
		    		// The fraction item may not be the balance item itself or lie past the list;
		    		// either case disables it.
		    		if (balanceFractPos == balancePos || balanceFractPos >= aRequest.items.size()) balanceFractPos = -1;				
		    		if (balanceFractPos >= 0 && balanceFractPos < aRequest.items.size()) { 
		    			// is a valid position of fractional part
		    			Double fractItem = aRequest.items.get(balanceFractPos);
		    			if (fractItem == null) return aBalance;
		    			Long fractDigits = fractItem.longValue(); // digits of the fractional part
		    			if (fractDigits != -9999) { // not an error value
			    			// form fractional part
		    				double fract = fractDigits / Math.pow(10, fractDigits.toString().length()); 
			    			// redo balance value with fractional part, preserving sign and using absolute value
			    			double sign = Math.signum(aBalance);
			    			aBalance = sign * (Math.abs(aBalance) + fract);			    			    			
		    			}
		    		}		    		
		    		result = aBalance;   			
				}
		    }
		}
		catch(Exception ex) {
			ex.printStackTrace();
			Log.e(TAG, "error in ParseUSSDResult procedure", ex);
			return -9999.0;
		}
		return result;
	}
	
	/**
	 * Sleeps on the current thread; an interrupt is logged and ends the sleep early without
	 * re-raising.
	 */
	static void sleepMillis(long millis) {
		try {
			Thread.sleep(millis);
		} catch (InterruptedException ex) {
			ex.printStackTrace();
			Log.e(TAG, "error in Sleep procedure", ex);
		}		
	}
	
	/**
	 * Clears lastError, then exports under the cache lock and returns the cache's success flag; an
	 * IOException from the export goes to the caller.
	 */
	final boolean exportCache() throws IOException {
		boolean result = false;
		synchronized(lastError) {
			lastError = "";
		}
		synchronized(cache) {
			result = cache.exportDatabase(this);
		}
		return result;
	}	
}
