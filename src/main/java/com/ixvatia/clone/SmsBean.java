package com.ixvatia.clone;

/**
 * One message as one line of sms.txt carries it: address~body~time~type.
 */
public class SmsBean {
    public String address;
    /** The message body. */
    public String data;
    /** Milliseconds since the epoch, the provider's "date". */
    public long dateTime;
    /** The provider's "type": 1 received, 2 sent. */
    public int type;
}
