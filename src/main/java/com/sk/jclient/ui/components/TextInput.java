/*
 * Turns keypad presses into edited text using multi-tap entry. handleKey picks a character from a
 * per-key table, and insertChar places it at the caret. insertChar also starts a short-lived
 * thread that commits the pending character after one second. When paint runs, updateDisplay
 * builds the shown string with masking, the caret mark and horizontal scrolling. The key handler,
 * the commit thread and paint share caretPos, lastKey, tapIndex and the static cursorMark, whose
 * empty value means a character is still pending. The value attribute reads and replaces the text,
 * and number mode reduces it to a parsed integer.
 */
package com.sk.jclient.ui.components;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * A text input component. It can function as a plain text field (mode 0), a
 * password field (mode 1) or a number field (mode 2).
 */
public final class TextInput extends Component {

    /**
     * Shared by every TextInput instance: "_" is the normal caret mark, "" means a multi-tap
     * character is still pending, and "." is set when a pending commit thread is cancelled.
     */
    private static String cursorMark = "_";
    /**
     * The display text.
     */
    protected String displayText = "";
    /**
     * The actual text in this field.
     */
    protected String text = "";
    /**
     * The position of the caret (or cursor) relative to the text.
     */
    protected int caretPos = 0;
    /**
     * Thread waiting to commit the last inserted character; insertChar replaces it on each
     * insertion.
     */
    Thread blinkThread = null;
    /**
     * Key handled by the previous handleKey call; the commit thread sets it to -1 so the next
     * press of the same key starts a new character instead of cycling.
     */
    int lastKey = 0;
    int keyCode = 0;
    /**
     * Position in the current key's character table, taken modulo the table length so repeated
     * presses wrap around.
     */
    int tapIndex = 0;
    int maxLength = 9;
    int inputMode = 0;
    boolean upperCase = false;
    /**
     * Set to +1 after typing or moving right, -1 after moving left or deleting, and 0 after paint,
     * so updateDisplay scrolls at most once per key.
     */
    int caretDirection = 1;
    /**
     * Index of the first character of the display string that is drawn.
     */
    int scrollOffset = 0;

    /**
     * Creates a new text input field component
     * 
     * @param elementName
     *            The name of this element
     * @param text
     *            The text in this TextInput component, or null
     * @param mode
     *            The mode of the TextInput component: 0 for text, 1 for
     *            password, 2 for numbers
     * @param maxLen
     *            The maximum number of characters that can be in this field
     * @param x
     *            The x coordinate of this component
     * @param y
     *            The y coordinate of this component
     * @param rows
     *            The number of rows
     * @param rowHeight
     *            The height of a row, or -1 for the height of the font
     * @param width
     *            The width of the component
     * @param height
     *            The height of this component
     * @param fontsize
     *            The size of the font that is used by this field, or -1 for
     *            the default value
     * @param parent
     *            The parent canvas
     * @param font
     *            The font of this component
     */
    public TextInput(String elementName, String text, int mode, int maxLen,
	    int x, int y, int rows, int rowHeight, int width, int height,
	    int fontsize, MenuCanvas parent, Font font) {
	super(elementName, x, y, width, height, parent, font);
	this.inputMode = mode;
	this.maxLength = maxLen;
	if (text != null)
	    setText(text);
	if (fontsize != -1) {
	    this.fontSize = fontsize;
	}
	int lineHeight = this.font.getHeight();
	if (rowHeight != -1) {
	    lineHeight = rowHeight;
	}
	// Each row is two pixels taller than the line height.
	setRows(lineHeight + 2, rows);
	flags |= 2;
	flags |= 0x20;
	fireEvent((byte) 1, null);
    }

    protected final void paint(Graphics g, int x, int y) {
	if (width < 5) {
	    return;
	}
	paintBackground(g);
	font.color = color;
	updateDisplay();
	// Reset after the display is built so that a repaint with no new key does not scroll again.
	caretDirection = 0;
	font.drawString(g, displayText, x + 2, y + 1, 0);
    }

