/*
 * Stand-in sound device for Java Sound: the MixerProvider of a silent mixer, used because these
 * machines have no sound card, so AudioSystem has no Clip or SourceDataLine and MicroEmulator's
 * WAV player (SampledAudioPlayer) and MIDI player (MidiAudioPlayer, whose software synthesizer
 * writes to a SourceDataLine) fail. Registered in META-INF/services/javax.sound.sampled.spi.MixerProvider;
 * the stubs' compiled classes and that file must be on the class path.
 */
package org.sk.stubs.sound;

import javax.sound.sampled.Mixer;
import javax.sound.sampled.spi.MixerProvider;

public class SilentMixerProvider extends MixerProvider {
    private static final SilentMixer MIXER = new SilentMixer();

    public Mixer.Info[] getMixerInfo() {
        return new Mixer.Info[] {SilentMixer.INFO};
    }

    public Mixer getMixer(Mixer.Info info) {
        if (info == null || info.equals(SilentMixer.INFO)) {
            return MIXER;
        }
        throw new IllegalArgumentException("no mixer " + info);
    }
}
