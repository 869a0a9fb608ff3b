/*
 * Content observer that, on any change to the SMS store, reads the rows newer than
 * service.lastSmsId in id order. For each row it resolves a contact name and a part count, then
 * records the message through the service.
 */
package ru.SybeNia.services;

import android.database.ContentObserver;
import android.database.Cursor;
import android.os.Handler;
import android.telephony.SmsMessage;

import java.util.Date;

/**
 * Adds the SMS that arrived or were sent since lastSmsId, oldest first.
 */
final class SmsObserver extends ContentObserver {

    private CallListService service;

    SmsObserver(CallListService service, Handler handler) {
        super(handler);
        this.service = service;
    }

    @Override
    public final void onChange(boolean selfChange) {
        Cursor cursor = service.getContentResolver().query(CallListService.SMS_URI, null, "_id>?",
                new String[] { service.lastSmsId.toString() }, "_id");
        if (cursor == null)
            return;
        while (cursor.moveToNext()) {
            CallListService.smsColumns.resolveColumns(cursor);
            // Advanced row by row, so the last row read sets it: with lastSmsId 40 and new rows 41
            // and 42, it ends at 42, and the next change starts after 42.
            service.lastSmsId = cursor.getLong(CallListService.smsColumns.getColumnIndex("_id"));
            int type = cursor.getInt(CallListService.smsColumns.getColumnIndex("type"));
            String address = cursor.getString(CallListService.smsColumns.getColumnIndex("address"));
            long person = cursor.getLong(CallListService.smsColumns.getColumnIndex("person"));
            Date date = new Date(cursor.getLong(CallListService.smsColumns.getColumnIndex("date")));
            String body = cursor.getString(CallListService.smsColumns.getColumnIndex("body"));
            if (body == null)
                body = "";
            // A positive person id names the raw contact; otherwise the name is looked up by
            // address.
            String name = person > 0 ? service.getRawContactName(person) : service.getContactName(address);
            // Index 0 of calculateLength is the number of SMS parts the body needs.
            int len = SmsMessage.calculateLength(body, false)[0];
            // Type 1 is the inbox and type 2 the sent box; other types are skipped but still
            // advance lastSmsId.
            if (type == 1)
                service.addIncomingSms(address, name, date, body, len);
            else if (type == 2)
                service.addOutgoingSms(address, name, date, len);
        }
        cursor.close();
    }
}
