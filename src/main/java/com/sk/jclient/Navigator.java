package com.sk.jclient;

import com.sk.jclient.io.ContentServer;
import com.sk.jclient.io.SyncManager;
import com.sk.jclient.services.AlarmService;
import com.sk.jclient.services.AppLauncherService;
import com.sk.jclient.services.ChannelManagerService;
import com.sk.jclient.services.DateFormatService;
import com.sk.jclient.services.DeviceService;
import com.sk.jclient.services.EventCache;
import com.sk.jclient.services.EventCountService;
import com.sk.jclient.services.MediaPlayerService;
import com.sk.jclient.services.MessagingService;
import com.sk.jclient.services.PimContactService;
import com.sk.jclient.services.PropertyService;
import com.sk.jclient.services.ServiceHandler;
import com.sk.jclient.services.SmsService;
import com.sk.jclient.ui.ComponentListener;
import com.sk.jclient.ui.ScriptCommand;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.ui.components.Element;
import com.sk.jclient.ui.components.IconItem;
import com.sk.jclient.ui.components.MenuCanvas;
import com.sk.jclient.ui.components.OverlayItem;
import com.sk.jclient.ui.components.ProgressBar;
import com.sk.jclient.ui.components.ProxyItem;
import com.sk.jclient.ui.components.ScrollBar;
import com.sk.jclient.ui.components.ScrollPane;
import com.sk.jclient.ui.components.Shape;
import com.sk.jclient.ui.components.TextInput;
import com.sk.jclient.util.FileStore;
import com.sk.jclient.util.Localization;
import com.sk.jclient.util.NetworkUtil;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Display;

/**
 * The client: loads pages, renders their markup into components on the
 * MenuCanvas, runs the scripts of their events and hands the scripts'
 * requests to the services.
 */
public final class Navigator implements ComponentListener {
	private static final String[] SHAPES = { "line", "rect", "ellipse" };

	public static Navigator currentPage;
	public static final FileStore resourceStore = new FileStore();
	public static final ImageLoader ImageLoader = new ImageLoader();
	public static boolean hasError;
	public static String errorMessage;
	public static boolean debugEnabled;
	public static boolean rendering;
	/**
	 * Services are looked up by the name their toString returns. The table is static, so every
	 * Navigator shares it.
	 */
	private static final Hashtable services = new Hashtable();
	// the services that took a request on this page
	private static final Vector live = new Vector();

	public Main midlet;
	public ScriptEngine scriptEngine;
	public SyncManager syncManager;
	public String eventCallback;
	public MenuCanvas canvas;
	public Element rootComponent;
	private final Vector history = new Vector();
	private SmsService smsService;

	public Navigator(Main midlet) {
		this.midlet = midlet;
		currentPage = this;
		debugEnabled = Component.parseBoolean(Main.settings.get("debug"));
		scriptEngine = new ScriptEngine();
		scriptEngine.page = this;
		syncManager = new SyncManager(this);
		rootComponent = canvas = new MenuCanvas();
		canvas.listener = this;

		EventCache.init();
		EventCountService counts = new EventCountService();
		counts.init();
		ContentServer content = new ContentServer();
		// Each service is registered under its toString name. counts is initialised before it is
		// registered.
		ServiceHandler[] all = { new AlarmService(), new AppLauncherService(), new ChannelManagerService(),
				new DateFormatService(), new DeviceService(), new EventCache(), counts, new MediaPlayerService(),
				new PimContactService(), new PropertyService(), new MessagingService(), content };
		for (int i = 0; i < all.length; i++) {
			services.put(all[i].toString(), all[i]);
		}
		// The same ContentServer also answers requests to this second name.
		services.put("skapploader", content);
		smsService = new SmsService(this);
	}

	// ----- pages

