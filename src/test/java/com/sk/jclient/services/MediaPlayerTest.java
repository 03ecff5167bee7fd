package com.sk.jclient.services;

import static com.sk.jclient.ClientHarness.eval;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;

import com.sk.jclient.ClientHarness;
import com.sk.jclient.Navigator;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;

import javax.microedition.media.Player;
import javax.microedition.media.PlayerListener;
import javax.microedition.media.control.VolumeControl;

import org.junit.Test;

/**
 * skmultimedia playing WAV files the test makes, through MicroEmulator's media API and the silent sound device.
 */
public class MediaPlayerTest {

	/**
	 * Type 0 with status '0' is progress. Every other event is appended as type:status;.
	 */
	private static Navigator page() throws Exception {
		// progress comes from the service's timer thread, the other events from the player's: kept apart
		return ClientHarness.load("media.xml", "#function cb(type, status, time, duration) { if (type == 0 && status == '0') { ui.ticks.value = 'progress'; }"
				+ " else { ui.out.value = ui.out.value + type + ':' + status + ';'; } }#"
				+ "<page><item name=\"out\" w=\"200\" h=\"20\" value=\"\"/><item name=\"ticks\" w=\"200\" h=\"20\" value=\"\"/></page>");
	}

	/** Stores a silent WAV file: 8 kHz, 8 bit, mono. */
	private static void wav(String name, int millis) {
		// At 8 kHz, 8 bit and mono, one millisecond is 8 bytes: 600 ms gives 4800 data bytes and a
		// 4844-byte file.
		int n = millis * 8;
		ByteBuffer b = ByteBuffer.allocate(44 + n).order(ByteOrder.LITTLE_ENDIAN);
		// RIFF size is 36 + n. Then come a 16-byte fmt chunk, PCM format 1, 1 channel, 8000 Hz,
		// 8000 bytes/s, block align 1 and 8 bits, followed by the data chunk of n bytes.
		b.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1).putShort((short) 1)
				.putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8).put("data".getBytes()).putInt(n);
		while (b.hasRemaining()) {
			// 128 is the midpoint of unsigned 8-bit samples, i.e. silence.
			b.put((byte) 128);
		}
		Navigator.resourceStore.store(name, b.array());
	}


	/**
	 * The field is looked up on MediaPlayerService, so the service passed in must be one.
	 */
	private static Object field(ServiceHandler service, String name) throws Exception {
		Field field = MediaPlayerService.class.getDeclaredField(name);
		field.setAccessible(true);
		return field.get(service);
	}

	private static Player player(ServiceHandler service) throws Exception {
		return (Player) field(service, "player");
	}

	/** The service's player, once it is started. */
	private static Player started(ServiceHandler service) throws Exception {
		// Waits up to 2 s. The player returned may still be null or not started.
		for (int i = 0; i < 100 && (player(service) == null || player(service).getState() != Player.STARTED); i++) {
			Thread.sleep(20);
		}
		return player(service);
	}

	/**
	 * Polls the callback's record until it ends with the event and the service unregistered itself.
	 */
	private static String await(String event) throws Exception {
		// Waits up to 4 s. The service dropping its context, not only the callback's text, marks
		// the end.
		for (int i = 0; i < 200 && !(((String) eval("return ui.out.value;")).endsWith(event)
				&& field(Navigator.currentPage.findService("skmultimedia"), "context") == null); i++) {
			Thread.sleep(20);
		}
		return (String) eval("return ui.out.value;");
	}

	@Test
	public void playsTwiceThroughWithProgressToTheCallback() throws Exception {
		Navigator nav = page();
		wav("media6.wav", 600);
		long start = System.currentTimeMillis();
		eval("skdll.skmultimedia.play('media6.wav', '2', 'audio/x-wav', 'cb');");
		ServiceHandler service = nav.findService("skmultimedia");
		Player player = started(service);
		eval("skdll.skmultimedia.volumedown(); skdll.skmultimedia.volumedown(); skdll.skmultimedia.volumeup();");
		// Two downs and one up leave the level at 90.
		assertEquals(90, ((VolumeControl) player.getControl("VolumeControl")).getLevel());
		eval("skdll.skmultimedia.toggleplayback();");
		assertEquals(Player.PREFETCHED, player.getState());
		eval("skdll.skmultimedia.toggleplayback();");
		assertEquals(Player.STARTED, player.getState());
		// started, started again after the toggle, completed; progress once a second
		assertEquals("3:0;3:0;4:0;", await("4:0;"));
		assertEquals("progress", eval("return ui.ticks.value;"));
		// Two plays of 600 ms take at least 1200 ms.
		assertTrue(System.currentTimeMillis() - start >= 1200);
		assertEquals(Player.CLOSED, player.getState());
		// A play that has ended leaves the page with a different service.
		assertNotSame(service, nav.findService("skmultimedia"));

		// a play while one plays for ever closes the one playing; the new one plays to its end
		eval("ui.out.value = ''; skdll.skmultimedia.play('media6.wav', '0', 'audio/x-wav', 'cb');");
		service = nav.findService("skmultimedia");
		player = started(service);
		eval("skdll.skmultimedia.play('media6.wav', '1', 'audio/x-wav', 'cb');");
		// The second play replaces the service's player. This waits for that before checking that
		// the old one is closed.
		for (int i = 0; i < 100 && player(service) == player; i++) {
			Thread.sleep(20);
		}
		assertEquals(Player.CLOSED, player.getState());
		assertEquals("3:0;3:0;4:0;", await("4:0;"));
	}

	/** In a client of its own: the JVM makes a reflective call a generated class from its 16th call on. */
	@Test
	public void everyReleaseStillSendsItsEvent() throws Exception {
		ClientHarness.start();
		wav("media6.wav", 100);
		File outbox = new File("target/release-outbox.txt");
		outbox.delete();
		// An unknown MIME type makes every attempt fail with an error event.
		String play = "skdll.skmultimedia.play('media6.wav', '1', 'audio/bogus', 'cb');";
		// each error event plays again, the 17th is sent as an SMS
		Process client = ClientHarness.client("release", "#global.n = 0; function cb(type, status, time, duration) {"
				+ " if (status == 'Could not create player') { global.n = global.n + 1; }"
				+ " if (global.n < 17) { window.settimeout(\"" + play + "\", '10'); } else { skdll.skmessaging.sendsms('1', 'events ' + global.n); } }"
				+ " window.settimeout(\"" + play + "\", '100');#<page></page>", outbox.getPath());
		try {
			String sent = "";
			// Waits up to 300 × 50 ms = 15 s for the SMS line.
			for (int i = 0; i < 300 && !sent.endsWith("\tevents 17\n"); i++) {
				Thread.sleep(50);
				sent = ClientHarness.read(outbox.getPath());
			}
			assertTrue(sent, sent.endsWith("\tevents 17\n"));
		} finally {
			client.destroy();
		}
	}

	@Test
	public void loopCountAndMimeTypeRules() throws Exception {
		Navigator nav = page();
		wav("media6.wav", 100);
		Navigator.resourceStore.store("media6.snd", Navigator.ImageLoader.read("media6.wav"));
		Navigator.resourceStore.store("media6.3gp", Navigator.ImageLoader.read("media6.wav"));
		// a loop count of 0 or less plays for ever, until stopped
		eval("skdll.skmultimedia.play('media6.wav', '0', 'audio/x-wav', 'cb');");
		Player player = started(nav.findService("skmultimedia"));
		final int[] ends = new int[1];
		player.addPlayerListener(new PlayerListener() {
			public void playerUpdate(Player p, String event, Object data) {
				// Counting ends of media shows the player looping while it stays started.
				ends[0] += END_OF_MEDIA.equals(event) ? 1 : 0;
			}
		});
		for (int i = 0; i < 100 && ends[0] < 3; i++) {
			Thread.sleep(20);
		}
		assertEquals(Player.STARTED, player.getState());
		eval("skdll.skmultimedia.stop();");
		assertEquals(Player.CLOSED, player.getState());
		// Stopping sends no completed event, only the start. An empty suffix matches once the
		// service has let go.
		assertEquals("3:0;", await(""));
		// a count that is not a number plays once
		eval("ui.out.value = ''; skdll.skmultimedia.play('media6.wav', 'twice', 'audio/x-wav', 'cb');");
		assertEquals("3:0;4:0;", await("4:0;"));
		// without a type the extension tells it: none for .snd, video for .3gp (MicroEmulator has no video player)
		eval("ui.out.value = ''; skdll.skmultimedia.play('media6.snd', '1', '', 'cb');");
		assertEquals("0:Could not create player;", await(";"));
		eval("ui.out.value = ''; skdll.skmultimedia.play('media6.snd', '1', 'audio/x-wav', 'cb');");
		assertEquals("3:0;4:0;", await("4:0;"));
		// a file: URL plays from the root too
		eval("ui.out.value = ''; skdll.skmultimedia.play('file:///c/sk/media6.wav', '1', '', 'cb');");
		assertEquals("3:0;4:0;", await("4:0;"));
		eval("ui.out.value = ''; skdll.skmultimedia.playvideo('media6.3gp', '0', '0', '176', '144', '1', '', 'cb');");
		assertEquals("0:Could not create player;", await(";"));
		eval("ui.out.value = ''; skdll.skmultimedia.play('missing6.wav', '1', 'audio/x-wav', 'cb');");
		assertEquals("0:Media stream not found;", await(";"));
		// leaving the page stops the player
		eval("skdll.skmultimedia.play('media6.wav', '-1', 'audio/x-wav', 'cb');");
		player = started(nav.findService("skmultimedia"));
		// Loading a page leaves the current one.
		page();
		assertEquals(Player.CLOSED, player.getState());
	}
}
