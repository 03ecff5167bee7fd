/*
 * Draws a horizontal bar filled in proportion to an Integer value over maxValue, with an optional
 * label centred on it. The value changes only through the value attribute, which fires event 2,
 * and key input is ignored.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.UiUpdate;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Component {
    public int maxValue;

    private int fontHeight;

    private int labelColor;

	public ProgressBar(String name, String label, int x, int y, boolean visible, int maxValue, int value, int color, int labelColor, int extent, UiUpdate owner, Font font) {
        super(name, x, y, extent, -1, owner, font);

        this.value = new Integer(value);
        this.maxValue = maxValue;
        if (label!=null) {
            this.label = label;
            this.fontHeight = this.font.getHeight();
        }

        // Without a label fontHeight stays 0, so the bar is 16 pixels tall.
        this.height = this.fontHeight + 16;
        
        this.color = color;
        // A colour of -1 selects a fixed default, and a labelColor of -1 leaves it at 0.
        if (color==-1) {
            this.color = 16711680;
        }

        if (labelColor != -1) {
            this.labelColor = labelColor;
        }

        if (extent != -1) {
            this.width = extent;
        }

        this.fireEvent((byte)1, null);
    }

    protected final void paint(Graphics graphics, int x, int y) {
        // Example: value 30, width 100 and maxValue 60 give barWidth 50, drawn 49 pixels wide from
        // x + 1. A maxValue of 0 makes this division throw.
        int barWidth = (((Integer)this.value).intValue()*this.width/this.maxValue);
        graphics.setColor(this.color);
        graphics.fillRect(x+1, y, barWidth-1, this.height);
        if (this.label!=null) {
            this.font.color = this.labelColor;
            this.font.drawString(graphics, this.label, x+(this.width>>1), y+(this.height>>1), Graphics.HCENTER | Graphics.BASELINE);
        }
    }

    final void handleKey(int keyCode) {
    }

    public final void setAttribute(String key, String value) {
        if (key.equals("value")) {
            this.value = new Integer(Integer.parseInt(value));
            this.fireEvent((byte)2, key);
        } else {
            super.setAttribute(key, value);
        }
    }

    public final String getAttribute(String key) {
        return key.equals("value") ? ((Integer)this.value).toString() : super.getAttribute(key);
    }
}
