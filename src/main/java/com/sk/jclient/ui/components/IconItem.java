/*
 * Draws a selectable menu item made of a background image or fill colour, an optional icon and
 * text split into lines, with separate normal and focused assets chosen by bit 8 of flags. The
 * layout byte picks the mode: 0 places icon and text by alignment, 2 draws only a background
 * image, and 3 draws only aligned text. updateSize recomputes width, text width, lines and height
 * from the text, styles and images unless a size is fixed, and paint relies on the lines it
 * leaves. When an image arrives later through onEvent, it is stored by matching its url, the size
 * is recomputed and a redraw event is fired. setAttribute changes one property, then resizes and
 * fires change events.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.Navigator;
import com.sk.jclient.ui.ScriptCommand;
import com.sk.jclient.util.Lifecycle;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class IconItem extends Component implements Lifecycle {
    // Alignment
    public byte horizontalAlign = 0;
    /**
     * Horizontal values are 0 left, 1 right and 2 centre; vertical values are 0 top, 1 centre and
     * 2 bottom, as read by computeLayout and the other alignment helpers.
     */
    public byte verticalAlign = 0;

    // Inner padding
    public int padding = 0;

    /**
     * padding surrounds the icon and inset surrounds the text. Both are added once per side, hence
     * the doubling with << 1 throughout.
     */
    public int inset = 0;

    // Layout
    public byte layout;


    // Styles
    public Font altStyle;


    // Dynamic attributes
    public Boolean checked;

    // Text lines
    private String text[] = null;
    private boolean wrap = false;
    /**
     * paintBackground refreshes this from the current style; layout 2 never sets it.
     */
    private int lineHeight = 0;


    // Assets for all possible item states
    private Image images[][];

    // Image identifiers
    private String bgImageSrc;
    /**
     * Each source string is kept so onEvent can put an arriving image in the right slot. A url
     * equal to several sources fills each of them.
     */
    private String iconSrc;
    private String selectedBgImageSrc;
    private String selectedIconSrc;

    // Current assets tuple
    private Font style = null; // Style for current state
    private Image iconImage = null;
    private Image bgImage = null;
    /**
     * computeLayout recomputes this on every layout 0 paint: [0] holds the icon offsets and [1]
     * the text offsets, each as {x, y}.
     */
    private int layoutInsets[][] = null;

    // Fixed size flags
    private boolean widthFixed = false;
    /**
     * When set, updateWidth, updateHeight and sizeFromBackground keep the current size.
     */
    private boolean heightFixed = false;

    /**
     * Width handed to Font.splitLines when breaking the text into lines.
     */
    private int contentWidth = 0;


    /**
     * Shared output of alignText and computeTextOffsets, both of which reset it before use.
     */
    private int textX = 0;
    private int textY = 0;
    private int textAnchor = Graphics.TOP | Graphics.LEFT;

    /**
     * The base class is built with -1 sizes. The given sizes are applied after all images are
     * requested, so updateSize can measure them.
     */
    public IconItem(String name, String value, MenuCanvas menu,
                    int x, int y, int width, int height, ScriptCommand select,
                    String bgImage, String iconImage,
                    String selectedBgImage, String selectedIconImage,
                    Font style, byte layout, boolean wrap) {

        super(name, x, y, -1, -1, menu, style);

        this.value = value;
        selectCommand = select; // Script to execute on item select

        this.layout = layout;
        this.wrap = wrap;

        /* Load assets for normal state */
        images = new Image[2][2];
        // images[0] holds the normal assets and images[1] the focused ones; index [0] is the
        // background and [1] the icon. A slot is filled only if still empty, so an image already
        // stored by onEvent is not overwritten.
        if (bgImage != null) {
            bgImageSrc = bgImage;
            Image img = Navigator.ImageLoader.getImage(bgImageSrc, this);
            synchronized(images) {
                if (images[0][0] == null) {
                    images[0][0] = img;
                }
            }
        }
        if (iconImage != null) {
            iconSrc = iconImage;
            Image img = Navigator.ImageLoader.getImage(iconSrc, this);
            synchronized(images) {
                if (images[0][1] == null) {
                    images[0][1] = img;
                }
            }
        }

        /* Load assets for focused state */
        if (selectedBgImage != null) {
            selectedBgImageSrc = selectedBgImage;
            Image img = Navigator.ImageLoader.getImage(selectedBgImageSrc, this);
            synchronized(images) {
                if (images[1][0] == null) {
                    images[1][0] = img;
                }
            }
        }
        if (selectedIconImage != null) {
            selectedIconSrc = selectedIconImage;
            Image img = Navigator.ImageLoader.getImage(selectedIconSrc, this);
            synchronized(images) {
                if (images[1][1] == null) {
                    images[1][1] = img;
                }
            }
        }

        // Sizes given at construction are treated as fixed
        this.height = height;
        this.width = width;
        // A positive size is fixed. Zero or negative lets updateSize derive it, so a width of 0
        // gets measured from the text and images.
        if (this.height > 0) {
            heightFixed = true;
        }
        if (this.width > 0) {
            widthFixed = true;
        }
        updateSize();
    }

    /**
     * Synchronized with updateSize, so the text array and sizes do not change mid-paint.
     */
    protected final synchronized void paint(Graphics g, int x, int y) {
        // Dispatch by layout since it's the main difference
        switch (layout) {
            case 0: {
                /* Paint background and icon */
                this.paintBackground(g, x, y);

                // Must follow paintBackground, which sets lineHeight and iconImage for the current
                // focus state.
                layoutInsets = this.computeLayout(lineHeight, iconImage);

                if (iconImage != null) {
                    g.drawImage(iconImage,
                            x+layoutInsets[0][0],
                            y+layoutInsets[0][1],
                            Graphics.TOP | Graphics.LEFT);
                }

                // text comes from the last updateSize. The anchor matches the x offset
                // computeLayout chose, for example RIGHT with x at the text's right edge.
                for (int i = 0; i < text.length; i++) {
                    if (horizontalAlign == 2) {
                        style.drawString(g, text[i],
                                x+layoutInsets[1][0],
                                y+layoutInsets[1][1]+i*lineHeight,
                                Graphics.HCENTER | Graphics.TOP);
                    } else {
                        if (horizontalAlign == 1) {
                            style.drawString(g, text[i],
                                    x+layoutInsets[1][0],
                                    y+layoutInsets[1][1]+i*lineHeight,
                                    Graphics.RIGHT | Graphics.TOP);
                        } else {
                            style.drawString(g, text[i],
                                    x+layoutInsets[1][0],
                                    y+layoutInsets[1][1]+i*lineHeight,
                                    Graphics.LEFT | Graphics.TOP);
                        }
                    }

                }

                break;
            }

            // Only the background image is drawn, placed by alignment; the focused image is used
            // only when the item is focused and that image exists. For example, horizontal 2 with
            // vertical 1 anchors the image by its centre at (width/2, height/2).
            case 2: {
                // Paint background
                if (bgColor != -1) {
                    g.setColor(bgColor);
                    g.fillRect(x, y, width, height);
                }

                /* Paint the background image at its aligned position */
                computeTextOffsets();

                // the focused image when there is one
                bgImage = images[(flags & 8) != 0 && images[1][0] != null ? 1 : 0][0];
                if (bgImage != null) {
                    g.drawImage(bgImage,
                            x+textX,
                            y+textY,
                            textAnchor);
                }
                break;
            }

            // Lines start at the item's top edge; only the horizontal position follows alignment.
            case 3: {
                /* Paint text only */
                this.paintBackground(g, x, y);
                alignText();
                for (int i = 0; i < text.length; i++) {
                    style.drawString(g, text[i], x+textX,
                            y+i*lineHeight, textAnchor);
                }
                break;
            }
        }
    }

    // Internal helper routine to deal with text alignment
    private void alignText() {
        // Right alignment draws from the item's right edge with a RIGHT anchor, and centre
        // alignment from width/2 with HCENTER. Any other value is left-aligned.
        textX = 0;
        switch (horizontalAlign) {
            case 1: {
                // Right edge of item
                this.textX = width;
                this.textAnchor = Graphics.RIGHT | Graphics.TOP;
                break;
            }

            case 2: {
                // Center alignment
                textX = width >> 1;
                this.textAnchor =
                        Graphics.HCENTER | Graphics.TOP;
                break;
            }

            default: {
                // Left aligned
                textX = 0;
                this.textAnchor =
                        Graphics.LEFT | Graphics.TOP;
                break;
            }
        }
    }


    // Computes the position and anchor of the background image
    // from the vertical and horizontal alignment.
    private void computeTextOffsets() {
        // Vertical alignment sets the y offset and vertical anchor first. The horizontal part is
        // then ORed in, so one anchor carries both.
        int anchor = Graphics.TOP;
        textX = 0;
        textY = 0;

        // Pad Y position first
        switch (verticalAlign) {
            case 1: {
                anchor = Graphics.VCENTER;
                textY = this.height >> 1;
                break;
            }

            case 2: {
                anchor = Graphics.BOTTOM;
                textY = this.height;
                break;
            }

            default: {
                // Top is the default
                break;
            }
        }
        switch (horizontalAlign) {
            case 2: {
                textX = width >> 1;
                anchor |= Graphics.HCENTER;
                break;
            }

            case 1: {
                textX = width;
                anchor |= Graphics.RIGHT;
                break;
            }

            default: {
                // Left is the default
                anchor |= Graphics.LEFT;
                break;
            }
        }

        textAnchor = anchor;
    }

    // Select key fires the item's command; navigation keys scroll
    // or hand the focus on
    final void handleKey(int code) {
        // The negative codes -5 to -1 are handled like keys 5, 6, 4, 8 and 2. When the component
        // does not consume a direction, focus is released: right hands it on downward and left
        // upward.
        switch (code) {
            case -5:
            case Canvas.KEY_NUM5:
                // Event 118 carries selectCommand; onEvent uses the same event code to run a
                // download script.
                fireEvent((byte) 118, selectCommand);
                break;
            case -4:
            case Canvas.KEY_NUM6:
                if (!consumesDirection(Component.DIRECTION_RIGHT)) {
                    setFocusState(false, Component.DIRECTION_DOWN);
                    return;
                }
                break;
            case -3:
            case Canvas.KEY_NUM4:
                if (!consumesDirection(Component.DIRECTION_LEFT)) {
                    setFocusState(false, Component.DIRECTION_UP);
                    return;
                }
                break;
            case -2:
            case Canvas.KEY_NUM8:
                if (!consumesDirection(Component.DIRECTION_DOWN)) {
                    setFocusState(false, Component.DIRECTION_DOWN);
                    return;
                }
                break;
            case -1:
            case Canvas.KEY_NUM2:
                if (!consumesDirection(Component.DIRECTION_UP)) {
                    setFocusState(false, Component.DIRECTION_UP);
                    return;
                }
                break;
            default:
                break;
        }
    }

    /**
     * Besides drawing, this sets style, lineHeight, iconImage and bgImage for the current state,
     * which paint then uses. Each focused slot falls back to the normal one when empty. A
     * background image is drawn unscaled at the top left and replaces any fill colour.
     */
    private void paintBackground(Graphics g, int x, int y) {
        // If focused use appropriate background images
        int focus = 0;
        if ((flags & 8) != 0) {
            focus = 1;
        }

        // Apply style
        style = resolveStyle();
        lineHeight = style.getHeight();

        // Pick the images for the current state
        iconImage = images[focus][1] != null
                ? images[focus][1]
                : images[0][1];
        bgImage = images[focus][0] != null
                ? images[focus][0]
                : images[0][0];

        if (bgImage != null) {
            g.drawImage(bgImage, x, y, Graphics.TOP | Graphics.LEFT);
            return;
        }

        // -1 means no colour. The focused colour is used only while focused, otherwise the normal
        // colour, otherwise nothing is filled.
        if (focusedBgColor != -1 && (flags & 8) != 0) {
            g.setColor(focusedBgColor);
        } else if (bgColor != -1) {
            g.setColor(bgColor);
        } else {
            return;
        }

        g.fillRect(x, y, width, height);
    }

    /**
     * Event 3 delivers a loaded Image in param for url. Event 4 asks for url to be fetched by
     * firing event 118 with a contentserver.httppulldownload script. Other events are ignored.
     */
    public final void onEvent(byte event, String url, Object param) {
        switch (event) {
            case 3: {
                // Find the matching asset
                Image img = (Image)param;
                synchronized(images) {
                    if (url.equals(bgImageSrc)) {
                        images[0][0] = img;
                    }
                    if (url.equals(selectedBgImageSrc)) {
                        images[1][0] = img;
                    }
                    if (url.equals(iconSrc)) {
                        images[0][1] = img;
                    }
                    if (url.equals(selectedIconSrc)) {
                        images[1][1] = img;
                    }
                }

                // Update size with the new assets
                updateSize();

                // Request a redraw
                fireEvent((byte) 121, this);
                break;
            }
            case 4: {
                // Request the asset through a download script
                fireEvent((byte) 118, new ScriptCommand("", Command.SCREEN, 0,
                        "contentserver.httppulldownload('" +
                        url + "');", null, null));
                break;
            }
        }
    }

    // Recomputes size and text lines for the current layout
    public final synchronized void updateSize() {
        // contentWidth is cleared first, so layout 2 and unknown layouts leave it at 0.
        contentWidth = 0;

        // Dispatch by layout type
        switch (layout) {
            case 3: {
                /* Derive size from text */
                updateWidth();
                Image max = this.iconWithMaxWidth();

                // Text-only items break lines at the full item width, without subtracting inset.
                contentWidth = this.width;

                this.loadLines(widerStyle());
                updateHeight();
                break;
            }

            case 0: {
                // Without a fixed size the item is measured from its content, so alignment is
                // reset to left and top.
                if (!widthFixed) {
                    // Normalize alignment
                    horizontalAlign = 0;
                }
                if (!heightFixed) {
                    verticalAlign = 0;
                }
                updateWidth();

                // Compute max icon width and content width too
                Image maxIcon = this.iconWithMaxWidth();

                // Content width
                contentWidth = (this.width - (inset << 1));
                // For example, width 100 with inset 4 gives 92; an icon 20 wide with padding 3
                // takes 26 more, leaving 66. A centred icon sits above the text, so the width is
                // not reduced.
                if (maxIcon != null && horizontalAlign != 2) {
                    // Subtract icon width and paddings
                    contentWidth -= maxIcon.getWidth() + (padding << 1);
                }

                // Lines are split with the wider style, so the breaks hold for the wider of the
                // two focus styles.
                this.loadLines(widerStyle());
                updateHeight();
                break;
            }

            // Only the normal background image sets the size.
            case 2: {
                /* Derive size from background */
                sizeFromBackground();
                break;
            }
        }
    }

    /**
     * Event 121 is fired before the change and event 2, with the attribute name, after it. Image
     * attributes replace their slot unconditionally, unlike the constructor.
     */
    public final void setAttribute(String attribute, String value) {
        fireEvent((byte) 121, this);

        /* Image attributes */
        if ("bgimage".equals(attribute) || "src".equals(attribute)) {
            // Store filename and load the image
            bgImageSrc = value;
            synchronized(images) {
                images[0][0] =
                    Navigator.ImageLoader.getImage(bgImageSrc, this);
            }
        } else if ("icon".equals(attribute)) {
            iconSrc = value;
            synchronized(images) {
                images[0][1] =
                    Navigator.ImageLoader.getImage(iconSrc, this);
            }
        } else if ("selectedbgimage".equals(attribute)) {
            selectedBgImageSrc = value;
            synchronized(images) {
                images[1][0] =
                    Navigator.ImageLoader.getImage(selectedBgImageSrc,
                            this);
            }
        } else if ("selectedicon".equals(attribute)) {
            selectedIconSrc = value;
            synchronized(images) {
                images[1][1] =
                    Navigator.ImageLoader.getImage(selectedIconSrc,
                            this);
            }
        } else if ("value".equals(attribute) ||
                "text".equals(attribute)) {
            this.value = value;
        } else if (attribute.equals("checked")) {
            // Special handler for checked state
            checked = Component.parseBoolean(value)
                    ? Boolean.TRUE
                    : Boolean.FALSE;
        } else {
            super.setAttribute(attribute, value);
        }

        // The base class applies w and h, and they are marked fixed here. A negative size set
        // afterwards unfixes it again, so updateSize measures it.
        if ("w".equals(attribute)) {
            widthFixed = true;
        }
        if ("h".equals(attribute)) {
            heightFixed = true;
        }
        if (width < 0) {
            widthFixed = false;
        }
        if (height < 0) {
            heightFixed = false;
        }

        /* Handle UI updates. By default update size */
        updateSize();

        // Notify about the changed attribute
        fireEvent((byte) 2, attribute);
    }

    /**
     * checked reads as "false" until it is set; other keys go to the base class.
     */
    public final String getAttribute(String key) {
        if ("bgimage".equals(key)) {
            return bgImageSrc;
        }
        if ("icon".equals(key)) {
            return iconSrc;
        }
        if ("selectedbgimage".equals(key)) {
            return selectedBgImageSrc;
        }
        if ("selectedicon".equals(key)) {
            return selectedIconSrc;
        }
        if (key.equals("checked")) {
            return checked == null ? "false" : checked.toString();
        }
        return super.getAttribute(key);
    }

    public final void setFocusState(boolean focused, Byte dir) {
        super.setFocusState(focused, dir);
    }

    // Load the set of lines for appropriate style
    private void loadLines(Font f) {
        // Holds the same lock as paint, so the text array is swapped in one step. value must be a
        // String.
        synchronized(this) {
            text = Font.splitLines((String) value,
                    contentWidth, f, wrap);
        }
    }


    /**
     * Compute the appropriate font style for the
     * item's current state
     */
    private Font resolveStyle() {
        // Focused items use altStyle when present, otherwise font, and always take focusedColor.
        // The colour is written into the Font object itself, so every user of that Font sees it;
        // font must be non-null whenever altStyle is not used.
        Font f = null;

        // Text color for the normal state
        int textColor = color;

        if ((flags & 8) != 0) {
            // Only override current font choice if focused
            // style is actually defined
            f = (altStyle != null)
                    ? altStyle
                    : font;

            textColor = focusedColor;
        } else {
            f = font;
        }

        // Apply the text color for the current state
        f.color = textColor;
        return f;
    }


    /**
     * Returns the wider of the normal and focused styles, or
     * whichever of them is defined.
     */
    private Font widerStyle() {
        // Compares the width of "X" in each style, and altStyle wins a tie. Returns null only when
        // both styles are null.
        if (font != null) {
            if (altStyle != null) {
                if (Font.stringWidth("X", font) >
                        Font.stringWidth("X", altStyle)) {

                    return font;
                }

                return altStyle;
            } else {
                return font;
            }
        } else if (altStyle != null) {
            return altStyle;
        }
        return null;
    }

    // Pick the font style that allows the tallest
    // layout
    private Font tallerStyle() {
        // A tie picks altStyle. With no altStyle, font is returned even if it is null.
        if (font != null) {
            if (altStyle != null) {
                if (font.getHeight() >
                        altStyle.getHeight()) {
                    return font;
                }
                return altStyle;
            }
        } else if (altStyle != null) {
            return altStyle;
        }
        return font;
    }

    /**
     * Computes the icon ([0]) and text ([1]) offsets as {x, y} pairs
     * for the current horizontal and vertical alignment.
     */
    private int[][] computeLayout(int thisLineHeight, Image img) {
        // For example, horizontal 0 and vertical 0 with a 16x16 icon, padding 2 and inset 4 place
        // the icon at (2, 2) and the text at (24, 4).
        int[][] ret = new int[2][2];
        int textHeight = (text == null) ? 0 : text.length*thisLineHeight;

        switch (horizontalAlign) {
            // Centre alignment puts the icon centred above the text, with the text anchored at
            // width/2. For width 100, an icon 16 wide, padding 2 and inset 4, the icon sits at x
            // 42, y 2 and the text at y 24.
            case 2: {
                // Icon centered above the text
                if (img != null) {
                    ret[0][0] = (width - img.getWidth()) >> 1;
                    ret[1][1] = img.getHeight() + (padding<<1) + inset;
                    ret[0][1] = padding;
                }
                ret[1][0] = width >> 1;
                break;
            }

            case 1: {
                if (img != null) {
                    // Right alignment puts the icon against the right edge after padding. The
                    // text's right edge sits left of the icon by inset plus both paddings.
                    ret[0][0] = this.width - this.padding -img.getWidth();
                    ret[1][0] = this.width - inset -(padding<<1)
                                    - img.getWidth();
                } else {
                    ret[1][0] = width - inset;
                }
                break;
            }

            case 0: {
                if (img != null) {
                    ret[0][0] = padding;
                    ret[1][0] = (padding<<1) +inset + img.getWidth();
                } else {
                    ret[1][0] = inset;
                }
                break;
            }

            default: {
                break;
            }
        }

        // Vertical alignment is handled separately
        switch (verticalAlign) {
            case 1: {
                // Side by side, icon and text are centred separately. When stacked, both lose
                // padding and the block is centred: with height 60 and one 12-pixel line, icon y 0
                // and text y 22 form a stack 34 high, giving icon y 13 and text y 35.
                if (horizontalAlign != 2) {
                    // Since horizontal position has been assigned
                    // we can just center vertically as per icon
                    if (img != null) {
                        ret[0][1] = (height - img.getHeight()) >> 1;
                    }
                    ret[1][1] = (height - textHeight) >> 1;
                } else {
                    // Center the whole stack of icon and text
                    ret[1][1] -= padding;
                    ret[0][1] -= padding;
                    int stackHeight = ret[1][1]-ret[0][1]+textHeight;
                    if (img != null) {
                        ret[0][1] = (this.height>>1) - (stackHeight >> 1);
                    }
                    ret[1][1] += (this.height>>1) - (stackHeight >> 1);
                }
                break;
            }

            // Bottom alignment ends the text inset above the bottom edge. A side-by-side icon ends
            // padding above that edge.
            case 2: {
                if (img != null) {
                    if (horizontalAlign == 2) {
                        // In this case text and image overlap
                        ret[0][1] = height - img.getHeight() -
                                            padding - (inset<<1) - textHeight;
                    } else {
                        ret[0][1] = height - ret[0][1]
                                        - img.getHeight() -ret[1][1]-padding;
                    }
                }
                ret[1][1] = height -inset  -textHeight;
                break;
            }

            case 0: {
                if (horizontalAlign != 2) {
                    // Top alignment: offset by padding and inset
                    ret[0][1] += padding;
                    ret[1][1] += inset;
                }
                break;
            }

            default: {
                break;
            }
        }

        return ret;
    }


    // Computes the widest of the icon images
    // Return null if no icon
    private Image iconWithMaxWidth() {
        // On equal widths the focused icon is returned; the three helpers below follow the same
        // pattern.
        if (images[0][1] != null) {
            if (images[1][1] != null) {
                return images[0][1].getWidth() >
                        images[1][1].getWidth() ?
                            images[0][1]
                            : images[1][1];
            }
            return images[0][1];
        } else if (images[1][1] != null) {
            return images[1][1];
        }
        return null;
    }

    // Computes the tallest of the icon images
    // Return null if no icon
    private Image iconWithMaxHeight() {
        if (images[0][1] != null) {
            if (images[1][1] != null) {
                return images[0][1].getHeight() >
                        images[1][1].getHeight() ?
                            images[0][1]
                            : images[1][1];
            }
            return images[0][1];
        } else if (images[1][1] != null) {
            return images[1][1];
        }
        return null;
    }

    // Computes the tallest of the background images
    // Return null if no background
    private Image bgWithMaxHeight() {
        if (images[0][0] != null) {
            if (images[1][0] != null) {
                return images[0][0].getHeight() >
                        images[1][0].getHeight() ?
                            images[0][0]
                            : images[1][0];
            }
            return images[0][0];
        } else if (images[1][0] != null) {
            return images[1][0];
        }
        return null;
    }

    // Computes the widest of the background images
    // Return null if no background
    private Image bgWithMaxWidth() {
        if (images[0][0] != null) {
            if (images[1][0] != null) {
                return images[0][0].getWidth() >
                        images[1][0].getWidth() ?
                            images[0][0]
                            : images[1][0];
            }
            return images[0][0];
        } else if (images[1][0] != null) {
            return images[1][0];
        }
        return null;
    }

    /**
     * For example, text 30 wide in the wider style with inset 4, an icon 16 wide and padding 2
     * gives 30+8+16+4 = 58. A background 80 wide raises this to 80; a narrower background leaves
     * it unchanged.
     */
    private void updateWidth() {
        if (!widthFixed) {
            this.width = Font.stringWidth((String) value,
                    widerStyle())
                            + (inset<<1);

            Image max = iconWithMaxWidth();
            if (max != null) {
                this.width += max.getWidth() + (padding<<1);
            }
            max = this.bgWithMaxWidth();
            if (max != null && width < max.getWidth()) {
                this.width = max.getWidth();
            }
        }
    }

    /**
     * Needs text from loadLines. For example, a taller style 12 pixels high, 2 lines and inset 4
     * give 32. An icon 40 tall replaces that with 40 plus both paddings, and a taller background
     * then wins.
     */
    private void updateHeight() {
        Image icon = null;

        if (!heightFixed) {
            this.height = tallerStyle().getHeight() *
                                text.length + (inset<<1);

            icon = this.iconWithMaxHeight();
            if (icon != null && icon.getHeight() > height) {
                height = icon.getHeight();
                // Plus padding on both sides
                height += padding << 1;
            }
            icon = this.bgWithMaxHeight();
            if (icon != null && height < icon.getHeight()) {
                height = icon.getHeight();
            }
        }
    }

    /**
     * Uses only the normal background; without one the size is left as it is.
     */
    private void sizeFromBackground() {
        // no background image, no size to take from it
        if (images[0][0] == null) {
            return;
        }
        if (!heightFixed) {
            this.height = images[0][0].getHeight();
        }
        if (!widthFixed) {
            this.width = images[0][0].getWidth();
        }
    }
}
