/*
 * Hosts a screen of Component items on one Canvas. It scrolls them vertically, routes keys,
 * pointer and soft-key commands to them, and either uses native Commands or draws its own soft-key
 * menus, depending on Main.settings.emulateCommands. Items report changes through handleEvent,
 * which widens a pending clip rectangle and sets dirty flags. While the canvas is shown, a timer
 * task started by start() animates the items, applies scrolling and repaints only the accumulated
 * clip area. stop() cancels that task, and showNotify/hideNotify call start() and stop(). Events
 * the canvas does not consume itself are forwarded to the ComponentListener in listener.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.UiUpdate;
import com.sk.jclient.ui.ComponentListener;
import com.sk.jclient.ui.Fonts;
import com.sk.jclient.ui.ScriptCommand;
import com.sk.jclient.util.FileStore;
import com.sk.jclient.util.Lifecycle;

import java.util.Hashtable;
import java.util.NoSuchElementException;
import java.util.TimerTask;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.game.Sprite;

public final class MenuCanvas extends Canvas implements
		CommandListener, Runnable, ComponentListener, Lifecycle, Element {
	// canvas flags
	private static final byte NO_REPAINT = 0x01;
	private static final byte DIRTY = 0x02;
	private static final byte NEEDS_REDRAW = 0x04;
	private static final byte MENU_DIRTY = 0x08;
	private static final byte SIZE_CHANGED = 0x10;
	/**
	 * When this bit is clear, commandAction and keyPressed ignore input; activateItems sets it,
	 * and deactivateItems and clearItems clear it.
	 */
	private static final byte DISPATCH_EVENTS = 0x20;

	// scroll flags
	private static final byte TOP = 0x01;
	private static final byte BOTTOM = 0x02;
	private static final byte GOING_UP = 0x04;
	private static final byte GOING_DOWN = 0x08;
	/**
	 * Scrolling only moves when both bits of a pair are set: a direction requested (GOING_*) and
	 * content available on that side (TOP/BOTTOM), as updateScroll tests.
	 */
	private static final byte SCROLL_UP = TOP | GOING_UP;
	private static final byte SCROLL_DOWN = BOTTOM | GOING_DOWN;

	// component events
	private static final byte EVT_REPAINT = 2;
	private static final byte EVT_FOCUS = 3;
	private static final byte EVT_FOCUS_MOVE = 4;
	private static final byte EVT_ITEMINVALIDATED = 5;
	private static final byte EVT_ITEMHIDDEN = 6;
	private static final byte EVT_COMMAND = 118;
	private static final byte EVT_LAYOUT = 119;
	private static final byte EVT_MOUSEOVER = 120;
	private static final byte EVT_MOUSEUP = 121;
	private static final byte EVT_ATTRIBUTE = 122;
	private static final byte EVT_UIUPDATE = 123;

	/**
	 * The only task allowed to run; a replaced or cancelled task's run() returns at once because
	 * it is no longer this instance.
	 */
	private TimerTask scrollTask;
	
	public int textColor = 000000;
	public int bgColor = 0xFFFFFF;
	/**
	 * Offset subtracted from every non-ScrollBar item's y when painting and clipping.
	 */
	private int scrollY;
	public static final Font defaultFont;
	private Image bgImage = null;
	int width = -1;
	int height = -1;
	public byte flags;
	byte scrollFlags;
	/**
	 * Index of the focused item in items, or -1 when none; focusNext/focusPrev scan from here.
	 */
	private short focusIndex = (short) -1;
	/**
	 * items and itemCount are changed together; loops use itemCount rather than items.size().
	 */
	private Vector items = new Vector();
	private int itemCount;
	private Component focusedItem;
	/**
	 * Item that accepted the last pointer press; it alone receives the following drags and the
	 * release.
	 */
	private Component pointerItem;
	/**
	 * Guards bgImage; reset replaces it, so a holder of the old lock no longer excludes new
	 * callers.
	 */
	private Object lock = null;

	/**
	 * Emulated soft-key menus: OK and ITEM commands go left, all others right (see addCommand).
	 */
	private Vector leftCommands = new Vector();
	/**
	 * Commands added natively in non-emulated mode, kept so reset can remove them from the Canvas.
	 */
	private Vector softCommands = new Vector();
	private Vector rightCommands = new Vector();
	private boolean leftMenuOpen = false;
	private boolean rightMenuOpen = false;

	private boolean emulateCommands;
	private Sprite rightSprite;
	private int spriteWidth ;
	private Sprite leftSprite;
	/**
	 * Maps a key code (as Integer) to a ScriptCommand fired directly by keyPressed, ahead of menu
	 * and item handling.
	 */
	public Hashtable keyCommands = null;
	private boolean shown;
	/**
	 * Pending repaint area in screen coordinates; all four at -1 means nothing pending (see
	 * hasClip).
	 */
	public int clipX, clipY, clipWidth, clipHeight;
	/**
	 * Largest bottom edge of the items, never below the screen height; set in the EVT_LAYOUT case
	 * of handleEvent and used for the BOTTOM scroll flag.
	 */
	int contentHeight = 0;
	private int contentWidth;
	static {
		new ScriptCommand("Select", Command.ITEM, 1, null, null, null);
		defaultFont = Font.getFont(javax.microedition.lcdui.Font.FACE_PROPORTIONAL, javax.microedition.lcdui.Font.SIZE_SMALL, javax.microedition.lcdui.Font.STYLE_PLAIN);
		new Object();
	}

	/**
	 * Mirrors reset: reads the full-screen and command-emulation settings and, when emulating,
	 * loads the soft-key sprite.
	 */
	public MenuCanvas() {
		getWidth();
		shown = false;
		lock = new Object();
		pointerItem = null;
		scrollY = 0;
		keyCommands = new Hashtable();
		setFullScreenMode(Main.settings.fullScreen);
		clearClip();
		emulateCommands = Main.settings.emulateCommands;
		System.out.println("Emu Commands value="+emulateCommands);
		if(emulateCommands) {
			Image image;
			// One image serves both menu ends: the right-hand sprite is the mirrored copy. If the
			// image is missing, spriteWidth stays 0 and paintMenu falls back to plain text bars.
			if( ! FileStore.isMissing(image = Navigator.ImageLoader.load("/c.png", this))
									   && image != null) {			
					spriteWidth = image.getWidth();
					leftSprite = new Sprite(image);
					rightSprite = new Sprite(image);
					if(rightSprite != null) {
						rightSprite.setTransform(Sprite.TRANS_MIRROR);
					}
			}
		}
	}
	/**
	 * Returns the canvas to an empty page for reuse: it drops native commands, menus, items,
	 * focus, background, scroll and key bindings, rereads the settings, then marks the whole
	 * width×height area for repaint.
	 */
	public final void reset() {
		for (int i = 0; i < softCommands.size(); i++)
			super.removeCommand((Command)softCommands.elementAt(i));
		softCommands = new Vector();

		focusIndex = (short) -1;
		focusedItem = null;
		leftMenuOpen = false;
		rightMenuOpen = false;

		leftCommands = new Vector();
		rightCommands = new Vector();
		bgImage = null;

		items = new Vector();
		itemCount = 0;
		contentHeight = 0 ;
		lock = new Object();
		pointerItem = null;
		scrollY = 0;
		keyCommands = new Hashtable();
		setFullScreenMode(Main.settings.fullScreen);
		clearClip();
		emulateCommands = Main.settings.emulateCommands;
		System.out.println("Emu Commands value="+emulateCommands);
		if(emulateCommands) {
			Image image;
			if( ! FileStore.isMissing(image = Navigator.ImageLoader.load("/c.png", this))
									   && image != null) {			
					spriteWidth = image.getWidth();
					leftSprite = new Sprite(image);
					rightSprite = new Sprite(image);
					if(rightSprite != null) {
						rightSprite.setTransform(Sprite.TRANS_MIRROR);
					}
			}
		}
		unionClip(0, 0, width, height);
	}
	/**
	 * Marks the entire screen as the pending repaint area.
	 */
	private synchronized void resetClip() {
		clipX = 0;
		clipY = 0;
		clipWidth = getWidth();
		clipHeight  = getHeight();
	}

	/**
	 * Sets the -1 sentinel so hasClip reports nothing pending.
	 */
	private void clearClip() {
		clipX = -1;
		clipY = -1;
		clipWidth = -1;
		clipHeight  = -1;
	}
	private boolean hasClip() {
		if(clipX != -1 && clipY != -1 && clipWidth != -1 && clipHeight != -1) {
			return true;
		} 
		return false;
	}
	/**
	 * Queues an item's area for repaint, or the whole screen for a null item. ScrollBars are
	 * painted without the scroll offset, so only other items are shifted by scrollY.
	 */
	private synchronized void clipToItem(Component item) {
		if(item == null) {
			resetClip();
			return;
		}
		unionClip(item.left, item instanceof ScrollBar ? item.top : item.top - scrollY, item.width, item.height);
	}
	/**
	 * Grows the pending rectangle to the bounding box of itself and the new one, e.g. pending
	 * (10,10,20,20) plus (0,25,5,10) gives right=30, bottom=35, so (0,10,30,25). With nothing
	 * pending, the new rectangle is taken as is.
	 */
	private void unionClip(int x, int y, int w, int h) {
		if(hasClip()) {
			
			int right = Math.max(x+w, clipX+clipWidth);
			int bottom = Math.max(y+h, clipY+clipHeight);
			
			clipX = Math.min(clipX, x);
			clipY = Math.min(clipY, y);
			clipWidth =  right - clipX ;
			clipHeight = bottom - clipY;
			
		} else {
        	clipX = x;
        	clipY = y;
        	clipWidth = w;
	        clipHeight = h;
        }

	}
    public final void run() {
    	repaint();
    }
    public final void showNotify() {
    	start();
    }

    /**
     * Also called from paint after start sets SIZE_CHANGED; it records the new size, queues a full
     * repaint and asks the listener to lay out again, passing this canvas as the data.
     */
    protected final void sizeChanged(int w, int h) {
    	width = w;
    	height = h;
    	resetClip();
    	if(listener != null)
    		listener.handleEvent(null, EVT_LAYOUT, this);
    }

    public final void hideNotify() {
        // MicroEmulator hides the displayable that is set current again after showing it
        if (!isShown()) stop();
    }
	
	/**
	 * Remembers the name so onEvent can match the asynchronously delivered image to it; the
	 * immediate load result is used only if no background is set yet.
	 */
	public final void setBgImage(String url) {
		bgImageName = url;
		synchronized(lock) {
				Image image = Navigator.ImageLoader.
									load(bgImageName, this);
				if(bgImage == null) bgImage = image;
		}
	}
	private String bgImageName;
	private static String getName() { return "Canvas"; }


    /**
     * Paint order is background, then items in insertion order (later ones on top), the debug
     * error box, and finally the emulated menus, so the menus overlay everything.
     */
    protected final void paint(Graphics g) {
    	// detect size change
    	if((flags & SIZE_CHANGED) != 0){
    		if(emulateCommands) {
        		if(leftCommands.isEmpty() && rightCommands.isEmpty()) 
        			sizeChanged(getWidth(), getHeight());
        		else
        			sizeChanged(getWidth(), getHeight());
        	} else {
        		sizeChanged(getWidth(), getHeight());
        	}
			// XOR clears the bit here because the enclosing test proved it set.
			flags ^= SIZE_CHANGED;
    	}
    	paintBackground(g);
	    
		// paint items
	    try {
	        for (int itemIndex = 0; itemIndex < itemCount; itemIndex++) {
	            Component item = (Component) items.elementAt(itemIndex);
	            // pass a full redraw on to the items
	            if ((flags & NEEDS_REDRAW) != 0)
	                item.flags |= 1;

	            if(item instanceof ScrollBar){
	            	// scroll bars do not move with the content
	            	item.paintAt(g,0,0);
	            	continue;
	            }
	            
				
				// Content items are drawn shifted up by scrollY, and the translation is undone
				// after each item so the next one starts from the origin.
				g.translate(0, -scrollY);
				
                item.paintAt(g, 0, 0);

				g.translate(-g.getTranslateX(),-g.getTranslateY());
            }
        } catch (IllegalStateException ie) {
        }
        // An IllegalStateException from an item ends this pass's item loop early; the remaining
        // items are skipped until the next paint.
        flags &= ~NEEDS_REDRAW;

        // The error box is centred on screen: its width is the text width plus 10 px of padding
        // and its height the font height plus 4.
        if (Navigator.hasError &&  Navigator.errorMessage != null && Navigator.debugEnabled) {
        	int X = 0;
        	Font font = Fonts.defaultFont;
        	font.color = 0xFFFFFF;
        	int w = Font.stringWidth(Navigator.errorMessage, font) + 10;
        	int h = font.getHeight() + 4;
        	int x = (width - w)  / 2;
        	int y = (height - h) / 2;
        	g.setColor(0);
        	g.fillRect(x, y, w, h);
        	g.setColor(0xFFFFFF);
        	g.drawRect(x, y, w, h);
        	// The text is drawn only when the masked bits of the clock are set, so it blinks
        	// across repaints while the box stays.
        	if ((System.currentTimeMillis() & 0x28) != 0) {
        		font.drawString(g, Navigator.errorMessage, x + 5, y + 2, Graphics.TOP | Graphics.LEFT);
        	}
        }
        // Emulated menus are only drawn in full-screen mode, where the native soft-key area is
        // unavailable.
        if (emulateCommands && Main.settings.fullScreen) {
        	paintMenu(g, leftCommands);
        	paintMenu(g, rightCommands );
        	flags &= ~MENU_DIRTY;
        }
    }
	/**
	 * Fills with bgColor first so areas outside a smaller background image are still covered.
	 */
	private void paintBackground(Graphics g) {
		if(bgImage != null){
			g.setColor(bgColor);
			g.fillRect(0,0,width,height);
			g.drawImage(bgImage, 0, 0, Graphics.LEFT|Graphics.TOP);
		} else {
			g.setColor(bgColor);
			g.fillRect(0,0,width,height);			
		}
	}

    /**
     * Also stops event dispatch until activateItems runs again.
     */
    public final void clearItems(){
    	items.removeAllElements();
        itemCount = 0;
        flags &= ~DISPATCH_EVENTS;
    }
    /**
     * In emulated mode native commands are ignored, since menu choices arrive through keyPressed
     * instead.
     */
    public final void commandAction(Command command, Displayable displayable) {
    	
    	if(emulateCommands) return;
		if (Navigator.hasError )  
		{
			return;
		}
		
		
		// MicroEmulator's Menu list hides the canvas and hands it the chosen command before showNotify
		if (!isShown()) start();
		if ((flags & DISPATCH_EVENTS) == 0) // if inactive, do not process command
			return;
		// BACK is sent without a target item; others go to the focused item, and if that throws
		// they are sent again with no item.
		ScriptCommand commandImpl = (ScriptCommand) command;
		// send command event to listener
		if(command.getCommandType() == Command.BACK) {
			handleEvent(null, EVT_COMMAND, commandImpl);
			return;
		}
		try {
			handleEvent(focusedItem, EVT_COMMAND, commandImpl);
		} catch (Exception ex){
			handleEvent(null, EVT_COMMAND, commandImpl);
		}
	}

	/**
	 * Order of handling: bound keyCommands first (unless an emulated menu is open), then
	 * emulated-menu keys, then the focused item.
	 */
	public final void keyPressed(int keycode) {
		if (Navigator.hasError || Navigator.rendering) return;
		
		if ((flags & DISPATCH_EVENTS) == 0) // if inactive, do not process command
			return;
		Integer key = new Integer(keycode);
		// A bound key is blocked only while an emulated menu is open, so menu navigation keys keep
		// working.
		if(keyCommands .containsKey(key ) 
	&& (!emulateCommands || (!leftMenuOpen && !rightMenuOpen))) {
			handleEvent(null, EVT_COMMAND, (ScriptCommand)keyCommands.get(key ));
			return;
		}
        
		// -6 and -7 act as the left and right soft keys, -5 and KEY_NUM5 as select; a menu with a
		// single command fires it directly instead of opening.
		if(emulateCommands) {
			switch (keycode) {
			case -5: case -6: case -7: case KEY_NUM5:
				if (!leftMenuOpen && !rightMenuOpen) {
					// With the right menu empty this breaks, so -7 falls through to the focused
					// item; an empty left menu makes -6 return without passing the key on.
					if(!rightMenuOpen && keycode == -7) { // right menu
						if(rightCommands.isEmpty()) break;
						menuIndex = 0;
						if(rightCommands.size() == 1) {
							handleEvent(null, EVT_COMMAND, rightCommands.firstElement());
							return;
						} else {
							leftMenuOpen = false;
							rightMenuOpen = true;
							flags |= DIRTY | NEEDS_REDRAW | MENU_DIRTY;
							return;
						}
					}
					if( ! leftMenuOpen && keycode == -6) {
						if(leftCommands.isEmpty()) return;
						menuIndex = 0;
						if(leftCommands.size() == 1) {
							handleEvent(null, EVT_COMMAND, leftCommands.firstElement());
							return;
						} else {
							leftMenuOpen = true;
							rightMenuOpen = false;
							flags |= DIRTY | NEEDS_REDRAW | MENU_DIRTY;
							return;
						}
					}
					break;
				} else {
					// Navigate menu's 
					flags |= MENU_DIRTY;
					Command command = null;
					Vector commands = null;
					
					if(leftMenuOpen) {
						commands = leftCommands;
						command = (Command)commands.elementAt(menuIndex);
					} else if(rightMenuOpen) {
						commands = rightCommands;
						command = (Command)commands.elementAt(menuIndex);
					}
					
					// A menu closes on any of these keys, but fires its highlighted command only
					// for its own soft key or -5; KEY_NUM5 just closes it.
					if( (leftMenuOpen && keycode == -6)
							|| ( rightMenuOpen && keycode == -7) 
							|| keycode == -5 ) {
						// FIRE ACTION EVENT
						handleEvent(null, EVT_COMMAND, command);
					}
					rightMenuOpen = false;
					leftMenuOpen = false;
					menuIndex = 0;
					flags |= DIRTY | NEEDS_REDRAW | MENU_DIRTY;

					return;
				}
			// Moves the highlight down with wrap-around, e.g. with 3 commands index 2 becomes 3 %
			// 3 = 0.
			case -2: case KEY_NUM8: 
				// next menu item
				if (leftMenuOpen || rightMenuOpen) {
					int commandCount = 0;
					{
						Vector commands = null;
						commands = leftMenuOpen ? leftCommands : rightCommands;
						commandCount = commands.size();
					}
					menuIndex++;	
					menuIndex%= commandCount;
					flags |= MENU_DIRTY;
					return;
				}
				break;
			case -1:
			case KEY_NUM2:
				if(leftMenuOpen || rightMenuOpen) { // only consume if menu is open
					// previous menu item
					menuIndex--;
					if(menuIndex < 0) {
						if(leftMenuOpen && leftCommands.size() > 0) menuIndex = leftCommands.size()-1;
						else if(rightMenuOpen && rightCommands.size() > 0) menuIndex = rightCommands.size() -1;
					}
					flags |= MENU_DIRTY;
					return;
				}
				break;
			// Any other key closes an open menu and, having no return, still reaches the focused
			// item below.
			default:
				if(leftMenuOpen || rightMenuOpen) {
					leftMenuOpen = false;
					rightMenuOpen = false;
					flags |= DIRTY | NEEDS_REDRAW | MENU_DIRTY;
				}
			}
		}
    	// The focused item is looked up by flag bit 8 rather than trusting focusedItem; any
    	// Throwable from focusing or from the item's key handling is swallowed.
    	try {
    		focusedItem = findActiveItem();
	    	if(focusedItem == null)
    			focusNext();
	    	focusedItem.handleKey(keycode);
		} catch (Throwable ex) {
        } 
	}
	/**
	 * Repeats go straight to the focused item unless a menu is open or nothing is focused, in
	 * which case they are handled as fresh presses so menu navigation auto-repeats.
	 */
	protected final void keyRepeated(int key) {
		super.keyRepeated(key);
		if(focusedItem != null 
			&& (!emulateCommands || (!leftMenuOpen && !rightMenuOpen))) {
			focusedItem.dispatchKey(key);
		} else {
			keyPressed(key);
		}
	}
	/**
	 * Releasing -1 or -2 clears both GOING_UP and GOING_DOWN, which stops the scrolling
	 * updateScroll applies.
	 */
	protected final void keyReleased(int keycode) {
        if (keycode == -1 || keycode == -2) {
            scrollFlags &= ~GOING_UP;
            scrollFlags &= ~GOING_DOWN;
        }
        if (focusedItem == null) return;
		
	}
	protected final void pointerReleased(int x, int y){
		// what the pointer moved (a scroll pane's thumb) is painted again
		resetClip();
		if(pointerItem != null) {
			pointerItem.handlePointerRelease();
			pointerItem = null;
		}
	}
	/**
	 * Items are tried from last to first, so the item painted on top gets the press first; the
	 * first one that returns a selection owns the gesture.
	 */
	protected final void pointerPressed(int x, int y){
		resetClip();
		for (int i = itemCount-1; i >= 0; i--){
			Component item = (Component) items.elementAt(i);
			Component selection;
			if ((selection = item.handlePointerPress(x, y)) != null)
				{
				pointerItem=selection;return;}
		}
		pointerItem= null;
	}
	protected final void pointerDragged(int x, int y){
		resetClip();
		if(pointerItem != null)
			pointerItem.handlePointerDrag(x, y);
	}
	/**
	 * Called on each timer run: moves 3 px per tick in the requested direction, then recomputes
	 * TOP (content above, scrollY > 0) and BOTTOM. E.g. height 200, contentHeight 400, scrollY 0:
	 * 200 <= 420, so BOTTOM is set.
	 */
	private final void updateScroll() {
		int oldScrollY = scrollY;
    	if((scrollFlags & SCROLL_UP) == SCROLL_UP) 
    		scrollY -= 3;
    	else if((scrollFlags & SCROLL_DOWN) == SCROLL_DOWN)
    		scrollY += 3;
    	if (scrollY > 0)
    		scrollFlags |=  TOP;
    	else if ((scrollFlags&TOP) != 0)
    		scrollFlags &= ~TOP;
    	if (scrollY + height <= contentHeight +20)
    		scrollFlags  |=  BOTTOM;
    	else if ((scrollFlags&BOTTOM) != 0)
    		scrollFlags &= ~BOTTOM;
		// Any scroll change shifts every content item, so the whole screen is queued.
		if (scrollY != oldScrollY) resetClip();
	}
	final int getScrollY() {
		return scrollY;
	}

	public final void addLinkItem(String text, String action, int x, int y, int w, int h,Font font) {
		
		if (action != null) {
			IconItem item = new IconItem(text, action, this, x, y, w, h, null, null, null, null, null, font, (byte) 3, false);
			item.layout = 3;
			addItem(item);
		}
	}
	/**
	 * The item gets this canvas as owner and listener before it is stored; the trailing EVT_LAYOUT
	 * recomputes contentHeight including it.
	 */
	public final void addItem(Component item) {
		item.setOwner(this);
			
		// contentWidth keeps the largest item bottom edge (top + height) seen so far.
		if((item.top + item.height) > contentWidth)
			contentWidth = (item.top + item.height);
		
		item.setListener(this);			
		items.addElement(item);
		itemCount++;
		handleEvent(item, EVT_LAYOUT, null);
	}
	
	/**
	 * Like findActiveItem, but returns the component wrapped inside a ProxyItem or ScrollPane
	 * instead of the wrapper.
	 */
	public final Component getActiveItem() {
		for (int i = 0; i < itemCount; i++) {
			
			Component item = (Component)items.elementAt(i);
			// 8 marks the focused item
            if((item.flags & 8) != 0) {
            	if(item instanceof ProxyItem)
            		return ((ProxyItem)item).getComponent();
            	if(item instanceof ScrollPane){
            		return (((ScrollPane)item).getComponent());
            	}
            		
            	return item;
            }
		}
		return null;
	}
	private Component findActiveItem() {
		for (int i = 0; i < itemCount; i++) {
			Component item = (Component)items.elementAt(i);
            if((item.flags & 8) != 0) {
            	return item;
            }
		}
		return null;
	}
	
	/**
	 * Tells every item it is hidden and stops dispatch; used by stop.
	 */
	private void deactivateItems() {
		for (int i = 0; i < itemCount; i++) {
			Component item = (Component)items.elementAt(i);
			item.onHidden();
		}
        flags &= ~DISPATCH_EVENTS;
	}
	
	private void activateItems() {
		for (int i = 0; i < itemCount; i++) {
			Component item = (Component)items.elementAt(i);
			item.onShown();
		}
        // SIZE_CHANGED makes the next paint run sizeChanged, so the listener lays out again
        // against the current screen size.
        flags |= (DISPATCH_EVENTS | DIRTY | NEEDS_REDRAW | MENU_DIRTY | SIZE_CHANGED);
	}

	public final void addCommand(Command cmd) {
		Vector commands;
		if (!emulateCommands) {
			super.addCommand(cmd);
			commands = softCommands;
		} else {
			// Decide where to put the command
			switch(cmd.getCommandType()) {
			// Placement is decided by command type only; priority is not considered, and items are
			// kept in insertion order.
			case Command.OK :
			case Command.ITEM :
				commands = leftCommands;
				break;
			default :
				commands = rightCommands;
			}
		}
		commands.addElement(cmd);
	}
    /**
     * In emulated mode the command is removed from the left menu, or from the right one if it was
     * not on the left.
     */
    public final void removeCommand(Command command){
    	if(!emulateCommands) {
    		super.removeCommand(command);
    		return;
    	}
    	if(!leftCommands.removeElement(command))
    		rightCommands.removeElement(command);
    }
    
    // MENU stuff START
	private final void paintMenu(Graphics g,Vector commands) {
		if (!emulateCommands) return;
		
        // Example for width 240: an open menu list is 216 px wide, placed at x 0 on the left or at
        // x 24 on the right.
        int menuWidth = (width * 9) / 10;
        int rightMenuX = (width >> 1);
        int menuX = 0;
        int leftSide = 0;
		if(commands.isEmpty()) return;
        Object menu_ = null;
        Font font = Fonts.menuFont != null ? Fonts.menuFont : Fonts.defaultFont;

		// An open menu is drawn as a full list and returns; otherwise only the closed bar with the
		// first command's label is drawn.
		if(commands == rightCommands) {
			menuX = rightMenuX;
			leftSide = 0;
			if(rightMenuOpen) {
				paintMenuList(g,rightCommands, width -menuWidth ,menuWidth, font, (byte) 0);
				return;
			}
		} else if(commands == leftCommands) {
			leftSide = 1;
			menuX = 0;
			if(leftMenuOpen) {
				paintMenuList(g, leftCommands, 0, menuWidth, font, (byte) 0);
				return;
			}
		}
		// Only the first command's label is shown on the closed bar; " >" is appended when more
		// commands are behind it.
		String label = ((Command)commands.firstElement()).getLabel();
		
        int barHeight = 0;
		int y = 0;
		// With a sprite the bar height follows the sprite: the right side places the mirrored
		// sprite flush with the right edge, the left side places it at x 0, and the text baseline
		// sits at the sprite's bottom.
		if(spriteWidth != 0) {
			barHeight = leftSprite.getHeight();
			g.setClip(0, this.height - barHeight , width , barHeight);
			
			Sprite leftSprite_ , rightSprite_;
			rightSprite_ = null;
			y = this.height - barHeight;
			
			if(leftSide == 0) {
				rightSprite_ = rightSprite;
				rightSprite.setPosition(width - spriteWidth , y );
				leftSprite_ = this.rightSprite;
			} else {
				rightSprite_ = leftSprite;
				leftSprite.setPosition(menuX, y);
				leftSprite_ = leftSprite;
			}
			
			leftSprite_.paint(g);
			rightSprite_.paint(g);
			int x = rightSprite_.getX();
			y = rightSprite_.getY();
			y += rightSprite_.getHeight() - 1;
			rightSprite_.paint(g);
		} else {
			// Without a sprite the bar is one font line high, drawn across the left half of the
			// screen from menuX, and the text sits on the screen's bottom edge.
			barHeight = font.getHeight();
			g.setClip(0, this.height - barHeight , width , barHeight);
			g.setColor(0xFFFFFF);
			g.fillRect(menuX, this.height - barHeight, rightMenuX -2, barHeight );
			g.setColor(0xFFFFFF);
			g.drawRect(menuX, this.height - barHeight, rightMenuX -2, barHeight );
			y = this.height;
		}


		// then the text
		if(label != null ) {
			font.color = textColor;
			
			// Left labels start 2 px in from menuX and right labels end 2 px from the right edge,
			// both anchored at their bottom.
			int x = leftSide == 1 ? menuX + 2: width-2;
			if(leftSide == 1) {
				if(commands.size() > 1) {
					font.drawString(g, label + " >", x , y, Graphics.BOTTOM | Graphics.LEFT);
				} else {
					font.drawString(g, label, x , y, Graphics.BOTTOM | Graphics.LEFT);
				}
			} else {
				if(commands.size() > 1) {
					font.drawString(g, label + " >", x , y, Graphics.BOTTOM | Graphics.RIGHT);
				} else {
					font.drawString(g, label, x , y, Graphics.BOTTOM | Graphics.RIGHT);
				}
			}
		}
		// Restores a full-screen clip because later drawing in paint assumes no clipping.
		g.setClip(0, 0, width, this.height);
	}

	
    /**
     * Highlighted row of the open emulated menu; keyPressed resets it to 0 whenever a menu opens
     * or closes.
     */
    private int menuIndex ;

	/**
	 * Draws the list growing upward from the bottom edge, one row of lineHeight + 1 per command,
	 * with the menuIndex row highlighted; align 1 right-aligns labels.
	 */
	private final void paintMenuList(Graphics g, Vector commands, int xOff, int menuWidth, Font font, byte align) {
    	int lineHeight = font.getHeight();
    	int count = commands.size();
		int y = this.getHeight();
		// E.g. screen height 320, three commands, font height 14: the list starts at 320 - 3 × 15
		// = 275.
		y -= count * (lineHeight + 1) ;
		
		g.setClip(xOff, y, menuWidth , getHeight() - y  +1);
		g.setColor(0xAAaaAA);
		
		g.fillRect(xOff, y, menuWidth , getHeight() - y  +1);
		g.setColor(0xAAaaAA);
		g.drawRect(xOff, y -1, menuWidth, getHeight() - y +1);
		xOff += 2;
		y += 2;
		for(int i = 0; i < count; i++) {
			String label = ((Command)commands.elementAt(i)).getLabel();
			int color = 0;
			if(menuIndex  == i) {
				color = 0xDDDDDD;
				g.setColor(color);
				g.fillRect(xOff -1, y , menuWidth -1, lineHeight  +1);
				color = 0xFF;
			} else {
				color = 0;
			}
			font.color = color;
			if(align == 1) { // right aligned
			font.drawString(g, label, xOff -4 + menuWidth - Font.stringWidth(label, font), y, 0);
			} else {
				font.drawString(g, label, xOff, y, 0);
			}
			
			y += (lineHeight+1);
		}
		
	}

	/**
	 * Focuses the next item after focusIndex that has both flag bits 2 and 0x400000. With no
	 * current focus the scan starts at index 0; an empty items vector makes lastElement throw,
	 * which is caught.
	 */
	private final synchronized void focusNext() {
		try {
	    	if (focusedItem != items.lastElement())
	    	{
	    		if(focusedItem==null)	// if a null menu item currently active
	    			focusIndex=(short)-1;
	    		
	    		for (int i = focusIndex + 1; i < itemCount; i++) {
		    		Component item = (Component)items.elementAt(i);
		    		// 2: active, 0x400000: focusable
		    		if ((item.flags & 2) != 0) {
		    			if ((item.flags & 0x400000) != 0) {
		    				item.setFocusState(true, Component.DIRECTION_DOWN);
		    				return;
		    			}
		    		}
		    	}
	    	}
		} catch (NoSuchElementException nsee) {}
		// If no later item qualifies, the current item, if still active, is focused again so it
		// keeps the focus.
		if (focusedItem!= null
				&& ((focusedItem.flags & 2) != 0))
			focusedItem.setFocusState(true, Component.DIRECTION_UP);
	}

	/**
	 * Scans backwards from focusIndex - 1 with the same active/focusable test as focusNext; with
	 * no match the current active item keeps the focus.
	 */
	private final void focusPrev() {
		if (focusedItem == null)
			focusedItem = (Component)items.lastElement();
		if (focusedItem != items.firstElement()) {
	    	for (int i = focusIndex - 1; i > -1; i--) {
		    	Component item = (Component)items.elementAt(i);
		    	// 2: active, 0x400000: focusable
		    	if ((item.flags & 2) != 0) {
		    		if ((item.flags & 0x400000) != 0) {
		    			item.setFocusState(true, Component.DIRECTION_UP);
		    			return;
		    		}
		    	}
	    	}
        }
		if(focusedItem!= null &&((focusedItem.flags & 2) != 0))
			focusedItem.setFocusState(true, Component.DIRECTION_UP);
	}
	/**
	 * Resource callback: events 3 and 5 deliver loaded images, and 4 asks for a download through
	 * the script layer; a NullPointerException, for example from a null param, is swallowed.
	 */
	public final void onEvent(byte event, String param,Object resource) {
		try {
		switch (event) {
		case 3: // resource arrived
		case 5:
			if (resource instanceof Image) {
				Image image = (Image) resource;
				if (param.equals(bgImageName)) {
					if (FileStore.isMissing(image))
						return;
					synchronized (lock) {
						bgImage = image;
					}
					resetClip();
				} else if (emulateCommands && param == "/c.png") {
					if (FileStore.isMissing(image)) break;
					spriteWidth = image.getWidth();
					leftSprite = new Sprite(image);
					rightSprite = new Sprite(image);
					rightSprite.setTransform(Sprite.TRANS_MIRROR);
					return;
				}
			}
			break;
			// The path is embedded in a script call string and sent as an EVT_COMMAND, which the
			// default case of handleEvent passes to the listener.
			case 4: // resource has to be pulled by the content server
				param = "contentserver.httppulldownload('" +param+"');";
				handleEvent(null, EVT_COMMAND, new ScriptCommand("", Command.SCREEN, 0,param,null,null));
				break;
		}
		} catch (NullPointerException npex) {
		}
	}

	/**
	 * Central sink for item and canvas events. It is synchronized with the timer task's clip
	 * handling, so clip updates and the repaint snapshot do not interleave.
	 */
	public final synchronized void handleEvent(Component item, byte event, Object data) {
		switch (event) {
		case EVT_REPAINT:
			flags |= DIRTY | NEEDS_REDRAW | MENU_DIRTY;
			clipToItem(item);
			if (listener != null)
				listener.handleEvent(item, event, data);
			break;
		case EVT_FOCUS:
			clipToItem(item);
			// Items report their own focus here; focusIndex is what later focusNext/focusPrev
			// scans start from.
			focusIndex = (short) items.indexOf(item);
			focusedItem = item;
			break;
		case EVT_FOCUS_MOVE:
			clipToItem(item);
			// data is a Byte direction; UP moves focus to the previous item, any other value to
			// the next one.
			if (data != null) {
				if (((Byte) data).byteValue() == Component.DIRECTION_UP)
					focusPrev();
				else
					focusNext();
			}
			flags |= DIRTY | NEEDS_REDRAW | MENU_DIRTY;
			break;
		case EVT_LAYOUT:
		case EVT_ITEMINVALIDATED:
		case EVT_ITEMHIDDEN:
			// For EVT_ITEMINVALIDATED and EVT_ITEMHIDDEN nothing is done beyond this overlay
			// check.
			if(item instanceof OverlayItem) return; // overlays do not take part in the layout
			if(event == EVT_LAYOUT) {
				clipToItem(item);
				// contentHeight becomes the larger of the screen height and the lowest item
				// bottom, e.g. height 300 with item bottoms 120 and 450 gives 450.
				contentHeight = height ;
		        {
		        	for (int itemIndex = 0;itemIndex < itemCount; itemIndex++){
			            Component other = (Component) items.elementAt(itemIndex);
			            contentHeight = contentHeight > other.top + other.height ? contentHeight : other.top + other.height;
			        }
		        
		        }
		        flags |= DIRTY | NEEDS_REDRAW | MENU_DIRTY;
			}
			break;
		case EVT_MOUSEOVER:
			if(emulateCommands && (item instanceof OverlayItem)){
				if((rightMenuOpen || leftMenuOpen)) {
					flags |= MENU_DIRTY;
				}
			}
			clipToItem(item);
			break;
		
		case EVT_MOUSEUP:
			clipToItem(item);
			break;
		case EVT_ATTRIBUTE:
			clipToItem(item);
			flags |= DIRTY | NEEDS_REDRAW | MENU_DIRTY;
			break;
		default:
			// Scripts containing "navigator" are dropped while the canvas is inactive; data that
			// is not a ScriptCommand passes through, since the ClassCastException is caught.
			try {
				if (data != null) {
					String script = ((ScriptCommand) data).script;
	            if (script.indexOf("navigator") != -1
	        			&& (flags&DISPATCH_EVENTS)==0)
	            	return;
				}
			} catch (ClassCastException cce) {
			}
			if(listener != null)
				listener.handleEvent(item, event, data);
		}
		
	}

	public final Element findChild(String name) {
		for (int i = 0; i < itemCount; i++) {
			Component item = (Component) items.elementAt(i);
			if (item.name.equals(name))
				return item;
		}
		return null;
	}
	/**
	 * bgcolor and bgimage are handled here and trigger a full repaint through EVT_ATTRIBUTE; any
	 * other name is forwarded to the listener as a UiUpdate and returns without a repaint.
	 */
	public final void setAttribute(String name, String value) {
		if ("bgcolor".equals(name) ) {
			bgColor = Component.parseColor(value);
		} else if("bgimage".equals(name)) {
			setBgImage(value);
		} else {
			if(listener != null) {
				listener.handleEvent(null, EVT_UIUPDATE, new UiUpdate(getName(), "ui."+name,1024));
			}
			return;
		}
		handleEvent(null, EVT_ATTRIBUTE,null);
	}

	public final String getAttribute(String name) {
		// The colour is returned in lowercase hex without prefix or zero padding, e.g. 0x00FF00
		// gives "ff00".
		if ("bgcolor".equals(name))
			return Integer.toString(bgColor,16);
		else if("bgimage".equals(name))
			return bgImageName;
		else if("w".equals(name))
			return Integer.toString(getWidth());
		else if("h".equals(name))
			return Integer.toString(getHeight());
		return null;
	
	}

	/**
	 * While video is active, NO_REPAINT makes the timer task skip its repaints; turning it off
	 * requests a full redraw.
	 */
	public final void setVideoActive(boolean active) {
		if(active) {
			flags |= NO_REPAINT;
		} else {
			flags &= ~NO_REPAINT;
			flags |= DIRTY | NEEDS_REDRAW | MENU_DIRTY;
		}
	}

	/**
	 * Owners report their title instead of the item name; both are prefixed with "ui.", and no
	 * focus gives "".
	 */
	public final String getFocusedItemName() {
		if(focusedItem == null) return "";
		if(focusedItem instanceof ComponentOwner) {
			return "ui."+((ComponentOwner)focusedItem).getTitle();
		} 
		return "ui."+focusedItem.name;
	}

	/**
	 * Requests are not executed here; they are forwarded to the listener as a UiUpdate for this
	 * canvas.
	 */
	public final void invoke(Request request) {
		if(listener != null)
			listener.handleEvent(null,EVT_UIUPDATE, new UiUpdate(getName(), "ui."+request.name, 2048));
	}
	
	public ComponentListener listener;
	/**
	 * This method is used to start tasks like blink,scroll that 
	 * should occur when the component is activated.
	 **/
	public final synchronized void start() {
		// The shown flag makes repeated calls cheap: later calls only try to restore focus if none
		// is set.
		if(shown == false) {
			shown = true;
			setFullScreenMode(Main.settings.fullScreen);
	        setCommandListener(this);
	        if (height < contentHeight)
	            scrollFlags |= BOTTOM;
	        else
	            scrollFlags &= ~BOTTOM;
	        resetClip();
			// A new task object is made on every start, and the task checks it is still the
			// current scrollTask before doing anything.
			scrollTask = new TimerTask() {
		    	public final void run(){
		    		// MicroEmulator's timer can't cancel a repeating task once it ran
		    		if (this != scrollTask) return;
		    		long now = 0;
		    		// A run that starts 60 ms or more after its scheduled time returns without
		    		// doing anything.
		    		if((now = System.currentTimeMillis()) - this.scheduledExecutionTime()  >= 60) return;
		    		
		    		// the items as they are now: the page may clear them meanwhile
		    		Vector pageItems = items;
		    		Object[] current;
		    		synchronized (pageItems) {
		    			current = new Object[pageItems.size()];
		    			pageItems.copyInto(current);
		    		}
		    		for (int i = 0; i < current.length; i++) {
		        		Component item = (Component)current[i];
		    			// Items that animated this tick, or that have either masked flag bit set,
		    			// have their area queued for repaint; the mask includes bit 1, which paint
		    			// sets on a full redraw.
		    			if (item.animateScroll(now) || (item.flags & 0x2000001) != 0) clipToItem(item);
		        	}
		    		updateScroll();
		    		// the emulated soft-key menus are drawn over everything
		    		if (emulateCommands && Main.settings.fullScreen && (flags & MENU_DIRTY) != 0) resetClip();
		    		if( (flags & NO_REPAINT) != 0) return;
			    	// The clip is read and cleared under the canvas lock so an area that
			    	// handleEvent adds during the copy is kept for the next tick and not lost.
			    	synchronized (MenuCanvas.this) {
				    	if(hasClip()) {
				    		int x = clipX, y = clipY, w = clipWidth, h = clipHeight;
				    		clearClip();
					    	repaint(x,y,w,h);	
				    	}
			    	}
		    	}
		    };
			try {
				// First run after 10 ms, then every 70 ms; an IllegalStateException from the
				// shared timer is ignored, and the canvas then has no animation or clip-driven
				// repaints.
				Main.timer.schedule(scrollTask, 10, 70);
			} catch (IllegalStateException ise) {
			}
	        // Width and height fall back to the Canvas size if sizeChanged has not yet set them;
	        // menus start closed, and activateItems enables dispatch and forces a full relayout.
	        if (focusIndex == -1)
	            focusNext();
			height = height == -1 ? getHeight() : height;
			width = width == -1 ? getWidth() : width;
			leftMenuOpen = false;
			rightMenuOpen = false;
			activateItems();
			flags |= SIZE_CHANGED;
		} else {
	        if (focusIndex == -1)
	            focusNext();
		}
	}
	/**
	 * This method is used to stop tasks like blink,scroll that 
	 * should occur when the component is deactivated.
	 **/
	public final void stop() {
		shown = false;
		// Cancelling ends the repeating task; its identity check in run() also ignores a run
		// already under way.
		if(scrollTask != null) scrollTask.cancel();
		deactivateItems();
	}
}
