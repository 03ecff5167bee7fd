/*
 * Stand-in JSR-120 MessageConnection for the "sms" protocol, used because microemu-jsr-120's own
 * sms Connection returns null from open. Opened through SmsRadio (see there for the outbox and
 * inbox files); text messages only.
 */
package org.sk.stubs;

import java.io.File;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.Date;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import javax.wireless.messaging.Message;
import javax.wireless.messaging.MessageConnection;
import javax.wireless.messaging.MessageListener;
import javax.wireless.messaging.TextMessage;

final class SmsConnection implements MessageConnection {
    private static final long POLL_MS = 200;
    private static final Object OUTBOX_LOCK = new Object();
    private static final Set<Integer> serverPorts = new HashSet<Integer>();
    private static final List<SmsConnection> openConnections = new ArrayList<SmsConnection>();
    private static final Comparator<File> OLDEST_FIRST = new Comparator<File>() {
        public int compare(File a, File b) {
            int byTime = Long.compare(a.lastModified(), b.lastModified());
            return byTime != 0 ? byTime : a.getName().compareTo(b.getName());
        }
    };

    private final String url;
    private final int port;
    private final boolean server;
    private volatile boolean closed;

    // server side, guarded by this
    private final LinkedList<File> queue = new LinkedList<File>();
    private final Set<String> seen = new HashSet<String>();
    private MessageListener listener;
    private int toNotify;

    static File outbox() {
        return new File(System.getProperty("sk.sms.outbox", "sms-outbox.txt"));
    }

    static File inbox() {
        return new File(System.getProperty("sk.sms.inbox", "sms-inbox"));
    }

    /** Opens "sms://number[:port]" (client) or "sms://:port" (server). */
    static SmsConnection open(String name) throws IOException {
        if (!name.startsWith("sms://")) {
            throw new IllegalArgumentException("not an sms address: " + name);
        }
        String rest = name.substring("sms://".length());
        int colon = rest.indexOf(':');
        String number = colon < 0 ? rest : rest.substring(0, colon);
        int port = -1;
        if (colon >= 0) {
            try {
                port = Integer.parseInt(rest.substring(colon + 1));
            } catch (NumberFormatException e) {
                throw new IllegalArgumentException("bad port in " + name);
            }
            if (port < 0 || port > 65535) {
                throw new IllegalArgumentException("bad port in " + name);
            }
        }
        if (number.length() == 0 && port < 0) {
            throw new IllegalArgumentException("no number and no port in " + name);
        }
        SmsConnection connection = new SmsConnection(name, port, number.length() == 0);
        if (connection.server) {
            synchronized (serverPorts) {
                if (!serverPorts.add(port)) {
                    throw new IOException("sms port " + port + " is already in use");
                }
            }
            inbox().mkdirs();
            Thread watcher = new Thread("sms-inbox-" + port) {
                public void run() {
                    connection.watch();
                }
            };
            watcher.setDaemon(true);
            watcher.start();
            System.out.println("[SmsRadio] listening on port " + port + " for " + new File(inbox(), port + "-*.txt"));
        }
        synchronized (openConnections) {
            openConnections.add(connection);
        }
        return connection;
    }

    static void closeAll() {
        List<SmsConnection> all;
        synchronized (openConnections) {
            all = new ArrayList<SmsConnection>(openConnections);
        }
        for (SmsConnection c : all) {
            c.close();
        }
    }

    private SmsConnection(String url, int port, boolean server) {
        this.url = url;
        this.port = port;
        this.server = server;
    }

    public Message newMessage(String type) {
        return newMessage(type, server ? null : url);
    }

    public Message newMessage(String type, String address) {
        if (TEXT_MESSAGE.equals(type)) {
            return new SmsTextMessage(address, null, null);
        }
        if (BINARY_MESSAGE.equals(type)) {
            throw new IllegalArgumentException("binary messages are not supported by this SMS stand-in");
        }
        throw new IllegalArgumentException("unknown message type " + type);
    }

    /** GSM segments: 160/153 characters if all are ASCII, else 70/67 (UCS-2); 0 if not a text message. */
    public int numberOfSegments(Message msg) {
        if (!(msg instanceof TextMessage)) {
            return 0;
        }
        String text = ((TextMessage) msg).getPayloadText();
        int length = text == null ? 0 : text.length();
        boolean ascii = true;
        for (int i = 0; i < length && ascii; i++) {
            ascii = text.charAt(i) < 128;
        }
        // GSM counts in its 7-bit alphabet, where some ASCII characters take two septets and some
        // non-ASCII ones take one, and a port in the address shrinks each segment; here any
        // all-ASCII text counts 160/153 and any other 70/67, with the port ignored. For example,
        // 161 ASCII characters give (161 + 152) / 153 = 2.
        int single = ascii ? 160 : 70;
        int part = ascii ? 153 : 67;
        return length <= single ? 1 : (length + part - 1) / part;
    }

