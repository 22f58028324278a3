/*
 * Lets the user pick a role in a clone. The new phone opens NewPhoneActivity to receive. The old
 * phone reads all contacts and all SMS through content providers and flattens each into one line
 * per record. It writes the two texts as contact.txt and sms.txt under Constant.APPFOLDER,
 * replaces ShareList's contents with just those two files, then starts the Wi-Fi send screen.
 */
package com.ixvatia.clone;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.provider.ContactsContract.CommonDataKinds.Email;
import android.provider.ContactsContract.CommonDataKinds.Phone;
import android.provider.ContactsContract.Data;
import android.support.v7.app.AppCompatActivity;
import android.view.View;

import com.ixvatia.WIFISendProgressActivity;
import com.ixvatia.fragment.adapter.FileCategory;
import com.ixvatia.obj.FileInfo;
import com.ixvatia.server.ShareList;
import com.ixvatia.tools.Constant;
import com.ixvatia.tools.UIUtil;
import com.ixvatia.transfer.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * Clone: the new phone receives contacts and messages (NewPhoneActivity); the old phone writes its
 * own into contact.txt and sms.txt, in the formats NewPhoneFragment reads, and sends the two files.
 */
public class CloneActivity extends AppCompatActivity implements View.OnClickListener {

    public static void intentTo(Context context) {
        context.startActivity(new Intent(context, CloneActivity.class));
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ixvatia_activity_clone);
        UIUtil.initToolbar(this, getString(R.string.home_clone));
        findViewById(R.id.new_phone_btn).setOnClickListener(this);
        findViewById(R.id.old_phone_btn).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // Both buttons share this listener, so the view id picks the role.
        switch (v.getId()) {
            case R.id.new_phone_btn:
                startActivity(new Intent(this, NewPhoneActivity.class));
                break;
            case R.id.old_phone_btn:
                try {
                    // Both files are written before ShareList is touched, so a write failure
                    // leaves the share list unchanged and returns without opening the send screen.
                    FileInfo contacts = writeFile("contact.txt", readContacts());
                    FileInfo sms = writeFile("sms.txt", readSms());
                    // only these two files go to the new phone
                    ShareList.clearFiles();
                    ShareList.addFile(contacts);
                    ShareList.addFile(sms);
                } catch (IOException e) {
                    e.printStackTrace();
                    return;
                }
                startActivity(new Intent(this, WIFISendProgressActivity.class));
                break;
            default:
                break;
        }
    }

    /** One contact a line: "name=...,email=...,number=...", a number= pair for each number. */
    private String readContacts() {
        // Data rows come one per field, so a map keyed by contact id collects a contact's rows
        // into one bean; LinkedHashMap keeps the order in which contacts were first seen.
        Map<Long, ContactBean> contacts = new LinkedHashMap<Long, ContactBean>();
        // DATA1 holds the number on phone rows and the address on e-mail rows, so one projection
        // serves both.
        Cursor c = getContentResolver().query(Data.CONTENT_URI,
                new String[]{Data.CONTACT_ID, Data.DISPLAY_NAME, Data.MIMETYPE, Data.DATA1}, null, null, null);
        if (c != null) {
            while (c.moveToNext()) {
                ContactBean cb = contacts.get(c.getLong(0));
                if (cb == null) {
                    cb = new ContactBean();
                    // The name is taken from the first row seen for that contact.
                    cb.name = clean(c.getString(1), ",=");
                    contacts.put(c.getLong(0), cb);
                }
                String value = clean(c.getString(3), ",=");
                // Every phone row adds a number, but only the first e-mail row is kept; rows of
                // any other type contribute nothing but the name.
                if (Phone.CONTENT_ITEM_TYPE.equals(c.getString(2)) && value != null) {
                    cb.numbers.add(value);
                } else if (Email.CONTENT_ITEM_TYPE.equals(c.getString(2)) && cb.email == null) {
                    cb.email = value;
                }
            }
            c.close();
        }
        StringBuilder sb = new StringBuilder();
        for (ContactBean cb : contacts.values()) {
            // A contact without a name still starts with "name=", so every line opens alike, for
            // example "name=Ann,number=123,number=456".
            sb.append("name=").append(cb.name == null ? "" : cb.name);
            if (cb.email != null) {
                sb.append(",email=").append(cb.email);
            }
            for (String number : cb.numbers) {
                sb.append(",number=").append(number);
            }
            sb.append('\n');
        }
        return sb.toString();
    }

    /** One message a line: "address~body~time~type". */
    private String readSms() {
        StringBuilder sb = new StringBuilder();
        // Messages are read oldest first, sorted by the provider's date column.
        Cursor c = getContentResolver().query(SmsManager.SMS_URI,
                new String[]{"address", "body", "date", "type"}, null, null, "date");
        if (c != null) {
            while (c.moveToNext()) {
                // A null address or body becomes empty, and any "~" or line break inside them
                // becomes a space, so each message keeps exactly four "~"-separated fields on one
                // line.
                sb.append(clean(Objects.toString(c.getString(0), ""), "~")).append('~')
                        .append(clean(Objects.toString(c.getString(1), ""), "~"))
                        .append('~').append(c.getLong(2)).append('~').append(c.getInt(3)).append('\n');
            }
            c.close();
        }
        return sb.toString();
    }

    /** Blanks line breaks and the given separators, which the line formats cannot carry. */
    private static String clean(String value, String separators) {
        // The separators go inside a regex character class, so clean("a,b=c", ",=") gives "a b c";
        // a null value passes through as null.
        return value == null ? null : value.replaceAll("[\r\n" + separators + "]", " ");
    }

    private FileInfo writeFile(String name, String text) throws IOException {
        // Any earlier file of the same name in APPFOLDER is overwritten.
        File file = new File(Constant.APPFOLDER, name);
        FileOutputStream out = new FileOutputStream(file);
        try {
            // getBytes uses the platform default charset.
            out.write(text.getBytes());
        } finally {
            out.close();
        }
        FileInfo info = new FileInfo();
        info.fileName = name;
        info.filePath = file.getAbsolutePath();
        // The length is read after the stream is closed, so it counts every byte written.
        info.fileSize = file.length();
        info.fileType = FileCategory.File;
        return info;
    }
}
