/*
 * Drives each skdll service through scripts evaluated on a freshly loaded page, then checks the
 * answers two ways: as script return values, and in what the services write (midlet attributes,
 * the resource store, outbox and log files). Callbacks that run later leave their values in the
 * page's 'out' item, and tests poll that item. Several services keep static caches or logs that
 * outlive the page, so the tests that touch them reset them at the end. The alarm test runs a
 * separate client process, because the alarm ends the client, and reads the push record that
 * process leaves behind.
 */
package com.sk.jclient.services;

import static com.sk.jclient.ClientHarness.await;
import static com.sk.jclient.ClientHarness.eval;
import static com.sk.jclient.ClientHarness.read;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.ClientHarness;
import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.util.Localization;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The services answering skdll.<name>.<command>(...) in the started client, and the rules they rest on.
 */
public class ServicesTest {

	/**
	 * The script goes between '#' marks ahead of the markup, the form ClientHarness.load is given
	 * throughout these tests; 'out' is the item asynchronous callbacks write to.
	 */
	private static Navigator page(String script) throws Exception {
		return ClientHarness.load("services.xml", "#" + script + "#<page><item name=\"out\" w=\"200\" h=\"20\" value=\"\"/></page>");
	}

	@Test
	public void deviceAnswersFromThePage() throws Exception {
		page("");
		Navigator.resourceStore.store("dev6.txt", "x".getBytes());
		assertEquals("490154203237518", eval("return skdll.skdevice.getimei();"));
		// an empty attribute gives the default; a set one is saved
		assertEquals("blue", eval("return skdll.skdevice.getsettingsattr('dev6colour', 'blue');"));
		// The set value is written through to the midlet attribute, which the next assertion reads
		// directly, so a later get returns it instead of the default.
		assertEquals("red", eval("skdll.skdevice.setsettingsattr('dev6colour', 'red'); return skdll.skdevice.getsettingsattr('dev6colour', 'blue');"));
		assertEquals("red", Main.midlet.getAttribute("dev6colour"));
		// files are looked up by their name in the root
		assertEquals("1", eval("return skdll.skdevice.fileexist('some/folder/dev6.txt');"));
		assertEquals("0", eval("skdll.skdevice.deletefile('dev6.txt'); return skdll.skdevice.fileexist('dev6.txt');"));
		assertTrue(Long.parseLong((String) eval("return skdll.skdevice.getdiskfreespace('file:///c/sk/');")) > 0);
		assertEquals("1", eval("return skdll.skdevice.isinforeground();"));
	}

	@Test
	public void localeGivesLanguageAndCountry() throws Exception {
		page("");
		// Triples of locale property, expected language, expected country; 'pt_BR' gives 'pt' and
		// 'BR', a bare 'de' gives an empty country, and null clears the property so both answers
		// are empty.
		String[] cases = { "en-GB", "en", "GB", "pt_BR", "pt", "BR", "de", "de", "", null, "", "" };
		try {
			for (int i = 0; i < cases.length; i += 3) {
				if (cases[i] == null) {
					System.clearProperty("microedition.locale");
				} else {
					System.setProperty("microedition.locale", cases[i]);
				}
				assertEquals(cases[i], cases[i + 1], eval("return skdll.skdevice.getlanguagecode();"));
				assertEquals(cases[i], cases[i + 2], eval("return skdll.skdevice.getcountrycode();"));
			}
		} finally {
			// A system property is process-wide, so it is cleared even on failure to keep it from
			// reaching later tests.
			System.clearProperty("microedition.locale");
		}
	}

	@Test
	public void propertiesKeepTheirStoredFormat() throws Exception {
		page("");
		// The cache is static; setting it to null makes the service read 'sync_props' again on its
		// next call, which stands for a restart.
		Field cache = PropertyService.class.getDeclaredField("properties");
		cache.setAccessible(true);
		// a restart: the properties are read again from what was saved
		Main.midlet.setAttribute("sync_props", "a=1\nno value\nb=x=y".getBytes());
		cache.set(null, null);
		assertEquals("1|x=y|", eval("return skdll.skproperty.getproperty('a') + '|' + skdll.skproperty.getproperty('b') + '|' + skdll.skproperty.getproperty('no value');"));
		eval("skdll.skproperty.setproperty('c', '3'); skdll.skproperty.clearproperty('a');");
		String saved = Main.midlet.getAttribute("sync_props");
		// The order of the saved lines is not asserted, only which lines are present and that the
		// cleared key is gone.
		assertTrue(saved, saved.contains("c=3\n") && saved.contains("b=x=y\n") && !saved.contains("a="));
		cache.set(null, null);
		assertEquals("3", eval("return skdll.skproperty.getproperty('c');"));
		// Clearing empties both the cache and the stored attribute, which becomes an empty string
		// rather than null.
		assertEquals("", eval("skdll.skproperty.clearproperties(); return skdll.skproperty.getproperty('c');"));
		assertEquals("", Main.midlet.getAttribute("sync_props"));
	}

