/*
 * Base class for items painted on a MenuCanvas. It holds a position, size, colours, font, script
 * hooks and one flag word, and reports changes to a ComponentListener through fireEvent. The byte
 * codes are 2 for an attribute change, 3 and 4 for focus, 118 for a click, 119 for a geometry
 * change and 124 for a focus or blur script. Painting goes through paintAt, which records the
 * canvas position later used by paintBackground and by pointer hit tests, so hit tests only match
 * once the component has been painted. Scripts read and write state through invoke, getAttribute
 * and setAttribute, and flagOf maps the boolean attribute names onto flag bits.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.Request;
import com.sk.jclient.ui.ComponentListener;
import com.sk.jclient.ui.Fonts;
import com.sk.jclient.ui.ScriptCommand;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;

/**
 * Base of every item on a MenuCanvas.
 *
 * Flags: 1 redraw, 2 active, 8 focused, 0x10 fixed size, 0x40 keep the
 * focused child visible, 0x400 a down key latches key capture (0x80),
 * 0x2000 stack horizontally, 0x10000 scrollbars, 0x40000 focus wraps,
 * 0x200000 layout pending, 0x400000 focusable, 0x800000 looping content,
 * 0x1000000 scrollbar always drawn, 0x2000000 children need a redraw,
 * 0x4000000 hidden.
 */
public abstract class Component implements Element {
    // Directions: compared with ==
    public static final Byte DIRECTION_UP = new Byte((byte) 1);
    /**
     * Each direction is a distinct Byte instance, so a Byte built elsewhere with the same value
     * would not match.
     */
    public static final Byte DIRECTION_DOWN = new Byte((byte) 2);
    public static final Byte DIRECTION_LEFT = new Byte((byte) 3);
    public static final Byte DIRECTION_RIGHT = new Byte((byte) 4);

    /**
     * Setting visible to false sets this bit and clears the active bit 2, and a hidden component
     * is neither painted nor hit.
     */
    private static final int HIDDEN = 0x4000000;

    public String name;

    // Position in the parent and size
    public int left, top, width, height;

    /**
     * Starts as 2 (active only), so a new component is not focusable until the focusable attribute
     * sets 0x400000.
     */
    public int flags;

    // Colours; -1 is none
    public int color = 0;
    /**
     * With -1, paintBackground fills nothing.
     */
    public int bgColor = -1;
    public int focusedColor = 0;
    public int focusedBgColor = -1;

    public Font font;
    public int fontSize = -1;

    public String label;
    public Object value;

    // Scripts run on select, focus, blur and click
    public ScriptCommand selectCommand, focusAction, blurAction, clickAction;

    public Component parent;
    public Object owner;
    /**
     * Set only when the owner is a MenuCanvas; otherwise it stays null.
     */
    MenuCanvas container;
    public ComponentListener listener;

    int focusIndex = -1;

    // Where it was painted last, in canvas coordinates
    int screenX, screenY;

    /**
     * @param owner the MenuCanvas, a UiUpdate or null
     */
    public Component(String name, int x, int y, int width, int height,
                     Object owner, Font font) {
        this.name = name;
        this.left = x;
        this.top = y;
        this.width = width;
        this.height = height;
        // The fallback is read once here, so a later change to Fonts.defaultFont does not reach
        // components that already exist.
        this.font = font != null ? font : Fonts.defaultFont;
        this.flags = 2;
        setOwner(owner);
    }

    public void setOwner(Object owner) {
        this.owner = owner;
        // Any other owner leaves container at whatever it held before.
        if (owner instanceof MenuCanvas) {
            container = (MenuCanvas) owner;
        }
    }

    public void setListener(ComponentListener listener) {
        this.listener = listener;
    }

    /**
     * Sends an event to the listener.
     */
    public final void fireEvent(byte event, Object data) {
        // With no listener the event is dropped.
        if (listener != null) {
            listener.handleEvent(this, event, data);
        }
    }

    /**
     * Height comes first; setAttribute passes the current value for the dimension it does not
     * change.
     */
    public void setSize(int height, int width) {
        this.height = height;
        this.width = width;
        flags |= 1;
        fireEvent((byte) 119, null);
    }

    void setRows(int rowHeight, int rows) {
        // When rows is zero or negative the height stays as it was; rowHeight 12 and rows 3 give
        // 36.
        if (rows > 0) {
            height = rowHeight * rows;
        }
    }

