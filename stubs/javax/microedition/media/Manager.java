/*
 * Stand-in for javax.microedition.media.Manager (JSR-135), replacing MicroEmulator 2.0.4's, whose
 * createPlayer(String) always returns null, so that nothing can be played from a URL, and whose
 * createPlayer(InputStream, String) takes a null stream without complaint. It replaces the class
 * in the microemulator jar, so it must come before that jar on the class path. As MicroEmulator's:
 * audio/x-wav, audio/basic and audio/mpeg get the WAV player (SampledAudioPlayer, the stand-in
 * next to this class), audio/midi gets MicroEmulator's MidiAudioPlayer, both play through Java
 * Sound; any other type (video) gets no player (null); tones go to MicroEmulator's PCTone.
 * What is new:
 * - createPlayer(locator) opens http:, https: and file: locators with Connector (the content
 *   server stand-in, the JSR-75 file system) and reads the whole stream; the type is the
 *   connection's content type where it is one of the above, else it comes from the extension
 *   (.wav .au .mp3 .mid .midi); other locators throw MediaException.
 * - createPlayer(null, type) throws IllegalArgumentException, as JSR-135 says.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.microedition.io.Connector;
import javax.microedition.io.ContentConnection;
import javax.microedition.io.InputConnection;

import org.microemu.MIDletBridge;
import org.microemu.midp.media.audio.PCTone;

public final class Manager {
    private static final PCTone pcTone = new PCTone();
    private static final String[] EXTENSIONS = {
        ".wav", "audio/x-wav", ".au", "audio/basic", ".mp3", "audio/mpeg", ".mid", "audio/midi", ".midi", "audio/midi"
    };

    public static Player createPlayer(String locator) throws IOException, MediaException {
        if (locator == null) {
            throw new IllegalArgumentException("locator is null");
        }
        String lower = locator.toLowerCase();
        if (!lower.startsWith("http:") && !lower.startsWith("https:") && !lower.startsWith("file:")) {
            throw new MediaException("cannot play " + locator + ": only http, https and file locators");
        }
        InputConnection connection = (InputConnection) Connector.open(locator, Connector.READ);
        try {
            String type = null;
            if (connection instanceof ContentConnection) {
                type = ((ContentConnection) connection).getType();
                type = type == null ? null : type.split(";")[0].trim().toLowerCase();
            }
            if (!knownType(type)) {
                type = null;
                String path = lower.split("[?#]")[0];
                for (int i = 0; i < EXTENSIONS.length; i += 2) {
                    if (path.endsWith(EXTENSIONS[i])) {
                        type = EXTENSIONS[i + 1];
                    }
                }
            }
            InputStream in = connection.openInputStream();
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                byte[] buffer = new byte[8192];
                int n;
                while ((n = in.read(buffer)) > 0) {
                    bytes.write(buffer, 0, n);
                }
            } finally {
                in.close();
            }
            if (type == null) {
                throw new MediaException("cannot tell the type of " + locator);
            }
            return createPlayer(new ByteArrayInputStream(bytes.toByteArray()), type);
        } finally {
            connection.close();
        }
    }

    private static boolean knownType(String type) {
        for (int i = 1; i < EXTENSIONS.length; i += 2) {
            if (EXTENSIONS[i].equals(type)) {
                return true;
            }
        }
        return false;
    }

    public static Player createPlayer(InputStream stream, String type) throws IOException, MediaException {
        if (stream == null) {
            throw new IllegalArgumentException("stream is null");
        }
        Player player;
        if ("audio/x-wav".equals(type) || "audio/basic".equals(type) || "audio/mpeg".equals(type)) {
            player = new SampledAudioPlayer(stream, type);
        } else if ("audio/midi".equals(type)) {
            MidiAudioPlayer midi = new MidiAudioPlayer();
            midi.open(stream, type);
            player = midi;
        } else {
            return null;
        }
        MIDletBridge.addMediaPlayer(player);
        return player;
    }

    public static synchronized void playTone(int note, int duration, int volume) throws MediaException {
        pcTone.play(note, duration, volume);
    }
}
