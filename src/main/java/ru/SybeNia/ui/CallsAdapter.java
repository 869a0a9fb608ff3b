/*
 * Feeds the call list with entries read from the activity's bound service, reversing positions so
 * the newest entry shows first. getCount and getItem make remote calls, and getView turns an entry
 * into one row. The row's icon comes from the entry's type code, and its name line, date, quantity
 * column and balance and cost columns come from the entry's fields and the XML held in its
 * Quantity field. A remote failure is logged with the activity's last error text and yields zero
 * rows or a null item. The service field is read on every call, so the list stays empty until the
 * service is bound.
 */
package ru.SybeNia.ui;

import android.content.Context;
import android.content.res.Resources;
import android.os.RemoteException;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.text.NumberFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import ru.SybeNia.CallData;
import ru.SybeNia.CallParcelable;
import ru.SybeNia.R;
import ru.SybeNia.calls.CallCache;

/**
 * Adapter showing the calls, messages, payments and internet sessions
 */
final class CallsAdapter extends BaseAdapter {

    // the type-icon mapping
    private final CallIconType[] iconMappings = new CallIconType[] {
        new CallIconType(this, 0, R.drawable.call_in_connected),
        new CallIconType(this, 1, R.drawable.call_out_connected),
        new CallIconType(this, 2, R.drawable.call_in_notconnected),
        new CallIconType(this, 3, R.drawable.call_out_notconnected),
        new CallIconType(this, 4, R.drawable.sms_in),
        new CallIconType(this, 5, R.drawable.sms_out),
        new CallIconType(this, 6, R.drawable.money_in),
        new CallIconType(this, 7, R.drawable.money_out),
        new CallIconType(this, 8, R.drawable.internet),
};
    
    private LayoutInflater inflater;
    
    /**
     * Supplies the service, the string resources and the last error text used for every row.
     */
    private CallsActivity activity;
    
    /**
     * Only the date and duration format patterns are read through this context; all other strings
     * come from the activity's resources.
     */
    private Context context;
    
    public CallsAdapter(CallsActivity activity, Context context) {
        this.activity = activity;
        this.inflater = LayoutInflater.from(context);
        this.context = context;
    }