	/**
	 * Loads a page (a stored or jar path, a file: URL or one of the content
	 * server), preprocesses it and renders its markup. A page that fails to
	 * load is printed and left; the current one stays as it was.
	 * @return whether the page was shown
	 */
	public final boolean load(String url) {
		// the current page's timers and services stand aside while the new page is made
		Vector[] current = exchange(new Vector[] { new Vector(), new Vector() });
		// A load that fails trims the history back to this size. That also drops the url pushed
		// below when parsing fails.
		int size = history.size();
		boolean shown = false;
		try {
			// A url whose protocol starts with "http" is fetched through the content server's url.
			// Any other url is read from the store.
			byte[] page = FileStore.getProtocol(url).startsWith("http") ? NetworkUtil.request(ContentServer.toUrl(url), null)
					: resourceStore.load(url);
			if (page == null) {
				throw new RuntimeException("Error: page " + url + " not found");
			}
			// The url is pushed before parsing, so a page whose scripts ask for the previous url
			// already count this one.
			history.addElement(url);
			// The preprocessed bytes are read as UTF-8.
			parse(new String(scriptEngine.preprocess(page), "UTF-8"));
			shown = true;
		} catch (Exception e) {
			System.out.println(e.getMessage());
			history.setSize(size);
		}
		// the page that stays is put back in place after the other one is left
		Vector[] staying = shown ? exchange(current) : current;
		// This cancels what is in place now. That is the left page's timers and services, or
		// whatever a failed load started. Services that the staying page also has live are spared.
		leave(staying[1]);
		// The staying page's timers and live services go back in place.
		exchange(staying);
		if (shown) {
			// The new markup reaches the canvas only after the old page is left.
			render();
		}
		return shown;
	}

	/**
	 * Goes back to the page before the current one.
	 */
	public final void back() {
		if (history.size() > 1) {
			Object left = history.lastElement();
			// Both the current url and the previous one are popped, because load pushes the
			// previous one again.
			history.removeElementAt(history.size() - 1);
			String url = (String) history.lastElement();
			history.removeElementAt(history.size() - 1);
			// A failed load has already trimmed the history, so both urls are pushed back in their
			// old order.
			if (!load(url)) {
				history.addElement(url);
				history.addElement(left);
			}
		}
	}

	public final String peekPreviousUrl() {
		// This is "" when there is no earlier page.
		return history.size() > 1 ? (String) history.elementAt(history.size() - 2) : "";
	}

	/**
	 * Cancels the page's timers and resets the live services.
	 */
	public final void leavePage() {
		leave(new Vector());
	}

	/**
	 * Cancels the timers and resets the live services, but for the services
	 * that the page which stays uses too.
	 */
	private void leave(Vector staying) {
		scriptEngine.cancelTimers();
		// Services are reset in the reverse order of their first request.
		for (int i = live.size() - 1; i >= 0; i--) {
			if (!staying.contains(live.elementAt(i))) {
				((ServiceHandler) live.elementAt(i)).reset();
			}
		}
		// Spared services are dropped from live as well. The caller puts the staying page's list
		// back through exchange.
		live.removeAllElements();
	}

	/**
	 * Puts timers and services held aside in place of the page's timers and
	 * the live services, which it returns.
	 */
	private Vector[] exchange(Vector[] held) {
		// The contents are moved, not the vectors, so the engine's timer list and live keep their
		// identity.
		Vector timers = ScriptEngine.getTimers(scriptEngine);
		Vector[] replaced = { new Vector(), new Vector() };
		move(timers, replaced[0]);
		move(live, replaced[1]);
		move(held[0], timers);
		move(held[1], live);
		return replaced;
	}

	/**
	 * Elements are appended in order and then from is cleared, so from and to must be different
	 * vectors.
	 */
	private static void move(Vector from, Vector to) {
		for (int i = 0; i < from.size(); i++) {
			to.addElement(from.elementAt(i));
		}
		from.removeAllElements();
	}

	public final void stopServices() {
		smsService.stop();
	}

	// ----- markup

	private String markup;
	private int position;
	// what the parsed page sets on the canvas
	private Vector pageItems, commands;
	private Hashtable keys, canvasAttributes;

	/**
	 * Parses the whole markup before the canvas is touched.
	 */
	private void parse(String page) {
		markup = page;
		position = 0;
		pageItems = new Vector();
		commands = new Vector();
		keys = new Hashtable();
		canvasAttributes = new Hashtable();
		// With a null parent the whole string is read. Any closing tag at the top level fails the
		// comparison in parseChildren and throws.
		parseChildren(null, pageItems);
	}

	private void render() {
		// The flag is cleared in finally, so an exception while the canvas is filled cannot leave
		// it set.
		rendering = true;
		try {
			// The canvas is stopped and reset before the parsed page is applied. It is started
			// again only once it is current.
			canvas.stop();
			canvas.reset();
			canvas.keyCommands = keys;
			for (Enumeration e = canvasAttributes.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				canvas.setAttribute(name, (String) canvasAttributes.get(name));
			}
			for (int i = 0; i < commands.size(); i++) {
				canvas.addCommand((Command) commands.elementAt(i));
			}
			for (int i = 0; i < pageItems.size(); i++) {
				canvas.addItem((Component) pageItems.elementAt(i));
			}
		} finally {
			rendering = false;
		}
		// MicroEmulator hides a displayable that is set current again
		if (Display.getDisplay(midlet).getCurrent() != canvas) {
			Display.getDisplay(midlet).setCurrent(canvas);
		}
		canvas.start();
	}

