/*
 * Stand-in: the text message of the SMS network stand-in (see Connection in this folder).
 */
package org.microemu.cldc.sms;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

public class SmsMessage implements TextMessage {

    private String address;

    private String text;

    private final Date timestamp = new Date();

    public SmsMessage(String address, String text) {
        this.address = address;
        this.text = text;
    }

    public String getAddress() {
        return address;
    }

    /**
     * Accepts any address unchecked; JSR 120 throws IllegalArgumentException on an invalid one.
     */
    public void setAddress(String address) {
        this.address = address;
    }

    public Date getTimestamp() {
        return timestamp;
    }

    public String getPayloadText() {
        return text;
    }

    public void setPayloadText(String text) {
        this.text = text;
    }
}
