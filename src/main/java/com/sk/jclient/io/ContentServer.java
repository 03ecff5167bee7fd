package com.sk.jclient.io;

import com.sk.jclient.ImageLoader;
import com.sk.jclient.Main;
import com.sk.jclient.Navigator;
import com.sk.jclient.Request;
import com.sk.jclient.services.ServiceHandler;
import com.sk.jclient.util.FileStore;
import com.sk.jclient.util.NetworkUtil;

import java.io.IOException;

/**
 * The content server ("contentserver") and the loader ("skapploader"):
 * httppulldownload(url) fetches a resource from the SK content server, stores
 * it and hands it to whoever waits for it; loaddata(source, ...) reads a
 * source and hands it to its follow-up, storedata(mime) stores it and runs
 * the page's event callback.
 */
public final class ContentServer implements ServiceHandler {

	/**
	 * @return the URL of a resource on the content server
	 */
	public static String toUrl(String url) {
		return FileStore.getProtocol(url).startsWith("http") ? url
				: Main.settings.get("contentUrl") + FileStore.toKey(FileStore.toPath(url));
	}

	public final void handle(final Request request, final Navigator client) {
		final String source = (String) request.args[0];
		if ("httppulldownload".equals(request.command)) {
			new Thread() {
				public void run() {
					byte[] data = null;
					try {
						data = NetworkUtil.request(toUrl(source), null);
						Navigator.resourceStore.store(FileStore.toKey(FileStore.toPath(source)), data);
					} catch (IOException e) {
						System.out.println("Pull of " + source + " failed: " + e);
					}
					ImageLoader.arrived(source, data);
				}
			}.start();
		} else if ("loaddata".equals(request.command)) {
			new Thread() {
				public void run() {
					byte[] data = null;
					try {
						// a stored or local source, else the content server's
						if ((data = FileStore.readFile(source)) == null) {
							data = NetworkUtil.request(toUrl(source), null);
						}
					} catch (IOException e) {
						System.out.println("Download of " + source + " failed: " + e);
					}
					if (data != null && request.followUp != null) {
						request.followUp.result = new Object[] { source, data };
						client.dispatch(request.followUp);
					}
				}
			}.start();
		} else if ("storedata".equals(request.command)) {
			Object[] loaded = (Object[]) request.result;
			String name = FileStore.getFileName((String) loaded[0]);
			Navigator.resourceStore.store(name, (byte[]) loaded[1]);
			if (source != null && source.startsWith("image")) {
				ImageLoader.arrived(name, (byte[]) loaded[1]);
			}
			client.runEventCallback();
		}
	}

	public final void reset() {
	}

	public final String toString() {
		return "contentserver";
	}
}
