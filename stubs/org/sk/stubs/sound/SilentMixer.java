/*
 * Stand-in sound device for Java Sound (see SilentMixerProvider): a mixer with any number of
 * PCM SourceDataLines and Clips that play silently in real time. No target (capture) lines.
 */
package org.sk.stubs.sound;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.Clip;
import javax.sound.sampled.Control;
import javax.sound.sampled.DataLine;
import javax.sound.sampled.Line;
import javax.sound.sampled.LineListener;
import javax.sound.sampled.LineUnavailableException;
import javax.sound.sampled.Mixer;
import javax.sound.sampled.SourceDataLine;

/**
 * Hands out silent PCM SourceDataLine and Clip lines of any rate or channel count (8 to 32 bits,
 * either byte order). Each line reports back through lineOpened and lineClosed, which keep the
 * list getSourceLines returns; opening any line also marks the mixer open.
 */
final class SilentMixer implements Mixer {
    static final Mixer.Info INFO = new Mixer.Info("Silent", "SK stubs", "Silent real-time sound device", "1.0") {
    };

    private static final AudioFormat[] FORMATS;

    static {
        int ns = AudioSystem.NOT_SPECIFIED;
        AudioFormat.Encoding[] encodings = {AudioFormat.Encoding.PCM_SIGNED, AudioFormat.Encoding.PCM_UNSIGNED};
        int[] sizes = {8, 16, 24, 32};
        FORMATS = new AudioFormat[encodings.length * sizes.length * 2];
        int i = 0;
        for (AudioFormat.Encoding e : encodings) {
            for (int size : sizes) {
                FORMATS[i++] = new AudioFormat(e, ns, size, ns, ns, ns, false);
                FORMATS[i++] = new AudioFormat(e, ns, size, ns, ns, ns, true);
            }
        }
    }

    private static final Line.Info[] SOURCE_INFOS = {
        new DataLine.Info(SourceDataLine.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED),
        new DataLine.Info(Clip.class, FORMATS, AudioSystem.NOT_SPECIFIED, AudioSystem.NOT_SPECIFIED)
    };

    private final List<Line> openLines = new CopyOnWriteArrayList<Line>();
    private volatile boolean open;

    void lineOpened(Line line) {
        open = true;
        openLines.add(line);
    }

    void lineClosed(Line line) {
        openLines.remove(line);
    }

    public Mixer.Info getMixerInfo() {
        return INFO;
    }

    public Line.Info[] getSourceLineInfo() {
        return SOURCE_INFOS.clone();
    }

    public Line.Info[] getTargetLineInfo() {
        return new Line.Info[0];
    }

    public Line.Info[] getSourceLineInfo(Line.Info info) {
        return isLineSupported(info) ? new Line.Info[] {info} : new Line.Info[0];
    }

    public Line.Info[] getTargetLineInfo(Line.Info info) {
        return new Line.Info[0];
    }

    /** SourceDataLine or Clip, in PCM (signed or unsigned, 8 to 32 bits, any rate and channels). */
    public boolean isLineSupported(Line.Info info) {
        if (info == null) {
            return false;
        }
        Class<?> c = info.getLineClass();
        if (!c.isAssignableFrom(SilentSourceDataLine.class) && !c.isAssignableFrom(SilentClip.class)) {
            return false;
        }
        if (info instanceof DataLine.Info) {
            for (AudioFormat f : ((DataLine.Info) info).getFormats()) {
                if (!supported(f)) {
                    return false;
                }
            }
        }
        return true;
    }

    static boolean supported(AudioFormat f) {
        AudioFormat.Encoding e = f.getEncoding();
        int size = f.getSampleSizeInBits();
        return (AudioFormat.Encoding.PCM_SIGNED.equals(e) || AudioFormat.Encoding.PCM_UNSIGNED.equals(e))
                && (size == AudioSystem.NOT_SPECIFIED || size == 8 || size == 16 || size == 24 || size == 32);
    }

    public Line getLine(Line.Info info) throws LineUnavailableException {
        if (!isLineSupported(info)) {
            throw new IllegalArgumentException("not supported by the silent mixer: " + info);
        }
        AudioFormat format = null;
        if (info instanceof DataLine.Info && ((DataLine.Info) info).getFormats().length > 0) {
            format = ((DataLine.Info) info).getFormats()[0];
        }
        if (info.getLineClass().isAssignableFrom(SilentSourceDataLine.class)) {
            return new SilentSourceDataLine(this, format);
        }
        return new SilentClip(this, format);
    }

    public int getMaxLines(Line.Info info) {
        return isLineSupported(info) ? AudioSystem.NOT_SPECIFIED : 0;
    }

    public Line[] getSourceLines() {
        return openLines.toArray(new Line[0]);
    }

    public Line[] getTargetLines() {
        return new Line[0];
    }

    public void synchronize(Line[] lines, boolean maintainSync) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public void unsynchronize(Line[] lines) {
        throw new IllegalArgumentException("synchronization not supported");
    }

    public boolean isSynchronizationSupported(Line[] lines, boolean maintainSync) {
        return false;
    }

    public Line.Info getLineInfo() {
        return new Line.Info(Mixer.class);
    }

    public void open() {
        open = true;
    }

    public void close() {
        open = false;
    }

    public boolean isOpen() {
        return open;
    }

    public Control[] getControls() {
        return new Control[0];
    }

    public boolean isControlSupported(Control.Type control) {
        return false;
    }

    public Control getControl(Control.Type control) {
        throw new IllegalArgumentException("Unsupported control type: " + control);
    }

    /**
     * In this stub, listeners are ignored and never receive LineEvents, unlike the JDK's own
     * mixers, which keep registered listeners and notify them.
     */
    public void addLineListener(LineListener listener) {
    }

    public void removeLineListener(LineListener listener) {
    }
}
