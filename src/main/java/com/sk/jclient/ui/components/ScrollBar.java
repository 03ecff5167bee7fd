package com.sk.jclient.ui.components;

import javax.microedition.lcdui.Graphics;

/**
 * A scrollbar with arrows for scrolling up and down.
 */
public final class ScrollBar extends Component {

    int scrollbarColor = 0xff;
    int locationBarColor = 0xff0000;

    /**
     * Creates a new ScrollBar component
     * 
     * @param componentName
     *            The name of this element
     * @param x
     *            The x coordinate
     * @param y
     *            The y coordinate
     * @param scrollbarLength
     *            The length of the scrollbar, or 0 for the default length
     * @param width
     *            The width passed to the component
     * @param locationBarLength
     *            The height passed to the component
     * @param rows
     *            Not used
     * @param scrollbarColor
     *            The color of the arrows, or -1 for the default
     * @param locationBarColor
     *            The color of the location bar, or -1 for the default
     * @param focusIndex
     *            The focus index, or -1 for none
     * @param parent
     *            The parent canvas
     */
    public ScrollBar(String componentName, int x, int y, int scrollbarLength,
	    int width, int locationBarLength, int rows, int scrollbarColor,
	    int locationBarColor, int focusIndex, MenuCanvas parent) {
	// The component is built with width and locationBarLength, then height and width are
	// overwritten below, so those two arguments only reach the superclass constructor.
	super(componentName, x, y, width, locationBarLength,
		parent, MenuCanvas.defaultFont);
	// Height 0 falls back to 50; width is always fixed at 5.
	this.height = scrollbarLength != 0 ? scrollbarLength : 50;
	this.width = 5;
	if (scrollbarColor != -1) {
	    this.scrollbarColor = scrollbarColor;
	}
	if (locationBarColor != -1) {
	    this.locationBarColor = locationBarColor;
	}
	if (focusIndex != -1) {
	    this.focusIndex = focusIndex;
	    flags |= 0x20;
	}
	flags |= 2;
    }

    protected final void paint(Graphics g, int offsetX, int offsetY) {

	// Nothing is drawn when neither scroll bit 0x1 nor 0x2 is set, unless flag bit 0x1000000 is
	// set.
	if (((container.scrollFlags & 0x1) != 0x1) && ((container.scrollFlags & 0x2) != 0x2)
		&& ((flags & 0x1000000) == 0)) {
	    return;
	}

	g.translate(offsetX, offsetY);
	int scrollbarHandleOffset = 0;
	int thumbOffset = 0;
	int arrowOffset = 0;
	int trackX = ((width - 6) + 2) - 2;
	int trackY = 6;
	int trackHeight = height - 4 - 8;

	// With the default height 50 the track is 38; with contentHeight 200, the thumb is
	// 38*50/200+20 = 29, and at scrollY 85 in a container 50 high the offset is 85*9/170 = 4
	// (integer division).
	int thumbHeight = (((trackHeight * height) / container.contentHeight) + 20);
	try {
	    thumbOffset = ((container.getScrollY() * (trackHeight - thumbHeight)) / ((container.contentHeight + 20) - container.height));
	} catch (ArithmeticException ae) {
	    // nothing to scroll: the bar stays at the top
	    thumbOffset = 0;
	}

	g.setClip((width - 6), 0, 6, height);
	g.setColor(this.locationBarColor);
	if (bgColor != -1) {
	    g.setColor(bgColor);
	    g.fillRect(trackX, trackY, 5, trackHeight);
	}
	g.setColor(color);
	g.drawRect(trackX, trackY, 5, trackHeight);
	// The clip keeps the thumb inside the track outline just drawn.
	g.setClip(trackX + 1, trackY + 1, 4, trackHeight - 1);
	g.setColor(this.locationBarColor);
	g.fillRect(trackX, trackY + thumbOffset, 5, thumbHeight);
	g.setClip(0, 0, width, height);
	g.setColor(this.scrollbarColor);
	if ((container.scrollFlags & 0x1) != 0) {
	    arrowOffset = 0;
	    // Five lines from one row to a shared tip at (width-6)+2 fill a small triangle; the up
	    // arrow points to y 0, the down arrow to height.
	    for (int n = 0; n < 5; n++) {
		g.drawLine((width - 6) + (arrowOffset + n),
			trackY - 2, (width - 6) + 2, 0);
	    }
	}
	if ((container.scrollFlags & 0x2) != 0) {
	    arrowOffset = 0;
	    for (int n = 0; n < 5; n++) {
		g.drawLine((width - 6) + (arrowOffset + n), height
			- (trackY - 2), (width - 6) + 2, height);
	    }
	}
	g.translate(-offsetX, -offsetY);

    }

    /**
     * 
     * {@inheritDoc}
     */
    final void handleKey(int keyCode) {
	// Key -2 scrolls down and -1 scrolls up; when that direction is not allowed, the
	// IllegalStateException moves focus out in the same direction instead.
	try {
	    switch (keyCode) {
	    case -2:
		scrollDown();
		break;
	    case -1:
		scrollUp();
		break;
	    }
	} catch (IllegalStateException ils) {
	    switch (keyCode) {
	    case -2:
		setFocusState(false, Component.DIRECTION_DOWN);
		break;
	    case -1:
		setFocusState(false, Component.DIRECTION_UP);
		break;
	    }

	}
	// Set after every key, whether it scrolled or moved focus.
	flags |= 1;
    }

    private final void scrollUp() throws IllegalStateException {
	if ((container.scrollFlags & 0x1) != 0) {
	    // Bits 0x4 and 0x8 are kept exclusive: setting one clears the other.
	    container.scrollFlags &= ~0x8;
	    container.scrollFlags |= 0x4;
	} else {
	    throw new IllegalStateException();
	}
    }

    private final void scrollDown() throws IllegalStateException {
	if ((container.scrollFlags & 0x2) != 0) {
	    container.scrollFlags &= ~0x4;
	    container.scrollFlags |= 0x8;
	} else {
	    throw new IllegalStateException();
	}
    }

    public final void setAttribute(String key, String value) {
	if ("scrollbarcolor".equals(key)) {
	    // The value is parsed as a decimal int, so "255" works and a non-numeric value throws
	    // NumberFormatException.
	    this.scrollbarColor = Integer.parseInt(value);
	} else if ("locationbar".equals(key)) {
	    this.locationBarColor = Integer.parseInt(value);
	} else {
	    super.setAttribute(key, value);
	}
    }

    public final String getAttribute(String key) {
	if ("scrollbarcolor".equals(key)) {
	    return Integer.toString(this.scrollbarColor);
	}
	if ("locationbar".equals(key)) {
	    return Integer.toString(this.locationBarColor);
	}
	return super.getAttribute(key);
    }

}
