package com.sk.jclient;

import com.sk.jclient.ui.components.Element;

import java.io.UnsupportedEncodingException;

/**
 * Starts the client once, in MicroEmulator's headless emulator, as the README's
 * start command does, and loads test pages through its Navigator.
 */
public final class ClientHarness {

	public static synchronized Navigator start() throws Exception {
		if (Main.frame == null) {
			// the platform property MicroEmulator's file system sets for MIDlets it loads itself
			System.setProperty("microedition.io.file.FileConnection.version", "1.0");
			// the stand-ins' files
			System.setProperty("sk.sms.outbox", "target/sms-outbox.txt");
			System.setProperty("sk.sms.inbox", "target/sms-inbox");
			System.setProperty("sk.push.alarms", "target/push-alarms.txt");
			System.setProperty("sk.contacts", "target/contacts.txt");
			org.microemu.app.Headless.main(new String[] { "--usesystemclassloader",
					"--impl", "org.microemu.cldc.file.FileSystem", "--impl", "org.sk.stubs.SmsRadio",
					"--propertiesjad", "src/main/resources/sk.jad", "com.sk.jclient.Main" });
			// until the start page is shown
			for (int i = 0; i < 100 && (Main.frame == null || ui("title") == null
					|| javax.microedition.lcdui.Display.getDisplay(Main.midlet).getCurrent() != Main.frame.canvas); i++) {
				Thread.sleep(100);
			}
		}
		return Main.frame;
	}

	/**
	 * Starts a client of its own, as the README's start command does (with MicroEmulator's
	 * MIDlet class loader), on a stored page; its output goes to target/<name>-client.log.
	 */
	public static Process client(String name, String page, String outbox) throws Exception {
		Navigator.resourceStore.store("test/" + name + ".xml", page.getBytes("UTF-8"));
		java.nio.file.Path jad = java.nio.file.Paths.get("target/" + name + ".jad");
		String settings = new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("src/main/resources/sk.jad")), "UTF-8");
		java.nio.file.Files.write(jad, settings.replaceAll("SK-Start-Page: .*", "SK-Start-Page: /test/" + name + ".xml").getBytes("UTF-8"));
		return new ProcessBuilder(System.getProperty("java.home") + "/bin/java", "-cp", System.getProperty("java.class.path"),
				"-Dsk.push.alarms=target/" + name + "-push.txt", "-Dsk.sms.outbox=" + outbox, "-Dsk.sms.inbox=target/" + name + "-inbox",
				"org.microemu.app.Headless", "--quit", "--impl", "org.microemu.cldc.file.FileSystem", "--impl", "org.sk.stubs.SmsRadio",
				"--propertiesjad", jad.toString(), "com.sk.jclient.Main").redirectErrorStream(true)
				.redirectOutput(new java.io.File("target/" + name + "-client.log")).start();
	}

	/**
	 * Stores a page and loads it through the Navigator.
	 */
	public static Navigator load(String name, String page) throws Exception {
		Navigator navigator = start();
		Navigator.resourceStore.store("test/" + name, page.getBytes("UTF-8"));
		navigator.load("/test/" + name);
		return navigator;
	}

	/**
	 * Runs a script in the current page; its value is that of its return statement.
	 */
	public static Object eval(String script) {
		return Navigator.currentPage.scriptEngine.execute(script);
	}

	/**
	 * Polls a script until it returns the expected value.
	 */
	public static void await(Object expected, String script) throws InterruptedException {
		for (int i = 0; i < 150 && !expected.equals(eval(script)); i++) {
			Thread.sleep(20);
		}
		org.junit.Assert.assertEquals(expected, eval(script));
	}

	public static Element ui(String name) {
		return Navigator.currentPage == null ? null : Navigator.currentPage.rootComponent.findChild(name);
	}

	/**
	 * The text of a file, empty when there is none.
	 */
	public static String read(String file) throws java.io.IOException {
		java.io.File f = new java.io.File(file);
		return f.exists() ? new String(java.nio.file.Files.readAllBytes(f.toPath()), "UTF-8") : "";
	}

	public static String utf8(byte[] data) throws UnsupportedEncodingException {
		return data == null ? null : new String(data, "UTF-8");
	}
}
