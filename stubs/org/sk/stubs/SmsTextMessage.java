/*
 * Stand-in JSR-120 TextMessage for the "sms" protocol stand-in (SmsRadio / SmsConnection), used
 * because microemu-jsr-120 has no message implementation (its newMessage returns null).
 */
package org.sk.stubs;

import java.util.Date;

import javax.wireless.messaging.TextMessage;

final class SmsTextMessage implements TextMessage {
    private String address;
    private String text;
    Date timestamp;

    SmsTextMessage(String address, String text, Date timestamp) {
        this.address = address;
        this.text = text;
        this.timestamp = timestamp;
    }

    public String getAddress() {
        return address;
    }

    public void setAddress(String address) {
        // Any address is taken here; JSR-120 rejects an invalid one with IllegalArgumentException.
        this.address = address;
    }

    /** When the message was sent (outgoing) or arrived (incoming); null before it is sent. */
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
