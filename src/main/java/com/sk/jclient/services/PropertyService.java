/*
 * Routes sync commands to the context's syncManager and keeps a string property table stored in
 * the midlet's "sync_props" attribute. The table is a static Hashtable that is loaded lazily on
 * the first get, set or clear, so all instances share it. Each set or clear rewrites the whole
 * attribute as key=value lines, and clearproperties empties both the table and the stored
 * attribute.
 */
package com.sk.jclient.services;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;

import java.io.UnsupportedEncodingException;
import java.util.Enumeration;
import java.util.Hashtable;

public final class PropertyService implements ServiceHandler {
    /**
     * Null until the first get, set or clear loads it; being static, it is shared by every
     * instance.
     */
    private static Hashtable properties = null;

    public PropertyService() {
    }

    public final void handle(Request request, Navigator context) {
        // Stop synchronization.
        if (request.command.equals("reset")) {
            context.syncManager.stopRequested = true;
        } else if (request.command.equals("stopsync")) {
            context.syncManager.stopRequested = true;
        } else if (request.command.equals("additem")) {
            // The second argument must be an integer string; a NumberFormatException is not caught
            // here.
            context.syncManager.addItem((String) request.args[0], Integer
                    .parseInt((String) request.args[1]));
        } else if (request.command.equals("send")) {
            // Stored on the shared context, replacing any earlier callback name, before send is
            // called.
            context.eventCallback = (String) request.args[0];
            context.syncManager.send();
        } else if (request.command.equals("dosync")) {
            context.syncManager.sync(request);
        } else if (request.command.equals("isupdating")) {
            request.result = com.sk.jclient.util.NetworkUtil
                    .isUpdating() ? "1" : "0";
        } else if (request.command.equals("iscontentready")) {
            request.result = com.sk.jclient.Navigator.ImageLoader
                    .exists("sync_files") ? "1" : "0";
        } else if (request.command.equals("copyfiles")) {
            context.syncManager.copyFiles(request);
        } else if ("getproperty".equals(request.command)) {
            if (request.args.length > 0) {
                loadProperties(context);
                request.result = properties.get(request.args[0]);
                // A missing key reads as an empty string, never as null.
                if (request.result == null) {
                    request.result = "";
                }
            }
        } else if ("setproperty".equals(request.command)) {
            if (request.args.length > 1) {
                loadProperties(context);
                properties.put(request.args[0], request.args[1]);
                // Each change rewrites the whole stored attribute.
                saveProperties(context);
            }
        } else if ("clearproperty".equals(request.command)) {
            if (request.args.length > 0) {
                loadProperties(context);
                properties.remove(request.args[0]);
                saveProperties(context);
            }
        } else if ("clearproperties".equals(request.command)) {
            // The table is emptied rather than dropped, so it is not reloaded. The attribute is
            // overwritten with zero bytes, so a later first load also starts empty.
            if (properties != null) {
                properties.clear();
            }
            context.midlet.setAttribute("sync_props", new byte[0]);
        }
    }

    public final void reset() {
    }

    /**
     * Load pre-defined properties if not done yet.
     */
    private static void loadProperties(Navigator context) {
        // Splits the stored text into lines at '\n' and each line at its first '=': "a=1\nb=x=y"
        // gives a→"1" and b→"x=y", and lines without '=' are skipped. getAttribute must return a
        // non-null string here.
        if (properties == null) {
            properties = new Hashtable();
            // try to load previously saved data
            String stored = context.midlet.getAttribute("sync_props");
            
            String property;
            int len = stored.length();
            int start = 0;
            int end = 0;
            while (start < len && (end = stored.indexOf('\n', start)) != -1) {
                property = stored.substring(start, end);
                int index = property.indexOf('=');
                if (index > -1) {
                    properties.put(property.substring(0, index), property
                            .substring(index + 1));
                }
                start = end + 1;
            }
            // Handles a final line that has no trailing newline.
            if (start < len) {
                property = stored.substring(start);
                int index = property.indexOf('=');
                if (index > -1) {
                    properties.put(property.substring(0, index), property
                            .substring(index + 1));
                }
            }
        }
    }

    /**
     * Save properties to persistent storage
     */
    private static void saveProperties(Navigator context) {
        if (properties != null) {
            // Writes key=value lines in Hashtable enumeration order. For the text to load back the
            // same, keys must not contain '=' and neither keys nor values may contain '\n'.
            StringBuffer sb = new StringBuffer();
            for (Enumeration e = properties.keys(); e.hasMoreElements();) {
                String key = (String) e.nextElement();
                String value = (String) properties.get(key);
                sb.append(key);
                sb.append('=');
                sb.append(value);
                sb.append('\n');
            }
            try {
                // UTF-8 bytes are stored; the default encoding is used only if UTF-8 is
                // unsupported.
                context.midlet.setAttribute("sync_props", sb.toString().getBytes("UTF-8"));
            } catch (UnsupportedEncodingException e) {
                context.midlet.setAttribute("sync_props", sb.toString().getBytes());
            }
        }
    }

    public final String toString() {
        return "skproperty";
    }
}