    /**
     * The row count is the service's unseen count; with no service or on a RemoteException the
     * list has zero rows.
     */
    @Override
    public final int getCount() {
        try {
            if (activity.service != null) {
                return activity.service.getUnseenCount();
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(CallsActivity.TAG, "Failed to get count", e);
            String extraInfo = activity.getLastError();
            // The extra line is written only when the activity has recorded a non-empty error
            // text.
            if (extraInfo.length() != 0) {
                Log.e(CallsActivity.TAG, "Failed to get count. Extra info: " + extraInfo);
            }
        }
        return 0;
    }

    /**
     * Maps a list position to a service index counted from the end: with 5 entries, position 0
     * reads index 4 and position 4 reads index 0. The count is fetched again on each call, so a
     * count that changes between calls shifts which entry a position shows. Returns null with no
     * service, no entry or a RemoteException.
     */
    @Override
    public final Object getItem(int position) {
        try {
            if (activity.service != null) {
                // the newest entry comes first
                int reversePos = getCount() - position - 1;
                CallParcelable call = activity.service.getCall(reversePos);
                if (call != null) {
                    return call.getData();
                }
            }
        } catch (RemoteException e) {
            e.printStackTrace();
            Log.e(CallsActivity.TAG, "Failed to get item", e);
            String extraInfo = activity.getLastError();
            if (extraInfo.length() != 0) {
                Log.e(CallsActivity.TAG, "Failed to get count. Extra info: " + extraInfo);
            }
        }
        return null;
    }

    /**
     * The id is the display position, so it moves as new entries arrive rather than following an
     * entry.
     */
    @Override
    public final long getItemId(int position) {
        return position;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder holder;
        // Row controls are looked up once per inflated view and kept in its tag.
        if (convertView == null) {
            convertView = inflater.inflate(
                    R.layout.calls, null);
            holder = new ViewHolder(this);

            holder.iconView = (ImageView)convertView.findViewById(R.id.icon);
            holder.nameView = (TextView)convertView.findViewById(R.id.name);
            holder.dateView = (TextView)convertView.findViewById(R.id.date);
            holder.balanceView = (TextView)convertView.findViewById(R.id.balance);
            holder.costView = (TextView)convertView.findViewById(R.id.cost);
            holder.durationView = (TextView)convertView.findViewById(R.id.duration);
            holder.stopwatchView = (ImageView)convertView.findViewById(R.id.stopwatch);
            
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder)convertView.getTag();
        }

        // Each row costs two remote calls, one for the count inside getItem and one for the entry
        // itself.
        CallData callData = (CallData)getItem(position);
        // With no entry the view is returned as inflated or recycled, so a reused row keeps
        // whatever it showed before.
        if (callData == null) {
            return convertView;
        }
        
        int callType = callData.getType();

        // Type codes with no mapping get the unknown icon; the scan stops at the first matching
        // type.
        int iconId = R.drawable.unknown;
        for (int i = 0; i < iconMappings.length; i++) {
            if (callType == iconMappings[i].type) {
                iconId = iconMappings[i].iconResId;
                break;
            }
        }
        holder.iconView.setImageResource(iconId);

        Resources res = activity.getResources();

        String name = null;
        // Type 8 is an internet session: the name line is the internet label followed, in
        // brackets, by both byte counts with their labels when the Quantity XML has receive and
        // transmit, e.g. label (receive-label 120size-label transmit-label 40size-label).
        if (callData.getType() == 8) {
            name = res.getString(R.string.internet);
            String bytesIn = CallCache.getXmlAttribute((String)callData.get("Quantity"), "internet", "receive");
            String bytesOut = CallCache.getXmlAttribute((String)callData.get("Quantity"), "internet", "transmit");
            // If either attribute comes back empty, the phone field is put in the brackets
            // instead, and nothing is appended when that is empty too.
            if (bytesIn.length() == 0 || bytesOut.length() == 0) {
                bytesIn = bytesOut = (String)callData.get("phone");
            } else {
                String bytesInLabel = res.getString(R.string.internet_receive);
                String bytesOutLabel = res.getString(R.string.internet_transmit);
                String bytesLabel = res.getString(R.string.internet_size);
                bytesIn = bytesInLabel + " " + bytesIn + bytesLabel + " " + bytesOutLabel + " " + bytesOut + bytesLabel;
            }
            if (bytesIn != null && bytesIn.length() > 0) {
                name += " (" + bytesIn + ")";
            }
        } else {
            // For other types the contact name is shown, followed by the phone in brackets when
            // both are set and differ ignoring case; with no name only the phone is shown.
            name = (String)callData.get("name");
            if (name == null || name.length() <= 0) {
                name = callData.get("phone").toString();
            } else {
                String phone = (String)callData.get("phone");
                if (phone != null && phone.length() > 0 &&
                        !phone.equalsIgnoreCase(name)) {
                    name += " (" + phone + ")";
                }
            }
        }

        holder.nameView.setText(name);

        // Format the summary string
        String date_format_string = context.getResources().getString(R.string.date_format);
        // A formatter is built for each row from the localized pattern; the Date field is cast to
        // Date for formatting.
        SimpleDateFormat date_format = new SimpleDateFormat(date_format_string);
        String summary = date_format.format((Date)callData.get("Date"));

        holder.dateView.setText(summary);

        // The quantity column stays empty and without an icon for types other than 0 to 5 and 8,
        // and for internet sessions with no positive duration.
        String durationString = "";
        int currentType = callData.getType();
        // The icon is cleared first so a recycled row does not keep the previous entry's icon.
        holder.stopwatchView.setImageDrawable(null);
        // SMS (types 4 and 5) shows a message count: the len attribute of the Quantity XML when it
        // is set and non-zero, else the time value of the Duration field, raised to at least 1.
        if (currentType == 4 || 
                currentType == 5) {
            long len = 0;
            String strLen = CallCache.getXmlAttribute((String)callData.get("Quantity"), "sms", "len");
            if (strLen != null && strLen.length() > 0) {
                len = Long.valueOf(strLen);
            }
            if (len == 0) {
                // Get SMS length
                len = ((Date)callData.get("Duration")).getTime();
                if (len == 0) len = 1;
            }
            durationString = Long.toString(len);
            holder.stopwatchView.setImageResource(R.drawable.mails);
        } else if (currentType == 0 || 
                currentType == 2 ||
            currentType == 1 || 
            currentType == 3) {
            // Voice calls (types 0 to 3) use the duration attribute in milliseconds when it is set
            // and non-zero, otherwise the Duration field, formatted with the localized duration
            // pattern.
            long duration = 0;
            String strDuration = CallCache.getXmlAttribute((String)callData.get("Quantity"), "call", "duration");
            if (strDuration != null && strDuration.length() > 0) {
                duration = Long.valueOf(strDuration);
            }
            Date durationDate = duration == 0 ? (Date)callData.get("Duration") : 
                new Date(duration);
            String duration_format_string = context.getResources().getString(R.string.duration_format);
            SimpleDateFormat duration_format = new SimpleDateFormat(duration_format_string);
            durationString = duration_format.format(durationDate);
            holder.stopwatchView.setImageResource(R.drawable.stopwatch);
        } else if (currentType == 8) {
            long duration = 0;
            String strDuration = CallCache.getXmlAttribute((String)callData.get("Quantity"), "internet", "duration");
            if (strDuration != null && strDuration.length() > 0) {
                duration = Long.valueOf(strDuration);
            }
            // Get duration
            if (duration > 0) {
                // The millisecond duration is split into hours, minutes and seconds: 3725000 ms
                // gives 1 h, 2 min and 5 s, shown as 01:02:05. Hours are not wrapped, so long
                // sessions can show more than 24.
                long h = duration / DateUtils.HOUR_IN_MILLIS;
                long m = duration % DateUtils.HOUR_IN_MILLIS / DateUtils.MINUTE_IN_MILLIS;
                long s = duration % DateUtils.MINUTE_IN_MILLIS / DateUtils.SECOND_IN_MILLIS;
                
                NumberFormat f = new DecimalFormat("00"); 
                durationString = f.format(h) + ":" + f.format(m) + ":" + f.format(s);
                holder.stopwatchView.setImageResource(R.drawable.stopwatch);
            }
        }
        holder.durationView.setText(durationString);
        String balanceString;
        
        // -9999 marks an unknown balance. The balance column shows the new balance if known, else
        // the old one, else the minus string.
        Double costNew = callData.getBalanceNew();
        Double costOld = callData.getBalanceOld();

        balanceString = res.getString(R.string.minus);
        if (costNew == -9999) {
            if (costOld != -9999) {
                balanceString = costOld.toString(); 
            }
        } else {
            // show the balance
            balanceString = costNew.toString(); 
        }
        holder.balanceView.setText(balanceString);

        String costString = res.getString(R.string.minus);
        // The cost is shown only when both balances are known and is old minus new, so a spend
        // from 100 to 95.5 shows 4.5 in the balance format. For type 6 the sign is flipped and the
        // plus string prefixed, so a top-up from 10 to 60 shows plus 50 instead of -50.
        if (costNew != -9999 && costOld != -9999) {
            // Compute the balance change
            double cost = costOld - costNew; 
            
            NumberFormat currFormatter;
            currFormatter = new DecimalFormat(res.getString(R.string.balance_format));
            if (callData.getType() == 6) {
                // fix the balance difference sign
                cost = -cost;
                costString = res.getString(R.string.plus);
            } else {
                costString = "";
            }
            costString += currFormatter.format(cost) + " ";
        }
        // set the callData change string
        holder.costView.setText(costString);
        
        return convertView;
    }
}
