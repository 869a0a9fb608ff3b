/*
 * Home-screen widget provider that shows a balance, an extra figure and the time of the last
 * redraw. onUpdate refreshes the operator USSD code and icon in SybeNiaApp, draws the widget with
 * placeholders, starts the call-listening service and broadcasts a balance request. A later
 * REFRESH_WIDGET broadcast carrying BALANCE and EXTRA_DATA doubles makes onReceive redraw it with
 * values. Each redraw also reads the background and refresh-button flags that Widget1x1Settings
 * stores in sybenia_res_prefs. Tapping the widget sends a broadcast back to this provider, which
 * then opens StartActivity.
 */
package ru.SybeNia.widget;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.telephony.TelephonyManager;
import android.widget.RemoteViews;

import java.text.DecimalFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.SybeNia.SybeNiaApp;
import ru.SybeNia.R;
import ru.SybeNia.ui.StartActivity;

public class Widget1x1 extends AppWidgetProvider {
	
	private static String TAG = Widget1x1.class.getSimpleName();
	
	/**
	 * Every view here opens the main activity when tapped.
	 */
	private static final int WIDGET_VIEW_IDS[] = {
		R.id.background_img,
		R.id.logo_container,
		R.id.logo,
		R.id.title_container,
		R.id.title,
		R.id.separator,
		R.id.value_container,
		R.id.info,
		R.id.separator2,
		R.id.refresh_container,
		R.id.refresh,
		R.id.time_container,
		R.id.time
	};
	
	/**
	 * A subset of WIDGET_VIEW_IDS; when the refresh option is on, these views get the refresh
	 * PendingIntent, replacing the open-activity one.
	 */
	private static final int REFRESH_VIEW_IDS[] = {
		R.id.refresh_container,
		R.id.refresh,
		R.id.time_container,
		R.id.time
	};
	
	/**
	 * Rebuilds the full RemoteViews from the bundle and preferences; a null bundle shows only
	 * placeholders.
	 */
	private static void updateWidgetViews(Context context, Bundle bundle){		
		RemoteViews widgetView = new RemoteViews(context.getPackageName(), R.layout.widget_1x1);
		
		Resources r = SybeNiaApp.getAppResources();
		
		/* получаем данные */
		double dBalance = -9999.000, dExtraData = -9999.000; String sInfo; Date loadTime;
		
		// -9999.000 marks a missing value, both as the default and when the key is absent; the
		// checks below compare against it exactly.
		if(bundle != null){
			dBalance = bundle.getDouble("BALANCE", -9999.000);
		}
		
		SharedPreferences srp = context.getSharedPreferences("sybenia_res_prefs", Context.MODE_PRIVATE);
		
		/* установка фона виджета */
		if(srp.getBoolean("BackgroundTrans", false))
			widgetView.setImageViewResource(R.id.background_img, R.drawable.widget1x1_trans);
		else widgetView.setImageViewResource(R.id.background_img, R.drawable.widget1x1_bg);
		
		/* вывод доступного баланса */
		if(dBalance == -9999.000) sInfo = r.getString(R.string.empty_balance);
		else{
			String sformat = r.getString(R.string.balance_format);
			DecimalFormat formatter = new DecimalFormat(sformat);
			sInfo = formatter.format(dBalance);
		}
		widgetView.setTextViewText(R.id.info, sInfo);
		
		/* показываем время последнего обновления */
		loadTime = new Date();
		// The time shown is when this redraw runs, not when the balance was obtained.
		String stime = r.getString(R.string.hour_format);
		SimpleDateFormat timeFormat = new SimpleDateFormat(stime);
		String sLoadTime = timeFormat.format(loadTime);
		widgetView.setTextViewText(R.id.time, sLoadTime);
		
		/* вывод дополнительных данных */
		String prefix = r.getString(R.string.last_prefix);
		
		if(bundle != null) dExtraData = bundle.getDouble("EXTRA_DATA", -9999.000);
		
		// Missing extra data shows the prefix, four spaces and the minus string instead of a
		// number.
		if(dExtraData == -9999.000)
			sInfo = prefix + "    " + r.getString(R.string.minus);
		else{
			String s = r.getString(R.string.balance_format);
			DecimalFormat formatter = new DecimalFormat(s);
			sInfo = prefix + " " + formatter.format(dExtraData);
		}
		// The extra figure goes into the title view, while the balance goes into info.
		widgetView.setTextViewText(R.id.title, sInfo);
		
		// установка иконки
		widgetView.setImageViewResource(R.id.logo, SybeNiaApp.getIconResId());
		
		/* нажатие на виджет открывает основную активити */
		Intent intent = new Intent(context, Widget1x1.class);
        // onReceive matches this action string and starts StartActivity.
        intent.setAction("ActionWidgetShowActivity");
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, intent, 0);
        for(int i = 0; i<WIDGET_VIEW_IDS.length; i++)
        	widgetView.setOnClickPendingIntent(WIDGET_VIEW_IDS[i], pendingIntent);
        
