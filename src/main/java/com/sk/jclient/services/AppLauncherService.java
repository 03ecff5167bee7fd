/*
 * Hands the URL in the first request argument to the platform, shows a loading message meanwhile,
 * runs an optional second-argument script on success, and shuts the app down when the platform
 * reports it must exit first.
 */
package com.sk.jclient.services;

import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.util.Localization;

public final class AppLauncherService implements ServiceHandler {

	public AppLauncherService() {
	}

	public final void handle(Request req, Navigator client) {
		String url = (String) req.args[0];

		try {
			client.setError(true, Localization.getString("loading"));
			boolean exit = Main.midlet.platformRequest(url);
			client.setError(false, null);
			if (req.args.length > 1) {
				client.scriptEngine.execute(req.args[1].toString());
			}
			// the platform requires the app to exit before handling the request
			if (exit) {
				client.exit(false);
				Main.midlet.destroyApp(true);
			}
		} catch (Exception e) {
			client.setError(false, null);
			// A failure script runs only when exactly three arguments were given.
			if (req.args.length == 3) {
				client.scriptEngine.execute(req.args[2].toString());
			}
		}
	}

	public final void reset() {
	}

	public final String toString() {
		return "skapplauncher";
	}
}
