/*
 * Stand-in for MicroEmulator 2.0.4's WAV player (javax.microedition.media.SampledAudioPlayer, made
 * by Manager for audio/x-wav, audio/basic and audio/mpeg), which keeps no JSR-135 state (getState()
 * is always 0), has no VolumeControl, no duration, plays loop count n as n+1 passes, posts no
 * STARTED event, and closes itself and posts END_OF_MEDIA when it is stopped. It replaces the class
 * in the microemulator jar, so it must come before that jar on the class path.
 * This one plays the data through a Java Sound Clip (here the silent device of org.sk.stubs.sound)
 * with the JSR-135 life cycle: UNREALIZED, REALIZED, PREFETCHED (the clip is open), STARTED,
 * CLOSED. stop() pauses, start() goes on from there, or from the start once the end was reached.
 * Loop count n plays n passes (-1 for ever), END_OF_MEDIA is posted after each pass. STARTED,
 * STOPPED, END_OF_MEDIA, VOLUME_CHANGED and CLOSED go to the listeners on one thread, in order.
 * The VolumeControl keeps level (0-100, first 100) and mute (the silent device has no gain) and
 * prints each change on standard output.
 */
package javax.microedition.media;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.microedition.media.control.VolumeControl;
import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

import org.microemu.MIDletBridge;

final class SampledAudioPlayer implements Player, LineListener {
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(r -> {
        Thread t = new Thread(r, "media-events");
        t.setDaemon(true);
        return t;
    });

    private final byte[] data;
    private final String type;
    private final long duration;
    private final Vector<PlayerListener> listeners = new Vector<PlayerListener>();
    private final Volume volume = new Volume();
    // guarded by this
    private int state = UNREALIZED;
    private Clip clip;
    private int loopCount = 1;
    private int passesLeft;
    private boolean atEnd = true;

