/*
 * Parses a block of newline-separated "name=value" lines into public fields describing one
 * product. The constructor walks the text character by character, remembering the latest field
 * name and handing each value range to parseField. parseField matches the name against the known
 * fields and stores or converts the value, ignoring unknown names. Fields that are not mentioned
 * keep their defaults.
 */
package com.sk.jclient.util;

import java.util.Vector;

/**
 * Product properties parsed from "key=value" lines.
 */
public final class ProductInfo {
    /**
     * These flags start true and are only ever switched off, by a value of exactly "false".
     */
    public boolean canBeSubscribedTo = true;
    public boolean autoDelivery = true;
    public boolean subscribed = true;

    public String syncEnabled = null; // null, "true" or "false"
    public String subscriptionAutoRenew = null;
    public String subscriptionPeriod = null;
    public String timeToLive = null;
    public String subscriptionCost = null;

    public String productId = null;
    public String description = null;
    public String name = null;
    public String billingInfo = null;
    public String[] children = null;

    public ProductInfo(String productInfo) {
        String fieldName = null;
        int length = productInfo.length();
        char ch = '\0';
        int last = 0;
        for (int i = 0; i < length; i++) {
            ch = productInfo.charAt(i);
            if (ch == '=') {
                fieldName = productInfo.substring(last, i);
                last = i + 1;
            } else if (ch == '\n') {
                if (productInfo.charAt(i - 1) == '\r') {
                    last = parseField(productInfo, last, i - 1, fieldName) + 1;
                } else {
                    last = parseField(productInfo, last, i, fieldName);
                }
            }
        }
        // Handles input whose final line lacks a newline; for empty input ch is still '\0' and the
        // call sees a null name, which matches nothing.
        if (ch != '\n') {
            // try parsing the last field
            parseField(productInfo, last, length, fieldName);
        }
    }

    // Stores the value between start and stop; returns the index after stop.
    private final int parseField(String productInfo, int start, int stop,
            String fieldName) {
        String value = productInfo.substring(start, stop);
        start = stop + 1;
        if ("canBeSubscribedTo".equals(fieldName)) {
            if ("false".equals(value)) {
                canBeSubscribedTo = false;
            }
        } else if ("autoDelivery".equals(fieldName)) {
            if ("false".equals(value)) {
                autoDelivery = false;
            }
        } else if ("subscriptionAutoRenew".equals(fieldName)) {
            subscriptionAutoRenew = value;
        } else if ("syncEnabled".equals(fieldName)) {
            // Any other value leaves syncEnabled unchanged, so it stays null unless set to "true"
            // or "false".
            if ("false".equals(value)) {
                syncEnabled = "false";
            } else if ("true".equals(value)) {
                syncEnabled = "true";
            }
        } else if ("unsubscribed".equals(fieldName)) {
            if ("false".equals(value)) {
                subscribed = false;
            }
        } else if ("subscriptionPeriod".equals(fieldName)) {
            subscriptionPeriod = value;
        } else if ("timeToLive".equals(fieldName)) {
            timeToLive = value;
        } else if ("subscriptionCost".equals(fieldName)) {
            subscriptionCost = value;
        } else if ("id".equals(fieldName)) {
            productId = value;
        } else if ("description".equals(fieldName)) {
            description = value;
        } else if ("name".equals(fieldName)) {
            name = value;
        } else if ("billingInfo".equals(fieldName)) {
            billingInfo = value;
        } else if ("children".equals(fieldName)) {
            // Splits on commas and keeps empty pieces, e.g. "a,,b" gives {"a", "", "b"}, and an
            // empty value gives a one-element array holding "".
            Vector names = new Vector(8, 4);
            int last = 0;
            int len = value.length();
            char ch;
            for (int i = 0; i < len; i++) {
                ch = value.charAt(i);
                if (ch == ',') {
                    names.addElement(value.substring(last, i));
                    last = i + 1;
                }
            }
            // Adds the piece after the last comma, so the array always has one more element than
            // the value has commas.
            names.addElement(value.substring(last, len));
            children = new String[names.size()];
            names.copyInto(children);
        }
        return start;
    }
}
