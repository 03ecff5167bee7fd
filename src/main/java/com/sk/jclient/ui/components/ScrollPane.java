/*
 * Provides a scrollable, focus-managing container that holds child components, tracks how far
 * their content extends, and scrolls so a focused or requested child comes into view. Key presses
 * and focus-loss events from children come into handleKey and handleEvent, which pick the next
 * focusable child through findFocusCandidate, focusNext and focusPrevious, or else step the scroll
 * target through moveFocus and consumesDirection. Each frame, animateScroll finishes any pending
 * layout, then lets stepScroll move scrollX/scrollY toward targetScrollX/targetScrollY. paint
 * draws the background, the children offset by the scroll position, and the scrollbars, and
 * records the thumb rectangles that the pointer handlers later hit-test.
 */
package com.sk.jclient.ui.components;

import com.sk.jclient.ImageLoader;
import com.sk.jclient.ui.ComponentListener;
import com.sk.jclient.ui.Fonts;
import com.sk.jclient.ui.ScriptCommand;
import com.sk.jclient.util.Lifecycle;

import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public class ScrollPane extends Component implements ComponentListener, Lifecycle, ComponentOwner
{	
	private String bgImageUrl, selectedBgImageUrl;
	public int gap;
	/**
	 * contentHeight and contentWidth are the deepest child bottom and the furthest child right
	 * edge, recomputed by updateContentSize; childCount mirrors children.size() and is refreshed
	 * only in addChild, so loops over childCount see only children added through addChild.
	 */
	protected int contentHeight, contentWidth, childCount;
	protected Vector children;
	private Image bgImage, selectedBgImage;
	private Object bgImageLock = null, selectedBgImageLock = null;
	/**
	 * scrollX/scrollY are the offsets actually painted; targetScrollX/targetScrollY are where
	 * stepScroll is heading, so most focus logic writes only the targets and leaves the motion to
	 * animateScroll.
	 */
	protected int scrollY,scrollX,targetScrollY,targetScrollX;
	/**
	 * scrollStep is how far one key-driven step moves the target; scrollSmooth divides the
	 * remaining distance in stepScroll, so 1 jumps straight to the target and larger values ease
	 * in.
	 */
	private int scrollStep,scrollSmooth;	
	protected int scrollbarSize = 5;
	/**
	 * Each inset is padding plus the scrollbar size when that bar is shown; the visible content
	 * area ends at width - rightInset - padding and height - bottomInset - padding in scroll
	 * coordinates.
	 */
	protected int rightInset = 0, bottomInset = 0;
	protected int padding = 0;
	private boolean scrollLocked = false;
	
	/**
	 * Thumb rectangles are recorded in screen coordinates during paintScrollbars and read by
	 * handlePointerPress, so hit-testing uses the last painted frame; vDragY and hDragX hold the
	 * last pointer position of a thumb drag, with -1 meaning no drag.
	 */
	private int vThumbX,vThumbY,vThumbWidth,vThumbHeight,vDragY = -1;
	private int hThumbX,hThumbY,hThumbWidth,hThumbHeight,hDragX = -1;
	
	/**
	 * The light and dark shades are derived from scrollbarColor in setAttribute and stay 0 until a
	 * scrollbar colour is set; a border colour of -1 skips the border rectangle.
	 */
	private int scrollbarColor = 0, scrollbarLightColor = 0, scrollbarDarkColor = 0;
	private int scrollbarBgColor = 0, scrollbarBorderColor = 0xFFFFFFFF;;			
	public boolean showArrows = false;
	
	private boolean showVScrollbar = false, showHScrollbar = false;
	private boolean scrollUpPressed = false, scrollDownPressed = false;
	private boolean scrollLeftPressed = false, scrollRightPressed = false;	
	private Component focusedChild, lastFocusedChild;
	
	/**
	 * Screen position of the pane, stored by paint so that paintBackground draws at the same place
	 * as the children.
	 */
	private int originX = 0, originY = 0;
	
	public ScrollPane(String name,int x,int y,int wdt,int hgt, boolean modal)
	{
		// Passes -1 for both sizes; the real size is applied below through setSize, which takes
		// height first and width second, as layoutChildren also uses it.
		super(name, x, y, -1, -1,null,Fonts.DEFAULT);
		
		bgImageLock = new Object();
		selectedBgImageLock = new Object();
		
		this.children = new Vector();
		
		this.scrollStep = 1; 
		this.scrollSmooth = 1;
		scrollY = 0;
		scrollX = 0;
		targetScrollY = 0;
		targetScrollX = 0;
		
		flags = 6;
		
		// Only a positive width and height together make the size fixed; otherwise layoutChildren
		// sizes the pane from its children on the next animateScroll frame.
		if(wdt > 0 && hgt > 0)
		{
			setSize(hgt, wdt);
			flags |= 0x10; //fixed size
		}
		else
		{
			flags |= 0x200000; //layout pending
			setSize(hgt, wdt);
			
			vThumbX = 0;
			vThumbY = 0;
			vThumbWidth = 0;
			vThumbHeight = 0;
			vDragY = 0;
			
			hThumbX = 0;
			hThumbY = 0;
			hThumbWidth = 0;
			hThumbHeight = 0;	
			hDragX = -1;	
		}		
	}
	
	/**
	 * Does nothing when both URLs are null, so at least one must be given. An image is stored only
	 * if its field is still empty, so an image already present is kept; onEvent later stores an
	 * image reported for a source equal to the current URL.
	 */
	public final void setBackgroundImages(String bgUrl, String selectedBgUrl)
	{
		if(bgUrl != null || selectedBgUrl != null)
		{
			bgImageUrl = bgUrl;
			selectedBgImageUrl = selectedBgUrl;
			Image img = null;
			synchronized(bgImageLock)
			{
				// Loading happens inside the bgImageLock lock so that it cannot interleave with
				// onEvent writing bgImage for the same URL.
				img = bgUrl == null ? null : ImageLoader.load(bgImageUrl, this);
				if(this.bgImage == null)
					this.bgImage = img;
			}
			
			if(selectedBgUrl != null)
			{
				img = ImageLoader.load(selectedBgImageUrl, this);
				synchronized (selectedBgImageLock) 
				{
					if(this.selectedBgImage == null)
						this.selectedBgImage = img;
				}			
			}
			
			// Sets a flag bit after any change of URL, even if neither image has loaded yet.
			flags|= 0x4000;
		}
	}	
	
	public final void setScrollLocked(boolean flag)
	{
		this.scrollLocked = flag;
	}
	
	/**
	 * Bit 0x40 selects the mode used throughout: when set, focus changes scroll exactly to reveal
	 * the child and focusFirstEligible ignores visibility; when clear, scrolling moves by
	 * scrollStep.
	 */
	public final void setKeepFocusVisible(boolean flag)
	{
		if(flag)
			this.flags|= 0x40;
		else
			this.flags&= ~0x40;
	}	
	
	/*
	Forwards to every child.
*/
	final void onShown()
	{
		for(int i=0; i<childCount; i++)
		{
			((Component)children.elementAt(i)).onShown();
		}	
	}	
	
	/*
	Forwards to every child.
*/
	final void onHidden()
	{
		for(int i=0; i<childCount; i++)
		{
			((Component)children.elementAt(i)).onHidden();
		}	
	}	
	
	/**
	 * The child reports its events back to this pane through handleEvent. A child with bit 2
	 * inherits the pane's 0x1000 bit. The 119 event recomputes content size and scrollbars before
	 * any relayout, and only panes without a fixed size relayout.
	 */
	public void addChild(Component c)
	{
		c.setListener(this);
		
		if((c.flags & 2) != 0 && (flags & 0x1000) != 0 )
			c.flags |= 0x1000;
		
		c.parent = this;
		
		children.addElement(c);
		
		childCount = children.size();
		// trimToSize keeps the Vector's capacity equal to its element count after each addition.
		children.trimToSize();		

		handleEvent(this, (byte)119, null);	

		if((this.flags & 0x10) == 0)
			layoutChildren();
	}	

	/**
	 * Follows the focus chain through nested owners and returns the deepest focused component, or
	 * this pane when no child holds focus.
	 */
	public final Component getComponent()
	{
		if (focusedChild != null)
		{
			if(focusedChild instanceof ComponentOwner)
			{
				return ((ComponentOwner)focusedChild).getComponent();
			}
			return focusedChild;
		}
		else
			return this;
	}
	
	/*
	Delegates focus to this pane's
	last remembered or 1st focusable child. 
	Also denotes entry/exit of focus
	to this pane's perimeter.
	*/
	public final void setFocusState(boolean focused, Byte dir)
	{
		if(focused) //if gaining focus
		{			
			flags |= 8; //set focus bit
			flags |= 1;
			// A remembered child takes priority over direction; with no remembered child, DOWN
			// focuses the lowest-index eligible child and UP the highest, while LEFT, RIGHT or
			// null focus no child here.
			if(lastFocusedChild != null)
			{
				lastFocusedChild.setFocusState(focused, dir);
			}
			else if(dir == Component.DIRECTION_DOWN)
			{
				this.focusFirstEligible(this);
			}
			else if(dir == Component.DIRECTION_UP)
			{
				this.focusLastEligible(this);
			}
			if(focusAction != null)
			{
				fireEvent((byte)124, focusAction);
			}
			fireEvent((byte)3, dir);
		}
		else
		{
			// The focused child is blurred before this pane clears its own focus bit, so the
			// child's focus-loss event reaches handleEvent while the pane still counts as focused.
			if(this.focusedChild != null)
			{
				this.focusedChild.setFocusState(false, null); 			
			}
			
			flags &= ~8; //reset focus bit
			flags |= 1;
						
			if(blurAction != null)
			{
				fireEvent((byte)124, blurAction);
			}
			
			fireEvent((byte)4, dir);
		}
	}		
	
	/**
	 * Receives events from children: codes 2, 118 and 124 are passed on to this pane's listener
	 * unchanged, 3 and 4 track focus gain and loss, 119 recomputes sizes, 121 only marks children
	 * for repaint, and any other code is ignored.
	 */
	public void handleEvent(Component c, byte e, Object o)
	{
		switch(e)
		{
			case 2:
			case 118:
			case 124:
			{
				fireEvent(e, o);
				return;
			}
			// A child just gained focus: the pane marks itself focused, remembers the child, and
			// in keep-visible mode moves the scroll targets so the child is fully shown on both
			// axes before the gain is reported upward with no payload.
			case 3: //if this handler executed, then this pane is in focus.				
			{
				this.flags |= 8;
				
				if(focusAction != null) 
				{
					fireEvent((byte)124, focusAction);
				}
				
				focusedChild = c;
				//if a child gains focus,
				//make sure focused child is visible
				if((flags & 0x40) != 0)
				{
					if(!isChildVisibleX(focusedChild))
						adjustScrollToChild((byte)0, focusedChild);
					if(!isChildVisibleY(focusedChild))
						adjustScrollToChild((byte)1, focusedChild);	
				}
				
				fireEvent(e, null);			
				return;			
			}	
			// A child lost focus; o carries the direction it left in, or null when focus is simply
			// being dropped.
			case 4:
			{
				if(c instanceof ScrollPane && children.contains(c))
				{
		 			moveFocus((Byte)o);
				}
				
				// The index is taken before focusedChild is cleared so that focusNext and
				// focusPrevious search from the child that just lost focus.
				lastFocusedChild = focusedChild;				
				int focusedIndex = children.indexOf(lastFocusedChild);
				
				// Only the child that reported the loss is forgotten, so a stale report from
				// another child leaves the current focus intact.
				if(this.focusedChild == c)					
					focusedChild = null;
					  	
				if(o == null)
				{
					setFocusState(false, null);
				}
				
				// When this pane is no longer focused, the loss is passed up with the same
				// direction and no sibling is chosen here, leaving the choice to the parent.
				if((flags & 8) == 0) //go one level up, don't need to focus next here. 
				{
					if(((Byte)o) == Component.DIRECTION_DOWN)
						setFocusState(false, Component.DIRECTION_DOWN);
					else if(((Byte)o) == Component.DIRECTION_UP)
						setFocusState(false, Component.DIRECTION_UP);		
					return; //do not notify dependants if going up one level!!
				}
				
				synchronized (this) 
				{
					// Focus moves to the next or previous eligible child; when none exists (and
					// wrapping is off), the pane itself loses focus in that direction so its
					// parent can continue the traversal.
					if(o instanceof Byte)
					{
						if(o == Component.DIRECTION_DOWN)
						{
							if(!this.focusNext(focusedIndex))
							{
								setFocusState(false, Component.DIRECTION_DOWN);
							}
						}	
						else if(o == Component.DIRECTION_UP)
						{
							if(!this.focusPrevious(focusedIndex))
							{
								setFocusState(false, Component.DIRECTION_UP);
							}	
						}
					}						
				}
				break;
			}	
			// Runs inside the pane's lock so the size and scrollbar state are computed together;
			// the scroll offsets are then snapped to their targets with no animation.
			case 119:
			{
				synchronized(this)
				{
					updateContentSize();
					updateScrollbars();
				} 
				flags|= 0x2000000; //force re-render
				flags|= 0x200000; //force re-layout				
				
				scrollY = targetScrollY;
				scrollX = targetScrollX;
				return;
			}	
			// For 121 the method falls through to the code after the switch, which marks children
			// for repaint; the adjustScrollToChild call there has no effect because 122 is neither
			// axis.
			case 121:
			{
				break;
			}
			default:
				return;
		}
		
		// mark the children for repaint
		flags|= 0x2000000;
		adjustScrollToChild((byte)122, c);
	}	
	
	/**
	 * Extents are measured from the origin, not from the topmost child, so empty space above or
	 * left of the children counts as content; with no children both stay 0.
	 */
	public void updateContentSize()
	{
		this.contentHeight = 0;
		this.contentWidth = 0;

		for(int i=0; i<this.childCount; i++)
		{
			Component cur = (Component)this.children.elementAt(i);
			int edge = cur.top + cur.height;
			this.contentHeight = (edge > this.contentHeight ? edge : this.contentHeight);
				
			edge = cur.left + cur.width;
			this.contentWidth = (edge > this.contentWidth  ? edge : this.contentWidth);
		}			
	}
	
	/**
	 * Scrollbars appear only when flag bit 0x10000 is set. The vertical bar is checked first
	 * because the horizontal test depends on it.
	 */
	public final void updateScrollbars()
	{
		showVScrollbar = false;
		this.rightInset = this.padding;
		if((this.flags & 0x10000) != 0)
		{
			// The vertical bar is also shown when horizontal overflow will need a bottom bar that
			// would then hide content: e.g. height 100, scrollbarSize 5, padding 0, contentHeight
			// 95 and content wider than the pane gives 95 > 93, so it shows.
			if(this.contentHeight > this.height  || (this.contentWidth > this.width && this.contentHeight > this.height - this.scrollbarSize - 2 - this.padding * 2))
			{
				showVScrollbar = true;
				this.rightInset += this.scrollbarSize;
			}		
		}
		this.showHScrollbar = false;
		this.bottomInset = this.padding;
		if((this.flags & 0x10000) != 0)
		{
			// With the vertical bar shown, the usable width shrinks by rightInset plus padding,
			// which can make content that fits the raw width overflow horizontally.
			if(this.contentWidth > this.width || (this.showVScrollbar && contentWidth > this.width - this.rightInset - this.padding))
			{
				showHScrollbar = true;	
				this.bottomInset += this.scrollbarSize;
			}
		}
	}
	
	/**
	 * Keys go straight to a focused child that is itself an owner or a text input. Otherwise each
	 * arrow first tries to scroll toward the next candidate through moveFocus, then lets the edge
	 * child consume the direction, then hands the key to the focused child. Any
	 * NullPointerException in this handling is swallowed and the key is dropped.
	 */
	final void handleKey(int key)
	{
		// Nested panes and text inputs get every key, so navigation inside them takes priority
		// over this pane.
		if(focusedChild != null && (focusedChild instanceof ComponentOwner || focusedChild instanceof TextInput))
		{
			focusedChild.handleKey(key);
			return;
		}
		
		try
		{
			switch(key)
			{
				case -1: // up
				case Canvas.KEY_NUM2:
				{
					// When a click action is set and bit 0x80 is on, up only sets bit 0x100 and
					// does no navigation.
					if(clickAction != null && (flags & 0x80) != 0)
					{
						flags |= 0x100;
						return;
					}
					
					// A false result means moveFocus spent this key on scrolling toward a child
					// not yet in view, so focus stays where it is.
					if(!moveFocus(Component.DIRECTION_UP))
						return;
					
					if(focusedChild != null)
					{
						// At the first child, the pane first tries to scroll further up; only when
						// nothing more can scroll does the key reach the child.
						if(this.children.indexOf(focusedChild) == 0)
						{
							if(consumesDirection(Component.DIRECTION_UP))
								return;							
						} 
						focusedChild.handleKey(key);
						return;
					}
					else
					{
						// With no focused child, the pane scrolls if it can and otherwise gives up
						// its own focus upward.
						if(!this.consumesDirection(Component.DIRECTION_UP))
							this.setFocusState(false, Component.DIRECTION_UP);
						return;
					}						
				}
				case -2: // down
				case Canvas.KEY_NUM8:
				{
					if(clickAction != null)
					{
						if((flags & 0x80) != 0)
						{
							flags &= ~0x100;
							return;
						}
					}
					else if((flags & 0x400) != 0)
					{
						flags &= ~0x100;
						flags |= 0x80;
					}
					
					if(!moveFocus(Component.DIRECTION_DOWN))
						return;
					
					if(focusedChild != null)
					{							
						if(children.indexOf(focusedChild) == children.size()-1)
						{								
							if(consumesDirection(Component.DIRECTION_DOWN))
								return;							
						} 							
						focusedChild.handleKey(key);
						return;
					}
					else
					{
						if(!this.consumesDirection(Component.DIRECTION_DOWN))
							this.setFocusState(false, Component.DIRECTION_DOWN);
						return;
					}
				}			
				case -3: // left
				case Canvas.KEY_NUM4:
				{
					if(!moveFocus(Component.DIRECTION_LEFT))
						return;
						
					if(focusedChild != null)
					{
						if(this.children.indexOf(focusedChild) == 0)
						{								
							if(consumesDirection(Component.DIRECTION_LEFT))
								return;							
						} 							
						focusedChild.handleKey(key);
						return;
					}
					else
					{
						// Leaving sideways reuses the vertical directions: left exits as UP here,
						// and right below exits as DOWN.
						if(!this.consumesDirection(Component.DIRECTION_LEFT))
							this.setFocusState(false, Component.DIRECTION_UP);
						return;
					}
				}	
				case -4: // right
				case Canvas.KEY_NUM6:
				{
					if(!moveFocus(Component.DIRECTION_RIGHT))
						return;
					
					if(focusedChild != null)
					{
						if(this.children.indexOf(focusedChild) == this.children.size()-1)
						{								
							if(consumesDirection(Component.DIRECTION_RIGHT))
								return;							
						} 							
						focusedChild.handleKey(key);
						return;
					}
					else
					{
						// Same as the left case, with right mapped to DOWN when the pane gives up
						// focus.
						if(!this.consumesDirection(Component.DIRECTION_RIGHT))
							this.setFocusState(false, Component.DIRECTION_DOWN);
						return;
					}
				}			
				case -5: // fire
				case Canvas.KEY_NUM5:
				{						
					// A pane with a click action fires it on select instead of passing the key to
					// its focused child.
					if(clickAction != null)
					{
						fireEvent((byte)118, clickAction);
						return;
					}
					
					if(focusedChild != null) //if has children pass key to child
					{
						focusedChild.handleKey(key);
					}
					return;
				}
				default:
				{					
					return;
				}
			}			
		}
		catch(NullPointerException npe)
		{
		}
	}
	
	/**
	 * focusedChild is read after handleKey returns, so if the key moved focus, the newly focused
	 * child receives the dispatch.
	 */
	final void dispatchKey(int key)
	{
		this.handleKey(key);
		
		if(focusedChild != null)
		{
			focusedChild.dispatchKey(key);
		}	
	}	
	
	/**
	 * Focused panes prefer the selected image, then the focused colour, then the plain image, then
	 * the plain colour; unfocused panes use the plain image, then the plain colour. A colour of -1
	 * means none, and a pane with neither draws nothing. Images are drawn at their own size, while
	 * colours fill the pane's full width and height.
	 */
	protected final void paintBackground(Graphics g)
	{
		if((this.flags & 8) != 0) // if we have a focused state bgImage, use it.
		{
			if(selectedBgImage != null)
			{
				g.drawImage(selectedBgImage, originX, originY, Graphics.TOP|Graphics.LEFT);
				return;
			}
			else if(focusedBgColor != -1)
			{
				g.setColor(focusedBgColor);
			}
			else if(bgImage != null)
			{
				g.drawImage(bgImage, originX, originY, Graphics.TOP|Graphics.LEFT);
				return;
			}
			else if(bgColor != -1)
			{
				g.setColor(bgColor);
			}
			else 
				return;
		}		
		else if(bgImage != null)
		{
			g.drawImage(bgImage, originX, originY, Graphics.TOP|Graphics.LEFT);
			return;
		}
		else if(bgColor != -1)
		{
			g.setColor(bgColor);
		}
		else 
			return;
		g.fillRect(originX, originY, width, height);
	}
	
	protected final void paint(Graphics g, int x, int y)
	{
		// The origin must be stored before paintBackground runs, since that method reads it.
		this.originX = x;
		this.originY = y;
		
		paintBackground(g);
		
		int clipW = g.getClipWidth();
		int clipH = g.getClipHeight();
		int clipX = g.getClipX();
		int clipY = g.getClipY();
		
		paintChildren(g, clipX, clipY, clipW, clipH, x, y);
		
		paintScrollbars(g, clipX, clipY, clipW, clipH, x, y);
	}
	
	/* Paints the children, offset by the scroll position. */		
	public final void paintChildren(final Graphics g, int clipX, int clipY, int clipW, int clipH, int absX, int absY)
	{
		for(int i=0; i<childCount; i++)
		{
			Component current = (Component)children.elementAt(i);
			if((this.flags & 0x2000000) != 0)
				current.flags |= 1;
			// The clip is set again before each child so every child starts from the same clip.
			// For example, with clipW 100, padding 4 and rightInset 9, the clip starts 4 px in and
			// is 87 wide, ending 9 px before the right edge.
			g.setClip(clipX + this.padding, clipY + this.padding, clipW - this.rightInset - this.padding, clipH - this.bottomInset - this.padding);
			current.paintAt(g, -this.scrollX + absX + this.padding, -this.scrollY + absY + this.padding);		 
		}
		
		// With bit 0x800000 set, the first child is drawn a second time, positioned at the
		// bottom-right corner of the last child.
		if((flags & 0x800000) != 0)
		{
			// the first child is painted again after the last one
			Component last = (Component)children.lastElement();
			Component first = (Component)children.firstElement();
			if((this.flags & 0x2000000) != 0)
				first.flags |= 1;
			g.setClip(clipX + this.padding, clipY + this.padding, clipW - this.rightInset - this.padding, clipH - this.bottomInset - this.padding);
			first.paintAt(g, absX + this.padding + last.left + last.width - this.scrollX, absY + this.padding + last.top + last.height - this.scrollY);	 
		}
	}	
	
	/* Paints the scrollbars, with their arrows when showArrows is set. */		
	public final void paintScrollbars(Graphics g, int clipX, int clipY, int clipW, int clipH, int absX, int absY)
	{		
		if(showVScrollbar) 
		{
			// paint Vscrollbar
			int trackY = 0, trackX = 0, trackHeight = 0, thumbHeight = 0, arrowX = 0;
			// trackX here is the length taken out of the vertical track: the corner under a
			// horizontal bar, plus two arrow cells when arrows are shown.
			trackX = (this.showHScrollbar ? this.scrollbarSize : 0);
			int translateX = absX + width - this.scrollbarSize, translateY = absY;			
			g.setClip(clipX, clipY, clipW, clipH);
			g.translate(translateX,translateY);
			
			//Draw the Scroller Background
			g.setColor(this.scrollbarBgColor);
			g.fillRect(0,0, this.scrollbarSize, height - trackX);
			
			if(this.showArrows)
			{
				arrowX = this.scrollbarSize;
				// Arrows take one scrollbarSize cell at each end, so the track and border start at
				// arrowX and are two cells shorter.
				trackX += this.scrollbarSize<<1;
			}
			
			if(this.scrollbarBorderColor != -1)
			{
				g.setColor(scrollbarBorderColor);
				g.drawRect(0,arrowX, this.scrollbarSize - 1, height - trackX - 1);
			}
				
			// Draw Scrollbar
			g.setColor(this.scrollbarColor);
			try
			{
				// Thumb length is the visible share of the track: height 100, no padding, insets
				// or arrows, and contentHeight 400 gives 100*100/420 = 23. Its offset is scrollY
				// times the free track over the scroll range, so scrollY 150 with range 300 gives
				// 150*77/300 = 38.
				trackHeight = height - trackX;
				int actualHeight = ((this.flags & 0x800000) != 0 ? this.contentHeight : this.contentHeight - height + this.padding + this.bottomInset);
				thumbHeight = (height - this.padding - this.bottomInset) * trackHeight/(this.contentHeight + 20+ this.padding + this.bottomInset);
				trackY = arrowX + ((this.scrollY)*((trackHeight - thumbHeight))/actualHeight);
			}
			catch(ArithmeticException ae)
			{
				trackY = ((this.scrollY)*((trackHeight - thumbHeight)));
			}
							
			if(this.vDragY > -1)
			{
				g.setColor(this.scrollbarLightColor);
			}									
			// The thumb rectangle is recorded before trackY is clamped, so pointer hit-testing
			// uses the unclamped position.
			vThumbX = g.getTranslateX();
			vThumbY = g.getTranslateY()+trackY;
			vThumbWidth = this.scrollbarSize;
			vThumbHeight = thumbHeight;
					
			if(trackY < 0)
			{
				trackY = 0;
			}
			else if(trackY > height-thumbHeight)
			{
				trackY = height-thumbHeight;
			}
			
			g.fillRect(0, trackY, this.scrollbarSize, thumbHeight);
			
			// An arrow is highlighted only when it can still scroll that way; the down limit
			// matches the maximum used by clampScroll.
			boolean drawUp = showArrows && this.scrollY > 0;
			boolean drawDown = showArrows && this.scrollY < this.contentHeight - this.height + this.padding + this.bottomInset;
					
			if(drawUp)
				g.fillRect(0, 0, this.scrollbarSize, arrowX  );
				
			if(drawDown)
				g.fillRect(0, height-trackX+arrowX, this.scrollbarSize, arrowX);
			
			g.setColor(this.scrollbarDarkColor);					
			g.drawLine(0, trackY, 0, trackY+thumbHeight-1);
			g.drawLine(0,trackY+thumbHeight-1,this.scrollbarSize-1, trackY+thumbHeight-1);
			
			if(drawUp)
			{
				g.drawLine(0, 0, 0, arrowX-1);
				g.drawLine(0, arrowX-1, this.scrollbarSize-1, arrowX - 1);
			}
			
			if(drawDown)
			{
				g.drawLine(0, height-trackX+arrowX, 0, height-trackX + (arrowX<<1) - 1);
				g.drawLine(0, height-trackX+(arrowX<<1)-1, this.scrollbarSize-1, height-trackX+(arrowX<<1) - 1);
			}
					
			g.setColor(this.scrollbarLightColor);			
			g.drawLine(this.scrollbarSize - 1, trackY, this.scrollbarSize - 1, trackY + thumbHeight - 1);
			g.drawLine(1, trackY, this.scrollbarSize, trackY);
			
			if(drawUp)
			{
				g.drawLine(this.scrollbarSize - 1, 0, this.scrollbarSize - 1, arrowX-1);
				g.drawLine(1, 0, this.scrollbarSize - 1, 0);
			}
			
			if(drawDown)
			{
				g.drawLine(this.scrollbarSize - 1, height-trackX+arrowX, this.scrollbarSize - 1, height-trackX + (arrowX<<1) - 1 );
				g.drawLine(1, height-trackX+arrowX, this.scrollbarSize - 1, height-trackX+arrowX );
			}
					
			if(this.showArrows)
			{
				g.setColor(this.scrollbarLightColor);	
				// Each arrow is a three-row triangle centred in its cell, pointing up at the top
				// and down at the bottom.
				int basesize = this.scrollbarSize/2;
				int startX = basesize, tempY = basesize;
				g.drawLine(startX,tempY-1,startX,tempY-1);
				g.drawLine(startX-1,tempY,startX+1,tempY);
				g.drawLine(startX-2,tempY+1,startX+2,tempY+1);				
				
				tempY = height-trackX+arrowX+basesize;	
				g.drawLine(startX-2,tempY-1,startX+2,tempY-1);
				g.drawLine(startX-1,tempY,startX+1,tempY);
				g.drawLine(startX,tempY+1,startX,tempY+1);				
			}
					
			//Clean up
			g.translate(-translateX,-translateY);
		}
		
		//paint Hscrollbar
		if(this.showHScrollbar)
		{
			//Move the origin to the bottom left side of the pane			
			int trackY = 0, trackX = 0, thumbWidth = 0, trackWidth = 0, arrowY = 0;			
			// Mirrors the vertical bar: trackY is the length taken from the horizontal track by
			// the corner cell and any arrow cells.
			trackY  = (this.showVScrollbar ? this.scrollbarSize : 0);
			int translateX = absX, translateY = absY + height - this.scrollbarSize;			
			g.setClip(clipX, clipY, clipW, clipH);
			g.translate(translateX,translateY);
			
			//Draw the Scroller Background
			g.setColor(this.scrollbarBgColor);
			g.fillRect(0, 0, width - trackY, this.scrollbarSize);														
					
			if(this.showArrows)
			{
				arrowY = this.scrollbarSize;
				trackY += this.scrollbarSize<<1;
			}
			
			if(this.scrollbarBorderColor != -1)
			{
				g.setColor(scrollbarBorderColor);
				g.drawRect(arrowY, 0, width - trackY - 1, this.scrollbarSize - 1);
			}
				
			// Draw Scrollbar
			g.setColor(this.scrollbarColor);
			try
			{
				trackWidth = width-trackY;
				int actualWidth = ((this.flags & 0x800000) != 0 ? this.contentWidth : this.contentWidth - width + this.padding + this.rightInset);
				// Unlike the vertical thumb, the horizontal thumb length uses the full width with
				// no padding or inset terms; e.g. width 100 and contentWidth 300 give 100*100/320
				// = 31.
				thumbWidth = width * trackWidth/(this.contentWidth + 20);
				trackX = arrowY + ((this.scrollX)*(trackWidth - thumbWidth)/actualWidth);
			}
			catch(ArithmeticException ae)
			{
				trackX = ((this.scrollX)*((trackWidth - thumbWidth)));
			}				
			
			if(this.hDragX > -1)
			{
				g.setColor((this.scrollbarColor + 0xFFFFFF)>>1);
			}
							
			hThumbX = g.getTranslateX() + trackX;
			hThumbY = g.getTranslateY();
			hThumbWidth = thumbWidth;
			hThumbHeight = this.scrollbarSize;
								
			if(trackX < 0)
			{
				trackX = 0;
			}
			else if(trackX > width-thumbWidth)
			{
				trackX = width-thumbWidth;
			}
				
			g.fillRect( trackX, 0, thumbWidth,this.scrollbarSize);
					
			boolean drawLeft = showArrows && this.scrollX > 0;
			boolean drawRight = showArrows && this.scrollX < this.contentWidth - this.width + this.padding + this.rightInset;
			
			if(drawLeft)
				g.fillRect(0,0,arrowY,this.scrollbarSize);
					
			if(drawRight)
				g.fillRect(width-trackY + arrowY,0,arrowY,this.scrollbarSize);
			
			g.setColor(this.scrollbarDarkColor);
			g.drawLine(trackX,0,trackX,this.scrollbarSize-1);
			g.drawLine(trackX,this.scrollbarSize-1,trackX+thumbWidth-1,this.scrollbarSize-1);				
			
			if(drawLeft)
			{
				g.drawLine(0,0,0,arrowY-1);
				g.drawLine(0,arrowY-1,this.scrollbarSize-1,arrowY-1);			 
			}
			
			if(drawRight)
			{
				g.drawLine(width - trackY + arrowY,this.scrollbarSize-1,width - trackY + (arrowY<<1)-1,this.scrollbarSize-1);
				g.drawLine(width - trackY + arrowY,0,width - trackY + arrowY,this.scrollbarSize-1);
			}
			
			g.setColor(this.scrollbarLightColor);
			g.drawLine(trackX+1,0,trackX+thumbWidth-1,0);
			g.drawLine(trackX+thumbWidth-1,0,trackX+thumbWidth-1,this.scrollbarSize-1);				
			
			if(drawLeft)
			{
				g.drawLine(this.scrollbarSize-1,0,this.scrollbarSize-1,arrowY-1);
				g.drawLine(1,0,this.scrollbarSize-1,0);
			}
			
			if(drawRight)
			{
				g.drawLine(width - trackY + (arrowY<<1)-1,0,width - trackY + (arrowY<<1)-1,arrowY-1);
				g.drawLine(width - trackY + arrowY+1,0,width - trackY + (arrowY<<1)-1,0);
			}				
			
			if(this.showArrows)
			{
				g.setColor(this.scrollbarLightColor);
								
				int basesize = this.scrollbarSize/2;
				int startY = basesize;
				g.drawLine(basesize-1,startY,basesize-1,startY);
				g.drawLine(basesize,startY-1,basesize,startY+1);
				g.drawLine(basesize+1,startY-2,basesize+1,startY+2);			
						
				int tempX = width - trackY + arrowY+basesize;	
				g.drawLine(tempX - 1,startY-2,tempX-1,startY+2);
				g.drawLine(tempX,startY-1,tempX,startY+1);
				g.drawLine(tempX+1,startY,tempX+1,startY);			
			}
			
			//Clean up
			g.translate(-translateX,-translateY);
		}		
	}
	
	/*
	Runs one frame: a pending layout first, otherwise the children
	and the scrolling. Returns true when anything moved.
*/
	protected final boolean animateScroll(long now)
	{
		// A pending layout takes the whole frame: a pane without a fixed size relayouts under its
		// lock, and a fixed-size pane only recomputes its content size and scrollbars. Either way
		// the frame reports no movement.
		if((this.flags & 0x200000) != 0 && (this.flags & 0x10) == 0)
		{
			synchronized(this)
			{
				layoutChildren();
				flags&= ~0x200000;
			}	
			return false;
		}
		
		if((this.flags & 0x200000) != 0)
		{
			updateContentSize();
			updateScrollbars();		
			
			flags&= ~0x200000;
			return false;
		}
		
		boolean moved = false;		
		for(int i=0; i<childCount; i++)
		{
			if(((Component)children.elementAt(i)).animateScroll(now))
				moved = true;
		}
		
		// The non-short-circuit | makes stepScroll run even when a child already moved this frame.
		moved = moved|stepScroll();		
		if(moved)
			adjustScrollToChild((byte)121, null);
		
		return moved;
	}	
	
	/**
	 * A held arrow button scrolls 10 px per frame immediately and keeps the target in step.
	 * Otherwise each axis moves a share of the remaining distance; the first pressed direction
	 * found wins and only one runs per frame.
	 */
	public boolean stepScroll()
	{		
		if(scrollUpPressed)
		{
			scrollBy(-10,0);
			
			return true;
		}
		else if(scrollDownPressed)
		{			
			scrollBy(10,0);
			
			return true;
		}
		else if(scrollLeftPressed)
		{			
			scrollBy(0,-10);
			
			return true;
		}
		else if(scrollRightPressed)
		{			
			scrollBy(0,10);
			
			return true;
		}
				
		// With scrollSmooth 4 and a distance of 10, the steps are 2, 2, 1, 1, 1 and so on: once
		// the quotient reaches 0, a one-pixel step still finishes the move. scrollSmooth must be
		// non-zero, as it divides here.
		int scrollDif = targetScrollY - scrollY;		
		int step_Y = 0;
		
		if(scrollDif != 0)
		{
			step_Y = scrollDif/scrollSmooth;
			if(step_Y == 0)
			{
				step_Y = (scrollDif < 0 ? -1 : +1);					
			}
		}
		scrollY += step_Y;	
	
		scrollDif = targetScrollX - scrollX;		
		boolean scrolled = step_Y != 0;
		int step_X = 0;
				
		if(scrollDif != 0)
		{			
			step_X = scrollDif/scrollSmooth;
			if(step_X == 0)
			{
				step_X = (scrollDif < 0 ? -1 : +1);					
			}
		}		
	
		scrollX += step_X;	
		
		scrolled |= step_X != 0;
	
		return scrolled;
	}	
	
	/**
	 * Takes the vertical amount first. Moves the painted offset at once, clamped so the view never
	 * goes above 0 or below the content end, and sets the target to match so stepScroll does not
	 * pull back.
	 */
	private final void scrollBy(int y, int x)
	{
		if(y != 0)
		{
			if(y < -scrollY)
				y = -scrollY;
			// The downward limit is the content left below the visible area: contentHeight 300,
			// height 100, bottomInset 5, padding 0 and scrollY 190 allow at most 15 more.
			if(y > contentHeight - (scrollY + height - padding - bottomInset))
				y = contentHeight - (scrollY + height - padding - bottomInset);
								
			scrollY += y;
			targetScrollY = scrollY;
		}
		if(x != 0)
		{
			if(x < -scrollX)
				x = -scrollX;
			if(x > contentWidth - (scrollX + width - padding - rightInset))
				x = contentWidth - (scrollX + width - padding - rightInset);
								
			scrollX += x;
			targetScrollX = scrollX;
		}		
	}
	
	/**
	 * Returns true once a child has been given focus. Without a match it wraps to the
	 * highest-index eligible child only when flag bit 0x40000 is set.
	 */
	private final boolean focusPrevious(int index)
	{
		try
		{
			// A child is eligible when it has both bit 2 and bit 0x400000 set; the same test is
			// used by every focus search in this class.
			for(int i=index-1; i!=-1; i--)
			{
				Component c = (Component)children.elementAt(i);

				if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0)
				{
					c.setFocusState(true, Component.DIRECTION_UP);
					return true;
				}
			}
			// The wrap uses focusLastEligible, which also requires full visibility unless
			// keep-visible mode is on, so wrapping can still fail.
			if((this.flags & 0x40000) == 0x40000)
				return focusLastEligible(this);
				
			return false;
		}
		catch(NullPointerException npe)
		{
			// Fallback after a NullPointerException: scans from index 0 and focuses the first
			// eligible child, returning true at the first element even when that element is not
			// eligible.
			for(int i=0; i < childCount; i++)
			{
				Component c = (Component)children.elementAt(i);
				if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0)
				{
					c.setFocusState(true, Component.DIRECTION_UP);
					return true;
				}
				else if(c == children.firstElement())
				{
					return true;
				}
			}
			
			return false;
		}		

	}
	
	/**
	 * Forward counterpart of focusPrevious; an index of -1 starts the scan at child 0.
	 */
	private final boolean focusNext(int index)
	{
		try
		{
			for(int i=index+1; i<=childCount-1; i++)
			{			
				Component c = (Component)children.elementAt(i);
				
				if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0)
				{
					c.setFocusState(true, Component.DIRECTION_DOWN);
					return true;
				}			
			}
			if((this.flags & 0x40000) == 0x40000)
				return focusFirstEligible(this);
				
			return false;
		}
		catch(NullPointerException npe)
		{
			// Fallback after a NullPointerException: scans from index 0 and returns true once the
			// last element is reached, even with no eligible child found.
			for(int i=0; i < childCount; i++)
			{
				Component c = (Component)children.elementAt(i);
				if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0)
				{
					c.setFocusState(true, Component.DIRECTION_DOWN);
					return true;
				}
				else if(c == children.lastElement())
				{
					return true;
				}
			}
			
			return false;
		}			
	}
	
	/**
	 * Scans from the end toward index 0 so the final assignment is the lowest-index match: with
	 * eligible children at 1 and 3, child 1 is focused. Unless keep-visible mode is on, a child
	 * must be fully visible on both axes to count.
	 */
	private final static boolean focusFirstEligible(ScrollPane sp)
	{
		Component eligibleChild = null;
		for(int i=sp.childCount-1; i>=0; i--)
		{			
			Component c = (Component)sp.children.elementAt(i);
			
			if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0 && ((sp.isChildVisibleX(c) && sp.isChildVisibleY(c)) || (sp.flags & 0x40) != 0))
			{
				eligibleChild = c;
			}			
		}
		if(eligibleChild != null)
		{
			eligibleChild.setFocusState(true, Component.DIRECTION_DOWN);
			return true;
		}
		return false;
	}
	
	/**
	 * Forward scan keeps the highest-index match, so with eligible children at 1 and 3, child 3
	 * gets focus in direction UP.
	 */
	private final static boolean focusLastEligible(ScrollPane sp)
	{
		Component eligibleChild = null;		
		for(int i=0; i<=sp.childCount-1; i++)
		{			
			Component c = (Component)sp.children.elementAt(i);
			
			if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0 && ((sp.isChildVisibleX(c) && sp.isChildVisibleY(c)) || (sp.flags & 0x40) != 0))
			{
				eligibleChild = c;			
			}			
		}
		if(eligibleChild != null)
		{
			eligibleChild.setFocusState(true, Component.DIRECTION_UP);
			return true;
		}
		return false;	
	}
	
	/**
	 * Only resizes the pane to fit its children; the children's own positions are never changed.
	 */
	protected final void layoutChildren()
	{		
		if((this.flags & 0x10) != 0)
		{
			//Fixed size, nothing to lay out
			return;
		}
		
		// A negative gap is treated as 0 for the starting height, but it is still added after
		// child bottoms and to the width.
		int startY = Math.max(0, this.gap);
		int maxWidth = 0;
		
		for(int i=0; i<childCount; i++)
		{
			Component c = (Component)children.elementAt(i);
			int edge = c.top + c.height;
			// Height grows only when a child reaches past the current value. With gap 10 and
			// bottoms 50 then 55, the first sets 60 and the second is ignored, giving 60.
			if( edge > startY)
			{
				startY = edge + this.gap;
			}
			edge = c.left + c.width;
			if(edge > maxWidth)
			{
				maxWidth = edge;
			}			
		}
		
		// Width is the furthest right edge plus a gap on each side; e.g. right edge 120 and gap 5
		// give 130.
		setSize(startY, maxWidth + 2*this.gap);
	}
	
	public final void onEvent(byte event, String source, Object o)
	{
		switch(event)
		{			
			case 3:
			{				   
				// Event 3 delivers a loaded image; it is stored in whichever field has a URL equal
				// to source, possibly both.
				Image image = (Image)o;
				synchronized(bgImageLock)
				{
					if(source.equals(bgImageUrl))
						bgImage = image;
				}
				synchronized(selectedBgImageLock)
				{
					if(source.equals(selectedBgImageUrl))
						selectedBgImage = image;
				}  

				// The pane grows to at least the image's size and never shrinks here, then is
				// marked for re-render and re-layout.
				int nHeight = (image.getHeight() > height ? image.getHeight() : height);
				int nWidth = (image.getWidth() > width ? image.getWidth() : width);
				
				flags|= 0x2000000; //force re-render
				flags|= 0x200000; //force re-layout	
				
				setSize(nHeight, nWidth);
				return;
			}
			case 4:
			{
				// Event 4 sends the source string inside a script command passed to this pane's
				// listener as event 118.
				String script = new StringBuffer().append("contentserver.httppulldownload(\'").append(source).append("\');").toString();
					
				fireEvent((byte)118, new ScriptCommand("", Command.SCREEN, 0, script, null, null));
				
				break;
			}			
			default:
				break;
		}		
	}	

	/**
	 * Searches only direct children by exact name and returns the first match, or null when none
	 * matches.
	 */
	public final Element findChild(String name)
	{
		for(int i=0; i < childCount; i++)
		{
			Component c = (Component)children.elementAt(i);
			if(c.name.equals(name))
			{
				return c;
			}
		}
		return null;
	}
	
	/**
	 * Builds a dotted path down the focus chain, e.g. "menu.list.item" when menu's focused child
	 * list has focused child item.
	 */
	public final String getTitle()
	{
		if(focusedChild != null)
		{
			if(focusedChild instanceof ComponentOwner)
				return new StringBuffer().append(name).append(".").append(((ComponentOwner)focusedChild).getTitle()).toString();
			else
				return new StringBuffer().append(name).append(".").append(focusedChild.name).toString();
		}			
		else
			return name;
	}	
	
	/**
	 * Scrollbars are tested before children, using thumb rectangles recorded by the last paint. A
	 * press on a thumb starts a drag; an arrow cell sets a held flag that stepScroll acts on each
	 * frame; elsewhere on the track the view jumps. Any scrollbar hit returns this pane.
	 */
	public final Component handlePointerPress(int x, int y) 
	{
		vDragY = -1;
		// The comparisons are strict, so a press exactly on the bar's edge falls through to the
		// children.
		if( showVScrollbar && x > vThumbX && x < vThumbX + vThumbWidth 
			&& y > screenY && y < screenY + height)
		{
			
			if(y > vThumbY && y < vThumbY + vThumbHeight)
			{
				vDragY = y;				
			}
			else
			{
				if(showArrows && y < screenY + scrollbarSize)
				{
					scrollUpPressed = true;
				}
				else if(showArrows && y > screenY + height - scrollbarSize - (bottomInset - padding) && y < screenY + height - (bottomInset - padding))
				{
					scrollDownPressed = true;
				}
				else if(y < screenY + height - (bottomInset - padding))
				{
					// Centres the thumb on the press: press 60 px down, thumb 20, contentHeight
					// 400 and height 100 give (60-10)*400/100 = 200, then clamped to at most
					// 400-100+padding+bottomInset.
					int jump = ((y-screenY-(vThumbHeight>>1))*contentHeight)/height;
					
					if(jump < 0)
						jump = 0;
					if(jump > (contentHeight - height + padding + bottomInset))
						jump = contentHeight - height + padding + bottomInset;
						
					this.scrollY = jump;
					this.targetScrollY = jump;
					
					vDragY = y;
				}	
			}				
			adjustScrollToChild((byte)121, null);					
			return this;					
		}
		else if( showHScrollbar && y > hThumbY && y < hThumbY + hThumbHeight 
			&& x > screenX && x < screenX + width)
		{
			if(x > hThumbX && x < hThumbX + hThumbWidth)
			{
				hDragX = x;				
			}
			else
			{
				if(showArrows && x < screenX + scrollbarSize)
				{
					scrollLeftPressed = true;
				}
				else if(showArrows && x > screenX + width - scrollbarSize - (rightInset - padding) && x < screenX + width - (rightInset - padding))
				{
					scrollRightPressed = true;
				}
				else if(x < screenX + width - (rightInset - padding))
				{
					int jump = ((x-screenX-(hThumbWidth>>1))*contentWidth)/width;
					
					if(jump < 0)
						jump = 0;
					if(jump > (contentWidth - width + padding + rightInset))
						jump = contentWidth - width + padding + rightInset;
					
					this.scrollX = jump;
					this.targetScrollX = jump;
					
					hDragX = x;
				}	
			}
			adjustScrollToChild((byte)121, null);					
			return this;			
		}
		// Children are tried from last to first, so the one painted on top gets the press first.
		for (int i = childCount - 1; i >= 0; i--) 
		{
			Component c = ((Component) children.elementAt(i)).handlePointerPress(x, y);

			if (c != null) 
			{
				return c;
			}
		}		
		return super.handlePointerPress(x, y);
	}
	
	public final boolean handlePointerDrag(int dragX, int dragY) 
	{
		if(vDragY > -1)
		{		
			int scrollAmt = dragY - vDragY;
			
			// Pointer movement is scaled from track pixels to content pixels: 5 px with
			// contentHeight 400 and a visible height of 95 scrolls 5*400/95 = 21.
			scrollBy(((scrollAmt*contentHeight)/(height - padding - bottomInset)),0);
			vDragY = dragY;
			
			adjustScrollToChild((byte)121, null);
			return true;
		}
		else if(hDragX > -1)
		{		
			int scrollAmt = dragX - hDragX;
			
			scrollBy(0,((scrollAmt*contentWidth)/(width - padding - rightInset)));
			hDragX = dragX;
			
			adjustScrollToChild((byte)121, null);			
			return true;
		}
		
		return super.handlePointerDrag(dragX, dragY);
	}	
	
	public final boolean handlePointerRelease() 
	{
		// Any release stops held arrows; a release that ends a thumb drag is consumed here instead
		// of reaching the base class.
		scrollUpPressed = false;
		scrollDownPressed = false;
		scrollLeftPressed = false;
		scrollRightPressed = false;
		if(vDragY > -1)
		{
			vDragY = -1;
			adjustScrollToChild((byte)121, null);			
			return true;
		}
		else if(hDragX > -1)
		{
			hDragX = -1;
			adjustScrollToChild((byte)121, null);
			return true;
		}
		return super.handlePointerRelease();
	}	
	
	public void setAttribute(String key, String value)
	{	
		// Event 2 is fired before and after every change with the key, and any exception in
		// between, such as a number that fails to parse, is swallowed with the value left
		// unchanged.
		fireEvent((byte)2, key);  	
	
		try
		{
			if(key.equals("bgimage"))
			{            				
				setBackgroundImages(value, selectedBgImageUrl);
			}
			else if(key.equals("refresh"))
			{
				handleEvent(null, (byte)119, null);
			}
			else if(key.equals("selectedbgimage"))
			{            				
				setBackgroundImages(bgImageUrl, value);
			}                        
			else if(key.equals("scrollstep"))
			{
				scrollStep=Integer.parseInt(value);
			}		
			else if(key.equals("padding"))
			{
				int newPadding = Integer.parseInt(value);
				// The old padding is removed and the new one added so the scrollbar part of each
				// inset is kept.
				rightInset -= padding;
				bottomInset -= padding;
				padding=newPadding;
				rightInset += padding;
				bottomInset += padding;
			}			
			else if(key.equals("scrollbarsize"))
			{
				scrollbarSize=Integer.parseInt(value);
				if(showVScrollbar)
				{
					// Insets are recomputed only for bars currently shown, with 2 extra pixels
					// beyond padding and size.
					rightInset = this.padding + this.scrollbarSize + 2;
				}
				if(this.showHScrollbar)
				{
					bottomInset = this.padding + this.scrollbarSize + 2;
				}	
			}				
			else if(key.equals("scrollsmooth"))
			{
				scrollSmooth=Integer.parseInt(value);
			}			
			else if(key.equals("drawbackground"))
			{
				Component.parseBoolean(value);												
			}			
			else if(key.equals("focused") && hasFocusableChild())
			{
				if(!Component.parseBoolean(value))
				{
					lastFocusedChild = focusedChild;
				}
				else if(lastFocusedChild != null)
					lastFocusedChild.setFocusState(true, null);
			}		
			else if(key.equals("xscrollpos"))
			{
				// Scroll positions set here change only the targets, so the pane animates to them;
				// setScrollX and setScrollY jump instead.
				targetScrollX = Integer.parseInt(value);
			}
			else if(key.equals("yscrollpos"))
			{
				targetScrollY = Integer.parseInt(value);
			}
			else if(key.equals("scrollbarcolor"))
			{				
				scrollbarColor = Component.parseColor(value);
				// The light shade is each channel halfway to white and the dark shade each channel
				// halved: 0x204080 gives light 0x8F9FBF and dark 0x102040.
				int r = (scrollbarColor & 0xFF0000);
				int g = (scrollbarColor & 0x00FF00);
				int b = (scrollbarColor & 0x0000FF);
				scrollbarLightColor = (((r + 0xFF0000)>>1) & 0xFF0000) | (((g + 0x00FF00)>>1) & 0x00FF00) | (((b + 0x0000FF)>>1) & 0x0000FF);
				scrollbarDarkColor = (((r)>>1) & 0xFF0000) | (((g)>>1) & 0x00FF00) | (((b)>>1) & 0x0000FF);
			}			
			else if(key.equals("scrollbarbgcolor"))
			{
				scrollbarBgColor = Component.parseColor(value);
			}			
			else if(key.equals("scrollbarborder"))
			{
				scrollbarBorderColor = Component.parseColor(value);  
			}			
			else
			{
				super.setAttribute(key, value);
			}  
		
		}
		catch(Exception e)
		{
		}	
		
		fireEvent((byte)2, key); 		
	}
	
	public String getAttribute(String key)
	{
		if(key.equals("bgimage"))
		{
			return this.bgImageUrl;
		}
		else if(key.equals("selectedbgimage"))
		{
			return this.selectedBgImageUrl;
		}
		else if(key.equals("scrollstep"))
		{
			return Integer.toString(scrollStep);
		}		
		else if("xscrollpos".equals(key))
		{	
			// Returns the painted offset, which lags behind a value just set through setAttribute
			// until the animation reaches it.
			return Integer.toString(scrollX);
		}
		else if("yscrollpos".equals(key))
		{	
			return Integer.toString(scrollY);
		}
		else if(key.equals("scrollsmooth"))
		{
			return Integer.toString(scrollSmooth);
		}     		
		else if(key.equals("padding"))
		{
			return Integer.toString(padding);
		}			
		else if(key.equals("scrollbarsize"))
		{
			return Integer.toString(scrollbarSize);
		}			
		else if(key.equals("contentheight"))
		{
			return Integer.toString(contentHeight);
		}	
		else if(key.equals("contentwidth"))
		{
			return Integer.toString(contentWidth);
		}		
		else if(key.equals("scrollbarcolor"))
		{
			return Integer.toString(scrollbarColor);
		}
		else if(key.equals("scrollbarbgcolor"))
		{
			return Integer.toString(scrollbarBgColor);
		}	
		else
		{
			return super.getAttribute(key);
		}
	}	
	
	public final boolean isChildVisibleY(Component child)
	{
		// A child taller than the pane always counts as visible, so focus logic never tries to
		// scroll it fully into view.
		if(height < child.height)
			return true;

		// Visible means the child lies between scrollY and scrollY + height - bottomInset -
		// padding: height 100, insets 0 and scrollY 40 accept tops from 40 to bottoms up to 140.
		if(height + scrollY - bottomInset - padding < child.top + child.height)
			return false;
		if(child.top < scrollY)
			return false;	
		return true;		
	}
	
	public final boolean isChildVisibleX(Component child)
	{
		if(width < child.width)
			return true;

		if(width + scrollX - rightInset - padding < child.left + child.width)
			return false;
		if(child.left < scrollX)
			return false;
		return true;			
	}	
	
	/*
	xy is 0 for the horizontal target, 1 for the vertical one;
	any other value does nothing.
	*/
	public final void adjustScrollToChild(byte xy, Component child)
	{
		//Update X Target
		if(xy == 0)
		{ 
			// In keep-visible mode the target jumps so the child's far edge meets the visible
			// edge, or its near edge meets the scroll origin, and the method returns without
			// clamping.
			if((this.flags & 0x40) != 0)
			{
				if(child.left + child.width > this.width + this.scrollX - this.rightInset - this.padding)
				{
					this.targetScrollX = child.left + child.width - this.width + this.rightInset + this.padding;
				}
				else if(child.left < scrollX)
				{
					this.targetScrollX = child.left;
				}
				return;
			}	
			else
			{
				if(this.scrollLocked)
				 return;
	
				if(child.left < scrollX)
				{
					// Otherwise the target moves one scrollStep toward the child and is then
					// clamped, so reaching a distant child takes several calls; a locked pane does
					// not move.
					this.targetScrollX -= this.scrollStep;
				}
				else if(this.width + this.scrollX - this.rightInset - this.padding < child.left + child.width)
				{
					this.targetScrollX += this.scrollStep;
				}
				else
				{ 
					return; 
				}
			}
		}
		//Update Y Target
		else if(xy == 1)
		{ 
			if((this.flags & 0x40) != 0)
			{
				if(child.top < scrollY)
				{
					this.targetScrollY = child.top;
				}
				else if(this.height + this.scrollY - this.bottomInset - this.padding < child.top + child.height)
				{
					this.targetScrollY = child.top + child.height - this.height + this.bottomInset + this.padding;
				}
				return;
			}
			else
			{
				if(this.scrollLocked)
				 return;
	
				if(child.top < scrollY)
				{
					this.targetScrollY -= this.scrollStep;
				}
				else if(this.height + this.scrollY - this.bottomInset - this.padding < child.top + child.height)
				{
					this.targetScrollY += this.scrollStep;
				}
				else
				{ 
					return; 
				}
			}		
		}	
		else 
		{
			return;	
		}
		
		// Only reached after a stepped change, so targets past the content are pulled back into
		// range.
		clampScroll();
	}
	
	public final Component findFocusCandidate(Byte dir)
	{
		// There is no candidate without a focused child, or when the focused child handles the
		// direction itself.
		if(focusedChild != null && !focusedChild.consumesDirection(dir))
		{
			int index = children.indexOf(focusedChild);
			// DOWN and RIGHT search forward and UP and LEFT search backward, each wrapping to the
			// other end only when flag bit 0x40000 is set.
			if(((dir == Component.DIRECTION_DOWN) || (dir == Component.DIRECTION_RIGHT)) && index < childCount)
			{ //next focusable child after the focused one, wrapping if enabled
				for(int i=index+1; i < children.size(); i++)
				{
					Component c = (Component)children.elementAt(i);
					if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0)
					{
						return c;
					}
				}
				if((this.flags & 0x40000) == 0x40000)
				{
					for(int i=0; i < childCount; i++)
					{
						Component c = (Component)children.elementAt(i);
						if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0)
						{
							return c;
						}
					}
				}					
			}
			else if(((dir == Component.DIRECTION_UP) || (dir == Component.DIRECTION_LEFT)) && index >= 0)
			{ //previous focusable child before the focused one, wrapping if enabled
				for(int i=index-1; i > -1; i--)
				{
					Component c = (Component)children.elementAt(i);
					if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0)
					{
						return c;
					}
				}
				if((this.flags & 0x40000) == 0x40000)
				{
					for(int i=childCount-1; i >= 0; i--)
					{
						Component c = (Component)children.elementAt(i);
						if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0)
						{
							return c;
						}
					}
				}					
			}			
		}
		
		return null;
	}		
	
	// Scrolls toward the next focus candidate, or steps the scroll
	// when there is none; returns true when focus may move on.
	public final boolean moveFocus(Byte dir)
	{
		boolean canMoveFocus = true;
						
		// With a candidate outside the view, the scroll target moves toward it; in stepped mode
		// the key is spent on scrolling and focus stays put until the candidate is visible.
		Component next = findFocusCandidate(dir);
					
		if(next != null)
		{
			// The vertical and horizontal checks both run, so each axis is adjusted independently
			// for the same candidate.
			if(!isChildVisibleY(next))
			{
				adjustScrollToChild((byte)1, next);
				canMoveFocus = (flags & 0x40) != 0;
			}
			else
			{
				// When the candidate is already visible on this axis, the target is set to the
				// current offset, which cancels any scroll still in progress.
				this.targetScrollY = this.scrollY;
			}
			if(!isChildVisibleX(next))
			{
				adjustScrollToChild((byte)0, next);
				canMoveFocus = (flags & 0x40) != 0;
			}
			else
			{
				this.targetScrollX = this.scrollX;
			}
			// With nothing focused yet, the first eligible child takes focus and the key is
			// treated as used.
			if(canMoveFocus && focusedChild == null)
			{
				focusFirstEligible(this);		
				canMoveFocus = false;
			}
		}
		else if(((flags & 0x40) == 0) && !scrollLocked)
		{
			// With no candidate in stepped, unlocked mode, the target takes one step toward the
			// first child, in list order, that extends out of view in the requested direction;
			// when nothing is cut off, the key can still move focus.
			boolean scrolled = false;
			// scroll to the 1st child which's not completely in view
			for(int i=0; i < children.size(); i++)
			{
				Component c = (Component)children.elementAt(i);
				if(c.top < scrollY && (dir == Component.DIRECTION_UP))
				{
					this.targetScrollY -= this.scrollStep;
					this.clampScroll();
					scrolled = true;
				}
				else if(this.height + this.scrollY - this.bottomInset - this.padding < c.top + c.height && (dir == Component.DIRECTION_DOWN))
				{ 
					this.targetScrollY += this.scrollStep;
					this.clampScroll();
					scrolled = true;
				}
				
				if(c.left < scrollX && (dir == Component.DIRECTION_LEFT))
				{
					this.targetScrollX -= this.scrollStep;
					this.clampScroll();
					scrolled = true;
				}
				else if(this.width + this.scrollX - this.rightInset - this.padding < c.left + c.width && (dir == Component.DIRECTION_RIGHT))
				{ 
					this.targetScrollX += this.scrollStep;
					this.clampScroll();
					scrolled = true;
				}
				
				if(scrolled)
				{
					canMoveFocus = false;					
					break;
				}
			}
		}
		
		return canMoveFocus;
	}

	public final boolean hasFocusableChild()
	{
		for(int i=0; i < childCount; i++)
		{
			Component c = (Component)children.elementAt(i);
			if((c.flags & 2) != 0 && (c.flags & 0x400000) != 0)
			{
				return true;
			}
		}
		return false;
	}
	
	/*
	Scrolls one step toward dir when there is more content that way
	and no child takes the focus that way (focus wraps);
	returns true when it scrolled.
*/
	public boolean consumesDirection(Byte dir)
	{
		int oldX = targetScrollX, oldY = targetScrollY;
		// Returns false without scrolling when locked or when some child can take focus that way.
		if(scrollLocked || findFocusCandidate(dir) != null)
			return false;
		if(dir == Component.DIRECTION_UP)
			targetScrollY -= scrollStep;
		else if(dir == Component.DIRECTION_DOWN)
			targetScrollY += scrollStep;
		else if(dir == Component.DIRECTION_LEFT)
			targetScrollX -= scrollStep;
		else if(dir == Component.DIRECTION_RIGHT)
			targetScrollX += scrollStep;
		clampScroll();
		// Change is judged on the targets after clamping: at the bottom limit a DOWN step is
		// clamped back to the same value, returning false so focus can leave the pane.
		return oldX != targetScrollX || oldY != targetScrollY;
	}
	
	/**
	 * Keeps the targets between 0 and the content end, which is contentHeight - height +
	 * bottomInset + padding vertically and the matching width sum horizontally. The upper bound
	 * applies only when that maximum is positive, so content that fits leaves positive targets
	 * untouched.
	 */
	private void clampScroll()
	{
		if(this.targetScrollX < 0)
		{
			this.targetScrollX = 0;
		}
		else if(this.contentWidth - this.width + this.rightInset + this.padding > 0 && this.targetScrollX > this.contentWidth - this.width + this.rightInset + this.padding)
		{
			this.targetScrollX = this.contentWidth - this.width + this.rightInset + this.padding;
		}
	
		if(this.targetScrollY < 0)
		{
			this.targetScrollY = 0;
		}
		else if(this.contentHeight - this.height + this.bottomInset + this.padding > 0 && this.targetScrollY > this.contentHeight - this.height + this.bottomInset + this.padding)
		{
			this.targetScrollY = this.contentHeight - this.height + this.bottomInset + this.padding;
		}	
	}
	
	/**
	 * Sets both the painted offset and the target, so the position changes at once with no
	 * animation and is not clamped.
	 */
	public final void setScrollX(int x)
	{
		this.scrollX = x;
		this.targetScrollX = x;
	}
	
	public final void setScrollY(int y)
	{
		this.scrollY = y;
		this.targetScrollY = y;
	}	
}
