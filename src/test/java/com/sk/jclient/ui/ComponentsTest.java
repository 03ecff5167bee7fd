/*
 * Loads pages of markup through ClientHarness, waits until the emulated device shows the page's
 * canvas, and drives that canvas through MicroEmulator's display access with key presses, pointer
 * events and commands. Results are read two ways: as ui values, returned by scripts and polled
 * because scripts and animations run on other threads, and as pixels painted into an offscreen
 * image on the display's event thread. serially ties these together by queueing a runnable behind
 * the events already sent and waiting for it, so a screen read or the next key sees the effect of
 * earlier input. Tests that change shared settings (the debug flag, emulated commands, full
 * screen) restore them in finally blocks.
 */
package com.sk.jclient.ui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.ClientHarness;
import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.ui.components.Font;
import com.sk.jclient.ui.components.MenuCanvas;

import java.io.ByteArrayOutputStream;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;
import org.microemu.device.impl.ui.CommandManager;
import org.microemu.device.ui.CommandUI;

/**
 * The components as a page's markup makes them, on the client's canvas: keys and
 * pointer go in the way the device delivers them, the screen is read from the
 * canvas's own painting.
 */
public class ComponentsTest {
	/**
	 * 24-bit RGB values, compared with rgb(), which drops the alpha byte.
	 */
	private static final int RED = 0xFF0000, GREEN = 0x00FF00, BLUE = 0x0000FF, WHITE = 0xFFFFFF;

	// ----- the page, the device and the screen

	private static MenuCanvas page(String markup) throws Exception {
		Navigator nav = ClientHarness.load("components.xml", markup);
		// Loading can return before the display switches, so this polls for up to 100 × 20 ms = 2
		// s; the canvas is returned even if it never becomes current.
		for (int i = 0; i < 100 && device().getCurrent() != nav.canvas; i++) {
			Thread.sleep(20);
		}
		return nav.canvas;
	}

	private static DisplayAccess device() {
		// Events are sent through this DisplayAccess the way the emulated device delivers them.
		return MIDletBridge.getMIDletAccess(Main.midlet).getDisplayAccess();
	}

	/** Runs in the display's event thread, after the events sent before it. */
	private static void serially(final Runnable r) throws InterruptedException {
		final Object done = new Object();
		// The lock is taken before queueing, so the runnable cannot notify until wait has released
		// it, and the notify is never missed; after 3 s the call returns anyway.
		synchronized (done) {
			Display.getDisplay(Main.midlet).callSerially(new Runnable() {
				public void run() {
					r.run();
					synchronized (done) {
						done.notify();
					}
				}
			});
			done.wait(3000);
		}
	}

	/** Presses and releases each key, a moment apart as fingers do. */
	private static void keys(int[] codes) throws InterruptedException {
		for (int i = 0; i < codes.length; i++) {
			device().keyPressed(codes[i]);
			device().keyReleased(codes[i]);
			// An empty runnable queued after the press and release returns only once the event
			// thread has handled both.
			serially(new Runnable() {
				public void run() {
				}
			});
			Thread.sleep(20);
		}
	}

	private static Image screen() throws InterruptedException {
		final Image image = Image.createImage(Navigator.currentPage.canvas.getWidth(),
				Navigator.currentPage.canvas.getHeight());
		serially(new Runnable() {
			public void run() {
				// Painting runs on the event thread, so it does not race with queued events; the
				// image is sized to the current page's canvas.
				device().paint(image.getGraphics());
			}
		});
		return image;
	}

	private static int rgb(Image image, int x, int y) {
		int[] pixel = new int[1];
		image.getRGB(pixel, 0, 1, x, y, 1, 1);
		// getRGB returns ARGB; the mask keeps the colour alone, so it matches the constants above.
		return pixel[0] & 0xFFFFFF;
	}

	private static Object ui(String path) {
		return ClientHarness.eval("return ui." + path + ";");
	}

