/*
 * Holds a process-wide table of UI strings keyed by name. load fills it with built-in English
 * defaults and then lets lines read from /language.desc replace or add entries. getString looks
 * keys up afterwards and falls back to an empty string, so load has to run first for any text to
 * appear.
 */
package com.sk.jclient.util;

import java.io.UnsupportedEncodingException;
import java.util.Hashtable;

/**
 * Localized UI strings; built-in defaults can be overridden by "key=value"
 * lines in /language.desc.
 */
public final class Localization {
    private static final String[] MONTH_NAMES = {
        "January", "February", "March", "April",
        "May", "June", "July", "August",
        "September", "October", "November", "December"
    };
    /**
     * Index 0 is Saturday, so "day0" maps to Saturday and "day6" to Friday.
     */
    private static final String[] DAY_NAMES = {
        "Saturday", "Sunday", "Monday", "Tuesday",
        "Wednesday", "Thursday", "Friday"
    };

    /**
     * Null until load runs; each load call replaces the whole table.
     */
    private static Hashtable strings = null;

    public static void load() {
        strings = new Hashtable();
        // Defaults go in before the file is parsed so that a key present in the file overwrites
        // the built-in text.
        putDefaults();
        byte[] content = null;
        if ((content = FileStore.readFile("/language.desc")) != null) {
            parseLines(content);
        }
    }

    private static void parseLines(final byte[] bytes) {
        String text = null;
        int start = 0;
        int end = 0;
        try {
            text = new String(bytes, "UTF-8");
            end = text.indexOf("\n");
            // Each pass hands one newline-delimited line to parseLine and stops when no further
            // newline exists or the text is used up; for "a=1\nb=2" this loop parses "a=1" and
            // leaves "b=2" for the tail check below.
            while (end > -1 && start < text.length()) {
                parseLine(text.substring(start, end));
                start = end + "\n".length();
                // When the text ends with a newline, start reaches the length here, end is not
                // advanced and the loop ends with nothing left over.
                if (start < text.length()) {
                    end = text.indexOf("\n", start);
                }
            }
            // Picks up a final line that has no trailing newline.
            if (start < text.length()) {
                parseLine(text.substring(start));
            }
        } catch (final UnsupportedEncodingException ignore) {
        }
    }

    private static void parseLine(final String line) {
        // Only the first '=' splits, so "title=a=b" stores key "title" with value "a=b"; lines
        // without '=', including blank ones, are skipped.
        final int separator = line.indexOf("=");
        if (separator > -1) {
            final String key = line.substring(0, separator);
            final String value = line.substring(separator +
                "=".length());
            strings.put(key, value);
        }
    }

    private static void putDefaults() {
        strings.put("please_wait", "Please wait...");
        strings.put("loading_video", "Loading video...");
        strings.put("loading_audio", "Loading audio...");
        strings.put("one_moment", "One moment...");
        strings.put("loading", "Loading...");
        strings.put("permissions",
            "You need to set access permissions for reading and writing user data to 'Always Allow' or 'Never Ask' before using this application.");
        // socket connection errors
        strings.put("complete", "Complete");
        strings.put("connecting", "Connecting");
        strings.put("reading", "Reading");
        strings.put("requesting", "Requesting");
        strings.put("error", "Error");
        strings.put("host_not_found", "Host not found.");
        strings.put("connection_error", "Connection has broken or timeout.");
        strings.put("network_error", "Unspecified network error.");
        strings.put("connection_permision_error",
            "The application has no permission to open the connection.");

        strings.put("incoming_SMS", "Incoming SMS");

        // filesystem messages
        strings.put("file_system_error", "File system error");
        strings.put("unexpected_file_copy_command", "Unexpected file copy command");

        strings.put("invalid_XML_syntax", "Invalid XML syntax");

        strings.put("permissions_text",
            "You cannot use the application until the correct permissions have been set. " +
            "To do this, pop up the \"More\" menu for this application, and for 'Read user data' and " +
            "'Write user data' select 'Never ask'.");
        strings.put("permissions_title", "File Access");

        for (int i = 0; i < 12; i++) {
            strings.put("month" + i, MONTH_NAMES[i]);
        }
        for (int i = 0; i < 7; i++) {
            strings.put("day" + i, DAY_NAMES[i]);
        }
    }

    /**
     * A missing key, a table not yet loaded (the lookup throws and the exception is swallowed) or
     * a non-String value all yield an empty string rather than null.
     */
    public static String getString(final String key) {
        String retVal = null;
        try {
            retVal = (String) strings.get(key);
        } catch (final Exception ignore) {
        }
        if (retVal == null) {
            retVal = "";
        }
        return retVal;
    }

}
