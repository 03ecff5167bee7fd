/*
 * Exposes the phone's PIM contact list to service requests through one shared cursor. The "first"
 * command loads an enumeration of all contacts, "hasMore" reports whether any remain, and "next"
 * makes the next one current. The name, telephone and field commands then format a field of that
 * current contact as text. The cursor lives in a static ContactList, so every handler instance
 * shares it. Callers must send first, then next, before reading any field.
 */
package com.sk.jclient.services;

import java.util.Date;
import java.util.Enumeration;

import javax.microedition.pim.Contact;
import javax.microedition.pim.PIM;
import javax.microedition.pim.PIMException;
import javax.microedition.pim.PIMItem;
import javax.microedition.pim.PIMList;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;

/**
 * The contact service. Reads data from the phones PIM store.
 *
 */
public final class PimContactService implements ServiceHandler {
	// The contact list
    final static ContactList contacts = new ContactList();

	/**
	 * Holds the opened contact list, its item enumeration and the current contact. If opening the
	 * list fails, list stays null.
	 */
	private final static class ContactList {
		// The PIM list reference
        private PIMList list;
		// Enumeration of PIM item elements
        private Enumeration items;
		// The current PIM item
        private Contact current;
		// The PIM store reference
        private PIM pim = PIM.getInstance();

        ContactList() {
            try {
                this.list = pim.openPIMList(PIM.CONTACT_LIST, PIM.READ_WRITE);
            }
            catch (PIMException e) {
                e.printStackTrace();
            }
        }

        final void loadItems()	{
            try {
                // A null list leaves items null, which hasMore then reports as having no more
                // contacts.
                this.items = list == null ? null : list.items();
            }
            catch (PIMException e) {
                this.items = null;
            }
        }

        final boolean hasMore()	{
            if (items != null && items.hasMoreElements()) {
                return true;
            }

            return false;
        }

        /**
         * Needs a prior loadItems and a true hasMore, since it reads straight from the
         * enumeration.
         */
        final void moveNext() {
            current = (Contact) items.nextElement();
        }

        final String getFullName() {
            return describeField(Contact.FORMATTED_NAME);
        }

        final String getTelephone() {
            return describeField(Contact.TEL);
        }

        /**
         * Formats only the first value (index 0) of the field, chosen by its declared data type.
         * For example, a 12-byte binary gives "Binary [12 bytes]" and a string array {"A","B"}
         * gives "[A][B]". Data types not listed give "".
         */
        final String describeField(int field) {
            int dataType = list.getFieldDataType(field);
            String data = "";
            // a field without a value reads as empty
            if (current.countValues(field) == 0) {
                return data;
            }

            switch (dataType) {
                case PIMItem.BINARY:
                    byte[] raw = current.getBinary(field, 0);
                    return data += "Binary [" + raw.length + " bytes]";
                case PIMItem.BOOLEAN:
                    // The conditional binds before +=, so this appends "Yes" or "No".
                    return data += current.getBoolean(field, 0) ? "Yes" : "No";
                case PIMItem.DATE:
                    return data += new Date(current.getDate(field, 0)).toString();
                case PIMItem.INT:
                    return data += current.getInt(field, 0);
                case PIMItem.STRING:
                    return data += current.getString(field, 0);
                case PIMItem.STRING_ARRAY:
                    String[] values = current.getStringArray(field, 0);
                    for (int x = 0; x < values.length; x++) {
                        data += "[" + values[x] + "]";
                    }

                    break;
            }

            return data;
        }

    }

	/**
	 * Handle the service request.
	 * @param req The service request instance.
	 * @param nav
	 */
    public final void handle(Request req, Navigator nav) {
    	System.out.println(this + req.command);


        if ("first".equals(req.command)) {
            contacts.loadItems();
        }
        else if ("hasMore".equals(req.command)) {
            // Answers with the strings "1" or "0" rather than a boolean.
            req.result = contacts.hasMore() ? "1" : "0";
        }
        else if ("next".equals(req.command)) {
            contacts.moveNext();
        }
        else if ("getFullName".equals(req.command)) {
            req.result = contacts.getFullName();
        }
        else if ("getTelephone".equals(req.command)) {
            req.result = contacts.getTelephone();
        }
        else if ("getField".equals(req.command)) {
            req.result = "";

            // With no argument, or an argument that is not an integer, the result stays "".
            if (req.args.length > 0) {
                try {
                	// the first argument is the field index
                    int field = Integer.parseInt(req.args[0].toString());
                    req.result = contacts.describeField(field);
                }
                catch (NumberFormatException ex) {
                    req.result = "";
                }
            }
        }
    }

	/**
	 * Reset the service.
	 */
    public final void reset() {
    	// No implementation
    }

    public final String toString() {
        return "skpim";
    }
}