    /**
     * notify this component of a keystroke.
     * 
     * @param key
     *            the keycode
     */
    public final void handleKey(int key) {
	// -1 and -2 leave the field upward or downward instead of editing.
	if (key == -1) {
	    setFocusState(false, Component.DIRECTION_UP);
	    return;
	}
	if (key == -2) {
	    setFocusState(false, Component.DIRECTION_DOWN);
	    return;
	}
	char toInsert = 0;
	keyCode = key;
	// A different key starts its table at the first character.
	if (lastKey != key)
	    tapIndex = 0;
	caretDirection = 1;
	// caret keys move the caret in a full field too
	if (text.length() < maxLength || key == -4 || key == 5 || key == -3 || key == 2) {
	    switch (key) {
	    case -4:
	    case 5:
		if (caretPos < text.length()) {
		    caretPos++;
		}
		break;
	    case -3:
	    case 2:
		caretDirection = -1;
		if (caretPos > 0) {
		    caretPos--;
		}
		break;
	    // In text and password modes pound gives a space, and a repeated press also types one
	    // through typeChar before the normal insertion below.
	    case Canvas.KEY_POUND:
		if ((inputMode == 0) || (inputMode == 1)) {
		    toInsert = ' ';
		    if (lastKey == key) {
			typeChar(' ');
		    }
		    break;
		}
		if (inputMode == 2) {
		    toInsert = '#';
		}
		break;
	    // Star toggles upper case in text and password modes and inserts '*' only in number mode.
	    case Canvas.KEY_STAR:
		if ((inputMode == 0) || (inputMode == 1)) {
		    upperCase = !upperCase;
		    break;
		}
		if (inputMode == 2) {
		    toInsert = '*';
		}
		break;
	    case Canvas.KEY_NUM0:
		// Repeating the key while a commit thread exists cycles to the next character, and the
		// replace path below overwrites the pending one: two quick presses of NUM2 give 'a', then
		// 'b' in the same place.
		if (lastKey == key) {
		    if (blinkThread != null) {
			tapIndex++;
		    } else {
			String zeroChars = "0+";
			typeChar(zeroChars.charAt(tapIndex
				% zeroChars.length()));
			tapIndex = 0;
		    }
		} else {
		    tapIndex = 0;
		}
		String zeroChars = "0+";
		toInsert = zeroChars.charAt(tapIndex % zeroChars.length());
		break;
	    case Canvas.KEY_NUM1:
		if ((inputMode == 0) || (inputMode == 1)) {
		    if (lastKey == key) {
			if (blinkThread != null) {
			    tapIndex++;
			} else {
			    String oneChars = ",?!1.@'-_():;&/%*#+<=>\"$\u00c2\u00a3\u00c2\u00a7\u00c2\u00a5\u00c2\u00a4\u00c2\u00a1\u00c2\u00bf";
			    typeChar(oneChars.charAt(tapIndex
				    % oneChars.length()));
			    tapIndex = 0;
			}
		    } else {
			tapIndex = 0;
		    }
		} else {
		    // In number mode index 3 selects the table's digit, here '1'; NUM7 and NUM9 use 4
		    // because "pqrs7" and "wxyz9" start with four letters. NUM0 has no mode check, so
		    // repeated presses alternate between '0' and '+'.
		    tapIndex = 3;
		}
		String oneChars = ",?!1.@'-_():;&/%*#+<=>\"$\u00c2\u00a3\u00c2\u00a7\u00c2\u00a5\u00c2\u00a4\u00c2\u00a1\u00c2\u00bf";
		toInsert = oneChars.charAt(tapIndex % oneChars.length());
		break;
	    case Canvas.KEY_NUM2:
		if ((inputMode == 0) || (inputMode == 1)) {
		    if (lastKey == key) {
			if (blinkThread != null) {
			    tapIndex++;
			} else {
			    String twoChars = "abc2\u00c3\u00a4\u00c3\u00a0\u00c3\u00a1\u00c3\u00a2\u00c3\u00a3\u00c3\u00a5\u00c3\u00a6\u00c3\u00a7";
			    typeChar(twoChars.charAt(tapIndex
				    % twoChars.length()));
			    tapIndex = 0;
			}
		    } else {
			tapIndex = 0;
		    }
		} else {
		    tapIndex = 3;
		}
		String twoChars = "abc2\u00c3\u00a4\u00c3\u00a0\u00c3\u00a1\u00c3\u00a2\u00c3\u00a3\u00c3\u00a5\u00c3\u00a6\u00c3\u00a7";
		toInsert = twoChars.charAt(tapIndex % twoChars.length());
		break;
	    case Canvas.KEY_NUM3:
		if ((inputMode == 0) || (inputMode == 1)) {
		    if (lastKey == key) {
			if (blinkThread != null) {
			    tapIndex++;
			} else {
			    String threeChars = "def3\u00c3\u00ab\u00c3\u00a8\u00c3\u00a9\u00c3\u00aa\u00c3\u00b0";
			    typeChar(threeChars.charAt(tapIndex
				    % threeChars.length()));
			    tapIndex = 0;
			}
		    } else {
			tapIndex = 0;
		    }
		} else {
		    tapIndex = 3;
		}
		String threeChars = "def3\u00c3\u00ab\u00c3\u00a8\u00c3\u00a9\u00c3\u00aa\u00c3\u00b0";
		toInsert = threeChars.charAt(tapIndex % threeChars.length());
		break;
	    case Canvas.KEY_NUM4:
		if ((inputMode == 0) || (inputMode == 1)) {
		    if (lastKey == key) {
			if (blinkThread != null) {
			    tapIndex++;
			} else {
			    String fourchars = "ghi4\u00c3\u00af\u00c3\u00ac\u00c3\u00ad\u00c3\u00ae";
			    typeChar(fourchars.charAt(tapIndex
				    % fourchars.length()));
			    tapIndex = 0;
			}
		    } else {
			tapIndex = 0;
		    }
		} else {
		    tapIndex = 3;
		}
		String fourchars = "ghi4\u00c3\u00af\u00c3\u00ac\u00c3\u00ad\u00c3\u00ae";
		toInsert = fourchars.charAt(tapIndex % fourchars.length());
		break;
	    case Canvas.KEY_NUM5:
		if ((inputMode == 0) || (inputMode == 1)) {
		    if (lastKey == key) {
			if (blinkThread != null) {
			    tapIndex++;
			} else {
			    String fivechars = "jkl5\u00c2\u00a3";
			    typeChar(fivechars.charAt(tapIndex
				    % fivechars.length()));
			    tapIndex = 0;
			}
		    } else {
			tapIndex = 0;
		    }
		} else {
		    tapIndex = 3;
		}
		String fivechars = "jkl5\u00c2\u00a3";
		toInsert = fivechars.charAt(tapIndex % fivechars.length());
		break;
	    case Canvas.KEY_NUM6:
		if ((inputMode == 0) || (inputMode == 1)) {
		    if (lastKey == key) {
			if (blinkThread != null) {
			    tapIndex++;
			} else {
			    String sixChars = "mno6\u00c3\u00b6\u00c3\u00b2\u00c3\u00b3\u00c3\u00b4\u00c3\u00b5\u00c3\u00b8\u00c3\u00b1";
			    typeChar(sixChars.charAt(tapIndex
				    % sixChars.length()));
			    tapIndex = 0;
			}
		    } else {
			tapIndex = 0;
		    }
		} else {
		    tapIndex = 3;
		}
		String sixChars = "mno6\u00c3\u00b6\u00c3\u00b2\u00c3\u00b3\u00c3\u00b4\u00c3\u00b5\u00c3\u00b8\u00c3\u00b1";
		toInsert = sixChars.charAt(tapIndex % sixChars.length());
		break;
	    case Canvas.KEY_NUM7:
		if ((inputMode == 0) || (inputMode == 1)) {
		    if (lastKey == key) {
			if (blinkThread != null) {
			    tapIndex++;
			} else {
			    String sevenChars = "pqrs7\u00c3\u0178$";
			    typeChar(sevenChars.charAt(tapIndex
				    % sevenChars.length()));
			    tapIndex = 0;
			}
		    } else {
			tapIndex = 0;
		    }
		} else {
		    tapIndex = 4;
		}
		String sevenChars = "pqrs7\u00c3\u0178$";
		toInsert = sevenChars.charAt(tapIndex % sevenChars.length());
		break;
	    case Canvas.KEY_NUM8:
		if ((inputMode == 0) || (inputMode == 1)) {
		    if (lastKey == key) {
			if (blinkThread != null) {
			    tapIndex++;
			} else {
			    String eightChars = "tuv8\u00c3\u00bc\u00c3\u00b9\u00c3\u00ba\u00c3\u00bb";
			    typeChar(eightChars.charAt(tapIndex
				    % eightChars.length()));
			    tapIndex = 0;
			}
		    } else {
			tapIndex = 0;
		    }
		} else {
		    tapIndex = 3;
		}
		String eightChars = "tuv8\u00c3\u00bc\u00c3\u00b9\u00c3\u00ba\u00c3\u00bb";
		toInsert = eightChars.charAt(tapIndex % eightChars.length());
		break;
	    case Canvas.KEY_NUM9:
		if ((inputMode == 0) || (inputMode == 1)) {
		    if (lastKey == key) {
			if (blinkThread != null) {
			    tapIndex++;
			} else {
			    String nineChars = "wxyz9\u00c3\u00bf\u00c3\u00be";
			    typeChar(nineChars.charAt(tapIndex
				    % nineChars.length()));
			    tapIndex = 0;
			}
		    } else {
			tapIndex = 0;
		    }
		} else {
		    tapIndex = 4;
		}
		String nineChars = "wxyz9\u00c3\u00bf\u00c3\u00be";
		toInsert = nineChars.charAt(tapIndex % nineChars.length());
		break;
	    }
	}
	// Backspace removes the character before the caret and moves the caret back; at position 0
	// nothing changes.
	if (key == -8) {
	    caretDirection = -1;
	    if (caretPos != 0) {
		if (caretPos == text.length()) {
		    text = text.substring(0, caretPos - 1);
		} else {
		    text = text.substring(0, caretPos - 1)
			    + text.substring(caretPos);
		}
		caretPos--;
	    }
	}
	// Only digit keys, pound, and star in number mode insert, and only while the text is shorter
	// than maxLength.
	if ((toInsert > 0)
		&& (text.length() < maxLength)
		&& ((key == Canvas.KEY_NUM0) || (key == Canvas.KEY_NUM1) || (key == Canvas.KEY_NUM2)
			|| (key == Canvas.KEY_NUM3) || (key == Canvas.KEY_NUM4)
			|| (key == Canvas.KEY_NUM5) || (key == Canvas.KEY_NUM6)
			|| (key == Canvas.KEY_NUM7) || (key == Canvas.KEY_NUM8)
			|| (key == Canvas.KEY_NUM9)
			|| ((key == Canvas.KEY_STAR) && (inputMode == 2)) || (key == Canvas.KEY_POUND))) {
	    if (upperCase)
		toInsert = Character.toUpperCase(toInsert);
	    // A repeated key in text modes, or a repeated 0 in number mode, replaces the pending
	    // character instead of adding another.
	    if ((key == lastKey)
		    && ((inputMode == 0) || (inputMode == 1))) {
		insertChar(toInsert, true);
	    } else if ((key == lastKey) && (key == Canvas.KEY_NUM0)
		    && (inputMode == 2)) {
		insertChar(toInsert, true);
	    } else {
		// When a different key arrives while the previous character is still pending, the caret
		// first steps past it, so it is kept and the new character goes after it.
		if ((cursorMark == "") && (caretPos < text.length())) {
		    caretPos++;
		}
		insertChar(toInsert, false);
	    }
	}
	// Both events fire after every key that reaches here, including caret moves and keys that
	// insert nothing.
	fireEvent((byte) 120, null);
	fireEvent((byte) 121, null);
	// Recorded last so the next call can tell a repeat from a new key.
	lastKey = key;
    }