	/** Polls a ui value (scripts run in their own thread, the canvas animates on its timer). */
	private static void await(String path, String expected) throws InterruptedException {
		Object value = null;
		// Up to 150 × 20 ms = 3 s; the assertion uses the last value read, so a failure shows what
		// was there.
		for (int i = 0; i < 150 && !expected.equals(value = ui(path)); i++) {
			Thread.sleep(20);
		}
		assertEquals(path, expected, value);
	}

	private static void png(String name, int w, int h, int rgb) throws Exception {
		// A solid-colour PNG stored in the resource store, which markup refers to with a leading
		// '/'.
		java.awt.image.BufferedImage image = new java.awt.image.BufferedImage(w, h,
				java.awt.image.BufferedImage.TYPE_INT_RGB);
		for (int x = 0; x < w; x++) {
			for (int y = 0; y < h; y++) {
				image.setRGB(x, y, rgb);
			}
		}
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		ImageIO.write(image, "png", out);
		Navigator.resourceStore.store(name, out.toByteArray());
	}

	// ----- the components

	@Test
	public void iconItemLaysOutIconAndTextAndShowsFocus() throws Exception {
		png("test/cmp-red.png", 10, 10, RED);
		png("test/cmp-blue.png", 20, 20, BLUE);
		page("<page bgcolor='FFFFFF'><item name='t' x='120' y='0' w='50' h='10' value='t'/>"
				+ "<item name='a' x='0' y='30' w='100' h='30' value='A' icon='/test/cmp-red.png' padding='3' valign='1'"
				+ " focusable='true' focusbgcolor='##00FF00' onselect=\"ui.t.value = 'selected';\"/>"
				+ "<item name='b' x='0' y='70' layout='2' bgimage='/test/cmp-blue.png' focusbgimage='/test/cmp-red.png' focusable='1'/>"
				+ "<item name='c' x='0' y='100' w='5' layout='3' wrap='true' value='one two three' checked='true'/>"
				+ "<item name='d' x='0' y='150' layout='2'/></page>");
		Image shown = screen();
		// focused: its focus colour, the icon after the padding, centred vertically
		assertEquals(GREEN, rgb(shown, 1, 45));
		assertEquals(RED, rgb(shown, 4, 41));
		// Item 'b' is 20 × 20 from its background image at y 70, so (15, 85) lies inside it.
		assertEquals(BLUE, rgb(shown, 15, 85));
		keys(new int[] { -5 });
		await("t.value", "selected");

		// Moving focus to 'b' brings 'a' back to the page's white and shows b's 10 × 10 focus
		// image in its top-left corner, leaving (15, 85) white.
		keys(new int[] { -2 });
		shown = screen();
		assertEquals(WHITE, rgb(shown, 1, 45));
		// layout 2: sized by its background image, the focused image while focused
		assertEquals("20", ui("b.w"));
		assertEquals(RED, rgb(shown, 5, 75));
		assertEquals(WHITE, rgb(shown, 15, 85));
		// layout 3 wrapped: a line a word
		assertEquals(String.valueOf(3 * Fonts.defaultFont.getHeight()), ui("c.h"));
		assertEquals("true", ui("c.checked"));
		// layout 2 without a background image; checked never set
		assertEquals("false", ui("d.checked"));
	}

