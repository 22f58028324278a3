package com.ixvatia.clone;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.net.Uri;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.CommonDataKinds.StructuredName;
import android.provider.ContactsContract.Data;
import android.provider.ContactsContract.RawContacts;

import java.util.List;

/**
 * Adds contacts to the phone's address book: a raw contact each (no account), with its name,
 * e-mail and phone numbers as data rows.
 */
public class ContactManager {

    public void addContact(Context context, List<ContactBean> contacts) {
        ContentResolver resolver = context.getContentResolver();
        for (ContactBean bean : contacts) {
            // an empty line of contact.txt gives an empty bean
            if (bean.name == null && bean.email == null && bean.numbers.isEmpty()) {
                continue;
            }
            ContentValues values = new ContentValues();
            values.putNull(RawContacts.ACCOUNT_TYPE);
            values.putNull(RawContacts.ACCOUNT_NAME);
            Uri rawContactUri = resolver.insert(RawContacts.CONTENT_URI, values);
            if (rawContactUri == null) {
                continue;
            }
            long rawContactId = ContentUris.parseId(rawContactUri);
            insertData(resolver, rawContactId, StructuredName.CONTENT_ITEM_TYPE, StructuredName.DISPLAY_NAME, bean.name, -1);
            insertData(resolver, rawContactId, Email.CONTENT_ITEM_TYPE, Email.ADDRESS, bean.email, Email.TYPE_HOME);
            for (String number : bean.numbers) {
                insertData(resolver, rawContactId, Phone.CONTENT_ITEM_TYPE, Phone.NUMBER, number, Phone.TYPE_MOBILE);
            }
        }
    }

    /** One data row; a null value adds none, a negative type is left out (Phone.TYPE and Email.TYPE are both DATA2). */
    private void insertData(ContentResolver resolver, long rawContactId, String mimeType, String column, String value, int type) {
        if (value == null) {
            return;
        }
        ContentValues values = new ContentValues();
        values.put(Data.RAW_CONTACT_ID, rawContactId);
        values.put(Data.MIMETYPE, mimeType);
        values.put(column, value);
        if (type >= 0) {
            values.put(Data.DATA2, type);
        }
        resolver.insert(Data.CONTENT_URI, values);
    }
}