	/**
	 * Parses elements up to the closing tag of the parent, adding the
	 * components they make to the items.
	 */
	private void parseChildren(String parent, Vector items) {
		int open;
		// Text between elements is skipped, because only '<' is searched for.
		while ((open = markup.indexOf('<', position)) != -1) {
			if (markup.startsWith("<!--", open)) {
				// A comment with no "-->" throws from end.
				position = end(markup.indexOf("-->", open)) + 3;
			} else if (markup.startsWith("</", open)) {
				position = end(markup.indexOf('>', open)) + 1;
				// The closing tag, trimmed, must name the element being closed, or parsing fails.
				if (!markup.substring(open + 2, position - 1).trim().equals(parent)) {
					throw new RuntimeException(Localization.getString("invalid_XML_syntax"));
				}
				return;
			} else {
				// parseElement reads the tag name starting right after '<'.
				position = open + 1;
				parseElement(items);
			}
		}
		// The markup ended inside an element that was never closed.
		if (parent != null) {
			throw new RuntimeException(Localization.getString("invalid_XML_syntax"));
		}
	}

	/**
	 * An index of -1 from indexOf means the markup is cut short.
	 */
	private static int end(int index) {
		if (index == -1) {
			throw new RuntimeException(Localization.getString("invalid_XML_syntax"));
		}
		return index;
	}

