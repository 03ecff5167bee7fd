/*
 * Stand-in for javax.microedition.media.PlayerListener (JSR-135), used because MicroEmulator
 * 2.0.4's version lacks the buffering events. It replaces the class in the microemulator jar:
 * the members the client uses (MicroEmulator's SampledAudioPlayer and MidiAudioPlayer call only
 * playerUpdate and use END_OF_MEDIA), with BUFFERING_STARTED and BUFFERING_STOPPED.
 */
package javax.microedition.media;

/**
 * Unlike JSR-135, no DURATION_UPDATED, DEVICE_AVAILABLE or recording events.
 */
public interface PlayerListener {
    String STARTED = "started";
    String STOPPED = "stopped";
    String END_OF_MEDIA = "endOfMedia";
    String VOLUME_CHANGED = "volumeChanged";
    String ERROR = "error";
    String CLOSED = "closed";
    String BUFFERING_STARTED = "bufferingStarted";
    String BUFFERING_STOPPED = "bufferingStopped";

    void playerUpdate(Player player, String event, Object eventData);
}
