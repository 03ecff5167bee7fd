/*
 * Stand-in for javax.microedition.io.PushRegistry (MIDP 2.0), used because MicroEmulator 2.0.4's
 * registerAlarm always throws ConnectionNotFoundException. It replaces the class in the
 * microemulator jar, so it must come before that jar on the class path; it has only registerAlarm,
 * which records the alarm instead: it prints it and appends a line
 *   <time registered, ISO-8601 UTC> TAB <MIDlet class> TAB <alarm time, ms since epoch> TAB <alarm time, ISO-8601 UTC>
 * to the file named by the system property sk.push.alarms (default "push-alarms.txt").
 * It returns the previous alarm of that MIDlet if it is still pending (taken from the same file,
 * so alarms survive a restart of the emulator), else 0. Time 0 removes the alarm.
 * Nothing wakes the MIDlet when the alarm time comes; the file is the record.
 */
package javax.microedition.io;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.util.Date;

public class PushRegistry {
    public static synchronized long registerAlarm(String midlet, long time)
            throws ClassNotFoundException, ConnectionNotFoundException {
        if (midlet == null) {
            throw new ClassNotFoundException("null MIDlet class name");
        }
        File file = new File(System.getProperty("sk.push.alarms", "push-alarms.txt"));
        long now = System.currentTimeMillis();
        long previous = 0;
        try {
            previous = lastAlarm(file, midlet);
            if (previous <= now) {
                previous = 0;
            }
            Writer out = new OutputStreamWriter(new FileOutputStream(file, true), StandardCharsets.UTF_8);
            try {
                out.write(new Date(now).toInstant() + "\t" + midlet + "\t" + time + "\t"
                        + (time == 0 ? "none" : new Date(time).toInstant().toString()) + "\n");
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new ConnectionNotFoundException("cannot record alarm in " + file + ": " + e);
        }
        System.out.println("[PushRegistry] alarm for " + midlet + ": "
                + (time == 0 ? "removed" : new Date(time).toInstant() + " (in " + (time - now) + " ms)")
                + ", previous " + previous + ", recorded in " + file);
        return previous;
    }

    /** The alarm time last recorded for the MIDlet, 0 if none. */
    private static long lastAlarm(File file, String midlet) throws IOException {
        long last = 0;
        if (!file.exists()) {
            return last;
        }
        BufferedReader in = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8));
        try {
            String line;
            while ((line = in.readLine()) != null) {
                String[] cols = line.split("\t");
                if (cols.length >= 3 && cols[1].equals(midlet)) {
                    try {
                        last = Long.parseLong(cols[2]);
                    } catch (NumberFormatException e) {
                        // not a line of ours
                    }
                }
            }
        } finally {
            in.close();
        }
        return last;
    }
}