    SampledAudioPlayer(InputStream stream, String type) throws IOException, MediaException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        this.data = bytes.toByteArray();
        this.type = type;
        AudioInputStream in = decode();
        duration = in.getFrameLength() < 0 ? TIME_UNKNOWN : (long) (in.getFrameLength() * 1e6 / in.getFormat().getFrameRate());
        in.close();
    }

    /** The data as PCM, which every Clip takes. */
    private AudioInputStream decode() throws MediaException {
        try {
            AudioInputStream in = AudioSystem.getAudioInputStream(new ByteArrayInputStream(data));
            AudioFormat f = in.getFormat();
            if (!f.getEncoding().equals(AudioFormat.Encoding.PCM_SIGNED) && !f.getEncoding().equals(AudioFormat.Encoding.PCM_UNSIGNED)) {
                in = AudioSystem.getAudioInputStream(new AudioFormat(f.getSampleRate(), 16, f.getChannels(), true, false), in);
            }
            return in;
        } catch (Exception e) {
            throw new MediaException("cannot play " + type + ": " + e.getMessage());
        }
    }

    private void check(boolean closedOnly) {
        if (state == CLOSED || (!closedOnly && state == UNREALIZED)) {
            throw new IllegalStateException("player is " + (state == CLOSED ? "closed" : "unrealized"));
        }
    }

    public synchronized void realize() throws MediaException {
        check(true);
        if (state == UNREALIZED) {
            state = REALIZED;
        }
    }

    public synchronized void prefetch() throws MediaException {
        realize();
        if (state == REALIZED) {
            try {
                AudioInputStream in = decode();
                Clip c = (Clip) AudioSystem.getLine(new DataLine.Info(Clip.class, in.getFormat()));
                c.open(in);
                c.addLineListener(this);
                clip = c;
            } catch (MediaException e) {
                throw e;
            } catch (Exception e) {
                throw new MediaException("no sound device for " + type + ": " + e);
            }
            state = PREFETCHED;
        }
    }

    public synchronized void start() throws MediaException {
        prefetch();
        if (state == STARTED) {
            return;
        }
        if (atEnd) {
            atEnd = false;
            passesLeft = loopCount;
            clip.setFramePosition(0);
        }
        state = STARTED;
        clip.start();
        post(PlayerListener.STARTED, new Long(getMediaTime()));
    }

    public synchronized void stop() throws MediaException {
        check(true);
        if (state == STARTED) {
            state = PREFETCHED;
            clip.stop();
            post(PlayerListener.STOPPED, new Long(getMediaTime()));
        }
    }

    /** The clip stopped: at the end of a pass, the next one starts or the player stops. */
    public synchronized void update(LineEvent event) {
        if (event.getType() != LineEvent.Type.STOP || event.getLine() != clip || state != STARTED
                || clip.isRunning() || clip.getLongFramePosition() < clip.getFrameLength()) {
            return;
        }
        post(PlayerListener.END_OF_MEDIA, new Long(duration));
        if (passesLeft > 0) {
            passesLeft--;
        }
        if (passesLeft != 0) {
            clip.setFramePosition(0);
            clip.start();
        } else {
            atEnd = true;
            state = PREFETCHED;
        }
    }

    public synchronized void deallocate() {
        check(true);
        if (state == STARTED) {
            state = PREFETCHED;
            clip.stop();
            post(PlayerListener.STOPPED, new Long(getMediaTime()));
        }
        if (state == PREFETCHED) {
            clip.close();
            clip = null;
            atEnd = true;
            state = REALIZED;
        }
    }

    public synchronized void close() {
        if (state == CLOSED) {
            return;
        }
        if (clip != null) {
            clip.close();
            clip = null;
        }
        state = CLOSED;
        MIDletBridge.removeMediaPlayer(this);
        post(PlayerListener.CLOSED, null);
    }

    /**
     * With no clip (REALIZED) the time is not kept and 0 is returned, whereas JSR-135 lets a
     * realized player take a media time.
     */
    public synchronized long setMediaTime(long now) throws MediaException {
        check(false);
        if (clip != null) {
            clip.setMicrosecondPosition(Math.max(0, Math.min(now, duration)));
            atEnd = false;
        }
        return getMediaTime();
    }

    public synchronized long getMediaTime() {
        check(true);
        return clip == null ? 0 : Math.min(clip.getMicrosecondPosition(), duration);
    }

    public synchronized int getState() {
        return state;
    }

    public long getDuration() {
        check(true);
        return duration;
    }

    public String getContentType() {
        check(false);
        return type;
    }

    public synchronized void setLoopCount(int count) {
        check(false);
        if (state == STARTED) {
            throw new IllegalStateException("player is started");
        }
        if (count == 0) {
            throw new IllegalArgumentException("loop count 0");
        }
        loopCount = count;
        passesLeft = count;
    }

    public void addPlayerListener(PlayerListener listener) {
        check(true);
        if (listener != null && !listeners.contains(listener)) {
            listeners.addElement(listener);
        }
    }

    public void removePlayerListener(PlayerListener listener) {
        check(true);
        listeners.removeElement(listener);
    }

    public Control[] getControls() {
        check(false);
        return new Control[] {volume};
    }

    public Control getControl(String name) {
        check(false);
        return "VolumeControl".equals(name) || "javax.microedition.media.control.VolumeControl".equals(name) ? volume : null;
    }

    private void post(final String event, final Object eventData) {
        final Object[] targets = listeners.toArray();
        EVENTS.execute(() -> {
            for (Object l : targets) {
                ((PlayerListener) l).playerUpdate(SampledAudioPlayer.this, event, eventData);
            }
        });
    }

    private final class Volume implements VolumeControl {
        private int level = 100;
        private boolean muted;

        public int setLevel(int l) {
            l = Math.max(0, Math.min(100, l));
            if (l != level) {
                level = l;
                changed();
            }
            return level;
        }

        public int getLevel() {
            return level;
        }

        public void setMute(boolean mute) {
            if (mute != muted) {
                muted = mute;
                changed();
            }
        }

        public boolean isMuted() {
            return muted;
        }

        private void changed() {
            System.out.println("[SampledAudioPlayer] " + type + " volume " + level + (muted ? " (muted)" : ""));
            post(PlayerListener.VOLUME_CHANGED, this);
        }
    }
}