    /**
     * Paints the component at its place; (x, y) is the origin of its parent.
     */
    final void paintAt(Graphics g, int x, int y) {
        // Even when hidden, the redraw bits are still cleared at the end of this method.
        if ((flags & HIDDEN) == 0) {
            x += left;
            y += top;
            // Adds the current translation so that screenX and screenY are canvas coordinates,
            // whatever translation the parent has applied.
            screenX = g.getTranslateX() + x;
            screenY = g.getTranslateY() + y;
            // clipRect can only narrow the clip, so the parent's clip is saved here and restored
            // after painting for the siblings that follow.
            int cx = g.getClipX(), cy = g.getClipY();
            int cw = g.getClipWidth(), ch = g.getClipHeight();
            g.clipRect(x, y, width, height);
            // An empty intersection, for example a child scrolled fully outside its parent, skips
            // paint entirely.
            if (g.getClipWidth() > 0 && g.getClipHeight() > 0) {
                paint(g, x, y);
            }
            g.setClip(cx, cy, cw, ch);
        }
        // Clears the redraw bit 1 and the children-redraw bit 0x2000000 together.
        flags &= ~0x2000001;
    }

    /**
     * Draws the component with its top left corner at (x, y).
     */
    protected void paint(Graphics g, int x, int y) {
    }

    protected void paintBackground(Graphics g) {
        // The focused background applies only while bit 8 is set and it is not -1; otherwise
        // bgColor is used, which may itself be -1.
        int c = (flags & 8) != 0 && focusedBgColor != -1 ? focusedBgColor : bgColor;
        if (c != -1) {
            g.setColor(c);
            // Converts back from canvas to translated coordinates: with translate y 20 and screenY
            // 50, the fill starts at y 30.
            g.fillRect(screenX - g.getTranslateX(), screenY - g.getTranslateY(), width, height);
        }
    }

    /**
     * One step of the canvas timer; returns true when anything moved.
     */
    protected boolean animateScroll(long now) {
        return false;
    }

    void handleKey(int key) {
        // Keys -5 and 5 act as a click, -1 and -3 give up the focus upward, and -2 and -4 give it
        // up downward; any other key is ignored.
        switch (key) {
            case -5:
            case Canvas.KEY_NUM5:
                handlePointerRelease();
                break;
            case -1:
            case -3:
                setFocusState(false, DIRECTION_UP);
                break;
            case -2:
            case -4:
                setFocusState(false, DIRECTION_DOWN);
                break;
        }
    }

    /**
     * A repeated key; containers hand it on to the focused child.
     */
    void dispatchKey(int key) {
    }

    /**
     * Returns true when the component uses the direction itself
     * (scrolling) instead of handing the focus on.
     */
    public boolean consumesDirection(Byte dir) {
        return false;
    }

    /**
     * Gains or loses the focus; dir is where the focus comes from or goes.
     * Fires 3 (focused) or 4 (focus moves on, with dir) and the
     * focusAction / blurAction scripts as event 124.
     */
    public void setFocusState(boolean focused, Byte dir) {
        // A focus change in either direction marks the component for redraw.
        flags |= 1;
        if (focused) {
            flags |= 8;
            if (focusAction != null) {
                // The focus script event 124 goes out before event 3, and in the blur branch it
                // goes out before event 4.
                fireEvent((byte) 124, focusAction);
            }
            fireEvent((byte) 3, dir);
        } else {
            flags &= ~8;
            if (blurAction != null) {
                fireEvent((byte) 124, blurAction);
            }
            fireEvent((byte) 4, dir);
        }
    }

    void onShown() {
        flags |= 1;
    }

    void onHidden() {
    }

    /**
     * Returns the component under the point, or null.
     */
    public Component handlePointerPress(int x, int y) {
        // Compares against the coordinates from the last paintAt; a component never painted still
        // has screenX and screenY at 0.
        if ((flags & HIDDEN) == 0 && x >= screenX && x < screenX + width
                && y >= screenY && y < screenY + height) {
            return this;
        }
        return null;
    }

    public boolean handlePointerDrag(int x, int y) {
        return false;
    }

    /**
     * A click: fires clickAction, or else selectCommand, as event 118.
     */
    public boolean handlePointerRelease() {
        // When both scripts are set, only clickAction fires.
        ScriptCommand command = clickAction != null ? clickAction : selectCommand;
        if (command == null) {
            return false;
        }
        fireEvent((byte) 118, command);
        return true;
    }

