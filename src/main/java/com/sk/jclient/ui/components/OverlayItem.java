/*
 * Scrolls its IconItem children past the visible area like a marquee, moving the viewport by a
 * fixed step each time stepScroll is called. Adding a child fires event 119, which recomputes the
 * tracked extents and the content size. advanceScroll then treats contentRight or contentBottom as
 * the far end of travel and wraps to minus the pane's width or height, so the content loops. The
 * direction is fixed in the constructor, while speed and scroll offsets can be changed later
 * through setAttribute.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.ui.ComponentListener;

public final class OverlayItem extends ScrollPane implements ComponentListener, ComponentOwner {
    private int maxChildHeight;

    private int maxChildWidth;

    /**
     * One of the four Component direction constants, set once in the constructor and read by
     * updateBounds and advanceScroll.
     */
    private Byte direction;

    private int scrollSpeed;

    /**
     * Running extremes of every component passed to updateBounds; they only ever widen and are
     * never reset.
     */
    private int minX;

    private int maxX;

    private int minY;

    private int maxY;

    private Component activeChild = null;

    /**
     * Largest bottom and right edges among the current children, rebuilt from scratch in
     * updateBounds and used by advanceScroll as the wrap point.
     */
    private int contentBottom;

    private int contentRight;

    public OverlayItem(String name, int x, int y, int width, int height, boolean visible, String directionName, int speed) {
        super(name, x, y, width, height, visible);
        this.scrollSpeed = speed;
        Byte dir;
        // Any name other than down, right or up, including null, falls back to left.
        if ("down".equals(directionName)) {
            dir = Component.DIRECTION_DOWN;
        } else if ("right".equals(directionName)) {
            dir = Component.DIRECTION_RIGHT;
        } else if ("up".equals(directionName)) {
            dir = Component.DIRECTION_UP;
        } else {
            dir = Component.DIRECTION_LEFT;
        }

        this.direction = dir;
        this.fireEvent((byte)1, null);
    }

    public final void addChild(Component child) {
        // Components that are not IconItem instances are dropped without error.
        if (child instanceof IconItem) {
            child.setOwner(this);
            child.parent = this;
            // Clears only the bit with value 2 in the child's flags.
            child.flags &= -3;
            this.children.addElement(child);
            this.childCount = this.children.size();
            this.children.trimToSize();
            // The pane passes itself as the event source, so updateBounds widens the extents with
            // the pane's own rectangle before rebuilding the content edges from all children.
            this.handleEvent(this, (byte)119, null);
        }
    }

    public final synchronized void handleEvent(Component source, byte event, Object data) {
        switch(event) {
        case 4:
            if (this.activeChild != null) {
                // While a child is active, data must be a Byte; any value other than
                // DIRECTION_DOWN is treated as up.
                if ((Byte)data == DIRECTION_DOWN) {
                    this.setFocusState(false, DIRECTION_DOWN);
                } else {
                    this.setFocusState(false, DIRECTION_UP);
                }
            }
            break;
        case 119:
            // a child was added: recompute bounds and content size
            this.updateBounds(source);
            this.updateContentSize();
            this.flags |= 2097152;
            break;
        default:
            // Every other event is forwarded unchanged through fireEvent.
            this.fireEvent(event, data);
        }

    }

    private final void updateBounds(Component child) {
        if (child.left + child.width > this.maxX) {
            this.maxX = child.left + child.width;
        }

        if (child.left < this.minX) {
            this.minX = child.left;
        }

        if (child.height + child.top > this.maxY) {
            this.maxY = child.height + child.top;
        }

        if (child.top < this.minY) {
            this.minY = child.top;
        }

        // The edges and child maxima are zeroed and rebuilt over all children, so the result does
        // not depend on which child was added last.
        this.contentBottom = this.contentRight = this.maxChildHeight = this.maxChildWidth = 0;

        for(int i = 0; i < this.childCount; ++i) {
            Component item = (Component)this.children.elementAt(i);
            this.contentRight = this.contentRight > item.left + item.width ? this.contentRight : item.left + item.width;
            this.contentBottom = this.contentBottom > item.top + item.height ? this.contentBottom : item.top + item.height;
            // Sideways scrolling tracks the lowest bottom edge and the widest child, and vertical
            // scrolling swaps these roles. Example: children at left 0 width 40 and left 50 width
            // 30 give contentRight 80 and, for left scrolling, maxChildWidth 40.
            if (this.direction == DIRECTION_LEFT || this.direction == DIRECTION_RIGHT) {
                this.maxChildHeight = this.maxChildHeight > item.top + item.height ? this.maxChildHeight : item.top + item.height;
                this.maxChildWidth = this.maxChildWidth > item.width ? this.maxChildWidth : item.width;
            } else {
                this.maxChildHeight = this.maxChildHeight > item.height ? this.maxChildHeight : item.height;
                this.maxChildWidth = this.maxChildWidth > item.left + item.width ? this.maxChildWidth : item.left + item.width;
            }
        }

    }

    public final boolean stepScroll() {
        return this.advanceScroll();
    }

    private boolean advanceScroll() {
        if (this.direction == DIRECTION_UP) {
            if (this.scrollY < this.contentBottom) {
                // The step is (speed + 3) >> 2, a quarter of the speed rounded up: speed 5 moves
                // 2, speed 1 moves 1, speed 0 moves nothing. Once the offset reaches contentBottom
                // it jumps to minus the height, so content re-enters from the far side.
                this.scrollY += this.scrollSpeed + 3 >> 2;
            } else {
                this.scrollY = -this.height;
            }
        } else if (this.direction == DIRECTION_DOWN) {
            if (this.scrollY > -this.height) {
                this.scrollY -= this.scrollSpeed + 3 >> 2;
            } else {
                this.scrollY = this.contentBottom;
            }
        } else if (this.direction == DIRECTION_LEFT) {
            if (this.scrollX < this.contentRight) {
                this.scrollX += this.scrollSpeed + 3 >> 2;
            } else {
                this.scrollX = -this.width;
            }
        } else if (this.direction == DIRECTION_RIGHT) {
            if (this.scrollX > -this.width) {
                this.scrollX -= this.scrollSpeed + 3 >> 2;
            } else {
                this.scrollX = this.contentRight;
            }
        }

        // Reports true whenever a speed is set, including a step that only wrapped.
        if (this.scrollSpeed != 0) return true;
        return false;
    }

    public final void setAttribute(String key, String value) {
        if ("speed".equals(key)) {
            // A non-numeric value makes Integer.parseInt throw NumberFormatException.
            this.scrollSpeed = Integer.parseInt(value);
        } else if (key.equals("xscrollpos")) {
            this.scrollX = Integer.parseInt(value);
            // The target is set to the same value, so position and target agree after the jump.
            this.targetScrollX = this.scrollX;
        } else if (key.equals("yscrollpos")) {
            this.scrollY = Integer.parseInt(value);
            this.targetScrollY = this.scrollY;
        } else {
            super.setAttribute(key, value);
        }
    }

    public final String getAttribute(String key) {
        return key.equals("speed") ? Integer.toString(this.scrollSpeed) : super.getAttribute(key);
    }
}