	@Test
	public void textInputTakesMultiTapCaretMovesDeleteAndCase() throws Exception {
		page("<page><input name='in' x='0' y='0' w='120' value='abc' focusable='true'/>"
				+ "<input name='num' x='0' y='20' w='120' mode='2' focusable='true'/>"
				+ "<input name='pw' x='0' y='40' w='120' mode='1' value='abc' focusable='true'/>"
				+ "<input name='stars' x='0' y='60' w='120' value='***' focusable='true'/>"
				+ "<input name='full' x='0' y='80' w='120' maxlength='3' value='abc' focusable='true'/></page>");
		// caret left, delete before it; caret right, delete again
		keys(new int[] { -3, -8 });
		// The field starts as 'abc' with the caret at the end; moving it left and deleting removes
		// the 'b'.
		assertEquals("ac", ui("in.value"));
		keys(new int[] { -4, -8 });
		assertEquals("a", ui("in.value"));
		// 2 2 is b; * turns upper case on, 3 is D
		keys(new int[] { Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_STAR, Canvas.KEY_NUM3 });
		assertEquals("abD", ui("in.value"));

		keys(new int[] { -2, Canvas.KEY_NUM2, Canvas.KEY_NUM2, Canvas.KEY_NUM0, Canvas.KEY_NUM0 });
		// In mode 2 each digit key adds its digit, while a repeated 0 cycles to '+', giving '22+'.
		assertEquals("22+", ui("num.value"));
		ClientHarness.eval("ui.num.value = '7x';");
		// Assigning a value that is not a number to the numeric field sets it to '0'.
		assertEquals("0", ui("num.value"));

		// a password shows as stars, with the caret
		keys(new int[] { -2 });
		Image password = screen();
		keys(new int[] { -2 });
		Image stars = screen();
		// Each screen is taken while its own field is focused, so a match of every pixel in the
		// 120 × 20 area shows the password drawn as three stars with its caret.
		for (int x = 0; x < 120; x++) {
			for (int y = 0; y < 20; y++) {
				assertEquals(rgb(stars, x, 60 + y), rgb(password, x, 40 + y));
			}
		}
		// a full field still takes the caret keys
		keys(new int[] { -2, -3, -8 });
		// Already at maxlength 3, the field still moves the caret left and deletes, leaving 'ac'.
		assertEquals("ac", ui("full.value"));
	}

	@Test
	public void scrollPaneKeepsTheFocusedChildVisibleWrapsAndDragsItsThumb() throws Exception {
		png("test/cmp-blue.png", 20, 20, BLUE);
		StringBuffer items = new StringBuffer();
		for (int i = 0; i < 5; i++) {
			// Five 80 × 20 items at y 0 to 80, so the content is 100 tall against the pane's 50.
			items.append("<item name='i" + i + "' x='0' y='" + i * 20 + "' w='80' h='20' value='" + i + "' focusable='true'/>");
		}
		page("<page><pane name='p' x='0' y='0' w='100' h='50' focusable='true' keepvisible='true' wrap='true'"
				+ " scrollbars='true' scrollbarcolor='0000FF'>" + items + "</pane>"
				+ "<pane name='auto' x='0' y='60'>" + items + "</pane>"
				+ "<pane name='bg' x='110' y='60' w='30' h='30' bgimage='/test/cmp-blue.png'/></page>");
		assertEquals("true", ui("p.i0.focused"));
		keys(new int[] { -2, -2, -2 });
		// i3 spans y 60 to 80; keeping it visible scrolls to 80 − 50 = 30, and i4 then needs 50,
		// which is also the limit of 100 − 50.
		assertEquals("true", ui("p.i3.focused"));
		await("p.yscrollpos", "30");
		keys(new int[] { -2 });
		await("p.yscrollpos", "50");
		// past the last child: back to the first
		keys(new int[] { -2 });
		assertEquals("true", ui("p.i0.focused"));
		await("p.yscrollpos", "0");
		keys(new int[] { -1 });
		assertEquals("true", ui("p.i4.focused"));
		await("p.yscrollpos", "50");

		// the thumb (40% of the track: 50 of 100 + 20) sits at the bottom; drag it up 10 pixels
		Image shown = screen();
		// (97, 45) lies on the scrollbar at the pane's right edge near its bottom, and (115, 65)
		// inside the 30 × 30 'bg' pane's blue image.
		assertEquals(BLUE, rgb(shown, 97, 45));
		assertEquals(BLUE, rgb(shown, 115, 65));
		// The content is twice the 50-pixel track, so dragging the thumb 10 pixels up scrolls 20,
		// from 50 to 30.
		device().pointerPressed(97, 45);
		device().pointerDragged(97, 35);
		device().pointerReleased(97, 35);
		await("p.yscrollpos", "30");
		// without a size: as large as its children
		assertEquals("80", ui("auto.w"));
		assertEquals("100", ui("auto.h"));
	}

