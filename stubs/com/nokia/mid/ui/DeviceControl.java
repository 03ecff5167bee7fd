/*
 * Stand-in for com.nokia.mid.ui.DeviceControl (Nokia UI API), used because MicroEmulator has
 * no Nokia API. setLights keeps the light level and prints each change of it on standard output.
 */
package com.nokia.mid.ui;

public class DeviceControl {
    private static int backlight = -1;
    private static long calls;

    private DeviceControl() {
    }

    /** Light 0 is the display backlight; level 0 (off) to 100 (full). */
    public static synchronized void setLights(int num, int level) {
        if (num != 0) {
            throw new IllegalArgumentException("no light " + num);
        }
        if (level < 0 || level > 100) {
            throw new IllegalArgumentException("light level " + level + " out of range 0-100");
        }
        calls++;
        if (level != backlight) {
            backlight = level;
            System.out.println("[DeviceControl] setLights(" + num + ", " + level + "): backlight "
                    + (level == 0 ? "off" : "on at " + level + "%") + " (call " + calls + ")");
        }
    }
}
