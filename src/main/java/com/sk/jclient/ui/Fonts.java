package com.sk.jclient.ui;

import com.sk.jclient.ui.components.Font;

/**
 * The fonts of the client and the conversion of script text.
 */
public final class Fonts {
    /**
     * The default font: proportional, small, plain.
     */
    public static final Font DEFAULT = Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.SIZE_SMALL, javax.microedition.lcdui.Font.STYLE_PLAIN);

    /**
     * Components made later with a null font pick up whatever this holds then.
     */
    public static Font defaultFont = DEFAULT;

    /**
     * The font of the emulated soft-key menus; null means defaultFont.
     */
    public static Font menuFont = null;

    private Fonts() {
    }

    /**
     * Converts a script string literal for display: the escape
     * sequence backslash-n becomes a line break.
     */
    public static String convert(String text) {
        // null and text without the escape are returned as they are.
        if (text == null || text.indexOf("\\n") == -1) {
            return text;
        }
        StringBuffer sb = new StringBuffer();
        int start = 0;
        int pos;
        // For example, "a\\nb" becomes "a", a line break, then "b". A doubled backslash before n
        // is converted too.
        while ((pos = text.indexOf("\\n", start)) != -1) {
            sb.append(text.substring(start, pos)).append('\n');
            start = pos + 2;
        }
        sb.append(text.substring(start));
        return sb.toString();
    }
}
