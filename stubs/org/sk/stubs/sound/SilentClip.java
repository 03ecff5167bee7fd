/*
 * Stand-in sound device for Java Sound (see SilentMixerProvider): a Clip that keeps the audio
 * data and plays it silently in real time. Its position advances with wall time at the format's
 * frame rate, loop(count) and the loop points are honoured, and it fires LineEvents START when it
 * starts and STOP when stopped or when it reaches the end of the data. As in the JDK's clip,
 * getFramePosition/getMicrosecondPosition count the frames played since open (across loops),
 * and setFramePosition sets both that count and the position in the data.
 */
package org.sk.stubs.sound;

import java.io.ByteArrayOutputStream;
import java.io.IOException;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.LineEvent;
import javax.sound.sampled.LineUnavailableException;

final class SilentClip extends SilentLine implements Clip {
    // guarded by lock
    private byte[] data;
    private int frameLength;
    private long pos;          // frame in the data that plays next
    private long played;       // frames played since open
    private int loopStart;
    private int loopEnd;       // inclusive
    private int loopsLeft;     // LOOP_CONTINUOUSLY (-1) = for ever
    private long anchorNanos;  // when the frames counted from anchorFrames started
    private long anchorFrames;
    private Thread clock;

    SilentClip(SilentMixer mixer, AudioFormat defaultFormat) {
        super(mixer, Clip.class, defaultFormat);
    }

    public void open() throws LineUnavailableException {
        throw new IllegalArgumentException("illegal call to open() in interface Clip");
    }

    public void open(AudioInputStream stream) throws LineUnavailableException, IOException {
        AudioFormat f = stream.getFormat();
        checkFormat(f);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        int n;
        while ((n = stream.read(buffer)) > 0) {
            bytes.write(buffer, 0, n);
        }
        int length = bytes.size() - bytes.size() % f.getFrameSize();
        open(f, bytes.toByteArray(), 0, length);
    }

    public void open(AudioFormat f, byte[] bytes, int offset, int bufferSize) throws LineUnavailableException {
        checkFormat(f);
        if (bufferSize % f.getFrameSize() != 0) {
            throw new IllegalArgumentException("buffer size " + bufferSize + " is not a whole number of frames");
        }
        synchronized (lock) {
            if (open) {
                throw new IllegalStateException("Clip is already open with format " + format);
            }
            data = new byte[bufferSize];
            System.arraycopy(bytes, offset, data, 0, bufferSize);
            format = f;
            frameLength = bufferSize / f.getFrameSize();
            pos = 0;
            played = 0;
            loopStart = 0;
            loopEnd = frameLength - 1;
            loopsLeft = 0;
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
            data = null;
            format = null;
            mixer.lineClosed(this);
            fire(LineEvent.Type.CLOSE, played);
        }
    }

    public void start() {
        synchronized (lock) {
            if (!open || running) {
                return;
            }
            running = true;
            anchorNanos = System.nanoTime();
            anchorFrames = 0;
            final Thread t = new Thread("silent-clip") {
                public void run() {
                    runClock(this);
                }
            };
            t.setDaemon(true);
            clock = t;
            t.start();
            fire(LineEvent.Type.START, played);
        }
    }

    public void stop() {
        synchronized (lock) {
            if (open) {
                halt();
            }
        }
    }

    /** With lock held: stops a running clip where it is and fires STOP. */
    private void halt() {
        if (!running) {
            return;
        }
        advance();
        running = false;
        clock = null;
        lock.notifyAll();
        fire(LineEvent.Type.STOP, played);
    }

    public void loop(int count) {
        synchronized (lock) {
            advance();
            loopsLeft = count < 0 ? LOOP_CONTINUOUSLY : count;
            lock.notifyAll();
        }
        start();
    }

    public void setLoopPoints(int start, int end) {
        synchronized (lock) {
            if (start < 0 || start >= frameLength) {
                throw new IllegalArgumentException("loop start " + start + " outside the clip (" + frameLength + " frames)");
            }
            if (end == -1) {
                end = frameLength - 1;
            }
            if (end < start || end >= frameLength) {
                throw new IllegalArgumentException("loop end " + end + " invalid for start " + start);
            }
            advance();
            loopStart = start;
            loopEnd = end;
            lock.notifyAll();
        }
    }

