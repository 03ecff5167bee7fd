package com.sk.jclient.io;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.ClientHarness;
import com.sk.jclient.ImageLoader;
import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.util.FileStore;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Method;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.file.Files;
import java.util.Vector;

import javax.imageio.ImageIO;
import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The resource store, the content server's pulls and downloads, the sync
 * and the channel commands, against the server stand-in run as a process.
 */
public class ResourcesTest {
	private static File base;
	private static File served;
	private static Process server;
	private static String contentUrl;
	private static String syncUrl;
	private static int port;
	private static String rootPath;

	@BeforeClass
	public static void startServer() throws Exception {
		ClientHarness.start();
		// a store of its own, apart from what the client keeps
		rootPath = Main.midlet.rootPath;
		Main.midlet.rootPath = "file:///c/sk-resources-test";
		// The test store starts empty, so nothing left from an earlier run can stand in for a file
		// the server should supply.
		clear("");
		base = Files.createTempDirectory("sk-server").toFile();
		served = new File(base, "root");
		new File(served, "content").mkdirs();
		new File(served, "sync").mkdirs();
		port = freePort();
		// The server runs in its own JVM from target/classes and serves the folder "served". Its
		// output goes to server.out, which the missing-image test reads to find the 404.
		server = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", "target/classes",
				"ContentServer", Integer.toString(port), served.getPath())
				.redirectErrorStream(true).redirectOutput(new File(base, "server.out")).start();
		// Waits up to 100 × 50 ms = 5 s for the server to accept a connection. The loop ends after
		// the last try whether or not it connected.
		for (int i = 0; i < 100; i++) {
			try {
				new Socket("127.0.0.1", port).close();
				break;
			} catch (Exception e) {
				Thread.sleep(50);
			}
		}
		// The configured URLs are kept so stopServer can restore them.
		contentUrl = Main.settings.get("contentUrl");
		syncUrl = Main.settings.get("syncUrl");
		point(port);
	}

	@AfterClass
	public static void stopServer() throws Exception {
		// The process is ended and waited for before its folder is deleted.
		server.destroy();
		server.waitFor();
		// Reverse order puts every path after its parent, so each directory is already empty when
		// its turn comes.
		Files.walk(base.toPath()).sorted(java.util.Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
		Main.settings.put("contentUrl", contentUrl);
		Main.settings.put("syncUrl", syncUrl);
		// Runs while rootPath still names the test store, so only that store is emptied.
		clear("");
		ImageLoader.delete("");
		Main.midlet.rootPath = rootPath;
	}

	/**
	 * Depth first: a folder's contents go before the folder itself. Names ending in "/" are
	 * folders, and they are listed relative to the folder.
	 */
	private static void clear(String folder) {
		Vector names = Navigator.resourceStore.listResources(folder);
		for (int i = 0; i < names.size(); i++) {
			String name = folder + names.elementAt(i);
			if (name.endsWith("/")) {
				clear(name);
			}
			ImageLoader.delete(name);
		}
	}

	private static int freePort() throws Exception {
		// Port 0 lets the system choose a port. The socket is closed so that either the server can
		// bind the port, or nothing listens on it at all.
		ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"));
		int port = socket.getLocalPort();
		socket.close();
		return port;
	}

	private static void point(int port) {
		// The paths end in content/ and sync/, matching the two folders made under "served".
		Main.settings.put("contentUrl", "http://127.0.0.1:" + port + "/content/");
		Main.settings.put("syncUrl", "http://127.0.0.1:" + port + "/sync/");
	}

	private static void serve(String path, byte[] data) throws Exception {
		File file = new File(served, path);
		file.getParentFile().mkdirs();
		Files.write(file.toPath(), data);
	}

	/**
	 * Builds an 8×8 PNG of one colour. i % 8 and i / 8 visit each pixel once, e.g. i = 9 is (1,
	 * 1).
	 */
	private static byte[] png(int rgb) throws Exception {
		BufferedImage image = new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB);
		for (int i = 0; i < 64; i++) {
			image.setRGB(i % 8, i / 8, rgb);
		}
		File file = new File(base, "image.png");
		ImageIO.write(image, "png", file);
		return Files.readAllBytes(file.toPath());
	}

	private static String posts() throws Exception {
		return ClientHarness.read(new File(base, "posts.log").getPath());
	}

	/**
	 * Polls a script until it returns the value, for up to five seconds.
	 */
	private static Object poll(String script, Object value) throws Exception {
		Object result = null;
		// Assigning inside the condition keeps the last result even when it never matches. The
		// value must not be null.
		for (int i = 0; i < 100 && !value.equals(result = ClientHarness.eval(script)); i++) {
			Thread.sleep(50);
		}
		return result;
	}

	/**
	 * @return the colour the current page shows at the point
	 */
	private static int shown(int x, int y) throws Exception {
		// The page is painted onto a 240×320 image through the canvas's own paint method. The
		// alpha is masked off so results compare as 0xRRGGBB.
		Image screen = Image.createImage(240, 320);
		Method paint = Navigator.currentPage.canvas.getClass().getDeclaredMethod("paint", Graphics.class);
		paint.setAccessible(true);
		paint.invoke(Navigator.currentPage.canvas, screen.getGraphics());
		int[] pixel = new int[1];
		screen.getRGB(pixel, 0, 1, x, y, 1, 1);
		return pixel[0] & 0xFFFFFF;
	}

	/**
	 * The item covers (10,10) to (17,17), so point (12,12) shows the image once it is loaded and
	 * the white background before that.
	 */
	private static final String PICTURE_PAGE = "<page bgcolor=\"FFFFFF\"><item name=\"pic\" x=\"10\" y=\"10\" w=\"8\" h=\"8\" bgimage=\"/rt/pic.png\"/></page>";

	@Test
	public void pageShowsAnImageTheContentServerPulled() throws Exception {
		serve("content/rt/pic.png", png(0xFF0000));
		ClientHarness.load("pic.xml", PICTURE_PAGE);
		for (int i = 0; i < 100 && shown(12, 12) != 0xFF0000; i++) {
			Thread.sleep(50);
		}
		assertEquals(0xFF0000, shown(12, 12));
		assertTrue(ImageLoader.exists("rt/pic.png"));
	}

	@Test
	public void missingImageStaysAPlaceholderAndIsPulledAgainLater() throws Exception {
		ClientHarness.load("late.xml", PICTURE_PAGE.replace("pic.png", "late.png"));
		// the server has no such file: the page keeps its background
		for (int i = 0; i < 100 && !new String(Files.readAllBytes(new File(base, "server.out").toPath())).contains("late.png 404"); i++) {
			Thread.sleep(50);
		}
		assertEquals(0xFFFFFF, shown(12, 12));
		assertFalse(ImageLoader.exists("rt/late.png"));
		// once it is there, the next load of the page has it pulled
		serve("content/rt/late.png", png(0x0000FF));
		// Reloads up to 50 times, each reload waiting up to 500 ms for the image.
		for (int i = 0; i < 50 && shown(12, 12) != 0x0000FF; i++) {
			ClientHarness.load("late.xml", PICTURE_PAGE.replace("pic.png", "late.png"));
			for (int j = 0; j < 10 && shown(12, 12) != 0x0000FF; j++) {
				Thread.sleep(50);
			}
		}
		assertEquals(0x0000FF, shown(12, 12));
	}

	@Test
	public void downloadStoresTheSourceThenRunsTheCallback() throws Exception {
		serve("content/rt/dl.js", "return \"from server\";".getBytes());
		ClientHarness.load("dl.xml", "#var got = \"\";#<page/>");
		ClientHarness.eval("transient.download(\"/rt/dl.js\", \"text/plain\", 'got = stringparser.evalurl(\"/dl.js\");');");
		assertEquals("from server", poll("return got;", "from server"));
	}

	@Test
	public void cachePullsAResourceIntoTheStore() throws Exception {
		serve("content/rt/cached.txt", "cached".getBytes());
		ClientHarness.load("cache.xml", "<page/>");
		ClientHarness.eval("document.cache(\"/rt/cached.txt\");");
		for (int i = 0; i < 100 && !ImageLoader.exists("rt/cached.txt"); i++) {
			Thread.sleep(50);
		}
		assertEquals("cached", ClientHarness.utf8(ImageLoader.read("rt/cached.txt")));
	}

	@Test
	public void sendPostsQueuedItemsAndEventLogsThenRunsTheCallback() throws Exception {
		ClientHarness.load("send.xml", "#var done = \"\";#<page/>");
		// the counts of a past day, as EventCountService keeps them
		ImageLoader.overwrite("event_log", "<val date=\"20240101\" type=\"3\" total=\"4\" />\n".getBytes());
		ClientHarness.eval("skdll.skeventcache.write(\"7\", \"tapped\"); skdll.skeventcache.flush();"
				+ "skdll.skproperty.additem(\"hello\", \"2\"); skdll.skproperty.send('done = \"sent\";');");
		assertEquals("sent", poll("return done;", "sent"));
		assertTrue(posts().contains("2:hello\n"));
		// Event log lines read time,id,count,text. The time varies, so only the rest is matched.
		assertTrue(posts().contains(",7,1,tapped\n"));
		assertTrue(posts().contains("<count><val date=\"20240101\" type=\"3\" total=\"4\" />\n</count>"));
		// A successful send leaves neither log behind.
		assertFalse(ImageLoader.exists("events_log") || ImageLoader.exists("event_log"));
	}

	@Test
	public void unreachableServerKeepsTheItemsForTheNextSend() throws Exception {
		ClientHarness.load("offline.xml", "#var done = \"\";#<page/>");
		// A port freed a moment ago has nothing listening, so every request fails.
		point(freePort());
		try {
			ClientHarness.eval("skdll.skproperty.additem(\"kept\", \"1\"); skdll.skproperty.send('done = \"failed\";');");
			assertEquals("failed", poll("return done;", "failed"));
			ClientHarness.eval("skdll.skproperty.dosync('done = skdll.skproperty.iscontentready();');");
			// A sync that fails leaves the content not ready.
			assertEquals("0", poll("return done;", "0"));
		} finally {
			// Restored even if an assertion fails, so the later tests reach the server.
			point(port);
		}
		// The failed send posted nothing, yet the item is kept and goes out with the next send.
		assertFalse(posts().contains("1:kept\n"));
		ClientHarness.eval("skdll.skproperty.send('done = \"sent\";');");
		assertEquals("sent", poll("return done;", "sent"));
		assertTrue(posts().contains("1:kept\n"));
	}

	@Test
	public void syncDownloadsTheContentListAndCopyFilesMovesItIntoPlace() throws Exception {
		serve("sync/rt/synced.txt", "synced".getBytes());
		ClientHarness.load("sync.xml", "#var ready = \"\";#<page/>");
		ClientHarness.eval("skdll.skproperty.dosync('ready = skdll.skproperty.iscontentready();');");
		assertEquals("1", poll("return ready;", "1"));
		// After the sync the file is staged, not in place, until copyfiles moves it.
		assertNull(ImageLoader.read("rt/synced.txt"));
		assertEquals("0", ClientHarness.eval("skdll.skproperty.copyfiles(); return skdll.skproperty.iscontentready();"));
		assertEquals("synced", ClientHarness.utf8(ImageLoader.read("rt/synced.txt")));
		assertFalse(ImageLoader.exists("sync/rt/synced.txt"));
	}

	@Test
	public void stopSyncLeavesTheContentNotReady() throws Exception {
		// Twenty files, so the last one is not yet stored when stopsync runs in the same script.
		for (int i = 0; i < 20; i++) {
			serve("sync/rt/many/" + i + ".txt", new byte[1000]);
		}
		ClientHarness.load("stop.xml", "#var ready = \"\";#<page/>");
		ClientHarness.eval("skdll.skproperty.dosync('ready = skdll.skproperty.iscontentready();'); skdll.skproperty.stopsync();");
		assertEquals("0", poll("return ready;", "0"));
		assertFalse(ImageLoader.exists("sync/rt/many/19.txt"));
	}

	@Test
	public void channelCommandsAnswerFromTheChannelFolderAndSendThroughTheSync() throws Exception {
		// One line ends in \r\n; the attributes are read either way. Indexes 10 and 6 of the
		// attribute array are the name and timeToLive.
		ImageLoader.overwrite("CH/rtchan/channel.desc", "id=p9\nname=News\nchildren=sport,weather\r\ntimeToLive=60\n".getBytes());
		try {
			ClientHarness.load("channel.xml", "#var done = \"\";#<page/>");
			assertEquals("/CH/rtchan", ClientHarness.eval("return skdll.skchannelmgr.getchannelroot();"));
			assertEquals("p9", ClientHarness.eval("return skdll.skchannelmgr.getchannelid(\"/CH/rtchan\");"));
			assertEquals("2 weather", ClientHarness.eval("var l = skdll.skchannelmgr.listchannels(\"/CH/rtchan\"); return l.length + \" \" + l[1];"));
			assertEquals("News 60", ClientHarness.eval("var a = skdll.skchannelmgr.getchannelattributes(\"/CH/rtchan\"); return a[10] + \" \" + a[6];"));
			ClientHarness.eval("skdll.skchannelmgr.setsubscription(\"p9\", \"true\", 'done = \"subscribed\";');");
			assertEquals("subscribed", poll("return done;", "subscribed"));
			assertTrue(posts().contains("1:application=channelManager&channelId=p9&activity=subscribeToChannel\n"));
		} finally {
			// Removed even on failure, so the assertions below see no channel folder.
			clear("CH/");
		}
		// without a channel folder the commands answer empty
		assertEquals("", ClientHarness.eval("return skdll.skchannelmgr.getchannelroot();"));
		assertEquals("", ClientHarness.eval("return skdll.skchannelmgr.getchannelid(\"/CH/rtchan\");"));
		assertEquals("0", ClientHarness.eval("return skdll.skchannelmgr.listchannels(\"/CH/rtchan\").length;"));
	}

	@Test
	public void storedFilesOverrideTheJarsAndAppendsAreIncluded() throws Exception {
		String jar = ClientHarness.utf8(FileStore.readFile("/start.xml"));
		assertTrue(jar.contains("<page"));
		try {
			// A stored file of the same name is read in place of the jar's, and deleting it brings
			// the jar's back.
			Navigator.resourceStore.store("start.xml", "stored".getBytes());
			assertEquals("stored", ClientHarness.utf8(Navigator.resourceStore.load("/start.xml")));
		} finally {
			ImageLoader.delete("start.xml");
		}
		assertEquals(jar, ClientHarness.utf8(FileStore.readFile("/start.xml")));
		assertNull(FileStore.readFile("/rt/none.txt"));

		ClientHarness.load("append.xml", "<page/>");
		// The two appends make "#var n = 1; n = n + 1;#", which the include runs, so n is 2.
		ClientHarness.eval("transient.append(\"#var n = 1;\", \"/rt/inc.txt\"); transient.append(\" n = n + 1;#\", \"/rt/inc.txt\");");
		ClientHarness.load("include.xml", "#+/rt/inc.txt#<page><item name=\"v\" w=\"40\" h=\"20\" value=\"#=n#\"/></page>");
		assertEquals("2", ClientHarness.eval("return ui.v.value;"));
		assertTrue(Navigator.resourceStore.listResources("/").contains("rt/"));
	}

	@Test
	public void recordStoreKeepsTheFilesWhereTheFileApiIsMissing() throws Exception {
		String longName = "rt/a-name-longer-than-thirty-two-characters.txt";
		// Files now go to the record store. Each write appends, so two writes give "ab".
		FileStore.fileApiAvailable = false;
		try {
			ImageLoader.write(longName, "a".getBytes());
			ImageLoader.write(longName, "b".getBytes());
			assertEquals("ab", ClientHarness.utf8(FileStore.readFile("/" + longName)));
			ImageLoader.overwrite("rt/short.txt", "c".getBytes());
			assertEquals("c", ClientHarness.utf8(ImageLoader.read("rt/short.txt")));
			assertTrue(Navigator.resourceStore.listResources("rt/").contains("short.txt"));
			ImageLoader.delete("rt/short.txt");
			ImageLoader.delete(longName);
			assertFalse(ImageLoader.exists("rt/short.txt") || ImageLoader.exists(longName));
		} finally {
			// Restored even on failure, so the other tests use the file API.
			FileStore.fileApiAvailable = true;
		}
	}
}