	@Test
	public void scrollPaneScrollsByItsStepBetweenItsLimitsThenHandsTheFocusOn() throws Exception {
		// The only child is not focusable, so the pane scrolls itself: 0, then 30 by its step,
		// then 50, the limit of 100 − 50.
		page("<page><pane name='p' x='0' y='0' w='100' h='50' focusable='true' scrollstep='30'>"
				+ "<item name='big' x='0' y='0' w='80' h='100' value='big'/></pane>"
				+ "<item name='next' x='0' y='60' w='80' h='20' value='next' focusable='true'/></page>");
		keys(new int[] { -2 });
		await("p.yscrollpos", "30");
		keys(new int[] { -2 });
		await("p.yscrollpos", "50");
		assertEquals("true", ui("p.focused"));
		// At its limit the pane hands focus to the next focusable item instead of scrolling.
		keys(new int[] { -2 });
		assertEquals("true", ui("next.focused"));
		// the last item keeps it
		keys(new int[] { -2 });
		assertEquals("true", ui("next.focused"));
		// The first up key returns focus to the pane, and the next two scroll it from 50 to 20 and
		// then 0.
		keys(new int[] { -1, -1, -1 });
		await("p.yscrollpos", "0");
		keys(new int[] { -1 });
		assertEquals("true", ui("p.focused"));
	}

	@Test
	public void proxyItemStacksOrGridsItsItems() throws Exception {
		page("<page><proxy name='v' x='0' y='0' w='60' h='60' itempadding='2'>"
				+ "<item name='a' w='50' h='10' value='a'/><item name='b' w='50' h='15' value='b'/><item name='c' w='50' h='10' value='c'/></proxy>"
				+ "<proxy name='h' x='0' y='60' w='60' h='20' horizontal='yes' itempadding='3'>"
				+ "<item name='a' w='10' h='10' value='a'/><item name='b' w='20' h='10' value='b'/></proxy>"
				+ "<proxy name='g' x='0' y='80' w='60' h='60' stacked='false' columns='2' itempadding='4'>"
				+ "<item name='a' w='20' h='10' value='a'/><item name='b' w='20' h='10' value='b'/><item name='c' w='20' h='10' value='c'/></proxy></page>");
		// In a stack each item starts after the one before plus the padding: b at 10 + 2 = 12, c
		// at 12 + 15 + 2 = 29, and horizontally b at 10 + 3 = 13.
		assertEquals("12", ui("v.b.y"));
		assertEquals("29", ui("v.c.y"));
		assertEquals("13", ui("h.b.x"));
		assertEquals("0", ui("h.b.y"));
		// The grid pads its outer edge as well: a at (4, 4), b at 4 + 20 + 4 = 28, and c on the
		// second row at x 4, y 4 + 10 + 4 = 18.
		assertEquals("28", ui("g.b.x"));
		assertEquals("4", ui("g.b.y"));
		assertEquals("4", ui("g.c.x"));
		assertEquals("18", ui("g.c.y"));
	}

	@Test
	public void overlayItemScrollsOnTheTimerAndStartsOver() throws Exception {
		page("<page><overlay name='o' x='0' y='0' w='50' h='12' direction='left' speed='40'>"
				+ "<item name='t' x='0' y='0' value='a ticker'/></overlay></page>");
		// The text item's width, which the scroll position must reach before the ticker starts
		// over.
		int right = Integer.parseInt((String) ui("o.t.w"));
		int last = 0;
		boolean moved = false;
		for (int i = 0; i < 200; i++) {
			int x = Integer.parseInt((String) ui("o.xscrollpos"));
			// A drop in the scroll position marks the restart; polling every 10 ms for up to 200
			// rounds gives it about 2 s.
			if (x < last) {
				// it started over: from the right edge, once the text has left
				assertTrue(last >= right);
				assertTrue(moved);
				assertTrue(x < 0);
				return;
			}
			moved |= x > last;
			last = x;
			Thread.sleep(10);
		}
		throw new AssertionError("the overlay did not move on");
	}