    private void updateDisplay() {
	displayText = (inputMode == 1) ? maskText(text) : text;
	// The caret mark is added only while the field has room and flag bit 8 is set.
	if (maxLength > text.length()) {
	    if ((flags & 8) != 0) {
		// the caret goes into the masked text of a password
		String shown = displayText;
		displayText = shown.substring(0, caretPos);
		displayText = displayText + cursorMark;
		if (caretPos < text.length()) {
		    displayText += shown.substring(caretPos);
		}
	    }
	}
	// Moving left past the visible start snaps the start to the caret. Moving right scrolls one
	// character once the text from the start to the caret, plus 7 pixels of margin, is wider than
	// the component.
	if ((caretDirection < 0) && (scrollOffset > caretPos)) {
	    scrollOffset = caretPos;
	} else if ((caretDirection > 0)
		&& (caretPos > scrollOffset)
		&& (Font.stringWidth(
			displayText.substring(scrollOffset, caretPos), font) + 7 > width)) {
	    scrollOffset++;
	}
	// When the whole string plus margin is too wide, the characters before scrollOffset are
	// dropped.
	if (Font.stringWidth(displayText, font) + 7 > width) {
	    int charsToRemove = scrollOffset;
	    while (charsToRemove < (displayText.length()))
		if (Font.stringWidth(displayText.substring(charsToRemove), font) + 7 < width)
		    charsToRemove++;
		else
		    break;
	    displayText = displayText.substring(scrollOffset);
	}
    }

