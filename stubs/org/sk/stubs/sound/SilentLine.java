/*
 * Stand-in sound device for Java Sound (see SilentMixerProvider): what its Clip and
 * SourceDataLine share. Time is wall time (System.nanoTime) at the format's frame rate;
 * LineEvents go to the listeners on one daemon thread, like the JDK's event dispatcher.
 */
package org.sk.stubs.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineListener;

abstract class SilentLine implements DataLine {
    private static final ExecutorService EVENTS = Executors.newSingleThreadExecutor(new ThreadFactory() {
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "silent-sound-events");
            t.setDaemon(true);
            return t;
        }
    });

    protected final Object lock = new Object();
    protected final SilentMixer mixer;
    protected final AudioFormat defaultFormat;
    private final Class<? extends Line> lineClass;
    private final List<LineListener> listeners = new CopyOnWriteArrayList<LineListener>();

    // guarded by lock
    protected AudioFormat format;
    protected boolean open;
    protected boolean running;

    SilentLine(SilentMixer mixer, Class<? extends Line> lineClass, AudioFormat defaultFormat) {
        this.mixer = mixer;
        this.lineClass = lineClass;
        this.defaultFormat = defaultFormat;
    }

    /** Frames per second of the open format. */
    protected final double frameRate() {
        float rate = format.getFrameRate();
        if (rate == AudioSystem.NOT_SPECIFIED) {
            rate = format.getSampleRate();
        }
        if (rate <= 0) {
            throw new IllegalArgumentException("no frame rate in " + format);
        }
        return rate;
    }

    /** Whole frames that play in the time since the given System.nanoTime(). */
    protected final long framesSince(long nanos) {
        return (long) ((System.nanoTime() - nanos) * frameRate() / 1e9);
    }

    /** Milliseconds (rounded up) that the given number of frames take to play. */
    protected final long millisFor(long frames) {
        return (long) Math.ceil(frames * 1000.0 / frameRate());
    }

    protected static void checkFormat(AudioFormat f) {
        if (!SilentMixer.supported(f) || f.getFrameSize() == AudioSystem.NOT_SPECIFIED
                || f.getFrameSize() <= 0) {
            throw new IllegalArgumentException("unsupported format " + f);
        }
    }

    protected final void fire(LineEvent.Type type, long position) {
        final LineEvent event = new LineEvent(this, type, position);
        for (final LineListener l : listeners) {
            EVENTS.execute(new Runnable() {
                public void run() {
                    l.update(event);
                }
            });
        }
    }

    public Line.Info getLineInfo() {
        return new DataLine.Info(lineClass, getFormat());
    }

    public AudioFormat getFormat() {
        synchronized (lock) {
            return format != null ? format : defaultFormat;
        }
    }

    public boolean isOpen() {
        synchronized (lock) {
            return open;
        }
    }

    public boolean isRunning() {
        synchronized (lock) {
            return running;
        }
    }

    public int getFramePosition() {
        return (int) getLongFramePosition();
    }

    public long getMicrosecondPosition() {
        long frames = getLongFramePosition();
        synchronized (lock) {
            return format == null ? 0 : (long) (frames * 1e6 / frameRate());
        }
    }

    public float getLevel() {
        return AudioSystem.NOT_SPECIFIED;
    }

    /**
     * The JDK's own playback lines usually offer gain, mute and pan controls. This line offers
     * none: isControlSupported is false for every type and getControl throws
     * IllegalArgumentException, so code must check isControlSupported before asking for something
     * like FloatControl.Type.MASTER_GAIN.
     */
    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    public void addLineListener(LineListener listener) {
        if (listener != null) {
            listeners.add(listener);
        }
    }

    public void removeLineListener(LineListener listener) {
        listeners.remove(listener);
    }
}
