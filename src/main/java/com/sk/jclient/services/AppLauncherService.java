package com.sk.jclient.services;

import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.util.Localization;

import javax.microedition.midlet.MIDlet;

public final class AppLauncherService implements ServiceHandler {

	public AppLauncherService() {
	}

	public final void handle(Request req, Navigator cl) {
		String url = (String) req.args[0];

		try {
			cl.setError(true, Localization.getString("loading"));
			boolean exit = ((MIDlet) Main.midlet).platformRequest(url);
			cl.setError(false, null);
			if (req.args.length > 1) {
				cl.scriptEngine.execute(req.args[1].toString());
			}
			// the platform requires the app to exit before handling the request
			if (exit) {
				cl.exit(false);
				Main.midlet.destroyApp(true);
			}
		} catch (Exception ce) {
			cl.setError(false, null);
			if (req.args.length == 3) {
				cl.scriptEngine.execute(req.args[2].toString());
			}
		}
	}

	public final void reset() {
	}

	public final String toString() {
		return "skapplauncher";
	}
}