    /**
     * Inserts a character or, with replace, overwrites one, without moving the caret, so the new
     * character sits at the caret as pending. With "xyz" and caret 1, insert gives "xayz" and
     * replace gives "xaz"; with caret at the end of "xy", replace gives "xa".
     */
    private void insertChar(char toInsert, boolean replace) {
	text = caretPos == 0 ? (replace && (text.length() > 0)) ? toInsert
		+ text.substring(1) : toInsert + text
		: caretPos == text.length() ? replace ? text.substring(0,
			caretPos - 1)
			+ toInsert : text + toInsert
			: replace ? text.substring(0, caretPos) + toInsert
				+ text.substring(caretPos + 1) : text.substring(
				0, caretPos) + toInsert
				+ text.substring(caretPos);
	// The pending thread is cancelled first: the field is nulled before notify, so the woken
	// thread skips its commit, and the mark becomes ".".
	if (blinkThread != null) {
	    synchronized (blinkThread) {
		if (blinkThread != null) {
		    Thread previous = blinkThread;
		    blinkThread = null;
		    cursorMark = ".";
		    previous.notify();
		}
	    }
	}
	// Marks the character as pending and waits up to one second. If not woken by then and a
	// character follows the caret, it steps the caret past it, restores "_" and clears lastKey.
	// Event 121 fires whether it was woken or timed out.
	blinkThread = new Thread() {
	    public final synchronized void run() {
		cursorMark = "";
		try {
		    this.wait(1000);
		    if ((cursorMark.length() == 0) && (blinkThread != null)
			    && (caretPos < text.length())) {
			caretPos++;
			cursorMark = "_";
			lastKey = -1;
		    }
		    fireEvent((byte) 121, null);
		} catch (InterruptedException e) {
		}
	    }
	};
	blinkThread.start();
    }

