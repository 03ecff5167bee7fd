/*
 * Positions its children either one after another along a shared cursor or on a grid with a fixed
 * number of columns, then sizes the content to the furthest child edges. updateContentSize resets
 * the cursor and lays out the children in list order, so stacked positions follow insertion order.
 * Changing itempadding or columns through setAttribute runs this relayout.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.ui.ComponentListener;
import com.sk.jclient.util.Lifecycle;

public final class ProxyItem extends ScrollPane implements ComponentListener, ComponentOwner, Lifecycle {
    private int itemPadding;

    /**
     * Next free offset along the stacking axis; valid only during a layout pass that started from
     * 0.
     */
    private int cursor = 0;

    private int columns = 1;

    private boolean stacked = true;

    public ProxyItem(String name, int x, int y, int width, int height, boolean visible, int itemPadding, boolean stacked, int columns) {
        super(name, x, y, width, height, visible);
        this.itemPadding = itemPadding;
        this.stacked = stacked;
        this.columns = columns;
    }

    private void layoutItem(Component item) {
        if (this.stacked) {
            // flag 0x2000 stacks items horizontally instead of vertically
            if ((this.flags & '\u2000') == 0) {
                item.top = this.cursor;
                // Stacked items get no leading padding: heights 10 and 20 with padding 2 land at
                // top 0 and 12.
                this.cursor += item.height + this.itemPadding;
            } else {
                item.left = this.cursor;
                this.cursor += item.width + this.itemPadding;
            }
        } else {
            // Grid cells use each item's own size. Example: 3 columns, padding 4, width 20: index
            // 4 is row 1, column 1, so left = 4 + 1 * 24 = 28. A columns value of 0 makes the
            // division throw.
            int index = this.children.indexOf(item);
            int row = index / this.columns;
            int column = index % this.columns;
            item.left = this.itemPadding + column * (item.width + this.itemPadding);
            item.top = this.itemPadding + row * (item.height + this.itemPadding);
        }

    }

    public final String getAttribute(String key) {
        if (key.equals("itempadding")) {
            return Integer.toString(this.itemPadding);
        } else {
            return key.equals("columns") ? Integer.toString(this.columns) : super.getAttribute(key);
        }
    }

    public final void setAttribute(String key, String value) {
        boolean relayout = false;
        if (key.equals("itempadding")) {
            this.itemPadding = Integer.parseInt(value);
            relayout = true;
        } else if (key.equals("columns")) {
            this.columns = Integer.parseInt(value);
            relayout = true;
        } else {
            super.setAttribute(key, value);
        }

        if (relayout) {
            // updateContentSize repeats the pass from a cursor of 0, so the positions it sets are
            // the final ones.
            this.cursor = 0;

            for(int i = 0; i < this.children.size(); ++i) {
                this.layoutItem((Component)this.children.elementAt(i));
            }

            this.updateContentSize();
        }

    }

    public final void updateContentSize() {
        this.contentHeight = this.contentWidth = this.cursor = 0;

        for(int i = 0; i < this.childCount; ++i) {
            Component item = (Component)this.children.elementAt(i);
            this.layoutItem(item);
            int extent = item.top + item.height;
            this.contentHeight = extent > this.contentHeight ? extent : this.contentHeight;
            extent = item.left + item.width;
            this.contentWidth = extent > this.contentWidth ? extent : this.contentWidth;
        }

    }
}
