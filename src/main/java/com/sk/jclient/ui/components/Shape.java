package com.sk.jclient.ui.components;

import com.sk.jclient.ui.Fonts;

import javax.microedition.lcdui.Graphics;

/**
 * Basic shapes: lines, rectangles (optionally rounded) and ellipses
 */
public final class Shape extends Component {
	// Type of shape: 0 line, 1 rectangle, 2 ellipse
    private int shapeType;

    public int arcSize; // Corner arc size for rounded rectangles

	public int x1, y1,
                   x2, y2; // Coordinates of line endpoints

	/**
	 * Height comes before width in this argument list.
	 */
	public Shape(String name, int x, int y, int height, int width,
				  int strokeColor, int fillColor, int shape) {
	    super(name, x, y, width, height, null, Fonts.DEFAULT);

        // Cleared first, so 0x10 is the only bit set.
        flags = 0;

		shapeType = shape;
		color = strokeColor;
		bgColor = fillColor;
		setSize(height, width);
		flags |= 0x10;
	}

	protected final void paint(Graphics g, int x, int y) {
		// Dispatch by type since they're all different
		switch (shapeType) {
			case 2: {
			    if (bgColor != -1) {
			    	g.setColor(bgColor);
			    	// The same width - 1 box as the outline, so fill and outline cover the same
			    	// pixels.
			    	g.fillArc(x, y, width-1, height-1, 0, 360);
			    }
			    if (color != -1) {
					// Keeps the outline inside the shape's bounds.
					g.clipRect(x, y, width, height);
					g.setColor(color);
					g.drawArc(x, y, width-1, height-1, 0, 360);
				}
				break;
			}

			case 1: {
			    if (bgColor != -1) {
			    	g.setColor(bgColor);
			    	if (arcSize > 0) {
			    		g.fillRoundRect(x, y, width, height, arcSize, arcSize);
					} else {
						g.fillRect(x, y, width, height);
					}
			    }
			    if (color != -1) {
			    	g.setColor(color);
			    	if (arcSize > 0) {
			    		// LCDUI outlines cover width + 1 by height + 1 pixels, hence the - 1.
			    		g.drawRoundRect(x, y, width-1, height-1, arcSize, arcSize);
					} else {
						g.drawRect(x, y, width-1, height-1);
					}
				}
				break;
			}

			case 0: {
			    g.setColor(color);
				// Endpoints are absolute, so subtracting left and top makes them relative to the
				// bounding box drawn at x, y.
				g.drawLine(x+x1-left, y+y1-top,
					   x+x2-left, y+y2-top);
			}
		}
	}

    final void handleKey(int code) {
	}

	/**
	 * An attribute meant for the other shape kind falls through to the base class.
	 */
	public final void setAttribute(String attribute, String value) {
		fireEvent((byte) 2, attribute);

		// Fill color and corner size apply to all shapes except
		// lines, endpoint coordinates only to lines
		if ("fillcolor".equals(attribute) &&
				shapeType != 0) {
		    bgColor = parseColor(value);
		} else if ("cornersize".equals(attribute) &&
				shapeType != 0) {
			// Arc width and height are diameters, so cornersize 4 gives arcs of 8.
			arcSize = Integer.parseInt(value) << 1;
		} else if ("x".equals(attribute) &&
				shapeType == 0) {
            x1 = Integer.parseInt(value);
            computeBounds();
		} else if ("y".equals(attribute) &&
				shapeType == 0) {
            y1 = Integer.parseInt(value);
            computeBounds();
		} else if ("x2".equals(attribute) &&
				shapeType == 0) {
            x2 = Integer.parseInt(value);
            computeBounds();
		} else if ("y2".equals(attribute) &&
				shapeType == 0) {
            y2 = Integer.parseInt(value);
            computeBounds();
		} else {
			// Other attributes are handled by the base class
			super.setAttribute(attribute, value);
			return;
		}

		fireEvent((byte) 2, attribute);
	}

	// Computes the bounding box of the line from its endpoints:
	// left and top are the leftmost and topmost coordinates,
	// width and height span both endpoints inclusively
	private void computeBounds() {
 		// Compute left-most x and top-most y
		left = Math.min(x1, x2);
		// Example: (10, 5) to (2, 9) gives left 2, top 5, width 9 and height 5.
		top = Math.min(y1, y2);

		// Compute width and height from the coordinates
		// furthest from the left and top edges
		width = Math.max(x1, x2) - left +1;
		height = Math.max(y1, y2) - top +1;
    }
}