    /**
     * Inserts without replacing, honouring upper case and the length limit.
     */
    private void typeChar(char toInsert) {
	if (text.length() < maxLength) {
	    if (upperCase)
		toInsert = Character.toUpperCase(toInsert);
	    insertChar(toInsert, false);
	}
    }

    /**
     * notify this component of a keystroke.
     * 
     * @param keyCode
     *            the keycode
     */
    public final void keyPressed(int keyCode) {
	handleKey(keyCode);
    }

    /**
     * Replaces each character with '*'. While the same key is still being tapped and a commit
     * thread exists, the last character of text stays visible, so "abc" shows as "**c". A thread
     * then sets flag bit 1 after 1.5 seconds.
     */
    private String maskText(String in) {
	String out = "";
	int numOfHiddenChars = in.length();
	if ((blinkThread != null) && (lastKey == keyCode))
	    numOfHiddenChars--;
	for (int i = 0; i < numOfHiddenChars; i++)
	    out += "*";
	if (numOfHiddenChars < in.length() && in.length() != 0) {
	    out += text.charAt(numOfHiddenChars);
	    (new Thread() {
		public final void run() {
		    try {
			Thread.sleep(1500);
		    } catch (InterruptedException e) {
		    }
		    flags |= 1;
		}
	    }).start();
	}
	return out;
    }

    /**
     * In number mode the text becomes the parsed integer, so "007" gives "7" and text that does
     * not parse gives "0". The caret then moves to the end.
     */
    private void setText(String newText) {
	if (inputMode == 2) {
	    int number = 0;
	    try {
		number = Integer.parseInt(newText);
	    } catch (NumberFormatException nfe) {
		number = 0;
	    }
	    newText = number + "";
	}
	text = newText;
	caretPos = text.length();
    }

    /**
     * {@inheritDoc}
     */
    public final void setAttribute(String name, String value) {
	// Setting value replaces the text and fires event 2 with the attribute name, instead of
	// passing it to Component.
	if (name.equals("value")) {
	    setText(value);
	    fireEvent((byte) 2, name);
	    return;
	}
	super.setAttribute(name, value);
    }

    /**
     * {@inheritDoc}
     */
    public final String getAttribute(String name) {
	if (name.equals("value")) {
	    return text;
	}
	return super.getAttribute(name);
    }

    /**
     * Sets the mark shared by all instances and returns the new value.
     */
    static String setCursorMark(String cursorMark) {
	return TextInput.cursorMark = cursorMark;
    }

    static String getCursorMark() {
	return cursorMark;
    }

}
