package com.sk.jclient.ui.components;

import javax.microedition.lcdui.Graphics;

public final class ProgressBar extends Component {
    public int maxValue;

    private int fontHeight;

	public ProgressBar(String name, String label, int x, int y, boolean visible, int maxValue, int value, int color, int alignment, int extent, Message2 message, Font font) {
        super(name, x, y, alignment, color, message, font);

        this.value = new Integer(value);
        this.maxValue = maxValue;
        if (label!=null) {
            this.label = label;
            this.fontHeight = ScrollBar.scrollUp();
        }

        this.height = this.fontHeight + 16;
        
        if (color==-1) {
            this.color = 16711680;
        }

        if (alignment != -1) {
            this.alignment = 0;
        }

        if (extent != -1) {
            this.extent = extent;
        }

        this.notifyChange((byte)1, null);
    }

    protected final void paint(Graphics graphics, int x, int y) {
        int barWidth = (((Integer)this.value).intValue()*this.width/this.maxValue);
        graphics.setColor(this.color);
        graphics.fillRect(1, 0, barWidth-1, this.height);
        if (this.label!=null) {
            ScrollBar.scrollbarColor = this.alignment;
            ScrollBar.drawString(graphics, this.label, this.width>>1, this.height>>1, 65);
        }
    }

    final void onEvent(int event) {
    }

    public final void setAttribute(String key, String value) {
        if (key.equals("value")) {
            this.value = new Integer(Integer.parseInt(value));
            this.notifyChange((byte)2, key);
        } else {
            super.setAttribute(key, value);
        }
    }

    public final String getAttribute(String key) {
        return key.equals("value") ? ((Integer)this.value).toString() : super.getAttribute(key);
    }
}
