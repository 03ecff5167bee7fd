/*
 * Dispatches device-level script commands by the request's command string: showing and hiding the
 * display, checking and deleting files in the image store, stored settings attributes, free disk
 * space, the IMEI, and language and country codes taken from the microedition.locale system
 * property. Each branch reads its inputs from request.args, and commands that return a value write
 * a string into request.result. Unknown commands leave the request untouched. No state is kept
 * between calls, so reset has nothing to do.
 */
package com.sk.jclient.services;

import com.sk.jclient.Navigator;
import com.sk.jclient.Request;

public final class DeviceService implements ServiceHandler {

    public final void reset() {
    }

    public final void handle(Request request, Navigator context) {
        if (request.command.equals("sendtobackground")) {
            context.hideDisplay();
        } else if (request.command.equals("bringtoforeground")) {
            context.midlet.resumeRequested = true;
            context.showCurrentPage();
        } else if (request.command.equals("isinforeground")) {
            request.result = context.isShowing() ? "1" : "0";
        } else if (request.command.equals("fileexist")) {

            // get requested file
            String fileName = (String) request.args[0];

            // extract local filename only
            String baseName = com.sk.jclient.util.FileStore
                    .getFileName(fileName);
            // Existence is tested on whatever FileStore.getFileName returns, not on the full
            // argument path.
            if (com.sk.jclient.Navigator.ImageLoader.exists(baseName)) {
                request.result = "1";
            } else {
                request.result = "0";
            }
        } else if (request.command.equals("getsettingsattr")) {
            // read settings attribute
            int argCount = request.args.length;
            String attrName = (String) request.args[0];
            String attrValue = context.midlet.getAttribute(attrName);

            // substitute defaults
            if ((attrValue == null || attrValue.length() == 0) && argCount > 1) {
                attrValue = (String) request.args[1];
            }
            request.result = attrValue;
        } else if (request.command.equals("setsettingsattr")) {
            String attrName = (String) request.args[0];
            String attrValue = (String) request.args[1];

            // save attribute value
            context.midlet.setAttribute(attrName, attrValue.getBytes());
        } else if (request.command.equals("getdiskfreespace")) {
            String rootPath = (String) request.args[0];
            // Set the return data.
            request.result = new Long(com.sk.jclient.util.FileStore
                    .getFreeSpace(rootPath)).toString();
        } else if (request.command.equals("getimei")) {
            request.result = context.midlet.imei;
        } else if (request.command.equals("getcountrycode")) {
            request.result = getCountryCode(System.getProperty("microedition.locale"));
        } else if (request.command.equals("getlanguagecode")) {            
            request.result = getLanguageCode(System
                    .getProperty("microedition.locale"));
        } else if (request.command.equals("deletefile")) {
            // The path goes through normalizePath before getFileName, unlike fileexist, which
            // calls getFileName on the raw argument.
            String baseName = com.sk.jclient.util.FileStore
                    .normalizePath((String) request.args[0]);
            baseName = com.sk.jclient.util.FileStore
                    .getFileName(baseName);
            com.sk.jclient.Navigator.ImageLoader.delete(baseName);
        }
    }

    /**
     * Extract country code from a locale identifier
     */
    private static String getCountryCode(String languageAndCountryCode) {
        // Returns everything after the first '-', or after the first '_' when there is no '-'.
        // "en-US" gives "US" and "pt_BR" gives "BR", while "en", "en-" and null give an empty
        // string.
        String countryCode = "";
        if (languageAndCountryCode != null) {
            int countryStart = languageAndCountryCode.indexOf("-");

            // also accept "_" as separator
            if (countryStart == -1) {
                countryStart = languageAndCountryCode.indexOf("_");
            }
            if (countryStart != -1 && languageAndCountryCode.length() > countryStart + 1) {
                countryCode = languageAndCountryCode.substring(countryStart + 1);
            }
        }
        return countryCode;
    }

    /**
     * Extract language code from a locale identifier
     */
    private static String getLanguageCode(String languageAndCountryCode) {
        // Takes the first two characters without looking for a separator. "en-US" gives "en"; null
        // or a one-character string gives an empty string.
        String languageCode = "";
        if (languageAndCountryCode != null && languageAndCountryCode.length() > 1) {
            languageCode = languageAndCountryCode.substring(0, 2);
        }
        return languageCode;
    }

    public final String toString() {
        return "skdevice";
    }
}
