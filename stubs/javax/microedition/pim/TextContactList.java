/*
 * Stand-in contact store behind the javax.microedition.pim stand-in (JSR-75 PIM), used because
 * MicroEmulator 2.0.4 has no PIM package. The contact list is a plain text file, named by the
 * system property sk.contacts (default "contacts.txt", relative to the working directory),
 * read again each time items() is called. A missing file is an empty contact list.
 *
 * File format (UTF-8), one contact per line:
 *
 *   Full Name;Telephone[;FIELD=value]...
 *
 *   Jane Smith;+447700900123;EMAIL=jane@example.com;NOTE=met at the fair;BIRTHDAY=1980-04-01
 *
 * - Blank lines and lines starting with '#' are skipped. Values cannot contain ';'.
 * - Full Name is Contact.FORMATTED_NAME, Telephone is Contact.TEL (empty = no number).
 * - FIELD is a JSR-75 Contact field name; a field may be given more than once (value index 0, 1, ...):
 *     EMAIL NOTE ORG TITLE URL NICKNAME UID FORMATTED_ADDR FORMATTED_NAME TEL   text
 *     NAME ADDR           list, parts separated by ',' (NAME: family,given,other,prefix,suffix)
 *     BIRTHDAY REVISION   date, yyyy-MM-dd (UTC midnight)
 *     CLASS               number (200 confidential, 201 private, 202 public)
 *     PHOTO               path of a file whose bytes are the value (relative to the contacts file)
 * - A field the line gets wrong is reported on standard error and left out.
 */
package javax.microedition.pim;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.Vector;

final class TextContactList implements PIMList {
    private static final Map<String, Integer> FIELDS = new HashMap<String, Integer>();
    private static final Map<Integer, Integer> TYPES = new HashMap<Integer, Integer>();

    private static void field(String name, int id, int type) {
        FIELDS.put(name, id);
        TYPES.put(id, type);
    }

    static {
        field("FORMATTED_NAME", Contact.FORMATTED_NAME, PIMItem.STRING);
        field("TEL", Contact.TEL, PIMItem.STRING);
        field("EMAIL", Contact.EMAIL, PIMItem.STRING);
        field("NOTE", Contact.NOTE, PIMItem.STRING);
        field("ORG", Contact.ORG, PIMItem.STRING);
        field("TITLE", Contact.TITLE, PIMItem.STRING);
        field("URL", Contact.URL, PIMItem.STRING);
        field("NICKNAME", Contact.NICKNAME, PIMItem.STRING);
        field("UID", Contact.UID, PIMItem.STRING);
        field("FORMATTED_ADDR", Contact.FORMATTED_ADDR, PIMItem.STRING);
        field("NAME", Contact.NAME, PIMItem.STRING_ARRAY);
        field("ADDR", Contact.ADDR, PIMItem.STRING_ARRAY);
        field("BIRTHDAY", Contact.BIRTHDAY, PIMItem.DATE);
        field("REVISION", Contact.REVISION, PIMItem.DATE);
        field("CLASS", Contact.CLASS, PIMItem.INT);
        field("PHOTO", Contact.PHOTO, PIMItem.BINARY);
    }

    private final File file;

    TextContactList(String path) {
        this.file = new File(path);
    }

    public int getFieldDataType(int field) {
        Integer type = TYPES.get(field);
        if (type == null) {
            throw new IllegalArgumentException("not a contact field: " + field);
        }
        return type;
    }

    public Enumeration items() throws PIMException {
        Vector<TextContact> contacts = new Vector<TextContact>();
        if (!file.exists()) {
            System.err.println("[PIM stand-in] no contacts file " + file.getAbsolutePath() + ", contact list is empty");
            return contacts.elements();
        }
        try (BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            int lineNumber = 0;
            while ((line = in.readLine()) != null) {
                lineNumber++;
                if (line.trim().length() == 0 || line.startsWith("#")) {
                    continue;
                }
                contacts.add(parse(line, lineNumber));
            }
        } catch (IOException e) {
            throw new PIMException("cannot read contacts file " + file + ": " + e);
        }
        return contacts.elements();
    }

    private TextContact parse(String line, int lineNumber) {
        TextContact contact = new TextContact();
        String[] parts = line.split(";", -1);
        add(contact, Contact.FORMATTED_NAME, parts[0].trim());
        if (parts.length > 1 && parts[1].trim().length() > 0) {
            add(contact, Contact.TEL, parts[1].trim());
        }
        for (int i = 2; i < parts.length; i++) {
            String part = parts[i];
            if (part.trim().length() == 0) {
                continue;
            }
            int eq = part.indexOf('=');
            Integer field = eq < 0 ? null : FIELDS.get(part.substring(0, eq).trim().toUpperCase());
            if (field == null) {
                warn(lineNumber, "unknown field '" + part + "'");
                continue;
            }
            String text = part.substring(eq + 1).trim();
            try {
                add(contact, field, value(TYPES.get(field), text));
            } catch (Exception e) {
                warn(lineNumber, "bad value in '" + part + "': " + e.getMessage());
            }
        }
        return contact;
    }

    private Object value(int type, String text) throws IOException, ParseException {
        switch (type) {
            case PIMItem.STRING_ARRAY:
                return text.split(",", -1);
            case PIMItem.DATE:
                SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd");
                format.setLenient(false);
                format.setTimeZone(TimeZone.getTimeZone("UTC"));
                return format.parse(text).getTime();
            case PIMItem.INT:
                return Integer.parseInt(text);
            case PIMItem.BINARY:
                File photo = new File(text);
                if (!photo.isAbsolute()) {
                    photo = new File(file.getAbsoluteFile().getParentFile(), text);
                }
                return Files.readAllBytes(photo.toPath());
            default:
                return text;
        }
    }

    private static void add(TextContact contact, int field, Object value) {
        List<Object> values = contact.values.get(field);
        if (values == null) {
            values = new ArrayList<Object>();
            contact.values.put(field, values);
        }
        values.add(value);
    }

    private void warn(int lineNumber, String message) {
        System.err.println("[PIM stand-in] " + file + " line " + lineNumber + ": " + message + " (field left out)");
    }

    /** One contact read from the file. */
    private static final class TextContact implements Contact {
        final Map<Integer, List<Object>> values = new HashMap<Integer, List<Object>>();

        private Object get(int field, int index, int type) {
            Integer actual = TYPES.get(field);
            if (actual == null) {
                throw new IllegalArgumentException("not a contact field: " + field);
            }
            if (actual != type) {
                throw new IllegalArgumentException("field " + field + " is not of type " + type);
            }
            List<Object> list = values.get(field);
            if (list == null || index < 0 || index >= list.size()) {
                throw new IndexOutOfBoundsException("field " + field + " has no value " + index);
            }
            return list.get(index);
        }

        public byte[] getBinary(int field, int index) {
            return (byte[]) get(field, index, BINARY);
        }

        public boolean getBoolean(int field, int index) {
            return (Boolean) get(field, index, BOOLEAN);
        }

        public long getDate(int field, int index) {
            return (Long) get(field, index, DATE);
        }

        public int getInt(int field, int index) {
            return (Integer) get(field, index, INT);
        }

        public String getString(int field, int index) {
            return (String) get(field, index, STRING);
        }

        public String[] getStringArray(int field, int index) {
            return (String[]) get(field, index, STRING_ARRAY);
        }

        /**
         * A field this list does not know gives 0 here, with no check; JSR-75 throws
         * IllegalArgumentException for a field that is not valid.
         */
        public int countValues(int field) {
            List<Object> list = values.get(field);
            return list == null ? 0 : list.size();
        }
    }
}