	@Test
	public void progressBarFillsItsShareInItsColourWithTheLabelCentred() throws Exception {
		page("<page bgcolor='FFFFFF'><progress name='pb' x='0' y='0' w='100' value='25' max='100' color='0x00FF00' label='IIII'/></page>");
		Image shown = screen();
		// Value 25 of max 100 fills the first 25 pixels of the 100-wide bar, so x 10 is filled and
		// x 60 is not.
		assertEquals(GREEN, rgb(shown, 10, 2));
		assertEquals(WHITE, rgb(shown, 60, 2));
		int labelLeft = 100;
		for (int x = 0; x < 100; x++) {
			for (int y = 0; y < 30; y++) {
				// A pixel with every channel below 128 counts as label ink; the leftmost one gives
				// where the label starts.
				if ((rgb(shown, x, y) & 0x808080) == 0) {
					labelLeft = Math.min(labelLeft, x);
				}
			}
		}
		// Centred means starting half the label's width left of the bar's middle at 50, within 2
		// pixels.
		assertEquals(50 - Font.stringWidth("IIII", Fonts.defaultFont) / 2, labelLeft, 2);
		ClientHarness.eval("ui.pb.value = '75';");
		// At 75 the fill reaches past x 60.
		assertEquals(GREEN, rgb(screen(), 60, 2));
	}

	@Test
	public void scrollBarAtItsPlaceScrollsTheCanvasWhileTheKeyIsDown() throws Exception {
		page("<page bgcolor='FFFFFF'><scrollbar name='sb' x='150' y='10' h='100' focusable='true' barcolor='0000FF'/>"
				+ "<item name='end' x='0' y='180' w='100' h='20' value='' bgcolor='FF0000'/></page>");
		Image shown = screen();
		// The bar is drawn at its own place, x 150, from y 10; (151, 20) lies on its thumb.
		assertEquals(BLUE, rgb(shown, 151, 20));
		assertEquals(WHITE, rgb(shown, 1, 20));
		int bottom = Navigator.currentPage.canvas.getHeight();
		// The key stays down so the canvas keeps scrolling, and it is released in finally, so a
		// failure does not leave it pressed.
		device().keyPressed(-2);
		try {
			// the content moves up, 3 pixels a tick, to 20 below its end (200) and no further
			for (int i = 0; i < 150 && rgb(shown, 50, bottom - 36) != RED; i++) {
				Thread.sleep(20);
				shown = screen();
			}
			// The red item's bottom at 200 stops 20 above the screen's bottom; bottom − 36 lies
			// inside its 20 pixels.
			assertEquals(RED, rgb(shown, 50, bottom - 36));
			Thread.sleep(300);
			// 300 ms later the pixel just above the red item is still white, so the scrolling has
			// stopped at its limit.
			assertEquals(WHITE, rgb(screen(), 50, bottom - 44));
		} finally {
			device().keyReleased(-2);
		}
		// the location bar followed
		assertEquals(WHITE, rgb(screen(), 151, 20));
	}

	@Test
	public void shapesDrawWithStrokeAndFill() throws Exception {
		page("<page bgcolor='FFFFFF'><rect name='r' x='0' y='0' w='40' h='20' color='000000' fillcolor='FF0000' cornersize='6'/>"
				+ "<rect name='s' x='0' y='30' w='40' h='20' color='000000'/>"
				+ "<ellipse name='e' x='50' y='0' w='40' h='20' color='0000FF' fillcolor='00FF00'/>"
				+ "<line name='l' x='100' y='10' x2='110' y2='20' color='0000FF'/></page>");
		Image shown = screen();
		// The corner at (0, 0) stays white because the corners are rounded; the plain rect's
		// corner at (0, 30) is black stroke, and its inside is not filled.
		assertEquals(RED, rgb(shown, 20, 10));
		assertEquals(WHITE, rgb(shown, 0, 0));
		assertEquals(0, rgb(shown, 0, 30));
		assertEquals(WHITE, rgb(shown, 20, 40));
		// The ellipse's centre is filled green, its top middle is blue stroke, and (51, 1) lies
		// outside the curve.
		assertEquals(GREEN, rgb(shown, 70, 10));
		assertEquals(BLUE, rgb(shown, 70, 0));
		assertEquals(WHITE, rgb(shown, 51, 1));
		// (105, 15) lies on the diagonal from (100, 10) to (110, 20); (105, 10) does not.
		assertEquals(BLUE, rgb(shown, 105, 15));
		assertEquals(WHITE, rgb(shown, 105, 10));
	}

