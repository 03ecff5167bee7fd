/*
 * Stand-in sound device for Java Sound (see SilentMixerProvider): a SourceDataLine that plays
 * silently in real time. While started, its buffer drains at the format's frame rate (wall time);
 * write() blocks while the buffer is full, as a real line does, so writers such as the JDK's
 * software MIDI synthesizer run in real time. If the buffer runs empty the position stops until
 * more data is written. Fires LineEvents START and STOP on start() and stop().
 */
package org.sk.stubs.sound;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.SourceDataLine;

final class SilentSourceDataLine extends SilentLine implements SourceDataLine {
    // guarded by lock
    private int bufferSize;
    private long written;      // frames written since open
    private long played;       // frames played since open
    private long anchorNanos;  // when the frames counted from anchorPlayed started
    private long anchorPlayed;
    private int flushes;

    SilentSourceDataLine(SilentMixer mixer, AudioFormat defaultFormat) {
        super(mixer, SourceDataLine.class, defaultFormat);
    }

    public void open() throws LineUnavailableException {
        AudioFormat f = defaultFormat;
        if (f == null || f.getSampleRate() == AudioSystem.NOT_SPECIFIED || f.getChannels() == AudioSystem.NOT_SPECIFIED
                || f.getSampleSizeInBits() == AudioSystem.NOT_SPECIFIED || f.getFrameSize() == AudioSystem.NOT_SPECIFIED) {
            f = new AudioFormat(44100f, 16, 2, true, false);
        }
        open(f, AudioSystem.NOT_SPECIFIED);
    }

    public void open(AudioFormat f) throws LineUnavailableException {
        open(f, AudioSystem.NOT_SPECIFIED);
    }

    public void open(AudioFormat f, int size) throws LineUnavailableException {
        checkFormat(f);
        synchronized (lock) {
            if (open) {
                if (!f.matches(format)) {
                    throw new IllegalStateException("line is already open with format " + format);
                }
                return;
            }
            format = f;
            int frameSize = f.getFrameSize();
            if (size <= 0) {
                size = (int) (frameRate() / 2) * frameSize; // half a second
            }
            bufferSize = Math.max(frameSize, size - size % frameSize);
            written = 0;
            played = 0;
            open = true;
            mixer.lineOpened(this);
            fire(LineEvent.Type.OPEN, 0);
        }
    }

    public void close() {
        synchronized (lock) {
            if (!open) {
                return;
            }
            halt();
            open = false;
            format = null;
            written = 0;
            played = 0;
            lock.notifyAll();
            mixer.lineClosed(this);
            fire(LineEvent.Type.CLOSE, 0);
        }
    }

    public void start() {
        synchronized (lock) {
            if (!open || running) {
                return;
            }
            running = true;
            anchorNanos = System.nanoTime();
            anchorPlayed = played;
            lock.notifyAll();
            fire(LineEvent.Type.START, played);
        }
    }

    public void stop() {
        synchronized (lock) {
            halt();
        }
    }

    /** With lock held: stops the line where it is and fires STOP. */
    private void halt() {
        if (!running) {
            return;
        }
        advance();
        running = false;
        lock.notifyAll();
        fire(LineEvent.Type.STOP, played);
    }

    /**
     * Queues whole frames. Blocks while a started line's buffer is full; returns early (with the
     * bytes queued so far) if the line is, or becomes, stopped, flushed or closed.
     */
    public int write(byte[] b, int off, int len) {
        synchronized (lock) {
            if (!open) {
                return 0;
            }
            int frameSize = format.getFrameSize();
            if (len % frameSize != 0) {
                throw new IllegalArgumentException("length " + len + " is not a whole number of frames");
            }
            if (off < 0 || len < 0 || off + len > b.length) {
                throw new ArrayIndexOutOfBoundsException("offset " + off + ", length " + len + ", array " + b.length);
            }
            int flushAtStart = flushes;
            int done = 0;
            while (done < len && open && flushes == flushAtStart) {
                advance();
                long space = bufferSize - (written - played) * frameSize;
                if (space >= frameSize) {
                    int n = (int) Math.min(space - space % frameSize, len - done);
                    written += n / frameSize;
                    done += n;
                    continue;
                }
                if (!running) {
                    break;
                }
                long needed = Math.min((len - done) / frameSize, Math.max(1, bufferSize / frameSize / 4));
                try {
                    lock.wait(Math.max(1, millisFor(needed)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    break;
                }
            }
            return done;
        }
    }

    /** Blocks until a started line has played all queued data. */
    public void drain() {
        synchronized (lock) {
            while (open && running) {
                advance();
                if (played >= written) {
                    return;
                }
                try {
                    lock.wait(Math.max(1, millisFor(written - played)));
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void flush() {
        synchronized (lock) {
            advance();
            written = played;
            flushes++;
            lock.notifyAll();
        }
    }

    public int available() {
        synchronized (lock) {
            if (!open) {
                return 0;
            }
            advance();
            return (int) (bufferSize - (written - played) * format.getFrameSize());
        }
    }

    public int getBufferSize() {
        synchronized (lock) {
            return bufferSize;
        }
    }

    public boolean isActive() {
        synchronized (lock) {
            advance();
            return running && played < written;
        }
    }

    public long getLongFramePosition() {
        synchronized (lock) {
            advance();
            return played;
        }
    }

    /** With lock held: frames played = what the elapsed time allows, up to what was written. */
    private void advance() {
        if (!running) {
            return;
        }
        long due = anchorPlayed + framesSince(anchorNanos);
        if (due >= written) {
            // buffer ran empty: the clock restarts with the next data
            played = written;
            anchorNanos = System.nanoTime();
            anchorPlayed = written;
        } else {
            played = due;
        }
    }
}
