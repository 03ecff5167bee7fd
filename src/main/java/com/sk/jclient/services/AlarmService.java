package com.sk.jclient.services;

import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.Request;

import java.util.Date;

import javax.microedition.io.PushRegistry;

/**
 * Registers a push alarm that starts the app again after the given delay
 * in milliseconds, then exits the app.
 */
public final class AlarmService implements ServiceHandler, Runnable {
	private Navigator client;
	private Request request;
	
	public AlarmService() {
	}
	
	public final void handle(Request request, Navigator client) {
		this.client = client;
		this.request = request;
		(new Thread(this)).start();
	}

	public final void run() {
		// A non-numeric delay throws outside the try and ends this thread without registering an
		// alarm.
		long alarmTime = Long.parseLong(request.args[0].toString());
		String className = Main.midlet.getClass().getName();
		Date d = new Date();
		try {
 			// The app exits only if registration succeeds; otherwise the trace is printed and the
 			// app keeps running.
 			PushRegistry.registerAlarm(className, d.getTime()+alarmTime);
 			client.exit(false);
		} catch (Exception ex) {
			ex.printStackTrace();
		}
	}

	public final void reset() {
	}

	public final String toString() {
		return "skalarm";
	}
}