        /* кнопка обновления */
        if(srp.getBoolean("RefreshWidget", false)){
	        // The USSD code is read from SybeNiaApp, which onUpdate refreshes before drawing.
	        String sUssdNumber = SybeNiaApp.getUssdCode();
	        
			Intent refreshIntent = new Intent("ru.SybeNia.ask.REFRESH_BALANCE");
			refreshIntent.putExtra("USSD_NUMBER", sUssdNumber);
			
			// FLAG_UPDATE_CURRENT replaces the extras of an existing matching PendingIntent, so
			// the current USSD code is carried.
			PendingIntent refreshPendingIntent = PendingIntent.getBroadcast(context, 0, refreshIntent, PendingIntent.FLAG_UPDATE_CURRENT);
	        // These handlers are set after the open-activity loop, so on these four views the
	        // refresh intent wins.
	        for(int i = 0; i < REFRESH_VIEW_IDS.length; i++)
	        	widgetView.setOnClickPendingIntent(REFRESH_VIEW_IDS[i], refreshPendingIntent);
        }
        
        /* обновление виджета */
        ComponentName theWidget = new ComponentName(context, Widget1x1.class);
		AppWidgetManager manager = AppWidgetManager.getInstance(context);
		// Updating by ComponentName applies the same views to every placed instance of this
		// provider.
		manager.updateAppWidget(theWidget, widgetView);
	}
	
	@Override
    public void onReceive(Context context, Intent intent) { 
        // super.onReceive still dispatches standard widget broadcasts such as APPWIDGET_UPDATE to
        // onUpdate.
        super.onReceive(context, intent);
        
        if (intent == null) {
            return;
        }
        final String action = intent.getAction();
        if(action != null){
	        if (action.equals("ActionWidgetShowActivity")) {
	            Intent startIntent = new Intent(context, StartActivity.class);
	            // NEW_TASK is required when starting an activity from a non-activity context such
	            // as this receiver.
	            startIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
	            context.startActivity(startIntent);
	        } else if (action.equals("ru.SybeNia.action.REFRESH_WIDGET")) {
	        	// Extras are expected to hold BALANCE and EXTRA_DATA doubles; missing keys fall
	        	// back to placeholders.
	        	updateWidgetViews(context, intent.getExtras());
	        }
        }
    }
	
	
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,int[] appWidgetIds){
		/* находим оператора */
		TelephonyManager tmgr = (TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE);
		// getNetworkOperator gives the numeric MCC plus MNC of the registered network, and it can
		// be empty when there is no network.
		String mccmnc = tmgr.getNetworkOperator();
		// updateWidgetViews reads the icon and USSD code from SybeNiaApp, so both are refreshed
		// first.
		SybeNiaApp.findOperatorUssd(context.getResources(), mccmnc);
		SybeNiaApp.updateIconResource(context);
		
		/* выводим все данные */
		updateWidgetViews(context, null);
		
		/* запускаем сервис прослушивания звонков */
		Intent callIntent = new Intent("ru.SybeNia.services.CallListService");
		context.startService(callIntent);
		
		/* запрос обновления баланса */
		Intent balanceIntent = new Intent("ru.SybeNia.action.ASK_BALANCE");
        // Real values appear only if some receiver answers this with a REFRESH_WIDGET broadcast,
        // which onReceive then handles.
        context.sendBroadcast(balanceIntent);
	}
}
