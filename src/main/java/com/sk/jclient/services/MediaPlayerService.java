/*
 * Plays audio and video for script requests through the Mobile Media API. The "play" and
 * "playvideo" commands parse their arguments on a new thread, which closes any earlier player,
 * builds a new one in createPlayer, starts a one-second progress timer and realizes, prefetches
 * and starts the player in startPlayer. Player events arrive in playerUpdate; like timer ticks,
 * they are reported by running the script function named in callback through the context's script
 * engine. Volume, toggleplayback, stop and togglefullscreen act on the current player. release
 * tears down the video control, player, timer, stream and connection and unregisters the service,
 * and reset also sets the static cancelled flag so a pending start aborts.
 */
package com.sk.jclient.services;

import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.util.Localization;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.microedition.io.file.FileConnection;
import javax.microedition.media.Manager;
import javax.microedition.media.MediaException;
import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VideoControl;
import javax.microedition.media.control.VolumeControl;

public final class MediaPlayerService implements ServiceHandler,
        PlayerListener {
    /**
     * Event codes passed as the first callback argument. The progress timer also reports with code
     * 0 and status "0", carrying the time and duration.
     */
    private static final int EVENT_ERROR = 0;
    private static final int EVENT_BUFFERSTART = 1;
    private static final int EVENT_BUFFERSTOP = 2;
    private static final int EVENT_STARTED = 3;
    private static final int EVENT_COMPLETED = 4;
    /**
     * Name of the script function that receives events; while it is null, sendEvent does nothing.
     */
    private String callback = null;
    private Player player;
    private VideoControl videoControl;
    private boolean fullScreen;

    /**
     * Set from the ninth playvideo argument. startPlayer clears it when the alternate display mode
     * is rejected, and togglefullscreen is ignored while it is set.
     */
    private boolean fallbackDisplay;
    /**
     * Viewport taken from playvideo arguments 1 to 4; a value that fails to parse keeps the
     * previous call's setting.
     */
    private int displayWidth;
    private int displayHeight;
    private int displayX;
    private int displayY;
    /**
     * Static flag, set by playvideo or when the mime type starts with "video". It makes
     * startPlayer configure a VideoControl and makes release switch off canvas video.
     */
    private static boolean videoMode;

    /**
     * Context and request of the latest handle call, read later by the playback threads, the timer
     * task, startPlayer and release.
     */
    private Navigator context;
    private Request request;
    /**
     * Media time sent by the last timer tick, so an unchanged position is not reported again.
     */
    private long lastPosition;
    /**
     * True only after setPlaying(false) stopped a started player, so setPlaying(true) resumes only
     * playback it paused itself.
     */
    private boolean startPending;
    /**
     * Plays still to finish; -1 means repeat forever and is never counted down.
     */
    private int loopCount;
    private Timer timer;

    /**
     * Static stream and connection opened by createPlayer for local media; release closes them.
     */
    private static FileConnection fileConnection = null;
    private static InputStream inputStream = null;

    /**
     * Set by reset so a playback thread that reaches startPlayer afterwards throws instead of
     * starting; each handle call clears it again.
     */
    private static boolean cancelled;

    public final void playerUpdate(Player player, String event, Object eventData) {
        // Maps player events to callback codes. With loopCount 2, the first end of media drops it
        // to 1 and play continues; the second drops it to 0, reports EVENT_COMPLETED with the
        // final time and duration, then releases everything.
        if (event.equals(PlayerListener.END_OF_MEDIA)) {
            if (loopCount == -1) {
                // loop forever
                return;
            } else {
                if (loopCount > 0) {
                    --loopCount;
                }
                if (loopCount == 0) {
                    if (this.player != null) {
                        sendEvent(EVENT_COMPLETED, "0", this.player
                                .getMediaTime(), this.player.getDuration());
                    }
                    release();
                }
            }
        } else if (event.equals(PlayerListener.STARTED)) {
            sendEvent(EVENT_STARTED, "0", 0, 0);
            // Playback has begun, so the loading message shown through setError(true, ...) is
            // cleared.
            context.setError(false, null);
        } else if (event.equals(PlayerListener.CLOSED)) {
            // A closed player triggers a full release. closePlayer removes this listener before
            // closing, so its own close does not come back here.
            release();
        } else if (event.equals(PlayerListener.BUFFERING_STARTED)) {
            sendEvent(EVENT_BUFFERSTART, "0", 0, 0);
        } else if (event.equals(PlayerListener.BUFFERING_STOPPED)) {
            sendEvent(EVENT_BUFFERSTOP, "0", 0, 0);
        } else if (event.equals(PlayerListener.ERROR)) {
            // The error event's data text becomes the status string.
            sendEvent(EVENT_ERROR, eventData.toString(), 0, 0);
        }
    }

    /**
     * Start/Stop playback
     */
    public final void setPlaying(boolean start) {
        // Resumes only a PREFETCHED player with startPending set, that is, one this method paused;
        // pausing acts only on a STARTED player. Media errors are reported as EVENT_ERROR.
        if (player != null) {
            try {
                int state = player.getState();
                if (start && state == Player.PREFETCHED && startPending) {
                    startPending = false;
                    try {
                        // A failing prefetch is ignored so that start can still be tried.
                        player.prefetch();
                    } catch (Exception e) {
                    }
                    player.start();
                } else if (!start && state == Player.STARTED) {
                    startPending = true;
                    player.stop();
                }
            } catch (MediaException e) {
                sendEvent(EVENT_ERROR, e.getMessage(), 0, 0);
            }
        }
    }

    /**
     * Send an event
     */
    private final void sendEvent(int eventType, String statusCode, long time,
            long duration) {
        StringBuffer sb;
        // Builds and runs a call such as onMedia(3,'0',0,0); for callback "onMedia" and
        // EVENT_STARTED. The status is escaped so it stays inside its quoted literal.
        if (callback != null) {
            sb = new StringBuffer();
            sb.append(callback);
            sb.append("(").append(eventType).append(",'");
            appendQuoted(sb, statusCode);
            sb.append("',").append(time).append(",").append(duration)
                    .append(");");
            context.scriptEngine.execute(sb.toString());
        }
    }

    /**
     * Append text as the content of a single-quoted script string literal
     */
    private static void appendQuoted(StringBuffer sb, String text) {
        // Null text is written as the characters null, so the script receives the string 'null'.
        if (text == null) {
            sb.append("null");
            return;
        }
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            if (c == '\\' || c == '\'' || c == '"') {
                sb.append('\\').append(c);
            } else if (c == '\n') {
                sb.append("\\n");
            } else if (c == '\r') {
                sb.append("\\r");
            } else if (c < 0x20 || c == '\u2028' || c == '\u2029') {
                String hex = Integer.toHexString(c);
                sb.append("\\u");
                for (int j = hex.length(); j < 4; j++) {
                    sb.append('0');
                }
                sb.append(hex);
            } else {
                sb.append(c);
            }
        }
    }

    public final void handle(final Request request, Navigator context) {
        // Stored for the worker threads, the timer and release, which run after this call returns;
        // each new call replaces them for the current player too.
        this.context = context;
        this.request = request;
        cancelled = false;

        if (request.command.equals("play")) {
            // Loading runs on its own thread so that handle returns at once. The arguments are the
            // url, then optional loop count, mime type and callback name.
            new Thread() {
                public final void run() {
                    String filename = null;
                    try {
                        filename = (String) request.args[0];
                        int loopCount = 1;
                        String mimeType = null;
                        int argCount = request.args.length;
                        // Cleared before parsing so that a previous callback does not receive this
                        // playback's events when no new one is given.
                        callback = null; // clear previous callback reference
                        if (argCount > 1) {
                            try {
                                loopCount = Integer
                                        .parseInt((String) request.args[1]);
                                // Zero or negative loop counts mean endless play, so "0" becomes
                                // -1; text that is not a number keeps the count at 1.
                                if (loopCount < 1) {
                                    loopCount = -1;
                                }
                            } catch (NumberFormatException nfe) {
                            }
                            // mime-type
                            if (argCount > 2) {
                                mimeType = (String) request.args[2]; // optional
                                if (argCount > 3) {
                                    callback = (String) request.args[3]; // optional
                                }
                            }
                        }
                        context.setError(true, Localization.getString(
                                "loading_audio"));
                        // Any earlier player and its timer are closed before the new player
                        // replaces the field.
                        closePlayer();
                        player = createPlayer(filename, mimeType,
                                MediaPlayerService.this);

                        // schedule progress timer
                        scheduleProgress();

                        // start playing
                        player = startPlayer(player, loopCount);
                    } catch (Exception e) {
                        e.printStackTrace();
                        // On any failure, resources are released first, then the callback, if set,
                        // receives the error message.
                        release();
                        sendEvent(EVENT_ERROR, e.getMessage(), 0, 0);
                    }
                }
            }.start();
        } else if (request.command.equals("playvideo")) {
            // The arguments are the url, x, y, width, height, loop count and mime type, then an
            // optional callback and fallback flag; the eighth and ninth are read only when
            // present.
            new Thread() {
                public final void run() {
                    String filename = null;

                    String mimeType = null;
                    int loopCount = 1;
                    int argCount = request.args.length;
                    filename = (String) request.args[0];

                    // parse numeric attributes
                    try {
                        displayX = Integer.parseInt((String) request.args[1]);
                    } catch (NumberFormatException nfe) {
                    }
                    try {
                        displayY = Integer.parseInt((String) request.args[2]);
                    } catch (NumberFormatException nfe) {
                    }
                    try {
                        displayWidth = Integer.parseInt((String) request.args[3]);
                    } catch (NumberFormatException nfe) {
                    }
                    try {
                        displayHeight = Integer.parseInt((String) request.args[4]);
                    } catch (NumberFormatException nfe) {
                    }
                    try {
                        loopCount = Integer.parseInt((String) request.args[5]);
                        if (loopCount < 1) {
                            loopCount = -1;
                        }
                    } catch (NumberFormatException nfe) {
                    }

                    // video callback
                    if (argCount > 7) {
                        callback = (String) request.args[7];
                    } else {
                        callback = null;
                    }

                    // fallback method?
                    if (argCount > 8) {
                        fallbackDisplay = Component.parseBoolean((String) request.args[8]);
                    }

                    // mime-type
                    try {
                        mimeType = (String) request.args[6];

                        context.setError(true, "Loading video");
                        videoMode = true;
                        closePlayer();
                        player = createPlayer(filename, mimeType,
                                MediaPlayerService.this);

                        // schedule progress timer
                        scheduleProgress();

                        // start playing
                        startPending = false;
                        // startPending was cleared just above, so setPlaying(true) cannot restart
                        // this video until setPlaying(false) has paused it.
                        player = startPlayer(player, loopCount);
                    } catch (MediaException e) {
                        release();
                        sendEvent(EVENT_ERROR, e.getMessage(), 0, 0);
                    }
                }
            }.start();
        } else if (request.command.equals("togglefullscreen") && videoControl != null
                && !fallbackDisplay) {
            // Flips between full screen and the viewport set at start; a MediaException leaves
            // fullScreen unchanged.
            try {
                if (!fullScreen) {
                    videoControl.setDisplayFullScreen(true);
                    fullScreen = true;
                } else {
                    videoControl.setDisplayFullScreen(false);
                    fullScreen = false;
                }

            } catch (MediaException e) {
            }
        }

        // common player commands go here
        if (request.command.equals("volumeup") || request.command.equals("volumedown")) {

            if (this.player == null) {
                // no player instance
                return;
            }

            // Volume moves in steps of 10. It goes up only while below 100, so 95 asks for 105,
            // which VolumeControl clamps to 100. It goes down only while above 10, so 15 goes to 5
            // and then stops.
            VolumeControl volumeControl = (VolumeControl) this.player
                    .getControl("VolumeControl");

            if (request.command.equals("volumeup")) {
                if (volumeControl != null
                        && volumeControl.getLevel() < 100) {
                    volumeControl.setLevel(volumeControl.getLevel()
                            + 10);
                }
            } else if (request.command.equals("volumedown")) {
                if (volumeControl != null
                        && volumeControl.getLevel() > 10) {
                    volumeControl.setLevel(volumeControl.getLevel()
                            - 10);
                }
            }
            return;

        }

        else if (request.command.equals("toggleplayback")) {
            if (this.player == null) {
                return;
            }
            // toggle playback
            try {
                // Only the PREFETCHED and STARTED states toggle; other states and any exception
                // leave playback as it is.
                if (this.player.getState() == Player.PREFETCHED) {
                    this.player.start();
                } else if (this.player.getState() == Player.STARTED) {
                    this.player.stop();
                }
            } catch (Exception e) {
            }
        } else if (request.command.equals("stop")) {
            if (this.player == null) {
                return;
            }
            // stop playback
            try {

                // Stop failures are ignored because reset then releases the player regardless.
                this.player.stop();
            } catch (Exception e) {
            }

            // reset both releases and sets cancelled, so a load still in progress is abandoned
            // too.
            reset();
        }
    }

    /**
     * Start timer for progress indicators
     */
    private void scheduleProgress() {
        // A tick runs now and then every 1000 ms, reading whichever player the field holds. When
        // the time has changed it reports a duration no smaller than the time, unless the duration
        // is unknown. For example, time 12000000 µs with duration 10000000 reports 12000000 for
        // both.
        if (timer == null) {
            timer = new Timer();
        }
        timer.schedule(new TimerTask() {
            public final void run() {
                long time = player.getMediaTime();
                long duration = 0;
                if (time != lastPosition) {
                    duration = player.getDuration();
                    if (duration != Player.TIME_UNKNOWN) {
                        // use last known time value if duration
                        // has been short-cut
                        if (duration < time) {
                            duration = time;
                        }
                    }

                    sendEvent(EVENT_ERROR, "0", time, duration);

                    lastPosition = time;
                }

                // Turn on backlight while playing video.
                if (request.command.equals("playvideo")) {
                    com.nokia.mid.ui.DeviceControl.setLights(0, 100);
                }
            }
        }, 0, 1000);
    }

    /**
     * Also clears startPending, so setPlaying(true) does nothing until playback has been paused
     * again.
     */
    public final void reset() {
        release();
        cancelled = true;
        startPending = false;
    }

    /**
     * Common code to realize, prefetch and start a player.
     */
    private final Player startPlayer(Player player, int loopCount)
            throws MediaException {
        // Checked before realize, so a reset between handle and here aborts the start; the
        // thread's catch then releases and reports the message.
        if (cancelled) {
            throw new MediaException("Playback cancelled");
        }
        if (player == null) {
            throw new MediaException("Could not create player");
        } else {

            // Realize and then prefetch are needed before start. The loop count is set on the
            // player and kept in the field for playerUpdate to count down.
            player.realize();
            player.prefetch();
            player.setLoopCount(loopCount);
            this.loopCount = loopCount;

            // prepare video control
            if (videoMode) {
                videoControl = (VideoControl) player
                        .getControl("VideoControl");
                if (videoControl != null) {

                    // The alternate mode passes a mode value other than USE_DIRECT_VIDEO. If that
                    // mode is rejected, the flag is cleared and the default mode below runs
                    // instead.
                    if (fallbackDisplay) {
                        try {
                            // alternative display mode
                            videoControl.initDisplayMode(81, request.canvas);

                            // check x/y params
                            int errorCount = 0;
                            // errorCount -1 marks a negative coordinate, so x=-5, y=40 places the
                            // viewport at 0,0.
                            if (displayX < 0 || displayY < 0) {
                                errorCount = -1;
                            }

                            // Set size and location for video viewport.
                            // Negative origin coords fall back to 0,0.
                            videoControl.setDisplayLocation((errorCount == -1)
                                    ? 0
                                    : displayX, (errorCount == -1) ? 0
                                    : displayY);
                            videoControl.setDisplaySize(displayWidth,
                                    displayHeight);
                        } catch (IllegalArgumentException iae) {
                            // use default if this mode is not supported
                            fallbackDisplay = false;
                        }
                    }

                    // default mode
                    if (!fallbackDisplay) {

                        // direct video on the request's canvas
                        videoControl.initDisplayMode(VideoControl.USE_DIRECT_VIDEO,
                                request.canvas);

                        // check display location
                        if (displayX == -1 || displayY == -1) {
                            // use default positions
                        } else {
                            // Only -1 keeps the default position; any other value is passed on as
                            // given.
                            videoControl.setDisplayLocation(displayX, displayY);
                        }

                        // check display size
                        if (displayWidth > 0 && displayHeight > 0) {
                            // When both sizes are positive they set the viewport; otherwise the
                            // video goes full screen and fullScreen records this for
                            // togglefullscreen.
                            videoControl.setDisplaySize(displayWidth,
                                    displayHeight);
                        } else {
                            videoControl.setDisplayFullScreen(true);
                            fullScreen = true;
                        }
                    }
                    videoControl.setVisible(true);
                } // end if video control
            }

            // this.player already holds this instance, because both callers assign createPlayer's
            // result to the field before calling. Volume is forced to full and unmuted for each
            // playback.
            VolumeControl volume = (VolumeControl) this.player
                    .getControl("VolumeControl");
            if (volume != null) {
                volume.setLevel(100);
                volume.setMute(false);
            }

            context.setError(false, null);
            player.start();
            return player;
        } // end else
    }

    /**
     * Returns a player instance for the given file.
     * 
     * @param url
     *            path to filename
     */
    private static final Player createPlayer(final String url,
            String mimeType, PlayerListener listener) throws MediaException {
        // Chooses a source by protocol. http, https and rtsp stream from the URL, and file tries
        // the root path and then a jar resource. Any other protocol opens a file connection or
        // reads the file into memory, falling back to a jar resource on error. Every failure
        // reaches the caller as a MediaException.
        Player player = null;
        try {
            String protocol = com.sk.jclient.util.FileStore.getProtocol(url);
            String filename = com.sk.jclient.util.FileStore.getFileName(url);

            // filename loaded from file system or current Jar?

            if (mimeType == null || mimeType.trim().length() == 0) {
                // A missing or blank mime type is taken from the extension: "clip.3gp" gives
                // video/3gpp and switches on videoMode, and an unknown extension gives an empty
                // string.
                mimeType = getMimeType(url);
            }
            // video?
            if (mimeType.startsWith("video")) {
                videoMode = true;
            }

            if (protocol.equals("http") || protocol.equals("https")
                    || protocol.equals("rtsp")) {
                player = Manager.createPlayer(url);
            } else if (protocol.equals("file")) {
                if (com.sk.jclient.util.FileStore.fileApiAvailable) {
                    try {
                        // Tries the file under the midlet's root path first; any exception counts
                        // as not found.
                        player = Manager.createPlayer(Main.midlet.rootPath
                                + "/" + filename);
                    } catch (Exception e) {
                        // file not found
                        player = null;
                    }
                }
                // Without the file API, or when that attempt failed, the name is loaded as a
                // resource from the application jar.
                if (player == null) {
                    // file not found, read from jar instead
                    inputStream = filename.getClass()
                            .getResourceAsStream("/" + filename);
                    player = Manager.createPlayer(inputStream, mimeType);
                }
            } else {
                try {
                    // check for old connection and close it
                    if (fileConnection != null) {
                        try {
                            fileConnection.close();
                        } finally {
                            fileConnection = null;
                        }
                    }
                    if (com.sk.jclient.util.FileStore.fileApiAvailable) {
                        // JSR-75 connection
                        fileConnection = Navigator.ImageLoader.openFileConnection(url,
                                Main.midlet.rootPath, false);
                        // get input stream
                        inputStream = fileConnection.openDataInputStream();
                        // try to create player
                        player = Manager.createPlayer(inputStream, mimeType);
                    } else {

                        // Without the file API, the whole file is read into memory and played from
                        // a byte array.
                        String decoded = com.sk.jclient.util.FileStore.normalizePath(url);
                        byte data[] = com.sk.jclient.Navigator.ImageLoader
                                .readBytes(decoded);
                        player = Manager.createPlayer(
                                new ByteArrayInputStream(data), mimeType);
                    }
                    
                } catch (Exception e) {
                    // unknown protocol? Try jar resource
                    inputStream = filename.getClass()
                            .getResourceAsStream("/" + filename);
                    // Every error above, including a failed connection, ends here with a jar
                    // resource attempt. A missing resource gives a null stream, which createPlayer
                    // rejects with IllegalArgumentException, reported as "Media stream not found".
                    try {
                        player = Manager.createPlayer(inputStream, mimeType);
                    } catch (IOException ioe) {
                        throw new MediaException("IO Error: " + ioe.getMessage());
                    } catch (IllegalArgumentException iae) {
                        throw new MediaException("Media stream not found");
                    }
                }

            } // end else create player from local or stored file

            // add player listener
            if (player != null) {
                player.addPlayerListener(listener);
            }

        } catch (Exception e) {
            e.printStackTrace();
            throw new MediaException(e.getMessage());
        }
        return player;
    }

    /**
     * Closes the player and its progress timer: on release, and before the next one is made
     */
    private final void closePlayer() {
        // The timer is cancelled first so that no tick reads a player being closed. Removing the
        // listener keeps close from calling back into playerUpdate.
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (player != null) {
            player.removePlayerListener(this);
            player.close();
            player = null;
        }
    }

    /**
     * Hides the video and closes the player and timer; the finally block then closes the stream
     * and connection even if that failed. Afterwards it clears the loading message, turns off
     * canvas video in video mode and unregisters this service.
     */
    private final void release() {
        try {
            if (videoControl != null) {
                videoControl.setVisible(false);
                videoControl = null;
            }
            closePlayer();
        } catch (Exception e) {

        } finally {

            // release current file stream (if any)
            try {
                if (inputStream != null) {
                    inputStream.close();
                    inputStream = null;
                }
            } catch (IOException ioe) {
            }
            // The connection is closed only when the file API is available, the only case in which
            // createPlayer opens one.
            if (com.sk.jclient.util.FileStore.fileApiAvailable) {
                try {
                    if (fileConnection != null) {
                        fileConnection.close();
                        fileConnection = null;
                    }
                } catch (IOException ioe) {
                }
            }

            // request immediate gc
            System.gc();
        }

        context.setError(false, null);
        if (videoMode) {
            request.canvas.setVideoActive(false);
        }
        Navigator.unregisterService(this);
    }

    public final String toString() {
        // name of service
        return "skmultimedia";
    }

    /**
     * Maps only these extensions, case-sensitively: "song.mp3" gives audio/mpeg, while "SONG.MP3"
     * and unknown extensions give an empty string.
     */
    private static final String getMimeType(String filename) {
        String mimeType = "";
        if (filename.endsWith(".mid") || filename.endsWith(".midi")) {
            mimeType = "audio/midi";
        } else if (filename.endsWith(".mp3")) {
            mimeType = "audio/mpeg";
        } else if (filename.endsWith(".wav")) {
            mimeType = "audio/x-wav";
        } else if (filename.endsWith(".3gp")) {
            mimeType = "video/3gpp";
        } else if (filename.endsWith(".mpg") || filename.endsWith(".mpeg")) {
            mimeType = "video/mpeg";
        }
        return mimeType;
    }
}