	@Test
	public void dateFormatUsesLocalizedNames() throws Exception {
		page("");
		long sunday = new GregorianCalendar(2024, Calendar.JANUARY, 7, 9, 5, 3).getTime().getTime();
		// The time goes to format as a string of epoch milliseconds in local time; the pattern
		// mixes long and short day and month names with padded and unpadded fields.
		String format = "return skdll.skdateformat.format('EEEE d MMMM yyyy HH:mm:ss, EEE dd.MM.yy', '" + sunday + "');";
		assertEquals("Sunday 7 January 2024 09:05:03, Sun 07.01.24", eval(format));
		// A time that is not a number formats as an empty string instead of throwing.
		assertEquals("", eval("return skdll.skdateformat.format('dd.MM.yyyy', 'noon');"));
		// /language.desc overrides the built-in names: key=value lines, the last one without a line break
		Navigator.resourceStore.store("language.desc", "month0=Januar\nnote=a=b\nday1=Sonntag".getBytes("UTF-8"));
		try {
			// Localization is reloaded first and a new DateFormatService built after it, so the
			// service picks up the names the overriding file supplies; the short day name 'Son' is
			// the override cut to three letters.
			Localization.load();
			new DateFormatService();
			assertEquals("Sonntag 7 Januar 2024 09:05:03, Son 07.01.24", eval(format));
			assertEquals("a=b", Localization.getString("note"));
		} finally {
			// The overriding file is deleted and both loads are repeated, so the remaining tests
			// see the built-in names again.
			Navigator.ImageLoader.delete("language.desc");
			Localization.load();
			new DateFormatService();
		}
	}

	@Test
	public void twelveHourClockShowsTwelveAtNoonAndMidnight() throws Exception {
		page("");
		long noon = new GregorianCalendar(2024, Calendar.JANUARY, 7, 12, 30).getTime().getTime();
		long midnight = new GregorianCalendar(2024, Calendar.JANUARY, 7, 0, 30).getTime().getTime();
		// Hour 12 and hour 0 both show as 12 with 'h', and 'aa' gives a lower-case am or pm.
		assertEquals("12:30 pm|12:30 am", eval("return skdll.skdateformat.format('h:mm aa', '" + noon
				+ "') + '|' + skdll.skdateformat.format('h:mm aa', '" + midnight + "');"));
	}

	@Test
	public void eventCacheFlushesWhenFullAndWhenThePageIsLeft() throws Exception {
		page("");
		EventCache.clearLog();
		// a count that is not a number counts 1; a control id that is not one is refused
		assertTrue(Long.parseLong((String) eval("skdll.skeventcache.setwritecachesize('2'); return skdll.skeventcache.write('12', 'open', 'many');")) > 0);
		assertNull(EventCache.getLog());
		assertEquals("-1", eval("return skdll.skeventcache.write('x', 'bad');"));
		assertTrue(ClientHarness.utf8(EventCache.getLog()).matches("\\d+,12,1,open\n"));
		eval("skdll.skeventcache.setwritecachesize('x'); skdll.skeventcache.write('13', 'close', '3');");
		// The second write sits in a cache whose size was not a number; loading another page
		// flushes it, appending it after the first line.
		page("");
		assertTrue(ClientHarness.utf8(EventCache.getLog()).matches("\\d+,12,1,open\n\\d+,13,3,close\n"));
		EventCache.clearLog();
		EventCache.init();
	}

	@Test(timeout = 60000)
	public void eventCountsRollOverToTheLogOnANewDay() throws Exception {
		Navigator nav = page("");
		EventCountService counts = (EventCountService) nav.findService("skeventcount");
		// The saved file is a date line in yyyyMMdd form followed by type=total lines; it is
		// written after init and is picked up by the first increment.
		counts.init();
		EventCountService.clearLog();
		// counts saved on an earlier day, found at start; an empty line is passed over
		Navigator.ImageLoader.overwrite("event_count", "20000101\n\nbtn=4\n".getBytes());
		// The first increment finds the stored day is not today, moves its totals into the XML log
		// with that day's date and deletes the file; 'two' is not a number and counts as 1.
		eval("skdll.skeventcount.countinc('btn', 'two'); skdll.skeventcount.countinc('new', '5');");
		assertEquals("<count><val date=\"20000101\" type=\"btn\" total=\"4\" />\n</count>", ClientHarness.utf8(counts.getLog()));
		assertFalse(Navigator.ImageLoader.exists("event_count"));
		// the third increment since the roll-over fills a write cache of 3
		eval("skdll.skeventcount.setwritecachesize('3'); skdll.skeventcount.countinc('btn');");
		String saved = ClientHarness.utf8(Navigator.ImageLoader.read("event_count"));
		assertTrue(saved, saved.matches("\\d{8}\n((btn=2|new=5)\n){2}"));
		EventCountService.clearLog();
		Navigator.ImageLoader.delete("event_count");
		counts.init();
	}