    public void send(Message msg) throws IOException {
        if (msg == null) {
            throw new NullPointerException("message is null");
        }
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!(msg instanceof TextMessage)) {
            throw new IllegalArgumentException("only text messages can be sent");
        }
        String address = msg.getAddress();
        if (address == null || !address.startsWith("sms://") || address.length() <= "sms://".length()
                || address.charAt("sms://".length()) == ':') {
            throw new IllegalArgumentException("message has no destination number: " + address);
        }
        String text = ((TextMessage) msg).getPayloadText();
        if (text == null) {
            text = "";
        }
        Date now = new Date();
        File file = outbox();
        synchronized (OUTBOX_LOCK) {
            Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            try {
                out.write(now.toInstant() + "\t" + address + "\t" + escape(text) + "\n");
            } finally {
                out.close();
            }
        }
        if (msg instanceof SmsTextMessage) {
            ((SmsTextMessage) msg).timestamp = now;
        }
        System.out.println("[SmsRadio] sent to " + address + ": " + text);
    }

    private static String escape(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            switch (c) {
                case '\\': sb.append("\\\\"); break;
                case '\n': sb.append("\\n"); break;
                case '\r': sb.append("\\r"); break;
                case '\t': sb.append("\\t"); break;
                default: sb.append(c);
            }
        }
        return sb.toString();
    }

    public Message receive() throws IOException {
        if (!server) {
            throw new IOException("receive on a client connection (" + url + ")");
        }
        synchronized (this) {
            while (queue.isEmpty() && !closed) {
                try {
                    wait();
                } catch (InterruptedException e) {
                    throw new InterruptedIOException("interrupted while waiting for a message");
                }
            }
            if (closed) {
                throw new InterruptedIOException("connection closed");
            }
            File file = queue.removeFirst();
            String name = file.getName();
            try {
                String text = new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
                if (text.endsWith("\r\n")) {
                    text = text.substring(0, text.length() - 2);
                } else if (text.endsWith("\n")) {
                    text = text.substring(0, text.length() - 1);
                }
                Date time = new Date(file.lastModified());
                File delivered = new File(file.getParentFile(), "delivered");
                delivered.mkdirs();
                Files.move(file.toPath(), new File(delivered, name).toPath(), StandardCopyOption.REPLACE_EXISTING);
                String id = name.substring((port + "-").length(), name.length() - ".txt".length());
                int dash = id.indexOf('-', 1);
                String sender = dash < 0 ? id : id.substring(0, dash);
                System.out.println("[SmsRadio] delivered " + name + " on port " + port + ": " + text);
                return new SmsTextMessage("sms://" + sender, text, time);
            } finally {
                seen.remove(name);
            }
        }
    }

    public void setMessageListener(MessageListener l) throws IOException {
        if (closed) {
            throw new IOException("connection closed");
        }
        if (!server) {
            throw new IOException("no listener on a client connection (" + url + ")");
        }
        synchronized (this) {
            listener = l;
            // messages already waiting are notified once each (by the watcher thread)
            toNotify = l == null ? 0 : queue.size();
        }
    }

    public void close() {
        synchronized (this) {
            if (closed) {
                return;
            }
            closed = true;
            notifyAll();
        }
        if (server) {
            synchronized (serverPorts) {
                serverPorts.remove(port);
            }
        }
        synchronized (openConnections) {
            openConnections.remove(this);
        }
    }

    /** Server connections: polls the inbox and queues new files for this port, oldest first. */
    private void watch() {
        final String prefix = port + "-";
        while (!closed) {
            File[] files = inbox().listFiles(new FilenameFilter() {
                public boolean accept(File dir, String name) {
                    return name.startsWith(prefix) && name.endsWith(".txt") && name.length() > prefix.length() + ".txt".length();
                }
            });
            MessageListener target;
            int count;
            synchronized (this) {
                if (files != null) {
                    Arrays.sort(files, OLDEST_FIRST);
                    for (File f : files) {
                        if (!seen.contains(f.getName()) && f.isFile()) {
                            seen.add(f.getName());
                            queue.add(f);
                            if (listener != null) {
                                toNotify++;
                            }
                        }
                    }
                    if (!queue.isEmpty()) {
                        notifyAll();
                    }
                }
                target = listener;
                count = toNotify;
                toNotify = 0;
            }
            for (int i = 0; i < count && target != null && !closed; i++) {
                try {
                    target.notifyIncomingMessage(this);
                } catch (Throwable t) {
                    System.err.println("[SmsRadio] MessageListener failed on port " + port + ":");
                    t.printStackTrace();
                }
            }
            try {
                Thread.sleep(POLL_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }
}
