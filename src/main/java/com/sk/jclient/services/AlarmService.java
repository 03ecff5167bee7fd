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
	private Request req;
	
	public AlarmService() {
	}
	
	public final void handle(Request r, Navigator cl) {
		client = cl;
		req = r;
		(new Thread(this)).start();
	}

	public final void run() {
		long alarmTime = Long.parseLong(req.args[0].toString());
		String className = ((Object) Main.midlet).getClass().getName();
		Date d = new Date();
		try {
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