    public Element findChild(String name) {
        return null;
    }

    public String getFocusedItemName() {
        // A ComponentOwner is named by its title rather than by name.
        if (this instanceof ComponentOwner) {
            return "ui." + ((ComponentOwner) this).getTitle();
        }
        return "ui." + name;
    }

    /**
     * ui.&lt;name&gt;.getattribute(key) and ui.&lt;name&gt;.setattribute(key, value).
     */
    public void invoke(Request request) {
        Object[] args = request.args;
        // getattribute needs at least one argument and setattribute at least two; any other
        // command leaves request.result untouched. String.valueOf turns a null argument into the
        // text "null".
        if ("getattribute".equals(request.command) && args != null && args.length > 0) {
            request.result = getAttribute(String.valueOf(args[0]));
        } else if ("setattribute".equals(request.command) && args != null && args.length > 1) {
            setAttribute(String.valueOf(args[0]), String.valueOf(args[1]));
        }
    }

    public void setAttribute(String key, String value) {
        if ("x".equals(key)) {
            // A non-numeric value makes parseInt throw before any event fires.
            left = Integer.parseInt(value);
            fireEvent((byte) 119, null);
        } else if ("y".equals(key)) {
            top = Integer.parseInt(value);
            fireEvent((byte) 119, null);
        } else if ("w".equals(key)) {
            setSize(height, Integer.parseInt(value));
        } else if ("h".equals(key)) {
            setSize(Integer.parseInt(value), width);
        } else if ("color".equals(key)) {
            int c = parseColor(value);
            // The focus colour follows the text colour only while the two are equal: both 0 and
            // color set to "ff0000" gives both 0xFF0000, while a different focus colour stays.
            if (focusedColor == color) {
                focusedColor = c;
            }
            color = c;
        } else if ("bgcolor".equals(key)) {
            bgColor = parseColor(value);
        } else if ("focuscolor".equals(key)) {
            focusedColor = parseColor(value);
        } else if ("focusbgcolor".equals(key)) {
            focusedBgColor = parseColor(value);
        } else if ("label".equals(key)) {
            label = value;
        } else if ("value".equals(key)) {
            this.value = value;
        } else if ("font".equals(key)) {
            font = parseFont(value);
        } else if ("visible".equals(key)) {
            if (parseBoolean(value)) {
                // Making the component visible also sets the active bit 2 again.
                flags = (flags & ~HIDDEN) | 2;
            } else {
                flags = (flags & ~2) | HIDDEN;
            }
        } else if ("onselect".equals(key)) {
            selectCommand = toCommand(value);
        } else if ("onfocus".equals(key)) {
            focusAction = toCommand(value);
        } else if ("onblur".equals(key)) {
            blurAction = toCommand(value);
        } else if ("onclick".equals(key)) {
            clickAction = toCommand(value);
        } else {
            int flag = flagOf(key);
            if (flag == 0) {
                // An unknown key returns here, so nothing is marked for redraw and no event 2 is
                // fired.
                return;
            }
            if (parseBoolean(value)) {
                flags |= flag;
            } else {
                flags &= ~flag;
            }
        }
        // Every recognised key marks a redraw and reports the key name with event 2.
        flags |= 1;
        fireEvent((byte) 2, key);
    }

    public String getAttribute(String key) {
        if ("x".equals(key)) {
            return Integer.toString(left);
        } else if ("y".equals(key)) {
            return Integer.toString(top);
        } else if ("w".equals(key)) {
            return Integer.toString(width);
        } else if ("h".equals(key)) {
            return Integer.toString(height);
        } else if ("color".equals(key)) {
            // Hex with no prefix or padding; -1 gives "-1", which parseColor reads back as -1.
            return Integer.toString(color, 16);
        } else if ("bgcolor".equals(key)) {
            return Integer.toString(bgColor, 16);
        } else if ("focuscolor".equals(key)) {
            return Integer.toString(focusedColor, 16);
        } else if ("focusbgcolor".equals(key)) {
            return Integer.toString(focusedBgColor, 16);
        } else if ("label".equals(key)) {
            return label;
        } else if ("value".equals(key)) {
            return value == null ? null : value.toString();
        } else if ("name".equals(key)) {
            return name;
        } else if ("visible".equals(key)) {
            return String.valueOf((flags & HIDDEN) == 0);
        } else if ("focused".equals(key)) {
            return String.valueOf((flags & 8) != 0);
        } else if ("onselect".equals(key)) {
            return selectCommand == null ? null : selectCommand.script;
        } else if ("onfocus".equals(key)) {
            return focusAction == null ? null : focusAction.script;
        } else if ("onblur".equals(key)) {
            return blurAction == null ? null : blurAction.script;
        } else if ("onclick".equals(key)) {
            return clickAction == null ? null : clickAction.script;
        }
        int flag = flagOf(key);
        // Unknown keys, and keys such as "font" that are only settable, return null.
        return flag == 0 ? null : String.valueOf((flags & flag) != 0);
    }