    public void setFramePosition(int frames) {
        synchronized (lock) {
            advance();
            pos = Math.max(0, Math.min(frames, frameLength));
            played = pos;
            anchorNanos = System.nanoTime();
            anchorFrames = 0;
            lock.notifyAll();
        }
    }

    public void setMicrosecondPosition(long microseconds) {
        int frames;
        synchronized (lock) {
            if (format == null) {
                return;
            }
            frames = (int) (microseconds * frameRate() / 1e6);
        }
        setFramePosition(frames);
    }

    public int getFrameLength() {
        synchronized (lock) {
            return open ? frameLength : AudioSystem.NOT_SPECIFIED;
        }
    }

    public long getMicrosecondLength() {
        synchronized (lock) {
            return open ? (long) (frameLength * 1e6 / frameRate()) : AudioSystem.NOT_SPECIFIED;
        }
    }

    public long getLongFramePosition() {
        synchronized (lock) {
            advance();
            return played;
        }
    }

    /** Blocks until the clip has stopped (at its end or by stop/close). */
    public void drain() {
        synchronized (lock) {
            while (open && running) {
                try {
                    lock.wait();
                } catch (InterruptedException e) {
                    Thread.currentThread().interrupt();
                    return;
                }
            }
        }
    }

    public void flush() {
        // a clip keeps its data; nothing is queued beyond it
    }

    public int available() {
        return 0;
    }

    public int getBufferSize() {
        synchronized (lock) {
            return data == null ? 0 : data.length;
        }
    }

    public boolean isActive() {
        return isRunning();
    }

    /** With lock held: moves the position on by the frames played since the last call. */
    private void advance() {
        if (!running) {
            return;
        }
        long due = framesSince(anchorNanos);
        long frames = due - anchorFrames;
        anchorFrames = due;
        while (frames > 0) {
            long loopEndEx = loopEnd + 1L;
            if (loopsLeft != 0 && pos < loopEndEx) {
                long toLoopEnd = loopEndEx - pos;
                if (frames < toLoopEnd) {
                    pos += frames;
                    played += frames;
                    frames = 0;
                } else {
                    frames -= toLoopEnd;
                    played += toLoopEnd;
                    pos = loopStart;
                    if (loopsLeft > 0) {
                        loopsLeft--;
                    }
                    long length = loopEndEx - loopStart;
                    long whole = frames / length;
                    if (loopsLeft > 0) {
                        whole = Math.min(whole, loopsLeft);
                        loopsLeft -= whole;
                    }
                    played += whole * length;
                    frames -= whole * length;
                }
            } else {
                long toEnd = frameLength - pos;
                long n = Math.min(frames, toEnd);
                pos += n;
                played += n;
                frames = 0;
            }
        }
    }

    /** With lock held: frames until the clip ends, Long.MAX_VALUE if it loops for ever. */
    private long remaining() {
        long loopEndEx = loopEnd + 1L;
        if (loopsLeft != 0 && pos < loopEndEx) {
            if (loopsLeft < 0) {
                return Long.MAX_VALUE;
            }
            return (loopEndEx - pos) + (loopsLeft - 1L) * (loopEndEx - loopStart) + (frameLength - loopStart);
        }
        return frameLength - pos;
    }

    /** The clip's clock thread: sleeps until the end of the data, then stops the clip. */
    private void runClock(Thread self) {
        synchronized (lock) {
            while (running && clock == self) {
                advance();
                long left = remaining();
                if (left <= 0) {
                    running = false;
                    clock = null;
                    lock.notifyAll();
                    fire(LineEvent.Type.STOP, played);
                    return;
                }
                try {
                    lock.wait(Math.max(1, Math.min(1000, left == Long.MAX_VALUE ? 1000 : millisFor(left))));
                } catch (InterruptedException e) {
                    return;
                }
            }
        }
    }
}