	// ----- the canvas

	@Test
	public void canvasPaintsBackgroundAndItemsInOrderAndTakesKeysPointerAndCommands() throws Exception {
		png("test/cmp-bg.png", 10, 10, RED);
		MenuCanvas canvas = page("<page bgcolor='00FF00' bgimage='/test/cmp-bg.png'>"
				+ "<item name='a' x='20' y='20' w='30' h='30' value='' bgcolor='0000FF'/>"
				+ "<item name='b' x='30' y='30' w='30' h='30' value='' bgcolor='FFFF00' onselect=\"ui.a.value = 'clicked';\"/>"
				+ "<key code='35' script=\"ui.a.value = 'hash';\"/>"
				+ "<command label='Go' type='screen' script=\"ui.a.value = 'command';\"/></page>");
		Image shown = screen();
		// The 10 × 10 background image covers the top-left corner over the green page colour; 'b'
		// overlaps 'a' from (30, 30) and shows on top, as it comes later in the markup.
		assertEquals(RED, rgb(shown, 5, 5));
		assertEquals(GREEN, rgb(shown, 15, 15));
		assertEquals(BLUE, rgb(shown, 25, 25));
		assertEquals(0xFFFF00, rgb(shown, 35, 35));
		// KEY_POUND is 35, the code the page's key element names.
		keys(new int[] { Canvas.KEY_POUND });
		await("a.value", "hash");
		// (55, 55) lies inside 'b' only, so the tap runs its onselect.
		device().pointerPressed(55, 55);
		device().pointerReleased(55, 55);
		await("a.value", "clicked");
		// The page's one command is handed to the device, and commandAction delivers it as if
		// chosen.
		Vector commands = device().getCurrentUI().getCommandsUI();
		assertEquals(1, commands.size());
		device().commandAction(((CommandUI) commands.elementAt(0)).getCommand(), canvas);
		await("a.value", "command");

		// the error overlay, while debugging
		boolean debug = Navigator.debugEnabled;
		// The debug flag is static, so it is restored in finally together with the error state.
		Navigator.debugEnabled = true;
		try {
			Navigator.currentPage.setError(true, "Wait");
			assertEquals(0, rgb(screen(), canvas.getWidth() / 2 - 12, canvas.getHeight() / 2 + 2));
		} finally {
			Navigator.currentPage.setError(false, null);
			Navigator.debugEnabled = debug;
		}
	}

	@Test
	public void commandChosenFromTheDevicesMenuListRuns() throws Exception {
		MenuCanvas canvas = page("<page><item name='t' x='0' y='0' w='100' h='20' value=''/>"
				+ "<command label='One' type='screen' script=\"ui.t.value = 'one';\"/>"
				+ "<command label='Two' type='screen' script=\"ui.t.value = 'two';\"/>"
				+ "<command label='Back' type='back' script=\"ui.t.value = 'back';\"/></page>");
		// MicroEmulator's Menu soft key shows its list, which hides the canvas
		CommandManager.getInstance().commandAction(CommandManager.CMD_MENU);
		// Waits up to 2 s until the canvas is hidden and the command list is the current screen.
		for (int i = 0; i < 100 && (canvas.isShown() || !(device().getCurrent() instanceof List)); i++) {
			Thread.sleep(20);
		}
		final List list = (List) device().getCurrent();
		int two = 0;
		// The list's order is not relied on; the index of 'Two' is searched for.
		while (!"Two".equals(list.getString(two))) {
			two++;
		}
		list.setSelectedIndex(two, true);
		// the list sets the canvas current again, then hands it the command before it is shown
		serially(new Runnable() {
			public void run() {
				device().commandAction(List.SELECT_COMMAND, list);
			}
		});
		await("t.value", "two");
	}

