/*
 * Stand-in SMS radio for the "sms" protocol (JSR-120 Wireless Messaging), used because
 * microemu-jsr-120's own sms Connection returns null from Connector.open. Give it to
 * MicroEmulator with
 *
 *   --impl org.sk.stubs.SmsRadio
 *
 * MicroEmulator then calls registerImplementation, which binds this class to the "sms" scheme
 * (ImplFactory.registerGCF), so Connector.open("sms://...") returns an SmsConnection:
 *
 * - "sms://<number>[:<port>]" is a client connection. send() appends one line per message to the
 *   outbox file, system property sk.sms.outbox (default "sms-outbox.txt"):
 *     <time sent, ISO-8601 UTC> TAB <address, e.g. sms://+447700900123:5000> TAB <text>
 *   where in <text> a backslash is written \\, a line break \n, a carriage return \r, a tab \t.
 * - "sms://:<port>" is a server connection. It watches the inbox folder, system property
 *   sk.sms.inbox (default "sms-inbox", created if missing), for files named
 *     <port>-<sender>[-<anything>].txt
 *   Each file is one incoming message: its UTF-8 content (less one trailing line break) is the
 *   text, "sms://<sender>" its address, the file's modification time its timestamp. Files are
 *   delivered oldest first; the MessageListener (if set) is told of each within 0.2 s, and
 *   receive() (blocking) returns it and moves the file into <inbox>/delivered/. Write a file
 *   under another name (e.g. .tmp) and rename it, so a half-written file is never read.
 *   A port can be open by one server connection at a time; the MIDlet's connections are closed
 *   when MicroEmulator destroys it.
 * Binary messages are not supported.
 */
package org.sk.stubs;

import java.io.IOException;
import java.util.Map;

import javax.microedition.io.Connection;

import org.microemu.microedition.ImplFactory;
import org.microemu.microedition.ImplementationInitialization;
import org.microemu.microedition.io.ConnectorAdapter;

public class SmsRadio extends ConnectorAdapter implements ImplementationInitialization {

    public void registerImplementation(Map parameters) {
        ImplFactory.registerGCF("sms", this);
        System.out.println("[SmsRadio] sms:// bound; outbox " + SmsConnection.outbox().getAbsolutePath()
                + ", inbox " + SmsConnection.inbox().getAbsolutePath());
    }

    public void notifyMIDletStart() {
    }

    public void notifyMIDletDestroyed() {
        SmsConnection.closeAll();
    }

    public Connection open(String name, int mode, boolean timeouts) throws IOException {
        return SmsConnection.open(name);
    }
}