	private void parseElement(Vector items) {
		int nameEnd = position;
		// The tag name ends at whitespace, '/' or '>'.
		while (nameEnd < markup.length() && " \t\r\n/>".indexOf(markup.charAt(nameEnd)) == -1) {
			nameEnd++;
		}
		String tag = markup.substring(position, nameEnd);
		position = nameEnd;
		Hashtable attributes = new Hashtable();
		while (true) {
			// Every character up to ' ' counts as a separator, control characters included.
			while (position < markup.length() && markup.charAt(position) <= ' ') {
				position++;
			}
			if (markup.startsWith("/>", position) || markup.startsWith(">", position)) {
				break;
			}
			// If the markup runs out inside a tag, there is no '=' left and this throws.
			int equals = end(markup.indexOf('=', position));
			String name = markup.substring(position, equals).trim();
			// The quote must follow '=' directly. A space between them is a syntax error.
			char quote = markup.charAt(equals + 1);
			// The value ends at the next matching quote. A quote inside a value must be written as
			// an entity.
			int valueEnd = end(markup.indexOf(quote, equals + 2));
			if ((quote != '"' && quote != '\'') || name.length() == 0) {
				throw new RuntimeException(Localization.getString("invalid_XML_syntax"));
			}
			// When an attribute repeats, the later value overwrites the earlier one.
			attributes.put(name, decode(markup.substring(equals + 2, valueEnd)));
			position = valueEnd + 1;
		}
		boolean empty = markup.startsWith("/>", position);
		position += empty ? 2 : 1;

		// The component is made before its children are parsed. Its constructor uses up
		// attributes, and only the rest reach setAttribute below.
		Component component = create(tag, attributes);
		Vector children = new Vector();
		if (!empty) {
			parseChildren(tag, children);
		}
		// A null component also comes from command and key elements. Their attributes were
		// cleared, so only their children go on.
		if (component == null) {
			// the page element: its attributes are the canvas's, its children are items
			for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
				String name = (String) e.nextElement();
				canvasAttributes.put(name, attributes.get(name));
			}
			for (int i = 0; i < children.size(); i++) {
				items.addElement(children.elementAt(i));
			}
			return;
		}
		// Attributes are applied in Hashtable order, which is not the order in the markup.
		for (Enumeration e = attributes.keys(); e.hasMoreElements();) {
			String name = (String) e.nextElement();
			component.setAttribute(name, (String) attributes.get(name));
		}
		// Only a component that is a ScrollPane can take children. For any other the cast throws.
		for (int i = 0; i < children.size(); i++) {
			((ScrollPane) component).addChild((Component) children.elementAt(i));
		}
		items.addElement(component);
	}

	private static String decode(String text) {
		// "&amp;" is decoded last. If it came first, "&amp;lt;" would end up as "<".
		String[] entities = { "&lt;", "<", "&gt;", ">", "&quot;", "\"", "&apos;", "'", "&amp;", "&" };
		for (int i = 0; i < entities.length; i += 2) {
			int at = 0;
			// on after what was decoded: "&amp;lt;" is "&lt;"
			while ((at = text.indexOf(entities[i], at)) != -1) {
				text = text.substring(0, at) + entities[i + 1] + text.substring(at + entities[i].length());
				at += entities[i + 1].length();
			}
		}
		return text;
	}

	/**
	 * The attribute is removed. A value that is not a number throws NumberFormatException.
	 */
	private static int number(Hashtable attributes, String name, int otherwise) {
		String value = (String) attributes.remove(name);
		return value == null ? otherwise : Integer.parseInt(value.trim());
	}

	private static int color(Hashtable attributes, String name, int otherwise) {
		String value = (String) attributes.remove(name);
		return value == null ? otherwise : Component.parseColor(value);
	}

	/**
	 * Makes the component of an element; the attributes its constructor
	 * takes are used up, the others are left for its setAttribute.
	 * @return null for the page element
	 */
	private Component create(String tag, Hashtable attributes) {
		if ("command".equals(tag) || "key".equals(tag)) {
			ScriptCommand command = new ScriptCommand((String) attributes.get("label"), commandType((String) attributes.get("type")),
					number(attributes, "priority", 1), (String) attributes.get("script"), null, null);
			if ("key".equals(tag)) {
				// A later key with the same code replaces the earlier one.
				keys.put(new Integer(number(attributes, "code", 0)), command);
			} else {
				commands.addElement(command);
			}
			attributes.clear();
			return null;
		}
		if ("page".equals(tag)) {
			return null;
		}
		// An element without a name is named after its tag.
		String name = (String) attributes.remove("name");
		name = name == null ? tag : name;
		int x = number(attributes, "x", 0);
		int y = number(attributes, "y", 0);
		int w = number(attributes, "w", -1);
		int h = number(attributes, "h", -1);
		// visible is read but not removed, so setAttribute still sets or clears the hidden flag.
		boolean visible = !"false".equals(attributes.get("visible"));
		if ("item".equals(tag)) {
			String select = (String) attributes.remove("onselect");
			IconItem item = new IconItem(name, (String) attributes.remove("value"), canvas, x, y, w, h,
					select == null ? null : new ScriptCommand("Select", Command.ITEM, 1, select, null, null),
					(String) attributes.remove("bgimage"), (String) attributes.remove("icon"),
					(String) attributes.remove("focusbgimage"), (String) attributes.remove("focusicon"),
					MenuCanvas.defaultFont, (byte) number(attributes, "layout", 0), Component.parseBoolean((String) attributes.remove("wrap")));
			item.horizontalAlign = (byte) number(attributes, "align", 0);
			item.verticalAlign = (byte) number(attributes, "valign", 0);
			item.padding = number(attributes, "padding", 0);
			item.inset = number(attributes, "inset", 0);
			item.updateSize();
			return item;
		} else if ("input".equals(tag)) {
			return new TextInput(name, (String) attributes.remove("value"), number(attributes, "mode", 0), number(attributes, "maxlength", 255),
					x, y, number(attributes, "rows", 1), number(attributes, "rowheight", -1), w, h, number(attributes, "fontsize", -1), canvas,
					MenuCanvas.defaultFont);
		} else if ("pane".equals(tag)) {
			ScrollPane pane = new ScrollPane(name, x, y, w, h, Component.parseBoolean((String) attributes.remove("modal")));
			pane.showArrows = Component.parseBoolean((String) attributes.remove("arrows"));
			return pane;
		} else if ("proxy".equals(tag)) {
			return new ProxyItem(name, x, y, w, h, visible, number(attributes, "itempadding", 0),
					!"false".equals(attributes.remove("stacked")), number(attributes, "columns", 1));
		} else if ("overlay".equals(tag)) {
			return new OverlayItem(name, x, y, w, h, visible, (String) attributes.remove("direction"), number(attributes, "speed", 1));
		} else if ("progress".equals(tag)) {
			return new ProgressBar(name, (String) attributes.remove("label"), x, y, visible, number(attributes, "max", 100),
					number(attributes, "value", 0), color(attributes, "color", -1), number(attributes, "align", -1), w, null, MenuCanvas.defaultFont);
		} else if ("scrollbar".equals(tag)) {
			// ScrollBar takes the height before the width. A missing h becomes 0.
			return new ScrollBar(name, x, y, h == -1 ? 0 : h, w, number(attributes, "barlength", 10), number(attributes, "rows", 1),
					color(attributes, "color", -1), color(attributes, "barcolor", -1), number(attributes, "text", 0), canvas);
		}
		for (int shape = 0; shape < SHAPES.length; shape++) {
			if (SHAPES[shape].equals(tag)) {
				// Shape takes h before w. The default colour is 0 and there is no fill.
				Shape s = new Shape(name, x, y, h, w, color(attributes, "color", 0), color(attributes, "fillcolor", -1), shape);
				// a line runs from (x, y) to (x2, y2)
				s.x1 = x;
				s.y1 = y;
				return s;
			}
		}
		// An unknown tag stops the whole page, and the tag is named in the message.
		throw new RuntimeException(Localization.getString("invalid_XML_syntax") + ": <" + tag + ">");
	}

	private static int commandType(String type) {
		String[] types = { "screen", "back", "cancel", "ok", "help", "stop", "exit", "item" };
		for (int i = 0; i < types.length; i++) {
			if (types[i].equals(type)) {
				// Position plus one gives the MIDP Command type constants, from SCREEN = 1 to ITEM
				// = 8.
				return i + 1;
			}
		}
		// A missing or unknown type is SCREEN.
		return Command.SCREEN;
	}

	// ----- scripts and services

	/**
	 * Runs the scripts of commands and component events.
	 */
	public final void handleEvent(Component c, byte type, Object param) {
		// Only events that carry a ScriptCommand run anything, whatever their type.
		if (param instanceof ScriptCommand) {
			executeScripts(new ScriptCommand[] { (ScriptCommand) param });
		}
	}

	/**
	 * Runs the scripts in their own thread, so that a dialog they open
	 * can wait for the user.
	 */
	public final void executeScripts(final ScriptCommand[] commands) {
		// Each call gets its own thread. Its scripts run in order, but two calls may run at the
		// same time.
		new Thread() {
			public void run() {
				for (int i = 0; i < commands.length; i++) {
					if (commands[i].script != null) {
						scriptEngine.execute(commands[i].script);
					}
				}
			}
		}.start();
	}

	/**
	 * The callback runs on the caller's thread, which is the sync thread for SyncManager.
	 */
	public final void runEventCallback() {
		if (eventCallback != null) {
			scriptEngine.execute(eventCallback);
		}
	}

	/**
	 * Hands a request to the navigator or to the service of its name.
	 */
	public final void dispatch(Request request) {
		if ("navigator".equals(request.name)) {
			// Any other navigator command is ignored.
			if ("load".equals(request.command)) {
				load((String) request.args[0]);
			} else if ("back".equals(request.command)) {
				back();
			}
			return;
		}
		ServiceHandler service = findService(request.name);
		if (service == null) {
			throw new RuntimeException("Unknown service: " + request.name);
		}
		// The canvas is set on the request before the service sees it.
		request.canvas = canvas;
		// Each service is recorded once per page, so leave resets it once.
		if (!live.contains(service)) {
			live.addElement(service);
		}
		service.handle(request, this);
	}

	public final ServiceHandler findService(String name) {
		return (ServiceHandler) services.get(name);
	}

	/**
	 * Drops the media player's instance (the one service that releases
	 * itself); the next request gets a new one, made without reflection:
	 * MicroEmulator's class loader refuses a reflective one from the 16th
	 * call on.
	 */
	public static void unregisterService(ServiceHandler service) {
		String name = service.toString();
		// The table entry is replaced only while this exact instance is the one registered.
		if (services.get(name) == service) {
			services.put(name, new MediaPlayerService());
		}
	}

	// ----- display

	/**
	 * Shows (or hides) a message over the page; keys wait while it is shown.
	 */
	public final void setError(boolean error, String message) {
		hasError = error;
		errorMessage = message;
		// A repaint is needed for the message to appear or go.
		canvas.repaint();
	}

	public final void exit(boolean unconditional) {
		midlet.destroyApp(unconditional);
		midlet.notifyDestroyed();
	}

	public final void hideDisplay() {
		Display.getDisplay(midlet).setCurrent(null);
	}

	public final void showCurrentPage() {
		Display.getDisplay(midlet).setCurrent(canvas);
	}

	public final boolean isShowing() {
		return canvas.isShown();
	}

	public final void setFullscreen(boolean fullScreen) {
		Main.settings.fullScreen = fullScreen;
		canvas.setFullScreenMode(fullScreen);
	}
}
