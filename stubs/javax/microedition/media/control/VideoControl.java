/*
 * Stand-in for javax.microedition.media.control.VideoControl (JSR-135), used because
 * MicroEmulator 2.0.4 has no video support and no such interface. Only the members the client
 * calls. MicroEmulator's players return null for getControl("VideoControl"), so nothing
 * implements it; it lets the client compile and load.
 */
package javax.microedition.media.control;

import javax.microedition.media.Control;
import javax.microedition.media.MediaException;

public interface VideoControl extends Control {
    int USE_DIRECT_VIDEO = 1;

    Object initDisplayMode(int mode, Object arg);

    void setDisplayLocation(int x, int y);

    void setDisplaySize(int width, int height) throws MediaException;

    void setDisplayFullScreen(boolean fullScreenMode) throws MediaException;

    void setVisible(boolean visible);
}