	@Test
	public void emulatedSoftKeysDrawTheirMenusAndRunTheChosenCommand() throws Exception {
		ClientHarness.start();
		png("c.png", 30, 20, BLUE);
		// Both settings are set before the page loads, so its canvas is built with soft keys it
		// draws itself, and no commands reach the device.
		Main.settings.emulateCommands = true;
		Main.settings.fullScreen = true;
		try {
			MenuCanvas canvas = page("<page bgcolor='00FF00'><item name='t' x='0' y='0' w='100' h='20' value=''/>"
					+ "<command label='One' type='ok' script=\"ui.t.value = 'one';\"/>"
					+ "<command label='Two' type='item' script=\"ui.t.value = 'two';\"/>"
					+ "<command label='Back' type='back' script=\"ui.t.value = 'back';\"/></page>");
			assertEquals(0, device().getCurrentUI().getCommandsUI().size());
			int bottom = canvas.getHeight() - 2;
			Image shown = screen();
			// the sprite under the left label (once the emulator has told the full-screen size),
			// mirrored under the right one
			for (int i = 0; i < 100 && rgb(shown, 15, bottom - 16) != BLUE; i++) {
				Thread.sleep(20);
				shown = screen();
			}
			assertEquals(BLUE, rgb(shown, 15, bottom - 16));
			assertEquals(BLUE, rgb(shown, canvas.getWidth() - 15, bottom - 16));
			assertEquals(GREEN, rgb(shown, canvas.getWidth() / 2, bottom));
			// The menu opened by the soft key is read as grey two font heights above the bottom
			// edge.
			keys(new int[] { -6 });
			assertEquals(0xAAAAAA, rgb(screen(), canvas.getWidth() / 2, bottom - 2 * Fonts.defaultFont.getHeight()));
			keys(new int[] { -2, -5 });
			await("t.value", "two");
			keys(new int[] { -7 });
			await("t.value", "back");
		} finally {
			// Settings are restored and the sprite deleted, and a plain page is loaded so later
			// tests get a canvas without the emulated keys.
			Main.settings.emulateCommands = false;
			Main.settings.fullScreen = false;
			Navigator.ImageLoader.delete("c.png");
			page("<page/>");
		}
	}

	@Test
	public void focusMovesBetweenFocusableVisibleItemsAndRunsFocusScripts() throws Exception {
		page("<page><item name='a' x='0' y='0' w='80' h='20' value='a' focusable='true'/>"
				+ "<item name='b' x='0' y='20' w='80' h='20' value='b'/>"
				+ "<item name='c' x='0' y='40' w='80' h='20' value='c' focusable='true' visible='false'/>"
				+ "<item name='d' x='0' y='60' w='80' h='20' value='d' focusable='true'"
				+ " onfocus=\"ui.b.value = 'in';\" onblur=\"ui.b.value = 'out';\"/></page>");
		// 'b' is not focusable and 'c' is hidden, so focus moves between 'a' and 'd' only, running
		// d's onfocus and onblur scripts.
		assertEquals("true", ui("a.focused"));
		// right goes on as down does
		keys(new int[] { -4 });
		assertEquals("true", ui("d.focused"));
		await("b.value", "in");
		// The focused item comes back as its script path.
		assertEquals("ui.d", ui("getfocuseditemname()"));
		keys(new int[] { -1 });
		assertEquals("true", ui("a.focused"));
		await("b.value", "out");
		// flags set by a script
		ClientHarness.eval("ui.b.focusable = 'true';");
		keys(new int[] { -2 });
		assertEquals("true", ui("b.focused"));
		// the focused item of a page that was left takes no focus on a page without one
		keys(new int[] { -2 });
		await("b.value", "in");
		page("<page><item name='b' x='0' y='0' w='80' h='20' value='new'/></page>");
		// The pause lets any focus script still queued run; 'b' keeping 'new' shows that the left
		// page's item did not run its onfocus or onblur script on the new page.
		Thread.sleep(100);
		assertEquals("new", ui("b.value"));
		assertEquals("", ui("getfocuseditemname()"));
	}
}