    // The flag a boolean attribute stands for, or 0
    private static int flagOf(String key) {
        if ("focusable".equals(key)) {
            return 0x400000;
        } else if ("scrollbars".equals(key)) {
            return 0x10000;
        } else if ("wrap".equals(key)) {
            return 0x40000;
        } else if ("loop".equals(key)) {
            return 0x800000;
        } else if ("horizontal".equals(key)) {
            return 0x2000;
        } else if ("alwaysshow".equals(key)) {
            return 0x1000000;
        } else if ("latch".equals(key)) {
            return 0x400;
        } else if ("keepvisible".equals(key)) {
            return 0x40;
        }
        return 0;
    }

    private static ScriptCommand toCommand(String script) {
        if (script == null || script.length() == 0) {
            return null;
        }
        // Wraps the script in a SCREEN command with an empty label and priority 0; an empty script
        // clears the hook.
        return new ScriptCommand("", Command.SCREEN, 0, script, null, null);
    }

    // "small", "medium" or "large", optionally with "bold", "italic",
    // "underlined", "monospace" or "system"
    private static Font parseFont(String value) {
        value = value.toLowerCase();
        // "large" is checked before "small", and the size defaults to medium when neither word
        // appears.
        int size = value.indexOf("large") != -1 ? javax.microedition.lcdui.Font.SIZE_LARGE : value.indexOf("small") != -1 ? javax.microedition.lcdui.Font.SIZE_SMALL : javax.microedition.lcdui.Font.SIZE_MEDIUM;
        int style = (value.indexOf("bold") != -1 ? javax.microedition.lcdui.Font.STYLE_BOLD : 0)
                | (value.indexOf("italic") != -1 ? javax.microedition.lcdui.Font.STYLE_ITALIC : 0)
                | (value.indexOf("underline") != -1 ? javax.microedition.lcdui.Font.STYLE_UNDERLINED : 0);
        // "mono" wins over "system", and the face defaults to proportional.
        int face = value.indexOf("mono") != -1 ? javax.microedition.lcdui.Font.FACE_MONOSPACE : value.indexOf("system") != -1 ? javax.microedition.lcdui.Font.FACE_SYSTEM : javax.microedition.lcdui.Font.FACE_PROPORTIONAL;
        return Font.getFont(face, size, style);
    }

    /**
     * Parses a colour: "FF0000", "#FF0000", "0xFF0000"; empty or "-1" is -1 (none).
     */
    public static int parseColor(String value) {
        if (value == null) {
            return -1;
        }
        value = value.trim();
        // Strips at most one prefix, so "#0x12" keeps "0x12" and then fails to parse.
        if (value.startsWith("#")) {
            value = value.substring(1);
        } else if (value.startsWith("0x") || value.startsWith("0X")) {
            value = value.substring(2);
        }
        // A leading minus, as in "-1", means no colour rather than a negative value.
        if (value.length() == 0 || value.startsWith("-")) {
            return -1;
        }
        // Parsing as a long lets eight hex digits wrap into a negative int instead of throwing, so
        // "FF000000" becomes -16777216; non-hex text throws NumberFormatException.
        return (int) Long.parseLong(value, 16);
    }

    /**
     * "true", "1" and "yes" are true.
     */
    public static boolean parseBoolean(String value) {
        if (value == null) {
            return false;
        }
        value = value.trim().toLowerCase();
        // Matching ignores case and surrounding spaces; any other word, such as "on", is false.
        return value.equals("true") || value.equals("1") || value.equals("yes");
    }
}