	@Test
	public void contactsAreReadFromTheStore() throws Exception {
		// The contact store is written before the page loads; each line holds the name, the number
		// and the extra fields, split at ';', and '#' starts a comment line.
		Files.write(new File("target/contacts.txt").toPath(),
				"# contacts\nJane Smith;+447700900123;EMAIL=jane@example.com\nBob Jones;+441632960001;EMAIL=bob@example.com\nAnn Lee;\n".getBytes("UTF-8"));
		// Field '103' yields the e-mail, while asking by the name 'email' gives an empty string,
		// as every missing part does.
		page("");
		// a contact without a number or an e-mail reads them as empty
		assertEquals("Jane Smith/+447700900123/jane@example.com/;Bob Jones/+441632960001/bob@example.com/;Ann Lee///;",
				eval("var s = ''; skdll.skpim.first(); while (skdll.skpim.hasMore() == '1') { skdll.skpim.next(); "
						+ "s = s + skdll.skpim.getFullName() + '/' + skdll.skpim.getTelephone() + '/' + skdll.skpim.getField('103') + '/' + skdll.skpim.getField('email') + ';'; } return s;"));
	}

	@Test
	public void smsIsSentAndAnIncomingOneRunsItsText() throws Exception {
		page("");
		eval("skdll.skmessaging.sendsms('+447700900123', 'hello 6', 'ui.out.value = \"sent\";', 'ui.out.value = \"failed\";');");
		await("sent", "return ui.out.value;");
		assertTrue(read("target/sms-outbox.txt").contains("\tsms://+447700900123\thello 6\n"));
		// An empty number runs the failure script.
		eval("skdll.skmessaging.sendsms('', 'no number', 'ui.out.value = \"sent\";', 'ui.out.value = \"failed\";');");
		await("failed", "return ui.out.value;");
		File inbox = new File("target/sms-inbox");
		File message = new File(inbox, "5000-447700900123-t6.tmp");
		inbox.mkdirs();
		// The message is written under a .tmp name and renamed to .txt, so the inbox only sees it
		// once it is complete; its text is run as a script.
		Files.write(message.toPath(), "ui.out.value = 'received';".getBytes("UTF-8"));
		assertTrue(message.renameTo(new File(inbox, "5000-447700900123-t6.txt")));
		await("received", "return ui.out.value;");
	}

	@Test
	public void appLauncherRunsTheSuccessScript() throws Exception {
		page("");
		eval("skdll.skapplauncher.open('http://example.com/app', 'ui.out.value = \"launched\";', 'ui.out.value = \"failed\";');");
		// The value is read at once, without polling, so the success script has already run by the
		// time open returns.
		assertEquals("launched", eval("return ui.out.value;"));
	}

	/** The alarm ends the client, so it runs in a client of its own, started as the README's command does. */
	@Test
	public void alarmIsRecordedAndTheClientExits() throws Exception {
		ClientHarness.start();
		File alarms = new File("target/alarm-push.txt");
		alarms.delete();
		long start = System.currentTimeMillis();
		Process client = ClientHarness.client("alarm", "#window.settimeout(\"skdll.skalarm.set('60000');\", '100');#<page></page>",
				"target/alarm-outbox.txt");
		// If the client has not exited within 60 seconds it is destroyed, and the next assertion
		// fails.
		if (!client.waitFor(60, TimeUnit.SECONDS)) {
			client.destroy();
		}
		assertFalse("the client exits", client.isAlive());
		// The push record is tab-separated: field 1 is the class to start and field 2 the alarm
		// time in milliseconds, which less the 60000 asked for must fall between the test's start
		// and now.
		String[] alarm = read(alarms.getPath()).split("\t");
		assertEquals("com.sk.jclient.Main", alarm[1]);
		long time = Long.parseLong(alarm[2]) - 60000;
		assertTrue(time >= start && time <= System.currentTimeMillis());
	}
}
