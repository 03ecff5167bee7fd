package com.sk.jclient.ui.components;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

/**
 * A font with a colour: wraps a javax.microedition.lcdui.Font.
 */
public final class Font {
    private final javax.microedition.lcdui.Font font;

    /**
     * The colour text is drawn in.
     */
    public int color = 0;

    private Font(javax.microedition.lcdui.Font font) {
        this.font = font;
    }

    /**
     * Returns a font for the lcdui constants, in the order face
     * (FACE_*), size (SIZE_*), style (STYLE_*).
     */
    public static Font getFont(int face, int size, int style) {
        return new Font(javax.microedition.lcdui.Font.getFont(face, style, size));
    }

    public final int getHeight() {
        return font.getHeight();
    }

    /**
     * Draws the text in this font and its colour.
     */
    public final void drawString(Graphics g, String text, int x, int y, int anchor) {
        if (text == null) {
            return;
        }
        g.setFont(font);
        g.setColor(color);
        g.drawString(text, x, y, anchor);
    }

    /**
     * Returns the width of the text in the given font.
     */
    public static int stringWidth(String text, Font f) {
        if (text == null) {
            return 0;
        }
        if (f == null) {
            f = com.sk.jclient.ui.Fonts.defaultFont;
        }
        return f.font.stringWidth(text);
    }

    /**
     * Splits the text into lines at each '\n' and, when wrap is true,
     * at spaces so that each line fits the width.
     */
    public static String[] splitLines(String text, int width, Font f, boolean wrap) {
        if (text == null) {
            return new String[0];
        }
        Vector lines = new Vector();
        int start = 0;
        while (true) {
            int end = text.indexOf('\n', start);
            String line = end == -1 ? text.substring(start) : text.substring(start, end);
            if (wrap && width > 0) {
                wrapLine(line, width, f, lines);
            } else {
                lines.addElement(line);
            }
            if (end == -1) {
                break;
            }
            start = end + 1;
        }
        String[] result = new String[lines.size()];
        lines.copyInto(result);
        return result;
    }

    // Breaks one line at spaces; a word wider than the width stays whole
    private static void wrapLine(String line, int width, Font f, Vector lines) {
        while (stringWidth(line, f) > width) {
            int cut = -1;
            int space = line.indexOf(' ');
            while (space != -1 && stringWidth(line.substring(0, space), f) <= width) {
                cut = space;
                space = line.indexOf(' ', space + 1);
            }
            if (cut == -1) {
                cut = space;
            }
            if (cut == -1) {
                break;
            }
            lines.addElement(line.substring(0, cut));
            line = line.substring(cut + 1);
        }
        lines.addElement(line);
    }
}
