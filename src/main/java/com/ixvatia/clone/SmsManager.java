package com.ixvatia.clone;

import android.content.ContentResolver;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;

import java.util.List;

/**
 * Writes messages into the phone's SMS provider (not android.telephony.SmsManager).
 */
public class SmsManager {

    /**
     * CloneActivity reads its messages through the same URI, so both sides of a clone use one
     * provider.
     */
    public static final Uri SMS_URI = Uri.parse("content://sms");

    public void writeSms(Context context, List<SmsBean> smsList) {
        ContentResolver resolver = context.getContentResolver();
        for (SmsBean sms : smsList) {
            ContentValues values = new ContentValues();
            values.put("address", sms.address);
            values.put("body", sms.data);
            values.put("date", sms.dateTime);
            values.put("type", sms.type);
            // Rows are inserted one at a time; a failed insert is not checked and the loop carries
            // on with the next message.
            resolver.insert(SMS_URI, values);
        }
    }
}
