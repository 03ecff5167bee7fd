/*
 * Starts the client from its JAD properties and publishes the shared statics (midlet, timer,
 * settings, frame) that the rest of the client reads. Setup runs once. destroyApp leaves the page,
 * stops services and cancels the timer. Attributes persist as BaseStore records.
 */
package com.sk.jclient;

import com.sk.jclient.io.BaseStore;
import com.sk.jclient.io.SettingsStore;
import com.sk.jclient.ui.components.Component;
import com.sk.jclient.util.Localization;

import java.util.Timer;

import javax.microedition.midlet.MIDlet;

/**
 * The SK client MIDlet: reads its settings from the JAD and starts the
 * Navigator on the start page.
 */
public final class Main extends MIDlet {
	// JAD property -> setting
	private static final String[] SETTINGS = {
		"SK-Start-Page", "startPage",
		"SK-Content-Url", "contentUrl",
		"SK-Sync-Url", "syncUrl",
		"SK-Debug", "debug"
	};

	public static Main midlet;
	public static Navigator frame;
	public static SettingsStore settings;
	public static Timer timer;

	public int port;
	public String imei;
	public String rootPath;
	public boolean resumeRequested;

	protected final void startApp() {
		// A later startApp call, as on resume, finds frame set and only redraws the current page.
		if (frame != null) {
			frame.showCurrentPage();
			return;
		}
		midlet = this;
		timer = new Timer();
		settings = SettingsStore.create();
		// SETTINGS holds property and setting names in pairs, so i steps by 2; an absent property
		// is stored as "".
		for (int i = 0; i < SETTINGS.length; i += 2) {
			String value = getAppProperty(SETTINGS[i]);
			settings.put(SETTINGS[i + 1], value == null ? "" : value);
		}
		settings.fullScreen = Component.parseBoolean(getAppProperty("SK-Full-Screen"));
		settings.emulateCommands = Component.parseBoolean(getAppProperty("SK-Emulate-Commands"));
		String smsPort = getAppProperty("SK-Sms-Port");
		// An absent port gives 0; a non-numeric value makes parseInt throw.
		port = smsPort == null ? 0 : Integer.parseInt(smsPort.trim());
		rootPath = getAppProperty("SK-Root-Path");
		imei = getAppProperty("SK-IMEI");
		Localization.load();
		// Settings and localization must be ready before the Navigator is built and loads the
		// start page.
		frame = new Navigator(this);
		frame.load(settings.get("startPage"));
	}

	protected final void pauseApp() {
	}

	public final void destroyApp(boolean unconditional) {
		if (frame != null) {
			frame.leavePage();
			frame.stopServices();
		}
		timer.cancel();
	}

	/**
	 * @return the saved attribute, "" when there is none
	 */
	public final String getAttribute(String name) {
		// The "attr_" prefix keeps attributes apart from other records; BaseStore's null for a
		// missing record becomes "".
		byte[] value = BaseStore.readRecord("attr_" + name);
		return value == null ? "" : new String(value);
	}

	/**
	 * Saves an attribute across restarts.
	 */
	public final void setAttribute(String name, byte[] value) {
		BaseStore.writeRecord("attr_" + name, value);
	}
}
